package creators;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveSpace;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;
import com.google.android.gms.internal.drive.b0;

import drive.events.ChangeEvent;
import drive.events.ChangesAvailableEvent;
import drive.events.ChangesAvailableOptions;
import drive.events.CompletionEvent;
import drive.events.DataHolderEvent;
import drive.events.PayloadEvent;
import drive.events.TransferStateEvent;

import java.util.ArrayList;

import parcelwriter.ParcelReader;

/**
 * Stand-in for the Drive API's parcel creators, one per kind: 17 ChangeEvent, 18
 * ChangesAvailableEvent, 19 ChangesAvailableOptions, 20 CompletionEvent, 21 DataHolderEvent, 22
 * PayloadEvent, 23 TransferStateEvent. Each reads the fields its class writes.
 */
public final class CreatorFactory implements Parcelable.Creator {
    /** Per kind, the type of field id n at index n: i int, s string, l string list, t typed list, p parcelable, b binder. */
    static final String[] LAYOUTS = {"  pi", "   p", "  iit", "  psppplib", "  pii", "  p", "   t"};
    public final int kind;

    public CreatorFactory(int kind) {
        this.kind = kind;
    }

    Parcelable.Creator creator(int id) {
        switch (kind) {
            case 17:
            case 20:
                return id == 2 ? DriveId.CREATOR : id == 6 ? MetadataBundle.CREATOR : ParcelFileDescriptor.CREATOR;
            case 18:
                return ChangesAvailableOptions.CREATOR;
            case 19:
                return DriveSpace.CREATOR;
            case 21:
                return DataHolder.CREATOR;
            default:
                return b0.CREATOR;
        }
    }

    static int number(Object value) {
        return value == null ? 0 : (Integer) value;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        String layout = LAYOUTS[kind - 17];
        Object[] f = new Object[10];
        int end = ParcelReader.begin(in);
        while (in.dataPosition() < end) {
            int h = in.readInt();
            int id = h & 0xFFFF;
            switch (id < layout.length() ? layout.charAt(id) : ' ') {
                case 'i': f[id] = ParcelReader.readInt(in, h); break;
                case 's': f[id] = ParcelReader.readString(in, h); break;
                case 'l': f[id] = ParcelReader.readStringList(in, h); break;
                case 't': f[id] = ParcelReader.readTypedList(in, h, creator(id)); break;
                case 'p': f[id] = ParcelReader.readParcelable(in, h, creator(id)); break;
                case 'b': f[id] = ParcelReader.readBinder(in, h); break;
                default: ParcelReader.skip(in, h);
            }
        }
        // Jumps to the object's end, where Play services' creators throw if the fields read stop
        // short of it or run past it.
        in.setDataPosition(end);
        switch (kind) {
            case 17:
                return new ChangeEvent((DriveId) f[2], number(f[3]));
            case 18:
                return new ChangesAvailableEvent((ChangesAvailableOptions) f[3]);
            case 19:
                return new ChangesAvailableOptions(number(f[2]), number(f[3]) != 0, (ArrayList) f[4]);
            case 20:
                return new CompletionEvent((DriveId) f[2], (String) f[3], (ParcelFileDescriptor) f[4], (ParcelFileDescriptor) f[5], (MetadataBundle) f[6], (ArrayList) f[7], number(f[8]), (IBinder) f[9]);
            case 21:
                return new DataHolderEvent((DataHolder) f[2], number(f[3]) != 0, number(f[4]));
            case 22:
                return new PayloadEvent((b0) f[2]);
            default:
                return new TransferStateEvent((ArrayList) f[3]);
        }
    }

    @Override
    public Object[] newArray(int size) {
        // Gives a plain Parcelable array for every kind, where each Drive creator gives an array
        // of its own class.
        return new Parcelable[size];
    }
}
