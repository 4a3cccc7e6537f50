/*
 * Applies a partial update from a JSON request to one Alarm as a one-argument Kotlin function.
 * Each known key that the request contains replaces the matching alarm field, and absent keys
 * leave their field alone, so a request with only {"volume": 50} changes nothing but the volume.
 * Strings are stored as sent, time goes through AlarmScheduler.normalizeTime, days become an int
 * list, and the numeric fields are bounded before they are stored. The alarm is changed in place,
 * and the only value returned is Unit.
 */
package app.server;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

import checks.ArgChecks;

public final class AlarmUpdater extends Lambda<Object> implements Function1<Object, Object> {
    public final JSONObject json;
    public final HttpServer dayParser;

    public AlarmUpdater(JSONObject req, HttpServer parser) {
        // Arity 1 for the Kotlin Lambda base, because invoke takes the alarm as its single
        // argument.
        super(1);
        this.json = req;
        this.dayParser = parser;
    }

    @Override
    public Object invoke(Object item) {
        Alarm alarm = (Alarm) item;
        ArgChecks.checkNotNullParameter(alarm, "a");
        // The has() guard on every field is what makes the update partial. The optString fallback
        // is the alarm's current value.
        if (this.json.has("profileId")) { String s = this.json.optString("profileId", alarm.profileId); ArgChecks.checkNotNullExpressionValue(s, "optString(...)"); alarm.profileId = s; }
        if (this.json.has("name")) { String s = this.json.optString("name", alarm.name); ArgChecks.checkNotNullExpressionValue(s, "optString(...)"); alarm.name = s; }
        if (this.json.has("time")) { String s = this.json.optString("time", alarm.time); ArgChecks.checkNotNullExpressionValue(s, "optString(...)"); alarm.time = AlarmScheduler.normalizeTime(s); }
        if (this.json.has("days")) {
            JSONArray da = this.json.optJSONArray("days");
            List ex = alarm.days;
            // optJSONArray yields null when "days" is present but is not an array. parseIntList
            // receives that result together with the alarm's current list.
            alarm.days = HttpServer.parseIntList(da, ex);
        }
        if (this.json.has("enabled")) { alarm.enabled = this.json.optBoolean("enabled", alarm.enabled); }
        if (this.json.has("type")) { String s = this.json.optString("type", alarm.type); ArgChecks.checkNotNullExpressionValue(s, "optString(...)"); alarm.type = s; }
        if (this.json.has("audioId")) { String s = this.json.optString("audioId", alarm.audioId); ArgChecks.checkNotNullExpressionValue(s, "optString(...)"); alarm.audioId = s; }
        if (this.json.has("playlistId")) { String s = this.json.optString("playlistId", alarm.playlistId); ArgChecks.checkNotNullExpressionValue(s, "optString(...)"); alarm.playlistId = s; }
        if (this.json.has("durationMode")) { String s = this.json.optString("durationMode", alarm.durationMode); ArgChecks.checkNotNullExpressionValue(s, "optString(...)"); alarm.durationMode = s; }
        // The requested duration goes through ArgChecks.clamp with bounds 1 and 36000 seconds, that is
        // ten hours.
        if (this.json.has("durationSeconds")) { int ds = this.json.optInt("durationSeconds", alarm.durationSeconds); alarm.durationSeconds = ArgChecks.clamp(ds, 1, 36000); }
        // Negative offsets are floored to zero, so -30 becomes 0, and there is no upper bound. A
        // value that optInt cannot read as a number falls back to the current offset.
        if (this.json.has("startOffsetSeconds")) { int so = this.json.optInt("startOffsetSeconds", alarm.startOffsetSeconds); if (so < 0) so = 0; alarm.startOffsetSeconds = so; }
        // Same handling as durationSeconds, but with bounds 10 and 100.
        if (this.json.has("volume")) { int vol = this.json.optInt("volume", alarm.volume); alarm.volume = ArgChecks.clamp(vol, 10, 100); }
        if (this.json.has("fadeInOut")) { alarm.fadeInOut = this.json.optBoolean("fadeInOut", alarm.fadeInOut); }
        return Unit.INSTANCE;
    }
}
