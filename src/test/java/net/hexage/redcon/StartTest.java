package net.hexage.redcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.runtime.RuntimeBase;
import app.screen.SplashScreen;
import game.GameApp;
import mojo.Application;
import mojo.Engine;
import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsAndBecomesThePlatformActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, Platform.activity);
        assertSame(GameApp.instance, Application.instance);
        assertTrue(Application.instance.activity instanceof SplashScreen);
    }

    @Test
    public void startSetsUpThePlatformForTheLoader() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("en", RuntimeBase.cachedString);
        assertNotNull(RuntimeBase.bitWords);
        assertNotNull(Platform.getGameServices());
        assertNotNull(Platform.getPurchaseService());
        assertTrue(Engine.width > 0 && Engine.height > 0);
        // the install's salt is kept: a second start reads the same one
        long salt = Platform.deviceSalt;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(salt, Platform.deviceSalt);
        // a back key goes to the engine, which takes it on the next frame
        assertTrue(activity.onKeyUp(4, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, 4)));
    }
}
