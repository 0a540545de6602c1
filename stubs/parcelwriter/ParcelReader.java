package parcelwriter;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * Stand-in for Play services' safe-parcel reader: reads back what ParcelWriter wrote. A creator
 * calls begin, then reads headers until the end it returned, passing each header to a read
 * method (or skip for an unknown id).
 */
public final class ParcelReader {
    /** Reads the object header and returns the position where the object ends. */
    public static int begin(Parcel parcel) {
        int header = parcel.readInt();
        int size = size(parcel, header);
        // Throws IllegalArgumentException, not Play services' ParseException, and never checks
        // that the size fits inside the parcel.
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        return parcel.dataPosition() + size;
    }

    public static int size(Parcel parcel, int header) {
        return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
    }

    public static void skip(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int readInt(Parcel parcel, int header) {
        // The size is read and dropped, where Play services' reader throws unless an int or float
        // field is 4 bytes and a long 8.
        size(parcel, header);
        return parcel.readInt();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        return readInt(parcel, header) != 0;
    }

    public static long readLong(Parcel parcel, int header) {
        size(parcel, header);
        return parcel.readLong();
    }

    public static float readFloat(Parcel parcel, int header) {
        size(parcel, header);
        return parcel.readFloat();
    }

    /** Reads a field of size bytes with read, then stands at the field's end whatever read took. */
    private static <T> T within(Parcel parcel, int size, Function<Parcel, T> read) {
        int start = parcel.dataPosition();
        T value = read.apply(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static String readString(Parcel parcel, int header) {
        int size = size(parcel, header);
        return size == 0 ? null : within(parcel, size, Parcel::readString);
    }

    public static <T> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = size(parcel, header);
        return size == 0 ? null : within(parcel, size, creator::createFromParcel);
    }

    public static Bundle readBundle(Parcel parcel, int header) {
        // An empty field is still read here, not given as null as in Play services; the same holds
        // for byte arrays, string lists and binders.
        return within(parcel, size(parcel, header), Parcel::readBundle);
    }

    public static byte[] readByteArray(Parcel parcel, int header) {
        return within(parcel, size(parcel, header), Parcel::createByteArray);
    }

    public static ArrayList<String> readStringList(Parcel parcel, int header) {
        return within(parcel, size(parcel, header), Parcel::createStringArrayList);
    }

    public static <T> ArrayList<T> readTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = size(parcel, header);
        if (size == 0) return null;
        int start = parcel.dataPosition();
        int count = parcel.readInt();
        ArrayList<T> value = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int itemSize = parcel.readInt();
            value.add(itemSize == 0 ? null : within(parcel, itemSize, creator::createFromParcel));
        }
        parcel.setDataPosition(start + size);
        return value;
    }

    public static IBinder readBinder(Parcel parcel, int header) {
        return within(parcel, size(parcel, header), Parcel::readStrongBinder);
    }
}
