/*
 * Exercises TransportContextLoader in its two modes. Built with 1, it is a completion listener on
 * a Task that carries a ResolutionResult; it launches the review dialog and drives
 * MainActivity.dialogShown. Built with 0, its apply reads an SQLite database and returns backend
 * targets. Each test starts from a fresh MainActivity set as Platform.activity, with a main-looper
 * Handler installed in RuntimeBase.handlerOwner, so work posted to the main looper runs when a
 * test idles it.
 */
package app.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Base64;

import androidx.fragment.app.u_2;

import app.runtime.RuntimeBase;
import app.status.ResolutionResult;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import events.Priority;

import java.util.List;

import mojo.Platform;

import net.hexage.redcon.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tasks.Task;

import transport.BackendTarget;

/** The in-app review flow (mode 1) and the query of transport contexts with events. */
@RunWith(RobolectricTestRunner.class)
public class TransportContextLoaderTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        Platform.activity = activity;
        u_2 handlerHolder = new u_2(0, false);
        handlerHolder.d = new Handler(Looper.getMainLooper());
        RuntimeBase.handlerOwner = handlerHolder;
        // dialogShown is static and outlives each test, so it is lowered here; the failure test
        // raises it on purpose to see it left untouched.
        MainActivity.dialogShown = false;
    }

    /**
     * Returns a Task that is already complete, so a listener added afterwards is called at once;
     * that is why the assertions can follow addOnCompleteListener directly.
     */
    static Task reviewInfo(ResolutionResult info) {
        Task task = new Task();
        task.setResult(info);
        return task;
    }

    @Test
    public void reviewDialogRaisesTheFlagUntilItReportsBack() {
        PendingIntent confirm = PendingIntent.getActivity(activity, 0, new Intent("review"), PendingIntent.FLAG_IMMUTABLE);
        reviewInfo(new ResolutionResult(confirm, false)).addOnCompleteListener(new TransportContextLoader(1));
        assertTrue(MainActivity.dialogShown);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), started.getComponent().getClassName());
        // The very PendingIntent from the ResolutionResult is forwarded in the extras.
        assertSame(confirm, started.getParcelableExtra("confirmation_intent"));
        ResultReceiver receiver = started.getParcelableExtra("result_receiver");
        // -1 is Activity.RESULT_OK; the main looper is idled before checking, so anything the
        // receiver posts to it has run.
        receiver.send(-1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.dialogShown);
    }

    @Test
    public void alreadyResolvedReviewShowsNoDialogAndEndsLowered() {
        // A result with no intent and its resolved flag set launches nothing, yet still leaves the
        // flag down.
        reviewInfo(new ResolutionResult(null, true)).addOnCompleteListener(new TransportContextLoader(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MainActivity.dialogShown);
    }

    @Test
    public void failedReviewRequestLeavesTheFlagAlone() {
        Task failed = new Task();
        failed.setException(new Exception("no review"));
        // Raised beforehand so the test can show that a failed task neither clears it nor starts
        // any activity.
        MainActivity.dialogShown = true;
        failed.addOnCompleteListener(new TransportContextLoader(1));
        assertTrue(MainActivity.dialogShown);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void listsEachContextThatHasEventsOnce() {
        // A null path gives an in-memory database that is gone once closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER)");
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 2, '" + Base64.encodeToString(new byte[]{5, 6}, Base64.NO_WRAP) + "')");
        db.execSQL("INSERT INTO transport_contexts VALUES (2, 'idle', 0, NULL)");
        db.execSQL("INSERT INTO transport_contexts VALUES (3, 'plain', 0, NULL)");
        // Context 1 has two events, 3 has one and 2 has none, so the expected list holds 1 and 3,
        // with 1 listed once despite its two rows.
        db.execSQL("INSERT INTO events (context_id) VALUES (1), (1), (3)");
        List<BackendTarget> targets = (List<BackendTarget>) new TransportContextLoader(0).apply(db);
        assertEquals(2, targets.size());
        // The order of the returned targets is not assumed, so each is picked by backend name.
        BackendTarget cct = targets.get(0).backendName.equals("cct") ? targets.get(0) : targets.get(1);
        BackendTarget plain = cct == targets.get(0) ? targets.get(1) : targets.get(0);
        // Priority column 2 maps to Priority.HIGHEST and 0 to Priority.DEFAULT; the Base64 extras
        // decode back to {5, 6}, while NULL extras give null data.
        assertEquals(Priority.HIGHEST, cct.priority);
        assertArrayEquals(new byte[]{5, 6}, cct.data);
        assertEquals("plain", plain.backendName);
        assertEquals(Priority.DEFAULT, plain.priority);
        assertNull(plain.data);
        db.close();
    }
}
