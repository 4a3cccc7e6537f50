package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import util.HashUtils;

/**
 * Immutable record of one audit entry. toJson writes all seven fields under keys that match the
 * field names.
 */
public final class AuditLog {
    public final String id;
    public final String timestamp;
    public final String username;
    public final String role;
    public final String action;
    public final String details;
    public final String ip;

    public AuditLog(String id, String timestamp, String username, String role, String action, String details, String ip) {
        B0.a_2.v(id, "id");
        B0.a_2.v(username, "username");
        B0.a_2.v(role, "role");
        B0.a_2.v(details, "details");
        B0.a_2.v(ip, "ip");
        this.id = id;
        this.timestamp = timestamp;
        this.username = username;
        this.role = role;
        this.action = action;
        this.details = details;
        this.ip = ip;
    }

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
        // Two entries are equal only when all seven fields match, including id and timestamp, so
        // repeated actions never compare equal to each other.
        return B0.a_2.j(this.id, o.id)
            && B0.a_2.j(this.timestamp, o.timestamp)
            && B0.a_2.j(this.username, o.username)
            && B0.a_2.j(this.role, o.role)
            && B0.a_2.j(this.action, o.action)
            && B0.a_2.j(this.details, o.details)
            && B0.a_2.j(this.ip, o.ip);
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order that equals compares them. When adding a field,
        // update equals, hashCode, toJson and toString together.
        int result = this.id.hashCode() * 31;
        result = HashUtils.accumulate(this.timestamp, result, 31);
        result = HashUtils.accumulate(this.username, result, 31);
        result = HashUtils.accumulate(this.role, result, 31);
        result = HashUtils.accumulate(this.action, result, 31);
        result = HashUtils.accumulate(this.details, result, 31);
        return this.ip.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AuditLog(id=" + this.id + ", timestamp=" + this.timestamp + ", username=" + this.username + ", role=" + this.role + ", action=" + this.action + ", details=" + this.details + ", ip=" + this.ip + ")";
    }
}
