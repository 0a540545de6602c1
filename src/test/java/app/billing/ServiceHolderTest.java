/*
 * Runs ServiceHolder through each role it plays under Robolectric: the success callback that
 * writes a snapshot, the per-context holder of a stored sign-in, a sender that records a billing
 * event in an event store, and a builder that checks required properties. Tests touching the
 * static instances reset them first, so one test's cached holder cannot leak into another.
 */
package app.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payload.StringPayload;

import request.RequestBuilder;

import results.SnapshotResult;

import services.GameServices;

/** The cloud upload's snapshot write (kind 3), and the builder and to-string roles. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHolderTest {
    /**
     * Sends a kind 1 request with payload "1"; its success handler is a ServiceHolder that writes
     * data for the services' current player.
     */
    static void upload(GameServices services, byte[] data) {
        RequestBuilder open = RequestBuilder.create();
        open.payload = new StringPayload("1", true);
        open.requestCode = 6671;
        services.client.request(1, open.build()).onSuccess(new ServiceHolder(services, data, services.playerId));
    }

    @Test
    public void snapshotWriteReachesTheServiceAndReplacesLongerContents() {
        GameServices services = new GameServices();
        services.run();
        upload(services, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, services.snapshots.get("1"));
        // The second upload is shorter, so the check proves the stored bytes are replaced whole
        // rather than overwritten in place, which would leave 9, 8, 7, 4, 5, 6, 7, 8.
        upload(services, new byte[]{9, 8, 7});
        assertArrayEquals(new byte[]{9, 8, 7}, services.snapshots.get("1"));
    }

    @Test
    public void storedSignInIsReadOnceAndClearedWithThePreferences() {
        // Cleared so getInstance reads the preference written below instead of returning a holder
        // cached by an earlier test.
        ServiceHolder.instance = null;
        PreferenceStore.instance = null;
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.google.android.gms.signin", 0).edit().putString("defaultGoogleSignInAccount", "local").commit();
        ServiceHolder stored = ServiceHolder.getInstance(context);
        assertEquals("local", stored.secondary);
        // A repeat call returns the cached holder without reading again.
        assertSame(stored, ServiceHolder.getInstance(context));
        stored.clearStorage();
        assertNull(stored.secondary);
        assertNull(((PreferenceStore) stored.primary).readStoredValue());
    }

    @Test
    public void billingEventGoesToTheStoreWithDefaultPriority() {
        dispatch.Backends backends = new dispatch.Backends();
        backends.names.add("cct");
        runtime.EventStore store = new runtime.EventStore();
        transport.TransportService service = new transport.TransportService(new androidx.fragment.app.a0_2(10), new androidx.fragment.app.a0_2(9), backends, store, null);
        // The target asks for HIGHEST, yet the stored target comes out DEFAULT while keeping its
        // data bytes, so the sender sets the priority itself.
        ServiceHolder sender = new ServiceHolder(new transport.BackendTarget("cct", new byte[]{1}, events.Priority.HIGHEST), new events.Encoding("proto"), null, service);
        sender.sendRequest(new events.EventRequest(() -> new byte[]{7}));
        assertEquals("PLAY_BILLING_LIBRARY", store.events.get(0).name);
        assertArrayEquals(new byte[]{7}, store.events.get(0).payload.bytes);
        assertEquals(events.Priority.DEFAULT, store.targets.get(0).priority);
        assertArrayEquals(new byte[]{1}, store.targets.get(0).data);
    }

    @Test
    public void aConflictIsRefused() {
        try {
            // A SnapshotResult with a non-null second argument is treated as a conflict, so
            // writeData throws rather than writing.
            new ServiceHolder(new GameServices(), new byte[1], "p").writeData(new SnapshotResult(null, new Object()));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("getData called when there is a conflict.", e.getMessage());
        }
    }

    @Test
    public void builderNamesEveryMissingProperty() {
        ServiceHolder builder = new ServiceHolder();
        try {
            // With nothing set, the message names both missing properties in one go; after the
            // name and tertiary are set, build succeeds.
            builder.build();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Missing required properties: backendName priority", e.getMessage());
        }
        builder.setBackendName("cct");
        builder.tertiary = events.Priority.VERY_LOW;
        assertEquals("cct", builder.build().backendName);
    }
}
