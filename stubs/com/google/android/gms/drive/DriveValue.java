package com.google.android.gms.drive;

import android.os.Parcel;

import parcelable.BaseParcelable;

/**
 * Stand-in base for the Drive API's small values (DriveId, DriveSpace, MetadataBundle, DataHolder,
 * the internal payload): each is one string here, equal when class and string are equal.
 */
public abstract class DriveValue extends BaseParcelable {
    public final String value;

    protected DriveValue(String value) {
        this.value = value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && objects.ObjectUtils.equal(value, ((DriveValue) obj).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
