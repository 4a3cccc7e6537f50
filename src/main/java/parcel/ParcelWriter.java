/*
 * Writes fields into an Android Parcel as records made of a size int, an id int and the payload,
 * and can scan such records to find a field. startField opens a record and fills in the size of
 * the record before it, so each size is only written when the next startField runs.
 * createNewBranchWriter returns a nested writer over the same parcel that shares the same maps.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelWriter extends PlaybackState {

    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final SparseIntArray fieldOffsets = new SparseIntArray();

    /**
     * Read cursor for hasField, kept at the start of the next unread record header.
     */
    public int position;
    /**
     * -1 means no record is open yet, so the first startField has no size to patch.
     */
    public int currentField = -1;
    /**
     * Id from the last header hasField read; it is -1 before the first read.
     */
    public int nextField = -1;

    public final String prefix;

    public ParcelWriter(Parcel parcel) {
        this(parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new ArrayMap(),
                new ArrayMap(),
                new ArrayMap()
        );
    }

    public ParcelWriter(
            Parcel parcel,
            int startPosition,
            int endPosition,
            String prefix,
            ArrayMap typeMap,
            ArrayMap nameMap,
            ArrayMap valuesMap) {
        super(typeMap, nameMap, valuesMap);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    // Patches the size of the previous field, then writes a size placeholder and the new field id.
    @Override
    public final void startField(int fieldId) {
        var shouldSetSize = currentField >= 0;

        if (shouldSetSize) {
            var offset = fieldOffsets.get(currentField);
            var position = parcel.dataPosition();
            parcel.setDataPosition(offset);
            // For a record opened at offset 100 whose payload ends at 120, the value 20 is written
            // at 100. The size includes the 8-byte header, which lets hasField jump from one
            // header to the next by adding it.
            parcel.writeInt(position - offset);
            parcel.setDataPosition(position);
        }

        currentField = fieldId;

        fieldOffsets.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    @Override
    public final ParcelWriter createNewBranchWriter() {
        int dataPosition = parcel.dataPosition();
        // If nothing has been read yet, the branch keeps the parent's limit; otherwise it stops
        // where the parent's scan has reached.
        int endPosition = position == startPosition ? this.endPosition : position;
        return new ParcelWriter(
                parcel,
                dataPosition,
                endPosition,
                prefix + "  ",
                typeMap,
                nameMap,
                valueMap
        );
    }

    // Walks the (size, id) field headers until the requested field is found or passed.
    @Override
    public final boolean hasField(int field) {
        while (true) {
            // At the end of the range, only the header read last can still match.
            if (position >= endPosition) return nextField == field;
            if (nextField == field) return true;
            // Field ids are compared by their decimal text.
            if (String.valueOf(nextField).compareTo(String.valueOf(field)) > 0) return false;
            parcel.setDataPosition(position);
            var size = parcel.readInt();
            nextField = parcel.readInt();
            // A size is measured from the start of its own header, so adding it puts position on
            // the next header.
            position += size;
        }
    }
}
