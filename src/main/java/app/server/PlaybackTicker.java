/*
 * Every playback tick runs under AlarmPlayer.lock and only while the status reports playing. It
 * sets the player's gain for fade-in, fixed-duration fade-out or full volume. It stops a
 * fixed-duration alarm once its time is up, or otherwise republishes the status with the elapsed
 * seconds. The other phase only forwards to AlarmScheduler.checkAndTriggerAlarm.
 */
package app.server;

import android.media.MediaPlayer;

import checks.ArgChecks;

/**
 * Phase 0 is the playback tick that AlarmPlayer schedules every 250 ms. Every other phase runs
 * checkAlarms.
 */
public final class PlaybackTicker implements Runnable {
    public final int phase;
    public PlaybackTicker(int phase) { this.phase = phase; }
    @Override public final void run() {
        switch (this.phase) {
            case 0: tickPlayback(); break;
            default: checkAlarms(); break;
        }
    }

    private void tickPlayback() {
        synchronized (AlarmPlayer.lock) {
            if (AlarmPlayer.state.isPlaying) {
                // Elapsed time is measured from the alarm start, not from the current track.
                long elapsedMillis = System.currentTimeMillis() - AlarmPlayer.startTimeMillis;
                int elapsedSeconds = (int)(elapsedMillis / 1000L);
                // Fade-in takes precedence, so the fixed-duration check is not reached during the
                // first 1500 ms. Example: at 750 ms the progress is 0.5 and the gain is
                // fadeCurve(0.5, 0.1) times the target.
                if (AlarmPlayer.fadeEnabled && elapsedMillis < 1500L) {
                    float fadeProgress = elapsedMillis / 1500.0F;
                    float fadedVolume = ArgChecks.fadeCurve(fadeProgress, 0.1F) * AlarmPlayer.volume;

                    // Setting the volume on a released or unprepared player can throw; the tick
                    // ignores that and still updates the status.
                    try {
                        MediaPlayer player = AlarmPlayer.player;
                        if (player != null) {
                            player.setVolume(fadedVolume, fadedVolume);
                        }
                    } catch (Exception e) {
                    }

                    AlarmPlayer.state = PlaybackStatus.copyWith(AlarmPlayer.state, null, null, elapsedSeconds, 3839);
                } else if (ArgChecks.areEqual(AlarmPlayer.state.durationMode, "fixed") && AlarmPlayer.state.targetDurationSeconds > 0) {
                    // Example: a 5 s target with 4000 ms elapsed leaves 1000 ms, inside the final
                    // 1500 ms, so the fade-out progress is about 0.67, with a floor of 0.05.
                    long remainingMillis = AlarmPlayer.state.targetDurationSeconds * 1000L - elapsedMillis;
                    if (remainingMillis <= 0L) {
                        // reset cancels this ticker's own future: this run finishes, no later tick
                        // runs, and the status becomes idle.
                        AlarmPlayer.reset();
                    } else {
                        if (AlarmPlayer.fadeEnabled && remainingMillis < 1500L) {
                            float fadeProgress = remainingMillis / 1500.0F;
                            float fadedVolume = ArgChecks.fadeCurve(fadeProgress, 0.05F) * AlarmPlayer.volume;

                            try {
                                MediaPlayer player = AlarmPlayer.player;
                                if (player != null) {
                                    player.setVolume(fadedVolume, fadedVolume);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                MediaPlayer player = AlarmPlayer.player;
                                if (player != null) {
                                    player.setVolume(AlarmPlayer.volume, AlarmPlayer.volume);
                                }
                            } catch (Exception e) {
                            }
                        }

                        AlarmPlayer.state = PlaybackStatus.copyWith(AlarmPlayer.state, null, null, elapsedSeconds, 3839);
                    }
                } else {
                    // Open-ended alarms, and fixed ones outside both fade windows, land here and
                    // hold the target gain on every tick.
                    try {
                        MediaPlayer player = AlarmPlayer.player;
                        if (player != null) {
                            player.setVolume(AlarmPlayer.volume, AlarmPlayer.volume);
                        }
                    } catch (Exception e) {
                    }

                    AlarmPlayer.state = PlaybackStatus.copyWith(AlarmPlayer.state, null, null, elapsedSeconds, 3839);
                }
            }
        }
    }

    private void checkAlarms() {
        try {
            // Any exception is swallowed so it never leaves run(); under a periodic schedule, an
            // exception escaping run() would suppress later runs.
            AlarmScheduler.checkAndTriggerAlarm();
        } catch (Exception e) {
        }
    }

}
