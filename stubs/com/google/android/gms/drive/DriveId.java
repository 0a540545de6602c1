package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the Drive API's item id: its resource id. */
public final class DriveId extends DriveValue {
    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        public DriveId createFromParcel(Parcel in) { return new DriveId(in.readString()); }
        public DriveId[] newArray(int n) { return new DriveId[n]; }
    };

    public DriveId(String resourceId) {
        super(resourceId);
    }
}
