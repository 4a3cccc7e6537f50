/*
 * Holds one alarm's settings as public mutable fields and turns them into JSON, a readable string,
 * and field-by-field equality and hashing. Every instance is built through the 14-argument
 * constructor, which rejects null for each reference field. The masked constructor first swaps in
 * defaults and then delegates to it. copyOf rebuilds an alarm through it with a chosen days list.
 * equals and hashCode both cover all fourteen fields, so two alarms are equal only when every
 * setting matches.
 */
package app.server;

import checks.ArgChecks;
import util.HashUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm configuration.
 */
public final class Alarm {
    public String id;
    public String profileId;

    public String name;
    public String time;
    /**
     * A raw List of day values; the masked constructor's default holds the Integers 1 through 5.
     */
    public List days;
    public boolean enabled;

    public String type;
    public String audioId;
    public String playlistId;

    public String durationMode;
    /**
     * Read only when durationMode is not "until_next"; AlarmPlayer raises values below 1 to 1.
     */
    public int durationSeconds;
    public int startOffsetSeconds;
    /**
     * Not range-checked here; AlarmPlayer.playAlarm clamps it to 10..100 before use.
     */
    public int volume;
    public boolean fadeInOut;

    public Alarm(String id, String profileId, String name, String time, List days,
                 boolean enabled, String type, String audioId, String playlistId,
                 String durationMode, int durationSeconds, int startOffsetSeconds,
                 int volume, boolean fadeInOut) {
        // Every reference field is rejected when null, while the four int and two boolean fields
        // accept any value.
        ArgChecks.requireNotNull(id, "id");
        ArgChecks.requireNotNull(profileId, "profileId");
        ArgChecks.requireNotNull(name, "name");
        ArgChecks.requireNotNull(time, "time");
        ArgChecks.requireNotNull(days, "days");
        ArgChecks.requireNotNull(type, "type");
        ArgChecks.requireNotNull(audioId, "audioId");
        ArgChecks.requireNotNull(playlistId, "playlistId");
        ArgChecks.requireNotNull(durationMode, "durationMode");
        this.id = id;
        this.profileId = profileId;
        this.name = name;
        this.time = time;
        // The list is stored by reference, so later changes made through the caller's list show in
        // this alarm and in its hash.
        this.days = days;
        this.enabled = enabled;
        this.type = type;
        this.audioId = audioId;
        this.playlistId = playlistId;
        this.durationMode = durationMode;
        this.durationSeconds = durationSeconds;
        this.startOffsetSeconds = startOffsetSeconds;
        this.volume = volume;
        this.fadeInOut = fadeInOut;
    }

    // Each set bit of constructorDefaultMask replaces the matching argument with its default value.
    public Alarm(String id, String profileId, String name, String time, List days,
                 boolean enabled, String type, String audioId, String playlistId,
                 String durationMode, int durationSeconds, int startOffsetSeconds,
                 int volume, boolean fadeInOut, int constructorDefaultMask) {
        // Bits 2, 8, 16 and 32 give profile "normal", time "09:00:00", days 1 to 5 and enabled
        // true, and bit 1 replaces the id; name and every argument after enabled pass through. For
        // example, playEmergency's mask 58 = 2+8+16+32 lets it pass null profileId, time and days,
        // because they are replaced before the null checks run.
        this(
                (constructorDefaultMask & 1) != 0 ? "" : id,
                (constructorDefaultMask & 2) != 0 ? "normal" : profileId,
                name,
                (constructorDefaultMask & 8) != 0 ? "09:00:00" : time,
                (constructorDefaultMask & 16) != 0 ? ArgChecks.listOf(new Integer[]{1, 2, 3, 4, 5}) : days,
                (constructorDefaultMask & 32) != 0 ? true : enabled,
                type,
                audioId,
                playlistId,
                durationMode,
                durationSeconds,
                startOffsetSeconds,
                volume,
                fadeInOut
        );
    }

