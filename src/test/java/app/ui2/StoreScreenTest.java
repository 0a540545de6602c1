package app.ui2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import app.screen.StringTable;
import mojo.Application;
import net.hexage.redcon.LoadedGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The store's cards: the d-pad steps through the three of the data and ENTER buys one; billing
 * answers unpaid, so the "requesting" message gives way to the failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ui2.store")
public class StoreScreenTest {
    @Test
    public void aRefusedPurchaseShowsTheFailure() {
        LoadedGame game = new LoadedGame();
        StoreScreen store = StoreScreen.storeInstance;
        Application.instance.setScreen(store);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(2, store.selectedIndex);
        assertEquals(StringTable.getString(49, 0), store.overlay.label);
        game.frames(1);
        assertEquals("Purchase Failed", store.overlay.label);
    }
}
