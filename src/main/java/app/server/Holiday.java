/*
 * Immutable holiday period, identified by id, with a name and start and end dates held as strings.
 * The constructor null-checks only id, while copyOf passes all four fields through the null check
 * before it builds a new instance. toJson, equals, hashCode and toString all use the four fields.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;
import util.HashUtils;

public final class Holiday {
    public final String id;
    public final String name;
    public final String startDate;
    public final String endDate;

    public Holiday(String id, String name, String startDate, String endDate) {
        ArgChecks.checkNotNullParameter(id, "id");
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * The copy holds the same String references as the source, which is enough because strings are
     * immutable.
     */
    public static Holiday copyOf(Holiday holiday) {
        String id = holiday.id;
        String name = holiday.name;
        String startDate = holiday.startDate;
        String endDate = holiday.endDate;
        ArgChecks.checkNotNullParameter(id, "id");
        ArgChecks.checkNotNullParameter(name, "name");
        ArgChecks.checkNotNullParameter(startDate, "startDate");
        ArgChecks.checkNotNullParameter(endDate, "endDate");
        return new Holiday(id, name, startDate, endDate);
    }

    public final JSONObject toJson() throws JSONException {
        // If name, startDate or endDate is null, put drops that key from the JSON.
        return new JSONObject()
            .put("id", this.id)
            .put("name", this.name)
            .put("startDate", this.startDate)
            .put("endDate", this.endDate);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Holiday)) {
            return false;
        }
        Holiday o = (Holiday) other;
        return ArgChecks.areEqual(this.id, o.id)
            && ArgChecks.areEqual(this.name, o.name)
            && ArgChecks.areEqual(this.startDate, o.startDate)
            && ArgChecks.areEqual(this.endDate, o.endDate);
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode() on id and endDate directly, so both must be non-null before
        // the object is hashed, for example as a HashSet element.
        int result = this.id.hashCode() * 31;
        result = HashUtils.combine(this.name, result, 31);
        result = HashUtils.combine(this.startDate, result, 31);
        return this.endDate.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Holiday(id=" + this.id + ", name=" + this.name + ", startDate=" + this.startDate + ", endDate=" + this.endDate + ")";
    }
}
