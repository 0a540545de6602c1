package parcelwriter;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for Play services' safe-parcel writer. Each field is a header (id in the low 16 bits,
 * size in the high 16, or 0xFFFF there and the size in the next int) followed by its value; an
 * object is such a field (id 20293) around its own fields.
 */
public final class ParcelWriter {
    /** Writes the header with a size to fill in later and returns where the value starts. */
    public static int beginHeader(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | id);
        }
    }

    /** A null value writes nothing, or an empty field when writeNull is set. */
    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) writeFieldHeader(parcel, id, 0);
            return;
        }
        int start = beginHeader(parcel, id);
        parcel.writeString(value);
        finishHeader(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) writeFieldHeader(parcel, id, 0);
            return;
        }
        int start = beginHeader(parcel, id);
        value.writeToParcel(parcel, flags);
        finishHeader(parcel, start);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle value) {
        if (value == null) return;
        int start = beginHeader(parcel, id);
        parcel.writeBundle(value);
        finishHeader(parcel, start);
    }

    /** A list of strings. */
    public static void writeList(Parcel parcel, int id, List value) {
        if (value == null) return;
        int start = beginHeader(parcel, id);
        parcel.writeStringList(value);
        finishHeader(parcel, start);
    }

    /** The count, then each item as 0 for null or its size and its fields. */
    public static void writeTypedList(Parcel parcel, int id, List value, boolean writeNull) {
        if (value == null) {
            if (writeNull) writeFieldHeader(parcel, id, 0);
            return;
        }
        int start = beginHeader(parcel, id);
        parcel.writeInt(value.size());
        for (Object item : value) {
            if (item == null) {
                parcel.writeInt(0);
            } else {
                int at = parcel.dataPosition();
                parcel.writeInt(1);
                int from = parcel.dataPosition();
                ((Parcelable) item).writeToParcel(parcel, 0);
                int end = parcel.dataPosition();
                parcel.setDataPosition(at);
                parcel.writeInt(end - from);
                parcel.setDataPosition(end);
            }
        }
        finishHeader(parcel, start);
    }

    public static void writeBinder(Parcel parcel, int id, IBinder value) {
        if (value == null) return;
        int start = beginHeader(parcel, id);
        parcel.writeStrongBinder(value);
        finishHeader(parcel, start);
    }
}
