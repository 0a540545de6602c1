/*
 * Drive event of type 3 carrying a DataHolder, a completion flag and an int result code. They are
 * written as numbered parcel fields through writeEvent rather than writeToParcel.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

import creators.CreatorFactory;

import dataevents.BaseDataEvent;

import parcelwriter.ParcelWriter;

public final class DataHolderEvent extends BaseDataEvent implements DriveEvent {
    public static final Parcelable.Creator<DataHolderEvent> CREATOR = new CreatorFactory(21);
    public final DataHolder dataHolder;
    public final boolean isComplete;
    public final int resultCode;

    public DataHolderEvent(DataHolder dataHolder, boolean z, int i) {
        this.dataHolder = dataHolder;
        this.isComplete = z;
        this.resultCode = i;
    }

    @Override
    public final void writeEvent(Parcel parcel, int i) {
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 2, this.dataHolder, i, false);
        ParcelWriter.writeFieldHeader(parcel, 3, 4);
        // isComplete is stored as an int, 1 for true and 0 for false. resultCode follows under id
        // 4.
        parcel.writeInt(this.isComplete ? 1 : 0);
        ParcelWriter.writeFieldHeader(parcel, 4, 4);
        parcel.writeInt(this.resultCode);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }

    @Override
    public final int getEventType() {
        return 3;
    }
}
