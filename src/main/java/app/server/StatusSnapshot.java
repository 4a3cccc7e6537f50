/*
 * Captures the system state at one moment: whether it is enabled, the active profile's id, name
 * and alarms, and whether today is a holiday, with the holiday's name. equals, hashCode and
 * toString cover all six fields.
 */
package app.server;

import java.util.List;

import checks.ArgChecks;

import util.HashUtils;

public final class StatusSnapshot {
   public final boolean systemEnabled;
   public final String activeProfileId;
   public final String activeProfileName;
   public final boolean holidayToday;
   public final String holidayName;
   /**
    * The list is stored as passed, so changes made through another reference show up in this
    * snapshot and in its hashCode.
    */
   public final List<Alarm> activeProfileAlarms;

   /**
    * Only the two profile strings are null-checked; holidayName and the alarm list can be null
    * here.
    */
   public StatusSnapshot(boolean systemEnabled, String activeProfileId, String activeProfileName, boolean holidayToday, String holidayName, List<Alarm> activeProfileAlarms) {
      ArgChecks.checkNotNullParameter(activeProfileId, "activeProfileId");
      ArgChecks.checkNotNullParameter(activeProfileName, "activeProfileName");
      this.systemEnabled = systemEnabled;
      this.activeProfileId = activeProfileId;
      this.activeProfileName = activeProfileName;
      this.holidayToday = holidayToday;
      this.holidayName = holidayName;
      this.activeProfileAlarms = activeProfileAlarms;
   }

   public final String getActiveProfileId() {
      return this.activeProfileId;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof StatusSnapshot)) {
         return false;
      } else {
         StatusSnapshot snapshot = (StatusSnapshot)other;
         if (this.systemEnabled != snapshot.systemEnabled) {
            return false;
         } else if (!ArgChecks.areEqual(this.activeProfileId, snapshot.activeProfileId)) {
            return false;
         } else if (!ArgChecks.areEqual(this.activeProfileName, snapshot.activeProfileName)) {
            return false;
         } else if (this.holidayToday != snapshot.holidayToday) {
            return false;
         } else if (!ArgChecks.areEqual(this.holidayName, snapshot.holidayName)) {
            return false;
         } else {
            return ArgChecks.areEqual(this.activeProfileAlarms, snapshot.activeProfileAlarms);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Booleans hash to 1231 for true and 1237 for false, as Boolean.hashCode does, so an enabled
      // system starts the chain at 1231*31 = 38161. hashCode is called directly on the alarm list,
      // so it must be non-null here, and an empty list adds 1.
      return HashUtils.combine(
            this.holidayName,
            (HashUtils.combine(this.activeProfileName, HashUtils.combine(this.activeProfileId, (this.systemEnabled ? 1231 : 1237) * 31, 31), 31) + (this.holidayToday ? 1231 : 1237)) * 31,
            31
         )
         + this.activeProfileAlarms.hashCode();
   }

   /**
    * In this text the holiday flag is labelled isHolidayToday, which differs from its field name.
    */
   @Override
   public final String toString() {
      boolean systemEnabled = this.systemEnabled;
      String activeProfileId = this.activeProfileId;
      String activeProfileName = this.activeProfileName;
      boolean holidayToday = this.holidayToday;
      String holidayName = this.holidayName;
      List activeProfileAlarms = this.activeProfileAlarms;
      StringBuilder builder = new StringBuilder("StatusSnapshot(systemEnabled=")
         .append(systemEnabled)
         .append(", activeProfileId=")
         .append(activeProfileId)
         .append(", activeProfileName=")
         .append(activeProfileName)
         .append(", isHolidayToday=")
         .append(holidayToday)
         .append(", holidayName=")
         .append(holidayName)
         .append(", activeProfileAlarms=");
      builder.append(activeProfileAlarms).append(")");
      return builder.toString();
   }
}
