/*
 * One-argument Kotlin function with two behaviours chosen by kind. Kind 0 treats the payload as a
 * JSON request and copies type, audioId, playlistId and startOffsetSeconds onto an alarm in place,
 * only for keys that the request contains, and returns Unit. Any other kind renders one element as
 * text for a collection's string form.
 */
package app.server;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

import checks.ArgChecks;

public final class SettingsApplier extends Lambda<Object> implements Function1<Object, Object> {
    public final int kind;
    public final Object payload;

    public SettingsApplier(int kind, Object payload) {
        super(1);
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object item) {
        switch (this.kind) {
            case 0: {
                Alarm alarm = (Alarm) item;
                ArgChecks.checkNotNullParameter(alarm, "a");
                JSONObject req = (JSONObject) this.payload;
                if (req.has("type")) {
                    String s = req.optString("type", alarm.type);
                    ArgChecks.checkNotNullExpressionValue(s, "optString(...)");
                    alarm.type = s;
                }
                if (req.has("audioId")) {
                    String s = req.optString("audioId", alarm.audioId);
                    ArgChecks.checkNotNullExpressionValue(s, "optString(...)");
                    alarm.audioId = s;
                }
                if (req.has("playlistId")) {
                    String s = req.optString("playlistId", alarm.playlistId);
                    ArgChecks.checkNotNullExpressionValue(s, "optString(...)");
                    alarm.playlistId = s;
                }
                if (req.has("startOffsetSeconds")) {
                    int o = req.optInt("startOffsetSeconds", alarm.startOffsetSeconds);
                    // Negative offsets become 0, so -10 becomes 0, and there is no upper bound.
                    if (o < 0) o = 0;
                    alarm.startOffsetSeconds = o;
                }
                return Unit.INSTANCE;
            }
            default:
                // Printing "(this Collection)" when the element is the payload itself, as
                // AbstractCollection.toString does, keeps a self-containing collection from
                // recursing forever. A null element prints as "null".
                return (item == this.payload) ? "(this Collection)" : String.valueOf(item);
        }
    }
}
