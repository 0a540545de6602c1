package api;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import connection.ConnectionCallbacksImpl;

import internal.ClientSettings;

import parcelwriter.ParcelWriter;

/**
 * Stand-in for Play services' client builder base; it also carries the safe-parcel writer calls
 * under the names Play Games' entities use.
 */
public abstract class ClientBase {
    public Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        // Casts both listeners to ConnectionCallbacksImpl, so any other implementation fails with
        // a ClassCastException; Play services passes them on as interfaces.
        return buildClientWithListeners(context, looper, clientSettings, options, (ConnectionCallbacksImpl) connectionCallbacks, (ConnectionCallbacksImpl) connectionFailedListener);
    }

    public Client buildClientWithListeners(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacksImpl callbacks, ConnectionCallbacksImpl failedListener) {
        throw new UnsupportedOperationException("buildClient must be implemented");
    }

    public static int beginObjectHeader(Parcel parcel, int id) {
        return ParcelWriter.beginHeader(parcel, id);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        ParcelWriter.finishHeader(parcel, start);
    }

    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        ParcelWriter.writeFieldHeader(parcel, id, size);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        ParcelWriter.writeString(parcel, id, value, writeNull);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        ParcelWriter.writeParcelable(parcel, id, value, flags, writeNull);
    }
}
