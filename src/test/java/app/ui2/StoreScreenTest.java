package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import app.screen.StringTable;
import mojo.Activity;
import mojo.Application;
import mojo.PoolableObject;
import mojo.iap.Product;
import net.hexage.redcon.LoadedGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The store's cards: the d-pad steps through the three of the data and ENTER buys one; billing
 * answers unpaid, so the "requesting" message closes and the prices are refreshed, with no message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ui2.store")
public class StoreScreenTest {
    @Test
    public void aRefusedPurchaseClosesTheRequestAndRefreshesThePrices() {
        LoadedGame game = new LoadedGame();
        StoreScreen store = StoreScreen.storeInstance;
        Application.instance.setScreen(store);
        // a price the store tells after the cards were priced
        Product product = Product.findProductByName("tier3");
        product.price = "$3";
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(2, store.selectedIndex);
        assertEquals(StringTable.getString(49, 0), store.overlay.label);
        game.frames(1);
        assertNotSame(store.overlay, store.currentScene);
        assertEquals("$3", store.items[2].price);
    }

    @Test
    public void backOnALockedLevelsStoryOpensTheStore() {
        LoadedGame game = new LoadedGame();
        // the story screen that a locked level's PLAY opens, with the store to go back to
        Activity story = (Activity) PoolableObject.pool[21];
        story.parent = StoreScreen.storeInstance;
        Application.instance.setScreen(story);
        game.frames(600);
        game.key(KeyEvent.KEYCODE_BACK);
        game.frames(60);
        assertSame(StoreScreen.storeInstance, Application.instance.activity);
    }
}
