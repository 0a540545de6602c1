package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the Drive API's space ("DRIVE", "APP_DATA_FOLDER"): the item type of ChangesAvailableOptions.spaces. */
public final class DriveSpace extends DriveValue {
    public static final Parcelable.Creator<DriveSpace> CREATOR = new Parcelable.Creator<DriveSpace>() {
        public DriveSpace createFromParcel(Parcel in) { return new DriveSpace(in.readString()); }
        public DriveSpace[] newArray(int n) { return new DriveSpace[n]; }
    };

    public DriveSpace(String name) {
        super(name);
    }
}
