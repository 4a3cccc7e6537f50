/*
 * Stores a user account: the id, username and creation time are fixed, while the display name,
 * role, password hash and salt can be changed. The constructor null-checks only three of these
 * strings and copyOf checks all seven. toJson writes a JSON form, and equals, hashCode and
 * toString cover every field.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;

import util.HashUtils;

public final class User {
   public final String id;
   public final String username;
   /**
    * These four fields can be reassigned, and doing so changes the results of equals and hashCode
    * for this object.
    */
   public String displayName;
   public String role;
   public String passwordHash;
   public String passwordSalt;
   public final String createdAt;

   /**
    * Only id, username and displayName go through the null check; role, the hash, the salt and
    * createdAt can be null here.
    */
   public User(String id, String username, String displayName, String role, String passwordHash, String passwordSalt, String createdAt) {
      ArgChecks.checkNotNullParameter(id, "id");
      ArgChecks.checkNotNullParameter(username, "username");
      ArgChecks.checkNotNullParameter(displayName, "displayName");
      this.id = id;
      this.username = username;
      this.displayName = displayName;
      this.role = role;
      this.passwordHash = passwordHash;
      this.passwordSalt = passwordSalt;
      this.createdAt = createdAt;
   }

   /**
    * Returns a separate User with the same values, so reassigning a field on either object leaves
    * the other one unchanged.
    */
   public static User copyOf(User user) {
      String id = user.id;
      String username = user.username;
      String displayName = user.displayName;
      String role = user.role;
      String passwordHash = user.passwordHash;
      String passwordSalt = user.passwordSalt;
      String createdAt = user.createdAt;
      ArgChecks.checkNotNullParameter(id, "id");
      ArgChecks.checkNotNullParameter(username, "username");
      ArgChecks.checkNotNullParameter(displayName, "displayName");
      ArgChecks.checkNotNullParameter(role, "role");
      ArgChecks.checkNotNullParameter(passwordHash, "passwordHash");
      ArgChecks.checkNotNullParameter(passwordSalt, "passwordSalt");
      ArgChecks.checkNotNullParameter(createdAt, "createdAt");
      return new User(id, username, displayName, role, passwordHash, passwordSalt, createdAt);
   }

   public final String getPasswordHash() {
      return this.passwordHash;
   }

   public final String getPasswordSalt() {
      return this.passwordSalt;
   }

   public final String getRole() {
      return this.role;
   }

   public final String getUsername() {
      return this.username;
   }

   /**
    * All seven fields are compared, so two objects with the same id stop being equal once either
    * one's role or password changes.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof User)) {
         return false;
      } else {
         User user = (User)other;
         if (!ArgChecks.areEqual(this.id, user.id)) {
            return false;
         } else if (!ArgChecks.areEqual(this.username, user.username)) {
            return false;
         } else if (!ArgChecks.areEqual(this.displayName, user.displayName)) {
            return false;
         } else if (!ArgChecks.areEqual(this.role, user.role)) {
            return false;
         } else if (!ArgChecks.areEqual(this.passwordHash, user.passwordHash)) {
            return false;
         } else if (!ArgChecks.areEqual(this.passwordSalt, user.passwordSalt)) {
            return false;
         } else {
            return ArgChecks.areEqual(this.createdAt, user.createdAt);
         }
      }
   }

   // The password hash and salt are left out of the JSON form.
   public final JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", this.id);
      json.put("username", this.username);
      json.put("displayName", this.displayName);
      json.put("role", this.role);
      json.put("createdAt", this.createdAt);
      return json;
   }

   @Override
   public final int hashCode() {
      // The chain starts at the hash of id times 31 and adds the hash of createdAt last; hashCode
      // is called directly on both, so they must be non-null, while the middle fields pass through
      // HashUtils.combine.
      return HashUtils.combine(this.passwordSalt, HashUtils.combine(this.passwordHash, HashUtils.combine(this.role, HashUtils.combine(this.displayName, HashUtils.combine(this.username, this.id.hashCode() * 31, 31), 31), 31), 31), 31)
         + this.createdAt.hashCode();
   }

   @Override
   public final String toString() {
      String id = this.id;
      String username = this.username;
      String displayName = this.displayName;
      String role = this.role;
      String passwordHash = this.passwordHash;
      String passwordSalt = this.passwordSalt;
      String createdAt = this.createdAt;
      StringBuilder builder = new StringBuilder("User(id=")
         .append(id)
         .append(", username=")
         .append(username)
         .append(", displayName=")
         .append(displayName)
         .append(", role=")
         .append(role)
         .append(", passwordHash=")
         .append(passwordHash)
         .append(", passwordSalt=");
      builder.append(passwordSalt).append(", createdAt=").append(createdAt).append(")");
      return builder.toString();
   }
}
