/*
 * Plays one alarm at a time through a single shared MediaPlayer, with all playback state in static
 * fields guarded by lock. playAlarm resets earlier playback, resolves the file or the first
 * playlist track, publishes a new PlaybackStatus and starts playFile. It then schedules a phase-0
 * PlaybackTicker on the single-thread executor every 250 ms to drive fades and fixed-duration
 * stops. When a track ends, TrackCompletionListener moves to the next queued track or repeats the
 * file. reset returns everything to idle but takes no lock itself, so callers hold lock, as stop
 * does.
 */
package app.server;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import checks.ArgChecks;
import collections.CollectionUtils;
import collections.EmptyLists;
import text.StringUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AlarmPlayer {

    /**
     * Guards every mutable static below; PlaybackTicker and TrackCompletionListener synchronize on
     * it too.
     */
    public static final Object lock = new Object();
    public static MediaPlayer player;
    /**
     * A single thread, so scheduled ticks never overlap each other.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public static ScheduledFuture fadeFuture;
    public static PlaybackStatus state = new PlaybackStatus();
    /**
     * Track ids still to play in the current pass of a playlist.
     */
    public static ArrayList queue = new ArrayList();
    /**
     * Full track-id list of the running playlist, kept so queue can be refilled when a pass ends;
     * it is empty when no playlist plays.
     */
    public static List playlistFiles = EmptyLists.EMPTY;
    public static boolean shuffle;
    /**
     * Target gain in the range 0.1..1.0: the alarm's volume percent divided by 100.
     */
    public static float volume = 1.0F;
    public static boolean fadeEnabled = true;
    /**
     * Set once per alarm in playAlarm and not moved on track changes, so elapsed time and fixed
     * durations span the whole alarm.
     */
    public static long startTimeMillis;
    /**
     * SimpleDateFormat is not thread-safe, so each use synchronizes on this instance.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * Without notification-policy access it returns before touching any stream. With access, it
     * turns interruptions off and then sets five streams to zero, ignoring each stream's failure
     * and any other exception. If no NotificationManager is returned, it goes straight to the
     * streams. The music stream is not in the list, and playFile plays with USAGE_MEDIA.
     */
    public static void silenceAudio(Context context) {
        ArgChecks.requireNotNull(context, "context");
        try {
            Object notificationService = context.getSystemService("notification");
            NotificationManager notificationManager = notificationService instanceof NotificationManager ? (NotificationManager)notificationService : null;
            if (notificationManager != null) {
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    return;
                }
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            }

            Object audioService = context.getSystemService("audio");
            AudioManager audioManager = audioService instanceof AudioManager ? (AudioManager)audioService : null;
            if (audioManager != null) {
                int[] streams = new int[]{AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING,
                        AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF};
                for (int stream : streams) {
                    try {
                        audioManager.setStreamVolume(stream, 0, 0);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static PlaybackStatus getState() {
        synchronized (lock) {
            if (state.isPlaying) {
                // Recomputed on each call from startTimeMillis and clamped at 0 if the clock moved
                // back, so callers see a current count between ticks.
                int elapsed = (int)((System.currentTimeMillis() - startTimeMillis) / 1000L);
                if (elapsed < 0) elapsed = 0;
                return PlaybackStatus.copyWith(state, null, null, elapsed, 3839);
            }
            // When idle, the shared status instance itself is returned.
            return state;
        }
    }

    public static boolean isDndAccessGranted(Context context) {
        ArgChecks.requireNotNull(context, "context");
        Object notificationService = context.getSystemService("notification");
        NotificationManager notificationManager = notificationService instanceof NotificationManager ? (NotificationManager)notificationService : null;
        // A missing NotificationManager counts as no access.
        if (notificationManager == null) return false;
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    public static void playAlarm(Alarm alarm, String type) {
        synchronized (lock) {
            // Stops earlier playback and clears the queue before anything new is set up, so each
            // early return below leaves the player idle.
            reset();
            String source;
            // An explicit type, such as "emergency" from playEmergency, overrides the alarm's own
            // type in the reported status.
            if (type == null) {
                source = alarm.type;
            } else {
                source = type;
            }
            // Example: volume 5 becomes 10 and gain 0.1; volume 150 becomes 100 and gain 1.0.
            int volumePercent = ArgChecks.clamp(alarm.volume, 10, 100);
            volume = volumePercent / 100.0F;
            fadeEnabled = alarm.fadeInOut;
            int duration;
            // -1 marks open-ended playback; a fixed duration of 0 or less becomes 1 second.
            if (ArgChecks.areEqual(alarm.durationMode, "until_next")) {
                duration = -1;
            } else {
                duration = alarm.durationSeconds < 1 ? 1 : alarm.durationSeconds;
            }
            File filePath;
            // The branch is chosen by alarm.type, not by the override, so an emergency whose alert
            // type is "playlist" still plays its playlist.
            if (ArgChecks.areEqual(alarm.type, "playlist") && !StringUtils.isBlank(alarm.playlistId)) {
                Playlist playlist = ScheduleStore.getPlaylist(alarm.playlistId);
                // With a missing or empty playlist, nothing plays and no ticker is scheduled.
                if (playlist == null || playlist.trackIds.isEmpty()) return;

                // The copied id list is kept for refills, while queue is a separate mutable copy
                // that may be shuffled.
                List files = CollectionUtils.copyOf(playlist.trackIds);
                playlistFiles = files;
                shuffle = playlist.shuffle;
                queue = CollectionUtils.toMutableList(files);
                if (shuffle) Collections.shuffle(queue);

                // The first track leaves the queue here, so queue then holds only the tracks after
                // it.
                String firstTrackId = (String) queue.remove(0);
                AudioFile audioFile = ScheduleStore.getAudioFile(firstTrackId);
                filePath = ScheduleStore.findAudioFilePath(firstTrackId);
                if (filePath == null) return;

                // Set before playFile, so the time spent preparing the file counts toward elapsed
                // time.
                startTimeMillis = System.currentTimeMillis();
                String fileName;
                // The display name falls back to the on-disk file name when there is no record or
                // no original name.
                if (audioFile != null && audioFile.originalName != null) {
                    fileName = audioFile.originalName;
                } else {
                    fileName = filePath.getName();
                }
                ArgChecks.requireNotEmpty(fileName);
                DateFormat format = dateFormat;
                String timestamp;
                synchronized (format) {
                    timestamp = format.format(new Date());
                }
                ArgChecks.checkNotNullExpressionValue(timestamp, "synchronized(...)");
                // The reported type is "emergency" only when the caller passed it, otherwise
                // "playlist"; elapsed starts at 0.
                state = new PlaybackStatus(true, alarm.id, alarm.name,
                        ArgChecks.areEqual(type, "emergency") ? "emergency" : "playlist",
                        firstTrackId, fileName, playlist.playlistName, timestamp,
                        0, duration, alarm.durationMode, volumePercent);
                // startOffsetSeconds applies to this first track only; the completion listener
                // starts later tracks at 0.
                playFile(alarm.startOffsetSeconds, filePath, true);
            } else {
                AudioFile audioFile = ScheduleStore.getAudioFile(alarm.audioId);
                filePath = ScheduleStore.findAudioFilePath(alarm.audioId);
                if (filePath == null) return;

                startTimeMillis = System.currentTimeMillis();
                String fileName;
                if (audioFile != null && audioFile.originalName != null) {
                    fileName = audioFile.originalName;
                } else {
                    fileName = filePath.getName();
                }
                ArgChecks.requireNotEmpty(fileName);
                DateFormat format = dateFormat;
                String timestamp;
                synchronized (format) {
                    timestamp = format.format(new Date());
                }
                ArgChecks.checkNotNullExpressionValue(timestamp, "synchronized(...)");
                state = new PlaybackStatus(true, alarm.id, alarm.name, source,
                        alarm.audioId, fileName, "", timestamp,
                        0, duration, alarm.durationMode, volumePercent);
                playFile(alarm.startOffsetSeconds, filePath, false);
            }

            if (fadeFuture != null) fadeFuture.cancel(false);
            // The first tick comes after 250 ms, and ticks continue until reset cancels them. If
            // playFile threw, this line is not reached and no ticker starts.
            fadeFuture = executor.scheduleAtFixedRate(new PlaybackTicker(0), 250L, 250L, TimeUnit.MILLISECONDS);
        }
    }

    public static void playEmergency(SpecialAlert alert) {
        // Emergencies run for a fixed duration of at least 5 seconds, at 10..100 percent, without
        // fade and without a start offset.
        int duration = alert.durationSeconds < 5 ? 5 : alert.durationSeconds;
        int volumePercent = ArgChecks.clamp(alert.volume, 10, 100);
        // Mask 58 supplies profile, time, days and enabled, so the nulls passed here never reach
        // the constructor's checks.
        playAlarm(new Alarm(alert.id, null, alert.name, null, null, false, alert.type,
                alert.audioId, alert.playlistId, "fixed", duration, 0, volumePercent, false, 58), "emergency");
    }

    /**
     * Each player call can throw on a player in the wrong state; failures are ignored, and the
     * finally block clears player so the next playFile starts from null.
     */
    public static void releasePlayer() {
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.reset();
                player.release();
            }
        } catch (Exception e) {
        } finally {
            player = null;
        }
    }

    /**
     * Runs with lock held by its callers, playAlarm and TrackCompletionListener. prepare() is
     * synchronous, so both the calling thread and the lock are held while the file loads.
     */
    public static void playFile(int offset, File file, boolean playlistMode) {
        try {
            releasePlayer();
            MediaPlayer newPlayer = new MediaPlayer();
            player = newPlayer;
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            newPlayer.setAudioAttributes(attributes);
            newPlayer.setDataSource(file.getAbsolutePath());
            newPlayer.prepare();
            // The offset in seconds is kept for the completion listener before it is turned into
            // milliseconds.
            int startSeconds = offset;
            if (offset > 0) {
                offset *= 1000;
                // Example: offset 30 on a 20 s file gives 30000, which is not below 20000, so
                // playback starts at 0.
                if (offset < newPlayer.getDuration()) {
                    newPlayer.seekTo(offset);
                }
            }

            float startVolume = volume;
            if (fadeEnabled) {
                // With fade on, playback starts at a tenth of the target gain (0.8 becomes 0.08),
                // and the ticker raises it over 1.5 s.
                startVolume *= 0.1F;
            }

            newPlayer.setVolume(startVolume, startVolume);
            TrackCompletionListener listener = new TrackCompletionListener(startSeconds, file, playlistMode);
            newPlayer.setOnCompletionListener(listener);
            newPlayer.start();
        } catch (Throwable thrown) {
            // Nothing plays: the status goes back to idle and the new player is released.
            reset();
            // reset also cancels the ticker and clears the playlist; the original exception then
            // leaves the caller, releasing playAlarm's lock on the way out.
            throw sneakyThrow(thrown);
        }

    }

    public static void stop() {
        synchronized (lock) {
            reset();
        }
    }

    public static void reset() {
        // cancel(false) lets a tick that is already running finish but prevents later ones.
        if (fadeFuture != null) fadeFuture.cancel(false);
        fadeFuture = null;
        releasePlayer();
        queue.clear();
        playlistFiles = EmptyLists.EMPTY;
        state = new PlaybackStatus();
    }

    // Rethrows the MediaPlayer's checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown unchanged and the
        // method never returns; the throw at the call site only satisfies the compiler.
        throw (T) thrown;
    }

}
