package parcel;

import androidx.collection.ArrayMap;

/**
 * Stand-in for the versioned-parcel base class of ParcelWriter: the reflection caches it shares
 * with its branch writers, and the field framing that a writer implements.
 */
public abstract class PlaybackState {
    public final ArrayMap typeMap;
    public final ArrayMap nameMap;
    public final ArrayMap valueMap;

    public PlaybackState(ArrayMap typeMap, ArrayMap nameMap, ArrayMap valueMap) {
        this.typeMap = typeMap;
        this.nameMap = nameMap;
        this.valueMap = valueMap;
    }

    /** Starts writing the field with this id. */
    public abstract void startField(int fieldId);

    /** Moves the read position to the field with this id; false when it is not there. */
    public abstract boolean hasField(int fieldId);

    /** A writer for a nested object at the current position. */
    public abstract PlaybackState createNewBranchWriter();
}
