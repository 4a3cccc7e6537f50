/*
 * Immutable snapshot of what the player is doing: whether it is playing, which alarm and track,
 * the playlist, the start text, elapsed and target seconds, the duration mode and the volume. The
 * no-argument constructor gives the idle state. copyWith derives a new snapshot that can replace
 * only the track id, track name and elapsed seconds and keeps every other field. toJson writes
 * each field under its own name, and equals, hashCode and toString use all twelve fields.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;
import util.HashUtils;

public final class PlaybackStatus {
    public final boolean isPlaying;
    public final String currentAlarmId;
    public final String currentAlarmName;
    public final String mode;
    public final String currentTrackId;
    public final String currentTrackName;
    public final String playlistName;
    public final String startedAt;
    public final int elapsedSeconds;
    public final int targetDurationSeconds;
    public final String durationMode;
    public final int volume;

    /**
     * Idle defaults: not playing, empty ids and names, mode "idle", elapsed and target both 0,
     * duration mode "fixed" and volume 100.
     */
    public PlaybackStatus() {
        this(false, "", "", "idle", "", "", "", "", 0, 0, "fixed", 100);
    }

    /**
     * All eight String parameters go through the null check. The four primitive fields accept any
     * value, with no range check on volume or on the second counts.
     */
    public PlaybackStatus(boolean isPlaying, String currentAlarmId, String currentAlarmName, String mode, String currentTrackId, String currentTrackName, String playlistName, String startedAt, int elapsedSeconds, int targetDurationSeconds, String durationMode, int volume) {
        ArgChecks.checkNotNullParameter(currentAlarmId, "currentAlarmId");
        ArgChecks.checkNotNullParameter(currentAlarmName, "currentAlarmName");
        ArgChecks.checkNotNullParameter(mode, "mode");
        ArgChecks.checkNotNullParameter(currentTrackId, "currentTrackId");
        ArgChecks.checkNotNullParameter(currentTrackName, "currentTrackName");
        ArgChecks.checkNotNullParameter(playlistName, "playlistName");
        ArgChecks.checkNotNullParameter(startedAt, "startedAt");
        ArgChecks.checkNotNullParameter(durationMode, "durationMode");
        this.isPlaying = isPlaying;
        this.currentAlarmId = currentAlarmId;
        this.currentAlarmName = currentAlarmName;
        this.mode = mode;
        this.currentTrackId = currentTrackId;
        this.currentTrackName = currentTrackName;
        this.playlistName = playlistName;
        this.startedAt = startedAt;
        this.elapsedSeconds = elapsedSeconds;
        this.targetDurationSeconds = targetDurationSeconds;
        this.durationMode = durationMode;
        this.volume = volume;
    }

    // Un bit puesto en mask conserva el valor actual en lugar del argumento.
    public static PlaybackStatus copyWith(PlaybackStatus status, String newTrackId, String newTrackName, int newElapsedSeconds, int mask) {
        // Mask bits: 16 keeps currentTrackId, 32 keeps currentTrackName and 256 keeps
        // elapsedSeconds, and other bits have no effect. For example, mask 48 (16 + 32) with
        // newElapsedSeconds 42 keeps the track and sets elapsed to 42, while mask 0 takes all
        // three arguments.
        boolean isPlaying = status.isPlaying;
        String currentAlarmId = status.currentAlarmId;
        String currentAlarmName = status.currentAlarmName;
        String mode = status.mode;
        String currentTrackId = ((mask & 16) != 0) ? status.currentTrackId : newTrackId;
        String currentTrackName = ((mask & 32) != 0) ? status.currentTrackName : newTrackName;
        String playlistName = status.playlistName;
        String startedAt = status.startedAt;
        int elapsedSeconds = ((mask & 256) != 0) ? status.elapsedSeconds : newElapsedSeconds;
        int targetDurationSeconds = status.targetDurationSeconds;
        String durationMode = status.durationMode;
        int volume = status.volume;
        // The null checks run after the mask has made its choice, so a null argument whose bit is
        // set is never checked or used.
        ArgChecks.checkNotNullParameter(currentAlarmId, "currentAlarmId");
        ArgChecks.checkNotNullParameter(currentAlarmName, "currentAlarmName");
        ArgChecks.checkNotNullParameter(mode, "mode");
        ArgChecks.checkNotNullParameter(currentTrackId, "currentTrackId");
        ArgChecks.checkNotNullParameter(currentTrackName, "currentTrackName");
        ArgChecks.checkNotNullParameter(playlistName, "playlistName");
        ArgChecks.checkNotNullParameter(startedAt, "startedAt");
        ArgChecks.checkNotNullParameter(durationMode, "durationMode");
        return new PlaybackStatus(isPlaying, currentAlarmId, currentAlarmName, mode, currentTrackId, currentTrackName, playlistName, startedAt, elapsedSeconds, targetDurationSeconds, durationMode, volume);
    }

    /**
     * Keys match the field names one to one. Booleans and ints are written as JSON booleans and
     * numbers.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("isPlaying", this.isPlaying)
            .put("currentAlarmId", this.currentAlarmId)
            .put("currentAlarmName", this.currentAlarmName)
            .put("mode", this.mode)
            .put("currentTrackId", this.currentTrackId)
            .put("currentTrackName", this.currentTrackName)
            .put("playlistName", this.playlistName)
            .put("startedAt", this.startedAt)
            .put("elapsedSeconds", this.elapsedSeconds)
            .put("targetDurationSeconds", this.targetDurationSeconds)
            .put("durationMode", this.durationMode)
            .put("volume", this.volume);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaybackStatus)) {
            return false;
        }
        PlaybackStatus o = (PlaybackStatus) other;
        // Fields are compared in declaration order, primitives with == and strings through
        // ArgChecks.areEqual. hashCode uses the same twelve fields, so equal snapshots hash alike.
        return this.isPlaying == o.isPlaying
            && ArgChecks.areEqual(this.currentAlarmId, o.currentAlarmId)
            && ArgChecks.areEqual(this.currentAlarmName, o.currentAlarmName)
            && ArgChecks.areEqual(this.mode, o.mode)
            && ArgChecks.areEqual(this.currentTrackId, o.currentTrackId)
            && ArgChecks.areEqual(this.currentTrackName, o.currentTrackName)
            && ArgChecks.areEqual(this.playlistName, o.playlistName)
            && ArgChecks.areEqual(this.startedAt, o.startedAt)
            && this.elapsedSeconds == o.elapsedSeconds
            && this.targetDurationSeconds == o.targetDurationSeconds
            && ArgChecks.areEqual(this.durationMode, o.durationMode)
            && this.volume == o.volume;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values that Boolean.hashCode gives for true and false.
        int result = (this.isPlaying ? 1231 : 1237) * 31;
        result = HashUtils.combine(this.currentAlarmId, result, 31);
        result = HashUtils.combine(this.currentAlarmName, result, 31);
        result = HashUtils.combine(this.mode, result, 31);
        result = HashUtils.combine(this.currentTrackId, result, 31);
        result = HashUtils.combine(this.currentTrackName, result, 31);
        result = HashUtils.combine(this.playlistName, result, 31);
        // The two int fields join the 31-multiplier chain directly. elapsedSeconds is added, the
        // sum is multiplied by 31 and targetDurationSeconds is added, and the result is multiplied
        // by 31 again before durationMode.
        result = ((HashUtils.combine(this.startedAt, result, 31) + this.elapsedSeconds) * 31 + this.targetDurationSeconds) * 31;
        // volume is added last with no multiply, so it shifts the hash by exactly its own value.
        return HashUtils.combine(this.durationMode, result, 31) + this.volume;
    }

    @Override
    public final String toString() {
        return "PlaybackStatus(isPlaying=" + this.isPlaying + ", currentAlarmId=" + this.currentAlarmId + ", currentAlarmName=" + this.currentAlarmName + ", mode=" + this.mode + ", currentTrackId=" + this.currentTrackId + ", currentTrackName=" + this.currentTrackName + ", playlistName=" + this.playlistName + ", startedAt=" + this.startedAt + ", elapsedSeconds=" + this.elapsedSeconds + ", targetDurationSeconds=" + this.targetDurationSeconds + ", durationMode=" + this.durationMode + ", volume=" + this.volume + ")";
    }
}
