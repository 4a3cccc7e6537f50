/*
 * Holds a playlist's id, name, track id list and shuffle flag, and serializes them to a JSONObject
 * under the keys id, name, trackIds and shuffle. equals and hashCode both use all four fields.
 * Changing the id, name, flag or the list's contents therefore changes how an instance compares
 * and hashes, and an instance already stored in a hash-based collection can no longer be found
 * there.
 */
package app.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import checks.ArgChecks;
import util.HashUtils;

public final class Playlist {
    public String playlistId;
    public String playlistName;
    /**
     * The list is stored by reference, so whoever passed it in can still change the playlist's
     * tracks.
     */
    public final List trackIds;
    public boolean shuffle;

    public Playlist(String id, String name, List trackIds, boolean shuffle) {
        ArgChecks.checkNotNull(id, "id");
        ArgChecks.checkNotNull(name, "name");
        ArgChecks.checkNotNull(trackIds, "trackIds");
        this.playlistId = id;
        this.playlistName = name;
        this.trackIds = trackIds;
        this.shuffle = shuffle;
    }

    /**
     * Builds a playlist with an empty id.
     */
    public Playlist(String name, List trackIds, boolean shuffle) {
        this("", name, trackIds, shuffle);
    }

    /**
     * The copy shares obj's trackIds list, so adding a track to one shows up in the other; only
     * id, name and shuffle are independent after copying.
     */
    public static Playlist copyOf(Playlist obj) {
        ArgChecks.checkNotNull(obj.playlistId, "id");
        ArgChecks.checkNotNull(obj.playlistName, "name");
        ArgChecks.checkNotNull(obj.trackIds, "trackIds");
        return new Playlist(obj.playlistId, obj.playlistName, obj.trackIds, obj.shuffle);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.playlistId);
        json.put("name", this.playlistName);
        json.put("trackIds", new JSONArray(this.trackIds));
        json.put("shuffle", this.shuffle);
        return json;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return ArgChecks.areEqual(this.playlistId, other.playlistId) && ArgChecks.areEqual(this.playlistName, other.playlistName) && ArgChecks.areEqual(this.trackIds, other.trackIds) && this.shuffle == other.shuffle;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        return ((this.trackIds.hashCode() + HashUtils.combine(this.playlistName, this.playlistId.hashCode() * 31, 31)) * 31) + (this.shuffle ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        String playlistId = this.playlistId;
        String playlistName = this.playlistName;
        List trackIds = this.trackIds;
        boolean shuffle = this.shuffle;
        StringBuilder sb = new StringBuilder("Playlist(id=");
        sb.append(playlistId);
        sb.append(", name=");
        sb.append(playlistName);
        sb.append(", trackIds=");
        sb.append(trackIds);
        sb.append(", shuffle=");
        sb.append(shuffle);
        sb.append(")");
        return sb.toString();
    }
}
