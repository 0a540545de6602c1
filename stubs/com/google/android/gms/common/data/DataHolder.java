package com.google.android.gms.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveValue;

/** Stand-in for Play services' data holder: its text form. */
public final class DataHolder extends DriveValue {
    /**
     * Holds just one string, whereas Play services' DataHolder holds rows in cursor windows.
     */
    public static final Parcelable.Creator<DataHolder> CREATOR = new Parcelable.Creator<DataHolder>() {
        public DataHolder createFromParcel(Parcel in) { return new DataHolder(in.readString()); }
        public DataHolder[] newArray(int n) { return new DataHolder[n]; }
    };

    public DataHolder(String text) {
        super(text);
    }
}
