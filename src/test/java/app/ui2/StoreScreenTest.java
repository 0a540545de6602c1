package app.ui2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import app.screen.StringTable;
import mojo.Application;
import mojo.Engine;
import net.hexage.redcon.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The store's cards: the d-pad steps through the three of the data and ENTER buys one; billing
 * answers unpaid, so the "requesting" message gives way to the failure. The loader runs once a
 * process, so this class takes a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ui2.store")
public class StoreScreenTest {
    @Test
    public void aRefusedPurchaseShowsTheFailure() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 800, 480);
        while (!Application.instance.advanceLoading()) { }
        StoreScreen store = StoreScreen.storeInstance;
        Application.instance.setScreen(store);
        long now = System.nanoTime();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER}) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
            Engine.step(now += 16666667L);
        }
        assertEquals(2, store.selectedIndex);
        assertEquals(StringTable.getString(49, 0), store.overlay.label);
        Engine.step(now += 16666667L);
        assertEquals("Purchase Failed", store.overlay.label);
    }
}
