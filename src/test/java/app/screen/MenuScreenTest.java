package app.screen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import game.GameApp;
import net.hexage.redcon.LoadedGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The About screen's link row (the data's row with a URL) opens its address by a view intent. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.screen.about")
public class MenuScreenTest {
    @Test
    public void aTapOnTheLinkRowOpensItsAddress() {
        LoadedGame game = new LoadedGame();
        GameApp.instance.switchScreen(MenuScreen.instance);
        game.frames(60);
        // the row is the screen's one focusable, captured when it starts
        game.tap(MenuScreen.instance.currentScene.captured);
        Intent intent = Shadows.shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/", intent.getDataString());
    }
}
