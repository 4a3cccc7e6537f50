/*
 * Describes a special alert: its own id, name and type, an audio id and a playlist id, a duration
 * in seconds and a volume. copyOf rebuilds an alert after null-checking its five strings, toJson
 * writes the fields under keys of the same names, and equals, hashCode and toString cover all
 * seven fields in the same order.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;

import util.HashUtils;

public final class SpecialAlert {
   public final String id;
   public final String name;
   public final String type;
   public final String audioId;
   public final String playlistId;
   public final int durationSeconds;
   public final int volume;

   /**
    * No argument is checked here; copyOf is the path that runs the null checks.
    */
   public SpecialAlert(String id, String name, String type, String audioId, String playlistId, int durationSeconds, int volume) {
      this.id = id;
      this.name = name;
      this.type = type;
      this.audioId = audioId;
      this.playlistId = playlistId;
      this.durationSeconds = durationSeconds;
      this.volume = volume;
   }

   /**
    * Builds a separate alert with the same values; the two ints need no check, so only the five
    * strings go through ArgChecks.
    */
   public static SpecialAlert copyOf(SpecialAlert alert) {
      String id = alert.id;
      String name = alert.name;
      String type = alert.type;
      String audioId = alert.audioId;
      String playlistId = alert.playlistId;
      int durationSeconds = alert.durationSeconds;
      int volume = alert.volume;
      ArgChecks.checkNotNullParameter(id, "id");
      ArgChecks.checkNotNullParameter(name, "name");
      ArgChecks.checkNotNullParameter(type, "type");
      ArgChecks.checkNotNullParameter(audioId, "audioId");
      ArgChecks.checkNotNullParameter(playlistId, "playlistId");
      return new SpecialAlert(id, name, type, audioId, playlistId, durationSeconds, volume);
   }

   /**
    * With org.json, putting a null string removes that key, so a null audioId or playlistId is
    * missing from the output instead of appearing as null.
    */
   public final JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", this.id);
      json.put("name", this.name);
      json.put("type", this.type);
      json.put("audioId", this.audioId);
      json.put("playlistId", this.playlistId);
      json.put("durationSeconds", this.durationSeconds);
      json.put("volume", this.volume);
      return json;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SpecialAlert)) {
         return false;
      } else {
         SpecialAlert alert = (SpecialAlert)other;
         if (!ArgChecks.areEqual(this.id, alert.id)) {
            return false;
         } else if (!ArgChecks.areEqual(this.name, alert.name)) {
            return false;
         } else if (!ArgChecks.areEqual(this.type, alert.type)) {
            return false;
         } else if (!ArgChecks.areEqual(this.audioId, alert.audioId)) {
            return false;
         } else if (!ArgChecks.areEqual(this.playlistId, alert.playlistId)) {
            return false;
         } else if (this.durationSeconds != alert.durationSeconds) {
            return false;
         } else {
            return this.volume == alert.volume;
         }
      }
   }

   @Override
   public final int hashCode() {
      // hashCode is called directly on id, so hashing needs a non-null id. The ints come last: the
      // string chain plus durationSeconds is multiplied by 31 and then volume is added, so a
      // duration of 10 and a volume of 5 add 10*31 + 5 = 315 to 31 times the string part.
      return (HashUtils.combine(this.playlistId, HashUtils.combine(this.audioId, HashUtils.combine(this.type, HashUtils.combine(this.name, this.id.hashCode() * 31, 31), 31), 31), 31) + this.durationSeconds)
            * 31
         + this.volume;
   }

   @Override
   public final String toString() {
      String id = this.id;
      String name = this.name;
      String type = this.type;
      String audioId = this.audioId;
      String playlistId = this.playlistId;
      int durationSeconds = this.durationSeconds;
      int volume = this.volume;
      StringBuilder builder = new StringBuilder("SpecialAlert(id=")
         .append(id)
         .append(", name=")
         .append(name)
         .append(", type=")
         .append(type)
         .append(", audioId=")
         .append(audioId)
         .append(", playlistId=")
         .append(playlistId)
         .append(", durationSeconds=");
      builder.append(durationSeconds).append(", volume=").append(volume).append(")");
      return builder.toString();
   }
}
