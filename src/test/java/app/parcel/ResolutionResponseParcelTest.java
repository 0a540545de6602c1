/*
 * Writes a ResolutionResponse into a Parcel and reads it back through its CREATOR, once with every
 * field set and once with a null payload. It checks that each value written comes back the same.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A resolution response written to a Parcel and read back through its CREATOR. */
@RunWith(RobolectricTestRunner.class)
public class ResolutionResponseParcelTest {
    static ResolutionResponse roundTrip(ResolutionResponse value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The read must start where the write began. Without rewinding, createFromParcel would
        // start reading at the end of the written data.
        parcel.setDataPosition(0);
        ResolutionResponse copy = ResolutionResponse.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void everyFieldComesBack() {
        Bundle extras = new Bundle();
        extras.putString("account", "local");
        ResolutionResponse copy = roundTrip(new ResolutionResponse(1, 6, null, 42, extras, new byte[]{1, 2, 3}));
        assertEquals(1, copy.statusCode);
        assertEquals(6, copy.errorCode);
        assertNull(copy.pendingIntent);
        assertEquals(42, copy.sessionId);
        assertEquals("local", copy.extras.getString("account"));
        assertArrayEquals(new byte[]{1, 2, 3}, copy.payload);
    }

    @Test
    public void aNullPayloadStaysNullAndTheFieldsAfterItStillRead() {
        // Status 1000 and session 7 are distinct, non-default values, so a read that falls out of
        // step around the null payload shows up as a wrong number.
        ResolutionResponse copy = roundTrip(new ResolutionResponse(1000, 0, null, 7, new Bundle(), null));
        assertNull(copy.payload);
        assertEquals(1000, copy.statusCode);
        assertEquals(7, copy.sessionId);
    }
}
