package net.hexage.redcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.runtime.RuntimeBase;
import app.screen.SplashScreen;
import app.ui.Widget;
import app.ui2.MainMenu;
import app.ui2.OptionsScreen;
import game.GameApp;
import mojo.Application;
import mojo.Engine;
import mojo.Platform;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsAndSetsUpThePlatformForTheLoader() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, Platform.activity);
        assertSame(GameApp.instance, Application.instance);
        assertTrue(Application.instance.activity instanceof SplashScreen);
        assertEquals("en", RuntimeBase.cachedString);
        assertTrue(Engine.width > 0 && Engine.height > 0);
        // the install's salt is kept: a second start reads the same one
        long salt = Platform.deviceSalt;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(salt, Platform.deviceSalt);
    }

    /** The whole start: the splash, the main menu with its items, and a tap on OPTIONS. */
    @Test
    public void startShowsTheMainMenuAndATapOnOptionsShowsItsRows() throws Exception {
        Play play = new Play();
        play.start();
        untilMainMenu(play);
        play.run("step 30");
        List<String> items = new ArrayList<>();
        for (Widget w : Play.widgets(Application.instance.activity)) items.add(Play.text(w));
        // with platform features 12 and 13: the more-games item before ABOUT, EXIT, then the
        // game-services button (event 9)
        assertEquals(List.of("START", "PREMIUM", "OPTIONS"), items.subList(0, 3));
        assertEquals(List.of("ABOUT", "EXIT", "<ScrollGroup 9>"), items.subList(4, 7));
        Widget options = Play.widgets(Application.instance.activity).get(2);
        play.run("tap " + (options.x + options.width / 2) + " " + (options.y + options.height / 2));
        play.run("step 60");
        assertSame(OptionsScreen.instance, Application.instance.activity);
        List<String> rows = new ArrayList<>();
        for (Widget w : Play.widgets(OptionsScreen.instance)) rows.add(Play.text(w));
        assertTrue(rows.toString(), rows.containsAll(List.of("MUSIC", "[10/10]", "SOUNDS", "RESET CAMPAIGN", "BACK")));
    }

    /** The player leaves and comes back while the process lives on: the second start loads the game again. */
    @Test
    public void aRestartInTheSameProcessShowsTheSplashAndTheMainMenuAgain() throws Exception {
        Play play = new Play();
        play.start();
        untilMainMenu(play);
        play.run("restart");
        assertTrue(Application.instance.activity instanceof SplashScreen);
        untilMainMenu(play);
        assertTrue(Application.instance.activity instanceof MainMenu);
    }

    /** Frames until the main menu shows (the splash loads the game first). */
    static void untilMainMenu(Play play) throws InterruptedException {
        for (int i = 0; i < 900 && !(Application.instance.activity instanceof MainMenu); i++) play.frame();
    }
}
