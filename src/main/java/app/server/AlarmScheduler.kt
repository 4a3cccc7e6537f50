/*
 * Decides when alarms fire and which one comes next. checkAndTriggerAlarm reads the display state
 * from ScheduleStore, matches the active profile's enabled alarms against the current weekday and
 * second, and hands the first match to AlarmPlayer. findNextAlarm looks forward in time over the
 * same alarms for the UI. Both compare through normalizeTime and toIsoDayOfWeek, so stored times
 * and Calendar weekdays meet in one form.
 */
package app.server

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

object AlarmScheduler {
    @JvmField
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @JvmField
    var scheduledTask: ScheduledFuture<*>? = null
    /**
     * Date-and-second key of the last alarm that fired, so a repeated check within that same
     * second does not fire it again.
     */
    private var lastTriggeredKey = ""

    /**
     * SimpleDateFormat is not thread-safe, so checkAndTriggerAlarm formats under a lock on each
     * instance.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Converts [Calendar.get(Calendar.DAY_OF_WEEK)] to the ISO 1=Mon..7=Sun convention.
     *
     * Android maps: Calendar.SUNDAY=1 … Calendar.SATURDAY=7
     * ISO maps:     1=Mon   … 6=Sat  7=Sun
     */
    @JvmStatic
    fun toIsoDayOfWeek(cal: Calendar): Int = when (cal.get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY -> 1
        Calendar.TUESDAY -> 2
        Calendar.WEDNESDAY -> 3
        Calendar.THURSDAY -> 4
        Calendar.FRIDAY -> 5
        Calendar.SATURDAY -> 6
        Calendar.SUNDAY -> 7
        else -> 1 // safe fallback — should never happen
    }

    @JvmStatic
    fun currentIsoDayOfWeek(): Int = toIsoDayOfWeek(Calendar.getInstance())

    @JvmStatic
    fun findNextAlarm(alarms: List<Alarm>): NextAlarmInfo? {
        // An alarm with no weekdays can never match, so it is dropped here.
        val enabledAlarms = alarms.filter { it.enabled && it.days.isNotEmpty() }
        if (enabledAlarms.isEmpty()) return null

        val now = Calendar.getInstance()
        val currentSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 +
                now.get(Calendar.MINUTE) * 60 +
                now.get(Calendar.SECOND)

        var bestMatch: NextAlarmInfo? = null
        var minDiff = Int.MAX_VALUE

        // Offset 7 lands on today's weekday again and catches a time that has already passed
        // today. Example: now 10:00:00 (36000 s), alarm 08:00:00 on today only; offset 0 gives
        // -7200 and is rejected, and offset 7 gives -7200 + 604800 = 597600.
        for (offset in 0..7) {
            val ptr = now.clone() as Calendar
            ptr.add(Calendar.DAY_OF_YEAR, offset)
            val ptrDay = toIsoDayOfWeek(ptr)

            for (alarm in enabledAlarms) {
                if (alarm.days.contains(ptrDay)) {
                    val normalized = normalizeTime(alarm.time)
                    val timeParts = normalized.split(":")
                    val alarmSeconds = timeParts[0].toInt() * 3600 +
                            timeParts[1].toInt() * 60 +
                            timeParts[2].toInt()
                    val diff = (alarmSeconds - currentSeconds) + offset * 86400
                    if (diff > 0 && diff < minDiff) {
                        minDiff = diff
                        bestMatch = NextAlarmInfo(
                            alarm.id,
                            alarm.name,
                            normalized,
                            diff
                        )
                    }
                }
            }
            // Stopping at the first day with a match is enough, because alarm times stay within
            // 0..86399 s and so every candidate on a later offset has a larger diff.
            if (bestMatch != null) break
        }
        return bestMatch
    }

    @JvmStatic
    fun normalizeTime(raw: String): String {
        val parts = raw.trim().split(":")
        val h = (parts.getOrNull(0)?.toIntOrNull() ?: 0).coerceIn(0, 23)
        val m = (parts.getOrNull(1)?.toIntOrNull() ?: 0).coerceIn(0, 59)
        val s = (parts.getOrNull(2)?.toIntOrNull() ?: 0).coerceIn(0, 59)
        return "%02d:%02d:%02d".format(h, m, s)
    }

    @JvmStatic
    fun checkAndTriggerAlarm() {
        val state = ScheduleStore.buildDisplayState()
        if (!state.systemEnabled || state.holidayToday) return

        val now = Date()
        val calendar = Calendar.getInstance()
        calendar.time = now
        val currentDay = toIsoDayOfWeek(calendar)
        val timeStr = synchronized(timeFormat) { timeFormat.format(now) }
        val dateStr = synchronized(dateFormat) { dateFormat.format(now) }
        // A match needs the alarm time to equal this exact second, so only a call made during that
        // second can fire it. The key stops a second call in the same second from firing it twice.
        val triggerKey = "${dateStr}_$timeStr"

        if (triggerKey == lastTriggeredKey) return

        // When several alarms share the same day and second, only the first one in list order
        // plays.
        val match = state.activeProfileAlarms.firstOrNull { alarm ->
            alarm.enabled && alarm.days.contains(currentDay) && normalizeTime(alarm.time) == timeStr
        }

        if (match != null) {
            lastTriggeredKey = triggerKey
            ScheduleStore.addLog("scheduler", "system", "ALARM_TRIGGER", "Timbre automático: ${match.name} (${match.time})", "127.0.0.1")
            AlarmPlayer.playAlarm(match, null)
        }
    }
}
