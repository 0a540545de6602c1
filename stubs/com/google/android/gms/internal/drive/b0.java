package com.google.android.gms.internal.drive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveValue;

/** Stand-in for the Drive API's internal payload record (PayloadEvent.payload, TransferStateEvent.states items). */
public final class b0 extends DriveValue {
    public static final Parcelable.Creator<b0> CREATOR = new Parcelable.Creator<b0>() {
        public b0 createFromParcel(Parcel in) { return new b0(in.readString()); }
        public b0[] newArray(int n) { return new b0[n]; }
    };

    public b0(String text) {
        super(text);
    }
}
