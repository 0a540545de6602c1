package com.google.android.gms.drive.metadata.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveValue;

/** Stand-in for the Drive API's metadata bundle: its text form. */
public final class MetadataBundle extends DriveValue {
    /**
     * Holds one string here, whereas the Drive API's MetadataBundle holds a Bundle of metadata
     * fields.
     */
    public static final Parcelable.Creator<MetadataBundle> CREATOR = new Parcelable.Creator<MetadataBundle>() {
        public MetadataBundle createFromParcel(Parcel in) { return new MetadataBundle(in.readString()); }
        public MetadataBundle[] newArray(int n) { return new MetadataBundle[n]; }
    };

    public MetadataBundle(String text) {
        super(text);
    }
}
