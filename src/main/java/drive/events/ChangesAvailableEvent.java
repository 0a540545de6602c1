/*
 * Parcelable Drive event of type 4 that wraps a ChangesAvailableOptions value. Equality, hashing
 * and parceling all go through that single field.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import creators.CreatorFactory;

import java.util.Arrays;
import java.util.Locale;

import objects.ObjectUtils;

import parcelable.BaseParcelable;

import parcelwriter.ParcelWriter;

public final class ChangesAvailableEvent extends BaseParcelable implements DriveEvent {
    public static final Parcelable.Creator<ChangesAvailableEvent> CREATOR = new CreatorFactory(18);
    public final ChangesAvailableOptions options;

    public ChangesAvailableEvent(ChangesAvailableOptions changesAvailableOptions) {
        this.options = changesAvailableOptions;
    }

    @Override
    public final boolean equals(Object obj) {
        // Requires the exact class, so subclasses and other DriveEvents never compare equal. Null
        // is rejected before the identity check.
        if (obj == null || obj.getClass() != ChangesAvailableEvent.class) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ChangesAvailableEvent changesAvailableEvent = (ChangesAvailableEvent) obj;
        return ObjectUtils.equal(this.options, changesAvailableEvent.options);
    }

    @Override
    public final int getEventType() {
        return 4;
    }

    @Override
    public final int hashCode() {
        // Hashes the same single field that equals compares, keeping the two in step for hash sets
        // and maps.
        return Arrays.hashCode(new Object[]{this.options});
    }

    @Override
    public final String toString() {
        Locale locale = Locale.US;
        // String.valueOf turns a null options into the text "null", so toString still works
        // without options.
        String valueOf = String.valueOf(this.options);
        StringBuilder sb = new StringBuilder(valueOf.length() + 54);
        sb.append("ChangesAvailableEvent [changesAvailableOptions=");
        sb.append(valueOf);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        // options is the only field, written under id 3.
        ParcelWriter.writeParcelable(parcel, 3, this.options, i, false);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
