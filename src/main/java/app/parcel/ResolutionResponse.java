/*
 * Carries a status code, an error code, an optional PendingIntent, a session id, a Bundle and a
 * byte payload, and writes them to a Parcel as numbered fields. CREATOR supplies the reading side.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import graphics.Graphics;
import parcelable.ParcelableBase;
import parcelwriter.ParcelWriter;

public final class ResolutionResponse extends ParcelableBase {
    public static final Parcelable.Creator<ResolutionResponse> CREATOR = new Graphics(15);
    public final int statusCode;
    public final int errorCode;
    public final int sessionId;
    public final Bundle extras;
    public final byte[] payload;
    public final PendingIntent pendingIntent;

    public ResolutionResponse(int statusCode, int errorCode, PendingIntent pendingIntent, int sessionId, Bundle extras, byte[] payload) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.sessionId = sessionId;
        this.extras = extras;
        this.payload = payload;
        this.pendingIntent = pendingIntent;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // finishHeader at the end closes this header with the position returned here, so every
        // field must be written between the two calls.
        int header = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(this.errorCode);
        ParcelWriter.writeParcelable(parcel, 2, this.pendingIntent, flags, false);
        ParcelWriter.writeFieldHeader(parcel, 3, 4);
        parcel.writeInt(this.sessionId);
        ParcelWriter.writeBundle(parcel, 4, this.extras);
        // Field 5 is written only when a payload exists; a null payload leaves no field at all.
        byte[] payload = this.payload;
        if (payload != null) {
            int payloadHeader = ParcelWriter.beginHeader(parcel, 5);
            parcel.writeByteArray(payload);
            ParcelWriter.finishHeader(parcel, payloadHeader);
        }
        // statusCode goes last, as field 1000, after the numbered fields 1 to 5.
        ParcelWriter.writeFieldHeader(parcel, 1000, 4);
        parcel.writeInt(this.statusCode);
        ParcelWriter.finishHeader(parcel, header);
    }
}
