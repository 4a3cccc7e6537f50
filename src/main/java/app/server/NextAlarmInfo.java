package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import util.HashUtils;

public final class NextAlarmInfo {
    public final String id;
    public final String name;
    public final String time;
    public final int secondsUntil;

    /**
     * id and name are checked. time is stored as given.
     */
    public NextAlarmInfo(String id, String name, String time, int secondsUntil) {
        B0.a_2.v(id, "id");
        B0.a_2.v(name, "name");
        this.id = id;
        this.name = name;
        this.time = time;
        this.secondsUntil = secondsUntil;
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("id", this.id)
            .put("name", this.name)
            .put("time", this.time)
            .put("secondsUntil", this.secondsUntil);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NextAlarmInfo)) {
            return false;
        }
        NextAlarmInfo o = (NextAlarmInfo) other;
        // Equality includes secondsUntil, so the same alarm taken at two moments compares unequal.
        return B0.a_2.j(this.id, o.id)
            && B0.a_2.j(this.name, o.name)
            && B0.a_2.j(this.time, o.time)
            && this.secondsUntil == o.secondsUntil;
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode() * 31;
        result = HashUtils.accumulate(this.name, result, 31);
        // secondsUntil is added last, with no multiplier after it.
        return HashUtils.accumulate(this.time, result, 31) + this.secondsUntil;
    }

    @Override
    public final String toString() {
        return "NextAlarmInfo(id=" + this.id + ", name=" + this.name + ", time=" + this.time + ", secondsUntil=" + this.secondsUntil + ")";
    }
}
