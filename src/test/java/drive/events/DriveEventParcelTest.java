/*
 * Round-trips each Drive event and options class through a Parcel. roundTrip writes the value,
 * rewinds, rebuilds it with the class's CREATOR and checks that reading consumed exactly the bytes
 * written. Each test then compares the copy's fields, equality, getEventType and toString against
 * the original.
 */
package drive.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveSpace;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;
import com.google.android.gms.internal.drive.b0;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each Drive event written to a Parcel and read back through its CREATOR. */
@RunWith(RobolectricTestRunner.class)
public class DriveEventParcelTest {
    /**
     * Generic over the creator's type, so each test gets its own class back without a cast.
     */
    static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            int end = parcel.dataPosition();
            parcel.setDataPosition(0);
            T copy = creator.createFromParcel(parcel);
            // If the reader skipped or over-read a field, say one int, the position would end 4
            // bytes away from end and this fails.
            assertEquals("reads exactly what was written", end, parcel.dataPosition());
            return copy;
        } finally {
            // Recycling runs in finally, so a failed assertion still returns the Parcel to its
            // pool.
            parcel.recycle();
        }
    }

    @Test
    public void changeEventKeepsIdAndFlags() {
        ChangeEvent copy = roundTrip(new ChangeEvent(new DriveId("file-1"), 10), ChangeEvent.CREATOR);
        assertEquals(new DriveId("file-1"), copy.driveId);
        assertEquals(10, copy.changeFlags);
        assertEquals(1, copy.getEventType());
        // changeFlags prints in hex, so 10 shows as a.
        assertEquals("ChangeEvent [id=file-1,changeFlags=a]", copy.toString());
    }

    @Test
    public void changesAvailableEventKeepsItsOptions() {
        ArrayList spaces = new ArrayList(Arrays.asList(new DriveSpace("DRIVE"), new DriveSpace("APP_DATA_FOLDER")));
        ChangesAvailableOptions options = new ChangesAvailableOptions(25, true, spaces);
        ChangesAvailableOptions optionsCopy = roundTrip(options, ChangesAvailableOptions.CREATOR);
        // The copy must match on both equals and hashCode; changing only the boolean breaks
        // equality.
        assertEquals(options, optionsCopy);
        assertEquals(options.hashCode(), optionsCopy.hashCode());
        assertFalse(options.equals(new ChangesAvailableOptions(25, false, spaces)));

        ChangesAvailableEvent event = new ChangesAvailableEvent(options);
        ChangesAvailableEvent copy = roundTrip(event, ChangesAvailableEvent.CREATOR);
        assertEquals(event, copy);
        // The event types checked in this class are 1 for change, 3 for data holder, 4 for changes
        // available and 7 for transfer state.
        assertEquals(4, copy.getEventType());
    }

    @Test
    public void completionEventKeepsEveryWrittenField() {
        ArrayList tags = new ArrayList(Arrays.asList("a", "b"));
        // Both descriptors and the binder are null, so the test shows that nulls survive the trip.
        CompletionEvent event = new CompletionEvent(new DriveId("doc"), "saved", null, null, new MetadataBundle("title=x"), tags, 3, null);
        CompletionEvent copy = roundTrip(event, CompletionEvent.CREATOR);
        assertEquals(event.driveId, copy.driveId);
        assertEquals("saved", copy.description);
        assertNull(copy.readFd);
        assertNull(copy.writeFd);
        assertEquals(event.metadata, copy.metadata);
        assertEquals(tags, copy.trackingTags);
        assertEquals(3, copy.status);
        assertNull(copy.binder);
        // Tracking tags print quoted and comma-joined after the status.
        assertEquals("CompletionEvent [id=doc, status=3, trackingTag='a','b']", copy.toString());
    }

    @Test
    public void dataHolderEventKeepsHolderFlagAndCode() {
        DataHolderEvent copy = roundTrip(new DataHolderEvent(new DataHolder("rows"), true, 7), DataHolderEvent.CREATOR);
        // Holder equality is by value: a holder newly built from the same string equals the one
        // read back.
        assertEquals(new DataHolder("rows"), copy.dataHolder);
        assertTrue(copy.isComplete);
        assertEquals(7, copy.resultCode);
        assertEquals(3, copy.getEventType());
    }

    @Test
    public void payloadAndTransferStateEventsCompareEqual() {
        PayloadEvent payload = new PayloadEvent(new b0("p"));
        assertEquals(payload, roundTrip(payload, PayloadEvent.CREATOR));

        ArrayList states = new ArrayList(Arrays.asList(new b0("x"), new b0("y")));
        TransferStateEvent transfer = new TransferStateEvent(states);
        TransferStateEvent copy = roundTrip(transfer, TransferStateEvent.CREATOR);
        assertEquals(transfer, copy);
        assertEquals(7, copy.getEventType());
        assertEquals("TransferStateEvent[x','y]", copy.toString());
    }
}
