/*
 * Parcelable Drive event of type 7 carrying a list of transfer states. Equality, hashing, the
 * string form and the parcel all derive from that list alone.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.q0_2;

import creators.CreatorFactory;

import java.util.ArrayList;
import java.util.Arrays;

import objects.ObjectUtils;

import parcelable.BaseParcelable;

import parcelwriter.ParcelWriter;

public final class TransferStateEvent extends BaseParcelable implements DriveEvent {
    public static final Parcelable.Creator<TransferStateEvent> CREATOR = new CreatorFactory(23);
    public final ArrayList states;

    public TransferStateEvent(ArrayList arrayList) {
        this.states = arrayList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj.getClass() == TransferStateEvent.class) {
            if (obj == this) {
                return true;
            }
            // Lists are compared through ObjectUtils.equal, once the exact-class check above has
            // passed.
            return ObjectUtils.equal(this.states, ((TransferStateEvent) obj).states);
        }
        return false;
    }

    @Override
    public final int getEventType() {
        return 7;
    }

    @Override
    public final int hashCode() {
        // Uses the same single field as equals, so equal events hash alike.
        return Arrays.hashCode(new Object[]{this.states});
    }

    @Override
    public final String toString() {
        // States are joined with ',' between entries and placed inside TransferStateEvent[ and ],
        // with no outer quotes. Two states a and b therefore read a','b.
        return q0_2.b("TransferStateEvent[", TextUtils.join("','", this.states), "]");
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        // The list goes out as a typed list under id 3.
        ParcelWriter.writeTypedList(parcel, 3, this.states, false);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
