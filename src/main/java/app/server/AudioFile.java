/*
 * Describes one uploaded audio file: its id, stored file name, original name, size, uploader and
 * upload time. Instances give JSON output, field-by-field equality and hashing, and a copy built
 * from another instance. AlarmPlayer and TrackCompletionListener read originalName from it as a
 * track's display name.
 */
package app.server;

import checks.ArgChecks;
import util.HashUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioFile {
    public final String id;
    /**
     * The only mutable field, so changing it alters equals and hashCode.
     */
    public String fileName;
    public final String originalName;
    public final long sizeBytes;
    public final String uploadedBy;
    public final String uploadedAt;

    /**
     * uploadedAt is the one reference field allowed to be null here.
     */
    public AudioFile(String id, String fileName, String originalName, long sizeBytes, String uploadedBy, String uploadedAt) {
        ArgChecks.requireNotNull(id, "id");
        ArgChecks.requireNotNull(fileName, "fileName");
        ArgChecks.requireNotNull(originalName, "originalName");
        ArgChecks.requireNotNull(uploadedBy, "uploadedBy");
        this.id = id;
        this.fileName = fileName;
        this.originalName = originalName;
        this.sizeBytes = sizeBytes;
        this.uploadedBy = uploadedBy;
        this.uploadedAt = uploadedAt;
    }

    /**
     * Unlike the constructor, copyOf also rejects a null uploadedAt, so a file built without an
     * upload time cannot be copied; the copy shares the source's string references.
     */
    public static AudioFile copyOf(AudioFile source) {
        String id = source.id;
        String fileName = source.fileName;
        String originalName = source.originalName;
        long sizeBytes = source.sizeBytes;
        String uploadedBy = source.uploadedBy;
        String uploadedAt = source.uploadedAt;
        ArgChecks.requireNotNull(id, "id");
        ArgChecks.requireNotNull(fileName, "fileName");
        ArgChecks.requireNotNull(originalName, "originalName");
        ArgChecks.requireNotNull(uploadedBy, "uploadedBy");
        ArgChecks.requireNotNull(uploadedAt, "uploadedAt");
        return new AudioFile(id, fileName, originalName, sizeBytes, uploadedBy, uploadedAt);
    }

    public final long getSizeBytes() { return this.sizeBytes; }
    public final String getUploadedAt() { return this.uploadedAt; }
    public final String getUploadedBy() { return this.uploadedBy; }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("fileName", this.fileName);
        json.put("originalName", this.originalName);
        json.put("sizeBytes", this.sizeBytes);
        json.put("uploadedBy", this.uploadedBy);
        // If uploadedAt is null, org.json's put removes the key, so the object then has no
        // uploadedAt entry.
        json.put("uploadedAt", this.uploadedAt);
        return json;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AudioFile)) {
            return false;
        } else {
            AudioFile audioFile = (AudioFile) other;
            // sizeBytes is compared with ==, and the other five fields through ArgChecks.areEqual.
            if (!ArgChecks.areEqual(this.id, audioFile.id)) {
                return false;
            } else if (!ArgChecks.areEqual(this.fileName, audioFile.fileName)) {
                return false;
            } else if (!ArgChecks.areEqual(this.originalName, audioFile.originalName)) {
                return false;
            } else if (this.sizeBytes != audioFile.sizeBytes) {
                return false;
            } else if (!ArgChecks.areEqual(this.uploadedBy, audioFile.uploadedBy)) {
                return false;
            } else if (!ArgChecks.areEqual(this.uploadedAt, audioFile.uploadedAt)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        int hash = this.id.hashCode() * 31;
        hash = HashUtils.combine(this.fileName, hash, 31);
        hash = HashUtils.combine(this.originalName, hash, 31);
        long size = this.sizeBytes;
        // The size is folded as (int)(size ^ size >>> 32), as Long.hashCode does; for example,
        // 4294967296 bytes (2^32) gives 1.
        hash = HashUtils.combine(this.uploadedBy, (hash + (int) (size ^ size >>> 32)) * 31, 31);
        // A null uploadedAt adds 0, in line with the constructor allowing it.
        return hash + (this.uploadedAt == null ? 0 : this.uploadedAt.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AudioFile(id=");
        builder.append(this.id);
        builder.append(", fileName=");
        builder.append(this.fileName);
        builder.append(", originalName=");
        builder.append(this.originalName);
        builder.append(", sizeBytes=");
        builder.append(this.sizeBytes);
        builder.append(", uploadedBy=");
        builder.append(this.uploadedBy);
        builder.append(", uploadedAt=");
        builder.append(this.uploadedAt);
        builder.append(')');
        return builder.toString();
    }
}
