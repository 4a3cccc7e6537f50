/*
 * Holds a session's token, CSRF token, user, client IP and expiry time in milliseconds, with
 * equals, hashCode and toString over all five fields. The user and the expiry can be reassigned
 * after construction, and doing so changes the results of equals and hashCode.
 */
package app.server;

import checks.ArgChecks;

import util.HashUtils;

public final class SessionInfo {
   public final String token;
   public final String csrfToken;
   public User user;
   public final String ip;
   /**
    * A session held in a hash-based collection has to be taken out before this changes and put
    * back afterwards, or it can no longer be found.
    */
   public long expiresAtMs;

   public SessionInfo(String token, String csrfToken, User user, String ip, long expiresAtMs) {
      // Only ip goes through the null check; token, csrfToken and user can be null at this point.
      ArgChecks.checkNotNullParameter(ip, "ip");
      this.token = token;
      this.csrfToken = csrfToken;
      this.user = user;
      this.ip = ip;
      this.expiresAtMs = expiresAtMs;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SessionInfo)) {
         return false;
      } else {
         SessionInfo session = (SessionInfo)other;
         if (!ArgChecks.areEqual(this.token, session.token)) {
            return false;
         } else if (!ArgChecks.areEqual(this.csrfToken, session.csrfToken)) {
            return false;
         } else if (!ArgChecks.areEqual(this.user, session.user)) {
            return false;
         } else if (!ArgChecks.areEqual(this.ip, session.ip)) {
            return false;
         } else {
            return this.expiresAtMs == session.expiresAtMs;
         }
      }
   }

   public final String getCsrfToken() {
      return this.csrfToken;
   }

   public final String getToken() {
      return this.token;
   }

   @Override
   public final int hashCode() {
      // hashCode is called directly on token and user, so hashing needs both to be non-null. The
      // long expiry is folded to an int by XOR of its high and low halves: an expiry of 4294967297
      // gives (int)(4294967297 ^ 1) = 0.
      return HashUtils.combine(this.ip, (HashUtils.combine(this.csrfToken, this.token.hashCode() * 31, 31) + this.user.hashCode()) * 31, 31)
         + (int) (this.expiresAtMs ^ this.expiresAtMs >>> 32);
   }

   @Override
   public final String toString() {
      String token = this.token;
      String csrfToken = this.csrfToken;
      User user = this.user;
      String ip = this.ip;
      long expiresAtMs = this.expiresAtMs;
      StringBuilder builder = new StringBuilder("SessionInfo(token=")
         .append(token)
         .append(", csrfToken=")
         .append(csrfToken)
         .append(", user=")
         .append(user)
         .append(", ip=")
         .append(ip)
         .append(", expiresAtMs=");
      builder.append(expiresAtMs).append(")");
      return builder.toString();
   }
}