    /**
     * Bit 16 of copyMask keeps the source alarm's days; when it is clear, alarmList becomes the
     * copy's days, so a null alarmList fails the days check. The other thirteen values are read
     * from alarm, checked here and checked again by the constructor.
     */
    public static Alarm copyOf(Alarm alarm, ArrayList alarmList, int copyMask) {
        List copyDays = (copyMask & 16) != 0 ? alarm.days : alarmList;
        ArgChecks.requireNotNull(alarm.id, "id");
        ArgChecks.requireNotNull(alarm.profileId, "profileId");
        ArgChecks.requireNotNull(alarm.name, "name");
        ArgChecks.requireNotNull(alarm.time, "time");
        ArgChecks.requireNotNull(copyDays, "days");
        ArgChecks.requireNotNull(alarm.type, "type");
        ArgChecks.requireNotNull(alarm.audioId, "audioId");
        ArgChecks.requireNotNull(alarm.playlistId, "playlistId");
        ArgChecks.requireNotNull(alarm.durationMode, "durationMode");
        return new Alarm(
                alarm.id,
                alarm.profileId,
                alarm.name,
                alarm.time,
                copyDays,
                alarm.enabled,
                alarm.type,
                alarm.audioId,
                alarm.playlistId,
                alarm.durationMode,
                alarm.durationSeconds,
                alarm.startOffsetSeconds,
                alarm.volume,
                alarm.fadeInOut
        );
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("profileId", this.profileId);
        json.put("name", this.name);
        json.put("time", this.time);
        // Wrapping days in a JSONArray makes it serialise as an array of its elements rather than
        // as a string.
        json.put("days", new JSONArray(this.days));
        json.put("enabled", this.enabled);
        json.put("type", this.type);
        json.put("audioId", this.audioId);
        json.put("playlistId", this.playlistId);
        json.put("durationMode", this.durationMode);
        json.put("durationSeconds", this.durationSeconds);
        json.put("startOffsetSeconds", this.startOffsetSeconds);
        json.put("volume", this.volume);
        json.put("fadeInOut", this.fadeInOut);
        return json;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Alarm)) {
            return false;
        }
        Alarm alarm = (Alarm) other;
        // Reference fields go through ArgChecks.areEqual and primitive fields through ==; the
        // first mismatch returns false.
        if (!ArgChecks.areEqual(this.id, alarm.id)) {
            return false;
        }
        if (!ArgChecks.areEqual(this.profileId, alarm.profileId)) {
            return false;
        }
        if (!ArgChecks.areEqual(this.name, alarm.name)) {
            return false;
        }
        if (!ArgChecks.areEqual(this.time, alarm.time)) {
            return false;
        }
        if (!ArgChecks.areEqual(this.days, alarm.days)) {
            return false;
        }
        if (this.enabled != alarm.enabled) {
            return false;
        }
        if (!ArgChecks.areEqual(this.type, alarm.type)) {
            return false;
        }
        if (!ArgChecks.areEqual(this.audioId, alarm.audioId)) {
            return false;
        }
        if (!ArgChecks.areEqual(this.playlistId, alarm.playlistId)) {
            return false;
        }
        if (!ArgChecks.areEqual(this.durationMode, alarm.durationMode)) {
            return false;
        }
        if (this.durationSeconds != alarm.durationSeconds) {
            return false;
        }
        if (this.startOffsetSeconds != alarm.startOffsetSeconds) {
            return false;
        }
        if (this.volume != alarm.volume) {
            return false;
        }
        return this.fadeInOut == alarm.fadeInOut;
    }

    @Override
    public final int hashCode() {
        // Dereferences id and days directly, relying on the constructor's non-null rule; booleans
        // add 1231 or 1237, the values Boolean.hashCode uses, and each step multiplies by 31.
        int hash = this.id.hashCode() * 31;
        hash = HashUtils.combine(this.profileId, hash, 31);
        hash = HashUtils.combine(this.name, hash, 31);
        hash = HashUtils.combine(this.time, hash, 31);
        hash = ((this.days.hashCode() + hash) * 31 + (this.enabled ? 1231 : 1237)) * 31;
        hash = HashUtils.combine(this.type, hash, 31);
        hash = HashUtils.combine(this.audioId, hash, 31);
        hash = HashUtils.combine(this.playlistId, hash, 31);
        return (((HashUtils.combine(this.durationMode, hash, 31) + this.durationSeconds) * 31
                + this.startOffsetSeconds) * 31 + this.volume) * 31 + (this.fadeInOut ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        // Lists every field in declaration order, with days shown through the list's own toString.
        return "Alarm(id=" + this.id + ", profileId=" + this.profileId + ", name=" + this.name
                + ", time=" + this.time + ", days=" + this.days + ", enabled=" + this.enabled
                + ", type=" + this.type + ", audioId=" + this.audioId + ", playlistId=" + this.playlistId
                + ", durationMode=" + this.durationMode + ", durationSeconds=" + this.durationSeconds
                + ", startOffsetSeconds=" + this.startOffsetSeconds + ", volume=" + this.volume
                + ", fadeInOut=" + this.fadeInOut + ")";
    }
}
