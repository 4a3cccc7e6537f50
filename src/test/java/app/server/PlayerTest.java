/*
 * Robolectric tests drive AlarmPlayer against ShadowMediaPlayer with every track reported as 5 s
 * long. Player and store state is static, so setUp and tearDown reset it around each test. play()
 * starts playback while holding AlarmPlayer.lock and cancels the scheduled fade ticker. The test
 * then advances time itself: tick() runs one ticker pass at a chosen elapsed time, and playFor()
 * lets the device reach a track's end. Assertions read getState(), the shadow device's volume and
 * position, and which MediaPlayer instance is current.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay: every data source lasts 5000 ms and
        // prepares at once. The offsets and playFor times below are worked out from that length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AlarmPlayer is static and outlives a test, so any playback or ticker left running is
        // stopped before the store is rebuilt.
        AlarmPlayer.stop();
        // Clearing loaded lets init run again against the new AppConfig instead of keeping the
        // previous test's store.
        ScheduleStore.loaded = false;
        ScheduleStore.config = new AppConfig(false, null, 0, 2047);
        ScheduleStore.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AlarmPlayer.stop();
    }

    /**
     * Builds a Monday-only, enabled 09:00:00 alarm with a 30 s duration; the caller chooses the
     * source, duration mode, offset, volume and fade.
     */
    private static Alarm alarm(String type, String audioId, String playlistId, String mode, int offset, int volume, boolean fade) {
        return new Alarm("alm_t", "normal", "Test", "09:00:00", new ArrayList<>(List.of(1)), true,
                type, audioId, playlistId, mode, 30, offset, volume, fade);
    }

    /**
     * Reads AlarmPlayer.player at each call, because a repeat or a new track replaces the
     * MediaPlayer instance.
     */
    private static ShadowMediaPlayer device() {
        return shadowOf(AlarmPlayer.player);
    }

    /**
     * Starts playback and returns the volume it starts at. The lock keeps the 250 ms ticker out
     * until it is cancelled, so the test drives every tick itself.
     */
    private static float play(Runnable start) throws Exception {
        // Stays -1 when the start did not lead to playback, as for a missing file or an empty
        // playlist.
        float startVolume = -1;
        synchronized (AlarmPlayer.lock) {
            start.run();
            if (AlarmPlayer.state.isPlaying) {
                startVolume = device().getLeftVolume();
                assertNotNull(AlarmPlayer.fadeFuture);
                // After this the ticker never runs on its own, so only tick() moves the fade and
                // checks the duration.
                AlarmPlayer.fadeFuture.cancel(false);
            }
        }
        AlarmPlayer.executor.submit(() -> { }).get(); // a tick already waiting for the lock ends
        shadowOf(Looper.getMainLooper()).idle(); // the device completes the seek
        return startVolume;
    }

    private static float play(Alarm alarm) throws Exception {
        return play(() -> AlarmPlayer.playAlarm(alarm, null));
    }

    /** One ticker run as if playback had started elapsedMillis ago. */
    private static void tick(long elapsedMillis) {
        // Moving the start time back makes the ticker see elapsedMillis of playback without
        // waiting. Kind 0 is the playback ticker; the scheduler tests use kind 1.
        AlarmPlayer.startTimeMillis = System.currentTimeMillis() - elapsedMillis;
        new PlaybackTicker(0).run();
    }

    /** The device plays on until the track's end and calls the completion listener. */
    private static void playFor(long millis) {
        // Advancing the main looper's clock lets the shadow player reach the 5000 ms end and fire
        // its completion listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idle means all three of these hold: not playing, mode "idle", and the MediaPlayer released
     * to null.
     */
    private static void assertIdle() {
        assertFalse(AlarmPlayer.getState().isPlaying);
        assertEquals("idle", AlarmPlayer.getState().mode);
        assertNull(AlarmPlayer.player);
    }

    @Test
    public void singleFileRepeatsAtOffsetWithFadesUntilFixedDuration() throws Exception {
        // volume 5 is clamped to 10; no fade; an offset past the track's end plays from the start
        assertEquals(0.1f, play(alarm("single", "aud_timbre", "", "fixed", 9, 5, false)), 1e-4);
        // The stored volume shows the clamp; 10 / 100 gives the 0.1 device volume asserted above.
        assertEquals(10, AlarmPlayer.state.volume);
        assertEquals(0, AlarmPlayer.player.getCurrentPosition());

        Alarm bell = alarm("single", "aud_timbre", "", "fixed", 2, 150, true);
        // With fade on, volume 100 still starts at 0.1 rather than 1.0.
        assertEquals(0.1f, play(bell), 1e-4);
        PlaybackStatus state = AlarmPlayer.getState();
        assertTrue(state.isPlaying);
        assertEquals("single", state.mode);
        assertEquals(100, state.volume);
        assertEquals(30, state.targetDurationSeconds);
        // A 2 s offset inside the 5 s track seeks to 2000 ms.
        assertEquals(2000, AlarmPlayer.player.getCurrentPosition());

        tick(750); // fade-in half way
        assertEquals(0.5f, device().getLeftVolume(), 0.05);
        // By 10 s the fade-in is over, and elapsedSeconds follows the clock the tick saw.
        tick(10_000);
        assertEquals(1f, device().getLeftVolume(), 1e-4);
        assertEquals(10, AlarmPlayer.state.elapsedSeconds);
        tick(29_250); // fade-out half way
        assertEquals(0.5f, device().getLeftVolume(), 0.05);
        // getState works elapsedSeconds out from startTimeMillis at the moment it is called, so it
        // reads 3 here rather than the 29 left by the last tick.
        AlarmPlayer.startTimeMillis = System.currentTimeMillis() - 3_000;
        assertEquals(3, AlarmPlayer.getState().elapsedSeconds);

        MediaPlayer firstRun = AlarmPlayer.player;
        // The clock says 3 s have passed. The track started at 2 s, so 3 s more reaches its 5 s
        // end; at about 6 s, well under 30, the track repeats on a new MediaPlayer.
        playFor(3_000); // the track ends before the 30 s: it plays again from its offset
        assertTrue(AlarmPlayer.getState().isPlaying);
        assertNotSame(firstRun, AlarmPlayer.player);
        assertTrue(AlarmPlayer.player.isPlaying());
        assertEquals(2000, AlarmPlayer.player.getCurrentPosition());
        tick(30_000); // the ticker ends it at the duration
        assertIdle();

        play(bell);
        // The start time is 31 s ago, so the completion 3 s later already lies past the 30 s
        // target.
        AlarmPlayer.startTimeMillis = System.currentTimeMillis() - 31_000;
        playFor(3_000); // a track ending after the duration ends it too
        assertIdle();
    }

    @Test
    public void playlistPlaysQueueInOrderThenAgainAndShuffled() throws Exception {
        List<String> tracks = List.of("aud_recreo1", "aud_recreo2", "aud_timbre");
        Playlist list = ScheduleStore.addPlaylist(new Playlist("Recreo", new ArrayList<>(tracks), false));
        // The playlist alarm uses an offset of 3 s and the until_next mode, which has no target
        // and reports -1.
        Alarm alarm = alarm("playlist", "", list.playlistId, "until_next", 3, 85, true);
        play(alarm);
        assertEquals("playlist", AlarmPlayer.state.mode);
        assertEquals("Recreo", AlarmPlayer.state.playlistName);
        assertEquals(-1, AlarmPlayer.state.targetDurationSeconds);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            played.add(AlarmPlayer.getState().currentTrackId);
            // Four records from three tracks show the queue wrapping back to the first track.
            playFor(i == 0 ? 2_000 : 5_000); // the first track starts at its 3 s offset
        }
        assertEquals(List.of("aud_recreo1", "aud_recreo2", "aud_timbre", "aud_recreo1"), played);
        tick(3_600_000); // until_next has no end of its own
        assertTrue(AlarmPlayer.getState().isPlaying);

        // Turns shuffle on for the same playlist; the next play builds a new queue.
        ScheduleStore.updatePlaylist(list.playlistId, null, null, true);
        play(alarm);
        Set<String> shuffled = new HashSet<>();
        // Three picks from three tracks whose set equals all the tracks must be three different
        // tracks, so the order is not fixed but nothing repeats.
        for (int i = 0; i < 3; i++) {
            shuffled.add(AlarmPlayer.getState().currentTrackId);
            playFor(i == 0 ? 2_000 : 5_000);
        }
        assertEquals(new HashSet<>(tracks), shuffled);
    }

    @Test
    public void missingFileOrEmptyPlaylistStopsAndStaysIdle() throws Exception {
        // Something is already playing, so the failing start must also stop the running playback.
        play(alarm("single", "aud_timbre", "", "fixed", 0, 100, true));
        play(alarm("single", "aud_missing", "", "fixed", 0, 100, true));
        assertIdle();
        // No fade ticker is left scheduled after a failed start.
        assertNull(AlarmPlayer.fadeFuture);

        Playlist empty = ScheduleStore.addPlaylist(new Playlist("Empty", new ArrayList<>(), false));
        play(alarm("playlist", "", empty.playlistId, "fixed", 0, 100, true));
        assertIdle();
        assertNull(AlarmPlayer.fadeFuture);

        // A file the device cannot open: the start fails and the status stays idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        // Called directly rather than through play(), because the exception leaves playAlarm
        // itself.
        assertThrows(RuntimeException.class, () -> AlarmPlayer.playAlarm(alarm("single", "aud_timbre", "", "fixed", 0, 100, true), null));
        assertIdle();
    }

    @Test
    public void emergencyPlaysAtLeastFiveSecondsAndStopEndsIt() throws Exception {
        // The alert asks for 2 s, and the state reports 5: shorter emergency durations are raised
        // to 5 s, with durationMode forced to fixed.
        play(() -> AlarmPlayer.playEmergency(new SpecialAlert("ev", "Evacuación", "single", "aud_sirena", "", 2, 100)));
        PlaybackStatus state = AlarmPlayer.getState();
        assertTrue(state.isPlaying);
        assertEquals("emergency", state.mode);
        assertEquals("fixed", state.durationMode);
        assertEquals(5, state.targetDurationSeconds);
        assertEquals("aud_sirena", state.currentTrackId);

        // A second emergency replaces the first; 20 s is above the minimum and is kept.
        play(() -> AlarmPlayer.playEmergency(new SpecialAlert("ll", "Lluvia", "playlist", "", "pl_recreo", 20, 90)));
        assertEquals("emergency", AlarmPlayer.getState().mode);
        assertEquals(20, AlarmPlayer.getState().targetDurationSeconds);

        AlarmPlayer.stop();
        assertIdle();
        assertNull(AlarmPlayer.fadeFuture);
    }
}
