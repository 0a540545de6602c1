/*
 * Parcelable Drive event of type 8 wrapping one payload object. Equality, hashing and parceling
 * all use that single field.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.drive.b0;

import creators.CreatorFactory;

import java.util.Arrays;

import objects.ObjectUtils;

import parcelable.BaseParcelable;

import parcelwriter.ParcelWriter;

public final class PayloadEvent extends BaseParcelable implements DriveEvent {
    public static final Parcelable.Creator<PayloadEvent> CREATOR = new CreatorFactory(22);
    public final b0 payload;

    public PayloadEvent(b0 payload) {
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object obj) {
        // Only an object of exactly this class can be equal. Null and subclasses fall straight
        // through to false.
        if (obj != null && obj.getClass() == PayloadEvent.class) {
            if (obj == this) {
                return true;
            }
            return ObjectUtils.equal(this.payload, ((PayloadEvent) obj).payload);
        }
        return false;
    }

    @Override
    public final int getEventType() {
        return 8;
    }

    @Override
    public final int hashCode() {
        // Hashes the one field that equals compares, so equal events share a hash code.
        return Arrays.hashCode(new Object[]{this.payload});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        // The payload is the only field and goes under id 2.
        ParcelWriter.writeParcelable(parcel, 2, this.payload, i, false);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
