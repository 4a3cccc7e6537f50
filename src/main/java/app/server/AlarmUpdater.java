package app.server;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a partial update. Only keys present in json change the alarm, and each opt call falls
 * back to the alarm's current value.
 */
public final class AlarmUpdater extends I0.f_2 implements H0.l_2 {
    public final JSONObject json;
    public final DayParser dayParser;

    public AlarmUpdater(JSONObject req, DayParser parser) {
        this.json = req;
        this.dayParser = parser;
    }

    @Override
    public Object b(Object p0) {
        Alarm alarm = (Alarm) p0;
        B0.a_2.v(alarm, "a");
        if (this.json.has("profileId")) { String s = this.json.optString("profileId", alarm.profileId); B0.a_2.u(s, "optString(...)"); alarm.profileId = s; }
        if (this.json.has("name")) { String s = this.json.optString("name", alarm.name); B0.a_2.u(s, "optString(...)"); alarm.name = s; }
        // The time text goes through AlarmScheduler.normalizeTime before it is stored.
        if (this.json.has("time")) { ScheduledExecutorService se = AlarmScheduler.executor; String s = this.json.optString("time", alarm.time); B0.a_2.u(s, "optString(...)"); alarm.time = AlarmScheduler.normalizeTime(s); }
        if (this.json.has("days")) {
            // optJSONArray yields null when "days" is not an array. The existing days list is
            // passed along with it.
            JSONArray da = this.json.optJSONArray("days");
            List ex = alarm.days;
            alarm.days = DayParser.parseDays(da, ex);
        }
        if (this.json.has("enabled")) { alarm.enabled = this.json.optBoolean("enabled", alarm.enabled); }
        if (this.json.has("type")) { String s = this.json.optString("type", alarm.type); B0.a_2.u(s, "optString(...)"); alarm.type = s; }
        if (this.json.has("audioId")) { String s = this.json.optString("audioId", alarm.audioId); B0.a_2.u(s, "optString(...)"); alarm.audioId = s; }
        if (this.json.has("playlistId")) { String s = this.json.optString("playlistId", alarm.playlistId); B0.a_2.u(s, "optString(...)"); alarm.playlistId = s; }
        if (this.json.has("durationMode")) { String s = this.json.optString("durationMode", alarm.durationMode); B0.a_2.u(s, "optString(...)"); alarm.durationMode = s; }
        // The requested duration goes through B0.a_2.B with bounds 1 and 36000 seconds, that is
        // ten hours.
        if (this.json.has("durationSeconds")) { int ds = this.json.optInt("durationSeconds", alarm.durationSeconds); alarm.durationSeconds = B0.a_2.B(ds, 1, 36000); }
        // Negative offsets are stored as 0.
        if (this.json.has("startOffsetSeconds")) { int so = this.json.optInt("startOffsetSeconds", alarm.startOffsetSeconds); if (so < 0) so = 0; alarm.startOffsetSeconds = so; }
        // The volume goes through the same call with bounds 10 and 100.
        if (this.json.has("volume")) { int vol = this.json.optInt("volume", alarm.volume); alarm.volume = B0.a_2.B(vol, 10, 100); }
        if (this.json.has("fadeInOut")) { alarm.fadeInOut = this.json.optBoolean("fadeInOut", alarm.fadeInOut); }
        return B0.f_2.a;
    }
}
