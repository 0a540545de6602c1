package dataevents;

import android.os.Parcel;

import parcelable.BaseParcelable;

/** Stand-in for the Drive API's base of data-holding events: writing goes through writeEvent. */
public abstract class BaseDataEvent extends BaseParcelable {
    public abstract void writeEvent(Parcel parcel, int flags);

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        writeEvent(parcel, flags);
    }
}
