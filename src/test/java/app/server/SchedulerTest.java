/*
 * Robolectric tests for alarm triggering and next-alarm lookup. setUp resets the static player and
 * store as the player tests do, then empties the alarm list. Firing tests place alarms on the
 * current second and weekday, run one pass of the scheduler ticker through check(), and assert on
 * player state and on ALARM_TRIGGER log entries. Lookup tests call AlarmScheduler.findNextAlarm
 * and normalizeTime on fixed inputs.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AlarmPlayer.stop();
        ScheduleStore.loaded = false;
        ScheduleStore.config = new AppConfig(false, null, 0, 2047);
        ScheduleStore.init(RuntimeEnvironment.getApplication());
        // Cleared after init, so only the alarms a test adds can match.
        ScheduleStore.config.alarms.clear();
    }

    @After
    public void tearDown() {
        AlarmPlayer.stop();
    }

    /** Waits for the start of a new second, so a run of checks stays inside one second. */
    private static LocalTime nextSecond() throws InterruptedException {
        // The extra 20 ms lands just past the boundary: at 12.300 s it sleeps 720 ms, to 13.020 s.
        // The fraction also keeps LocalTime.toString from dropping the seconds.
        Thread.sleep(1020 - System.currentTimeMillis() % 1000);
        return LocalTime.now();
    }

    /**
     * The id is left empty; tests read the id from the alarm that addAlarm returns.
     */
    private static Alarm bell(String name, String profile, String time, boolean enabled, Integer... days) {
        return new Alarm("", profile, name, time, new ArrayList<>(Arrays.asList(days)), enabled,
                "single", "aud_timbre", "", "fixed", 10, 0, 80, true);
    }

    /**
     * Counts only log entries whose action is ALARM_TRIGGER, one for each alarm that fired.
     */
    private static long triggers() {
        return ScheduleStore.config.logs.stream().filter(l -> "ALARM_TRIGGER".equals(l.action)).count();
    }

    /** One run of the service's scheduler ticker. */
    private static void check() {
        // Kind 1 selects the scheduler check, not the playback ticker.
        new PlaybackTicker(1).run();
    }

    @Test
    public void firesActiveProfilesEnabledAlarmOnceAtItsSecond() throws Exception {
        LocalTime now = nextSecond();
        // unpadded, so the match goes through normalizeTime
        String t = now.getHour() + ":" + now.getMinute() + ":" + now.getSecond();
        // ISO weekday numbers: 1 is Monday and 7 is Sunday.
        int today = LocalDate.now().getDayOfWeek().getValue();
        // each alarm that must not fire comes before the one that must, so a broken filter plays it
        ScheduleStore.addAlarm(bell("Off", "normal", t, false, today));
        ScheduleStore.addAlarm(bell("Other profile", "reducida", t, true, today));
        // today % 7 + 1 is the next weekday, wrapping 7 to 1.
        ScheduleStore.addAlarm(bell("Other day", "normal", t, true, today % 7 + 1));
        Alarm first = ScheduleStore.addAlarm(bell("First", "normal", t, true, today));
        ScheduleStore.addAlarm(bell("Second", "normal", t, true, today));

        // With this setting false, a due alarm must not play.
        ScheduleStore.updateSystemSettings(null, false);
        check();
        assertFalse(AlarmPlayer.getState().isPlaying);
        ScheduleStore.updateSystemSettings(null, true);
        // A holiday covering today also blocks the alarm, and it writes no trigger log.
        Holiday holiday = ScheduleStore.addHoliday("Fiesta", LocalDate.now().toString(), "");
        check();
        assertFalse(AlarmPlayer.getState().isPlaying);
        assertEquals(0, triggers());
        ScheduleStore.removeHoliday(holiday.id);

        // Both First and Second are due, but exactly one trigger is logged and the player reports
        // First.
        check();
        PlaybackStatus state = AlarmPlayer.getState();
        assertTrue(state.isPlaying);
        assertEquals(first.id, state.currentAlarmId);
        assertEquals("single", state.mode);
        assertEquals(1, triggers());
        assertTrue(ScheduleStore.config.logs.get(0).details.contains("First"));

        AlarmPlayer.stop();
        // A second check within the same second fires nothing, even with the player idle again.
        check();
        assertFalse(AlarmPlayer.getState().isPlaying);
        assertEquals(1, triggers());
    }

    @Test
    public void findsSoonestNextBellAndNormalizesTimes() throws Exception {
        LocalTime now = nextSecond();
        int secs = now.toSecondOfDay();
        int today = LocalDate.now().getDayOfWeek().getValue();
        int tomorrow = today % 7 + 1;
        // Keeps HH:mm:ss and drops the fraction that nextSecond guarantees.
        String exact = now.toString().substring(0, 8);

        // this exact second is not next: the same bell a week ahead is
        NextAlarmInfo next = AlarmScheduler.findNextAlarm(List.of(bell("Now", "normal", exact, true, today)));
        // An alarm at exactly now counts as next week: 7 * 86400 = 604800 s.
        assertEquals(7 * 86400, next.secondsUntil);
        // earlier today on today's weekday only: a week ahead
        next = AlarmScheduler.findNextAlarm(List.of(bell("Early", "normal", "0:0", true, today)));
        // Midnight today has already passed, so the wait is 604800 - secs.
        assertEquals(7 * 86400 - secs, next.secondsUntil);

        List<Alarm> alarms = List.of(
                bell("Late", "normal", "23:59:59", true, tomorrow),
                bell("Off", "normal", "23:59:59", false, today),
                bell("No days", "normal", "23:59:59", true),
                bell("Soonest", "normal", "0:0", true, tomorrow));
        // Late is tomorrow at 23:59:59, Off is disabled and No days has no weekday. Soonest,
        // tomorrow at midnight, wins with 86400 - secs.
        next = AlarmScheduler.findNextAlarm(alarms);
        assertEquals("Soonest", next.name);
        assertEquals("00:00:00", next.time);
        assertEquals(86400 - secs, next.secondsUntil);
        // Only the disabled alarm and the one with no days are left, so there is no next alarm.
        assertNull(AlarmScheduler.findNextAlarm(alarms.subList(1, 3)));

        assertEquals("07:05:00", AlarmScheduler.normalizeTime("7:5"));
        // Out-of-range parts are clamped: hour 25 becomes 23 and minute 70 becomes 59.
        assertEquals("23:59:00", AlarmScheduler.normalizeTime("25:70"));
        // Input is trimmed, and each part is clamped on its own: -1 gives 0, x gives 0, 99 gives
        // 59.
        assertEquals("00:00:59", AlarmScheduler.normalizeTime(" -1:x:99 "));
        assertEquals("00:00:00", AlarmScheduler.normalizeTime("garbage"));
    }
}
