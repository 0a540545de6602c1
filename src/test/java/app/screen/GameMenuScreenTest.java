package app.screen;

import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import mojo.Application;
import net.hexage.redcon.LoadedGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The services menu opens from the main menu's services button and BACK leaves it (a menu panel
 * no longer turns BACK into the menu key).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.screen.services")
public class GameMenuScreenTest {
    @Test
    public void backLeavesTheServicesMenu() {
        LoadedGame game = new LoadedGame();
        game.tap(game.menu.buttons);
        game.frames(60);
        assertSame(GameMenuScreen.INSTANCE, Application.instance.activity);
        game.key(KeyEvent.KEYCODE_BACK);
        game.frames(60);
        assertSame(game.menu, Application.instance.activity);
    }
}
