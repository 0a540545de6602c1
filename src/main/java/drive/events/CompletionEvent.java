package drive.events;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;

import creators.CreatorFactory;

import java.util.ArrayList;
import java.util.Locale;

import parcelable.BaseParcelable;

import parcelwriter.ParcelWriter;

/**
 * Parcelable Drive event of type 2 reporting the outcome of an action on one item. It bundles the
 * item id, a description, read and write file descriptors, a metadata bundle, tracking tags, an
 * int status and a binder. toString shows only id, status and tags, while writeToParcel sends all
 * eight fields under ids 2 through 9.
 */
public final class CompletionEvent extends BaseParcelable implements DriveEvent {
    public static final Parcelable.Creator<CompletionEvent> CREATOR = new CreatorFactory(20);
    public final IBinder binder;
    public final DriveId driveId;
    public final String description;
    public final MetadataBundle metadata;
    public final ParcelFileDescriptor readFd;
    public final int status;
    public final ArrayList trackingTags;
    public final ParcelFileDescriptor writeFd;

    public CompletionEvent(DriveId driveId, String str, ParcelFileDescriptor readFd, ParcelFileDescriptor writeFd, MetadataBundle metadataBundle, ArrayList arrayList, int i, IBinder iBinder) {
        this.driveId = driveId;
        this.description = str;
        this.readFd = readFd;
        this.writeFd = writeFd;
        this.metadata = metadataBundle;
        this.trackingTags = arrayList;
        this.status = i;
        this.binder = iBinder;
    }

    @Override
    public final int getEventType() {
        return 2;
    }

    @Override
    public final String toString() {
        ArrayList arrayList = this.trackingTags;
        String str = "<null>";
        // A null tag list prints as <null>. Otherwise tags are joined with ',' and wrapped in
        // single quotes, so ["a","b"] becomes 'a','b' and an empty list becomes ''.
        if (arrayList != null) {
            String join = TextUtils.join("','", arrayList);
            // Capacity is the joined length plus the two quote characters.
            StringBuilder sb = new StringBuilder(String.valueOf(join).length() + 2);
            sb.append("'");
            sb.append(join);
            sb.append("'");
            str = sb.toString();
        }
        Locale locale = Locale.US;
        Object[] objArr = new Object[3];
        objArr[0] = this.driveId;
        objArr[1] = Integer.valueOf(this.status);
        objArr[2] = str;
        return String.format(locale, "CompletionEvent [id=%s, status=%s, trackingTag=%s]", objArr);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Bit 1 is ORed into the caller's flags, and the result is passed to every nested
        // parcelable write below, both file descriptors included. The caller's other flag bits are
        // kept.
        int i2 = i | 1;
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 2, this.driveId, i2, false);
        ParcelWriter.writeString(parcel, 3, this.description, false);
        ParcelWriter.writeParcelable(parcel, 4, this.readFd, i2, false);
        ParcelWriter.writeParcelable(parcel, 5, this.writeFd, i2, false);
        ParcelWriter.writeParcelable(parcel, 6, this.metadata, i2, false);
        // Tags use a plain list write rather than the typed-list form.
        ParcelWriter.writeList(parcel, 7, this.trackingTags);
        ParcelWriter.writeFieldHeader(parcel, 8, 4);
        parcel.writeInt(this.status);
        // The binder goes last, under id 9, before the header is closed.
        ParcelWriter.writeBinder(parcel, 9, this.binder);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
