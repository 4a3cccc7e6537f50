/*
 * Mutable record of failed login attempts and the time in milliseconds until which login stays
 * locked. Both fields start at zero.
 */
package app.server;

public final class LoginAttemptInfo {
    public int failedCount;
    public long lockedUntilMs;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LoginAttemptInfo)) {
            return false;
        }
        LoginAttemptInfo o = (LoginAttemptInfo) other;
        return this.failedCount == o.failedCount
            && this.lockedUntilMs == o.lockedUntilMs;
    }

    @Override
    public final int hashCode() {
        // The hash depends on the mutable fields, so changing either one while the object is a key
        // in a hash map makes that entry unreachable.
        int result = this.failedCount;
        return (result * 31) + Long.hashCode(this.lockedUntilMs);
    }

    @Override
    public final String toString() {
        return "LoginAttemptInfo(failedCount=" + this.failedCount + ", lockedUntilMs=" + this.lockedUntilMs + ")";
    }
}
