package graphics;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ResolutionResponse;

import parcelwriter.ParcelReader;

/**
 * Stand-in for the auth library's parcel creator (kind 15: ResolutionResponse): reads the fields
 * 1 errorCode, 2 pendingIntent, 3 sessionId, 4 extras, 5 payload, 1000 statusCode.
 */
public final class Graphics implements Parcelable.Creator {
    public final int kind;

    public Graphics(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        int statusCode = 0, errorCode = 0, sessionId = 0;
        PendingIntent intent = null;
        Bundle extras = null;
        byte[] payload = null;
        int end = ParcelReader.begin(in);
        while (in.dataPosition() < end) {
            int h = in.readInt();
            switch (h & 0xFFFF) {
                case 1: errorCode = ParcelReader.readInt(in, h); break;
                case 2: intent = ParcelReader.readParcelable(in, h, PendingIntent.CREATOR); break;
                case 3: sessionId = ParcelReader.readInt(in, h); break;
                case 4: extras = ParcelReader.readBundle(in, h); break;
                case 5: payload = ParcelReader.readByteArray(in, h); break;
                case 1000: statusCode = ParcelReader.readInt(in, h); break;
                default: ParcelReader.skip(in, h);
            }
        }
        // Sets the position to the end without the check Play services' creators make, which
        // throws when reading did not end exactly there.
        in.setDataPosition(end);
        return new ResolutionResponse(statusCode, errorCode, intent, sessionId, extras, payload);
    }

    @Override
    public Object[] newArray(int size) {
        return new ResolutionResponse[size];
    }
}
