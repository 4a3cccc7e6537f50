/*
 * Records the outcome of checking an upload: a valid flag, the cleaned original name, an extension
 * and an error message. The constructor takes a defaults bitmask that replaces chosen strings with
 * "" before the null checks, so a caller can pass null for any string whose bit it sets.
 */
package app.server;

import checks.ArgChecks;

import util.HashUtils;

public final class UploadValidationResult {
   public final boolean valid;
   public final String cleanOriginalName;
   public final String safeExtension;
   public final String error;

   // Set bits in defaults make the matching string argument fall back to "".
   public UploadValidationResult(boolean valid, String cleanOriginalName, String safeExtension, String error, int defaults) {
      // Bit 2 covers cleanOriginalName, 4 covers safeExtension and 8 covers error, while bit 1
      // changes nothing; defaults 10 (8 + 2) blanks the name and the error and keeps the
      // extension.
      if ((defaults & 2) != 0) {
         cleanOriginalName = "";
      }

      if ((defaults & 4) != 0) {
         safeExtension = "";
      }

      if ((defaults & 8) != 0) {
         error = "";
      }

      // These checks come after the defaults, so a defaulted argument is already "" when it is
      // checked.
      ArgChecks.checkNotNullParameter(cleanOriginalName, "cleanOriginalName");
      ArgChecks.checkNotNullParameter(safeExtension, "safeExtension");
      ArgChecks.checkNotNullParameter(error, "error");
      this.valid = valid;
      this.cleanOriginalName = cleanOriginalName;
      this.safeExtension = safeExtension;
      this.error = error;
   }

   public final String getCleanOriginalName() {
      return this.cleanOriginalName;
   }

   public final String getSafeExtension() {
      return this.safeExtension;
   }

   public final boolean isValid() {
      return this.valid;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof UploadValidationResult)) {
         return false;
      } else {
         UploadValidationResult result = (UploadValidationResult)other;
         if (this.valid != result.valid) {
            return false;
         } else if (!ArgChecks.areEqual(this.cleanOriginalName, result.cleanOriginalName)) {
            return false;
         } else if (!ArgChecks.areEqual(this.safeExtension, result.safeExtension)) {
            return false;
         } else {
            return ArgChecks.areEqual(this.error, result.error);
         }
      }
   }

   @Override
   public final int hashCode() {
      // The chain starts at 1231 or 1237 for valid, times 31, and then takes in the name and the
      // extension; the hash of error is added last through its own hashCode.
      return HashUtils.combine(
            this.safeExtension, HashUtils.combine(this.cleanOriginalName, (this.valid ? 1231 : 1237) * 31, 31), 31
         )
         + this.error.hashCode();
   }

   @Override
   public final String toString() {
      boolean valid = this.valid;
      String cleanOriginalName = this.cleanOriginalName;
      String safeExtension = this.safeExtension;
      String error = this.error;
      StringBuilder builder = new StringBuilder("UploadValidationResult(valid=")
         .append(valid)
         .append(", cleanOriginalName=")
         .append(cleanOriginalName)
         .append(", safeExtension=")
         .append(safeExtension)
         .append(", error=");
      builder.append(error).append(")");
      return builder.toString();
   }
}
