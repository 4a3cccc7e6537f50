package app.server;

import org.json.JSONObject;

public final class SettingsApplier extends I0.f_2 implements H0.l_2 {
    public final int kind;
    public final Object payload;

    public SettingsApplier(int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
    }

    /**
     * kind 0 applies the payload JSON to an Alarm. Any other kind renders one element of a
     * collection's text form. It prints "(this Collection)" when the element is the payload
     * itself, so a collection that contains itself does not recurse.
     */
    @Override
    public Object b(Object p0) {
        switch (this.kind) {
            case 0: {
                Alarm alarm = (Alarm) p0;
                B0.a_2.v(alarm, "a");
                JSONObject req = (JSONObject) this.payload;
                // Keys absent from the payload leave the field unchanged. The alarm's current
                // value is also the fallback default.
                if (req.has("type")) {
                    String s = req.optString("type", alarm.type);
                    B0.a_2.u(s, "optString(...)");
                    alarm.type = s;
                }
                if (req.has("audioId")) {
                    String s = req.optString("audioId", alarm.audioId);
                    B0.a_2.u(s, "optString(...)");
                    alarm.audioId = s;
                }
                if (req.has("playlistId")) {
                    String s = req.optString("playlistId", alarm.playlistId);
                    B0.a_2.u(s, "optString(...)");
                    alarm.playlistId = s;
                }
                if (req.has("startOffsetSeconds")) {
                    int o = req.optInt("startOffsetSeconds", alarm.startOffsetSeconds);
                    // Negative offsets are stored as 0, for example -5 becomes 0.
                    if (o < 0) o = 0;
                    alarm.startOffsetSeconds = o;
                }
                return B0.f_2.a;
            }
            default:
                return (p0 == (C0.a_2) this.payload) ? "(this Collection)" : String.valueOf(p0);
        }
    }
}
