/*
 * All decisions are made under AlarmPlayer.lock and only while the status reports playing, so a
 * completion arriving after stop or reset does nothing. Each listener captures the file, offset
 * and mode of the one playFile call that created it, and hands those on when it starts the next
 * playback.
 */
package app.server;

import android.media.MediaPlayer;

import checks.ArgChecks;
import collections.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * MediaPlayer completion listener -- continues a playlist with its next track, or repeats
 * a single file while a fixed playback duration has not yet elapsed.
 */
public final class TrackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final boolean playlistMode;
    public final File file;
    /**
     * Seconds, not milliseconds: playFile converts them again on each replay.
     */
    public final int startSeconds;

    public TrackCompletionListener(int startSeconds, File file, boolean playlistMode) {
        this.playlistMode = playlistMode;
        this.file = file;
        this.startSeconds = startSeconds;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        boolean playlistMode = this.playlistMode;
        File file = this.file;
        int startSeconds = this.startSeconds;

        ArgChecks.requireNotNull(file, "$file");

        synchronized (AlarmPlayer.lock) {
            if (AlarmPlayer.state.isPlaying) {
                if (playlistMode && !AlarmPlayer.playlistFiles.isEmpty()) {
                    // Refilling makes a playlist loop until stopped; with shuffle on, each pass
                    // gets a new order.
                    if (AlarmPlayer.queue.isEmpty()) {
                        ArrayList refilledQueue = CollectionUtils.toMutableList(AlarmPlayer.playlistFiles);
                        AlarmPlayer.queue = refilledQueue;
                        if (AlarmPlayer.shuffle) {
                            Collections.shuffle(refilledQueue);
                        }
                    }

                    String trackId = (String) AlarmPlayer.queue.remove(0);
                    AudioFile audioFile = ScheduleStore.getAudioFile(trackId);
                    File trackFile = ScheduleStore.findAudioFilePath(trackId);
                    // A missing track stops the whole alarm rather than being skipped.
                    if (trackFile == null) {
                        AlarmPlayer.reset();
                    } else {
                        PlaybackStatus currentState = AlarmPlayer.state;
                        String trackName;
                        if (audioFile != null && audioFile.originalName != null) {
                            trackName = audioFile.originalName;
                        } else {
                            trackName = trackFile.getName();
                        }
                        ArgChecks.requireNotEmpty(trackName);
                        // The status gets the new track id and name through copyWith;
                        // startTimeMillis is untouched, so a fixed duration still counts from the
                        // alarm start.
                        AlarmPlayer.state = PlaybackStatus.copyWith(currentState, trackId, trackName, 0, 4047);
                        // Later tracks always start at 0; the start offset is used only for the
                        // first track.
                        AlarmPlayer.playFile(0, trackFile, true);
                    }
                } else {
                    // Example: a fixed 60 s alarm on a 25 s file replays at 25 s and 50 s, and the
                    // ticker stops it once 60 s have passed; an "until_next" single file stops
                    // when it first ends.
                    if (!ArgChecks.areEqual(AlarmPlayer.state.durationMode, "fixed")
                            || (int)((System.currentTimeMillis() - AlarmPlayer.startTimeMillis) / 1000L) >= AlarmPlayer.state.targetDurationSeconds) {
                        AlarmPlayer.reset();
                        return;
                    }
                    AlarmPlayer.playFile(startSeconds, file, false);
                }
            }
        }
    }
}
