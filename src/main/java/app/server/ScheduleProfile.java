/*
 * Immutable id, name and description of a schedule profile, which toJson writes under the keys id,
 * name and description. The constructor checks only the id, so name and description may be null.
 * org.json's put removes a key whose value is null, so a null field is left out of the JSON
 * instead of written as null.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;
import util.HashUtils;

public final class ScheduleProfile {
    public final String description;
    public final String profileId;
    public final String profileName;

    public ScheduleProfile(String id, String name, String description) {
        ArgChecks.checkNotNull(id, "id");
        this.profileId = id;
        this.profileName = name;
        this.description = description;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.profileId);
        json.put("name", this.profileName);
        json.put("description", this.description);
        return json;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScheduleProfile)) {
            return false;
        }
        ScheduleProfile other = (ScheduleProfile) o;
        // All three fields take part, so two profiles with the same id but different names are not
        // equal.
        return ArgChecks.areEqual(this.profileId, other.profileId) && ArgChecks.areEqual(this.profileName, other.profileName) && ArgChecks.areEqual(this.description, other.description);
    }

    @Override
    public final int hashCode() {
        int combine = HashUtils.combine(this.profileName, this.profileId.hashCode() * 31, 31);
        // A null description adds 0, the same as an empty one, so those two cases share a hash
        // while equals still tells them apart.
        return (this.description == null ? 0 : this.description.hashCode()) + combine;
    }

    @Override
    public final String toString() {
        String profileId = this.profileId;
        String profileName = this.profileName;
        String description = this.description;
        StringBuilder sb = new StringBuilder("ScheduleProfile(id=");
        sb.append(profileId);
        sb.append(", name=");
        sb.append(profileName);
        sb.append(", description=");
        sb.append(description);
        sb.append(")");
        return sb.toString();
    }
}
