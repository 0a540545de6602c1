package app.ui2;

import static org.junit.Assert.assertEquals;

import app.levels.GameActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidBilling;
import game.GameApp;
import mojo.Engine;
import mojo.Platform;
import net.hexage.redcon.LoadedGame;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** RESTORE PURCHASES in the options brings back a tier that the player's store account owns. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ui2.restore")
public class RestorePurchasesTest {
    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    @Test
    public void restoreBringsBackAnOwnedTier() {
        LoadedGame game = new LoadedGame();
        PaidBilling.set(true);
        // the account bought tier 2 before, on another device
        BillingClient account = Platform.getPurchaseService().client;
        account.startConnection();
        account.launchBillingFlow("tier2");
        assertEquals(0, GameActivity.instance.currentTier());
        GameApp.instance.switchScreen(OptionsScreen.instance);
        game.frames(60);
        // the toggle of the RESTORE PURCHASES row
        Engine.postPointer(0, 685, 218);
        Engine.postPointer(2, 685, 218);
        game.frames(10);
        assertEquals(2, GameActivity.instance.currentTier());
    }
}
