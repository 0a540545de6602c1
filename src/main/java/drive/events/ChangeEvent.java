/*
 * Parcelable Drive event of type 1 reporting a change to one item. It carries the item's DriveId
 * and an int of change flags, and writes both as numbered parcel fields.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

import creators.CreatorFactory;

import java.util.Locale;

import parcelable.BaseParcelable;

import parcelwriter.ParcelWriter;

public final class ChangeEvent extends BaseParcelable implements DriveEvent {
    public static final Parcelable.Creator<ChangeEvent> CREATOR = new CreatorFactory(17);
    public final DriveId driveId;
    public final int changeFlags;

    public ChangeEvent(DriveId driveId, int i) {
        this.driveId = driveId;
        this.changeFlags = i;
    }

    @Override
    public final int getEventType() {
        return 1;
    }

    @Override
    public final String toString() {
        Locale locale = Locale.US;
        Object[] objArr = new Object[2];
        objArr[0] = this.driveId;
        objArr[1] = Integer.valueOf(this.changeFlags);
        // %x prints the flags in lowercase hex, so flags of 26 appear as changeFlags=1a.
        return String.format(locale, "ChangeEvent [id=%s,changeFlags=%x]", objArr);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 2, this.driveId, i, false);
        // The int field gets its own header, under id 3, before the raw value is written.
        ParcelWriter.writeFieldHeader(parcel, 3, 4);
        parcel.writeInt(this.changeFlags);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
