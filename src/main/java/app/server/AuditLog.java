/*
 * Immutable record of one audit-log entry: who acted, in what role, which action, the details, the
 * source IP and when. toJson writes a flat JSON object with the same seven keys. equals, hashCode
 * and toString use all seven fields in declaration order, so adding a field means updating all
 * four methods together.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;
import util.HashUtils;

public final class AuditLog {
    public final String id;
    public final String timestamp;
    public final String username;
    public final String role;
    public final String action;
    public final String details;
    public final String ip;

    /**
     * Only id, username, role, details and ip go through the null check. timestamp and action do
     * not.
     */
    public AuditLog(String id, String timestamp, String username, String role, String action, String details, String ip) {
        ArgChecks.checkNotNullParameter(id, "id");
        ArgChecks.checkNotNullParameter(username, "username");
        ArgChecks.checkNotNullParameter(role, "role");
        ArgChecks.checkNotNullParameter(details, "details");
        ArgChecks.checkNotNullParameter(ip, "ip");
        this.id = id;
        this.timestamp = timestamp;
        this.username = username;
        this.role = role;
        this.action = action;
        this.details = details;
        this.ip = ip;
    }

    /**
     * org.json's put removes the key when the value is null, so an entry with a null timestamp or
     * action is serialized without that key.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("id", this.id)
            .put("timestamp", this.timestamp)
            .put("username", this.username)
            .put("role", this.role)
            .put("action", this.action)
            .put("details", this.details)
            .put("ip", this.ip);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AuditLog)) {
            return false;
        }
        AuditLog o = (AuditLog) other;
        return ArgChecks.areEqual(this.id, o.id)
            && ArgChecks.areEqual(this.timestamp, o.timestamp)
            && ArgChecks.areEqual(this.username, o.username)
            && ArgChecks.areEqual(this.role, o.role)
            && ArgChecks.areEqual(this.action, o.action)
            && ArgChecks.areEqual(this.details, o.details)
            && ArgChecks.areEqual(this.ip, o.ip);
    }

    @Override
    public final int hashCode() {
        // Builds the hash over the fields in the same order that equals compares them. It starts
        // from the id's hash times 31 and adds the ip's hash last, with no further multiply.
        int result = this.id.hashCode() * 31;
        result = HashUtils.combine(this.timestamp, result, 31);
        result = HashUtils.combine(this.username, result, 31);
        result = HashUtils.combine(this.role, result, 31);
        result = HashUtils.combine(this.action, result, 31);
        result = HashUtils.combine(this.details, result, 31);
        return this.ip.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AuditLog(id=" + this.id + ", timestamp=" + this.timestamp + ", username=" + this.username + ", role=" + this.role + ", action=" + this.action + ", details=" + this.details + ", ip=" + this.ip + ")";
    }
}
