/*
 * Immutable description of the upcoming alarm: its id, its name, its time text and how many
 * seconds remain until it is due. The JSON, equality, hash and string forms are all built from
 * those four fields.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;
import util.HashUtils;

public final class NextAlarmInfo {
    public final String id;
    public final String name;
    public final String time;
    public final int secondsUntil;

    /**
     * time is not null-checked. If it is null, toJson leaves out the time key, because put removes
     * the key for a null value.
     */
    public NextAlarmInfo(String id, String name, String time, int secondsUntil) {
        ArgChecks.checkNotNullParameter(id, "id");
        ArgChecks.checkNotNullParameter(name, "name");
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
        return ArgChecks.areEqual(this.id, o.id)
            && ArgChecks.areEqual(this.name, o.name)
            && ArgChecks.areEqual(this.time, o.time)
            && this.secondsUntil == o.secondsUntil;
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode() * 31;
        result = HashUtils.combine(this.name, result, 31);
        // secondsUntil is added at the end with no multiply, so two infos that differ only by one
        // second differ by exactly 1 in their hash.
        return HashUtils.combine(this.time, result, 31) + this.secondsUntil;
    }

    @Override
    public final String toString() {
        return "NextAlarmInfo(id=" + this.id + ", name=" + this.name + ", time=" + this.time + ", secondsUntil=" + this.secondsUntil + ")";
    }
}
