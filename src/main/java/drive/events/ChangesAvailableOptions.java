/*
 * Value object holding a batch size, a shared-items switch and a list of spaces, sent across
 * processes as a parcelable. equals and hashCode both cover exactly these three fields.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import creators.CreatorFactory;

import java.util.ArrayList;
import java.util.Arrays;

import objects.ObjectUtils;

import parcelable.BaseParcelable;

import parcelwriter.ParcelWriter;

public final class ChangesAvailableOptions extends BaseParcelable {
    public static final Parcelable.Creator<ChangesAvailableOptions> CREATOR = new CreatorFactory(19);
    public final int batchSize;
    public final boolean includeShared;
    public final ArrayList spaces;

    public ChangesAvailableOptions(int i, boolean z, ArrayList arrayList) {
        this.batchSize = i;
        this.includeShared = z;
        this.spaces = arrayList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || obj.getClass() != ChangesAvailableOptions.class) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ChangesAvailableOptions changesAvailableOptions = (ChangesAvailableOptions) obj;
        // All three fields must match for equality. Comparison of the spaces list is delegated to
        // ObjectUtils.equal.
        if (ObjectUtils.equal(this.spaces, changesAvailableOptions.spaces) && this.batchSize == changesAvailableOptions.batchSize && this.includeShared == changesAvailableOptions.includeShared) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes spaces, batchSize and includeShared in that order. Changing the order changes
        // hash values but not equality.
        return Arrays.hashCode(new Object[]{this.spaces, Integer.valueOf(this.batchSize), Boolean.valueOf(this.includeShared)});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.batchSize);
        ParcelWriter.writeFieldHeader(parcel, 3, 4);
        // The boolean is stored as an int: 1 for true, 0 for false.
        parcel.writeInt(this.includeShared ? 1 : 0);
        // spaces goes out as a typed list under id 4, after the two scalar fields with ids 2 and
        // 3.
        ParcelWriter.writeTypedList(parcel, 4, this.spaces, false);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
