/*
 * Loads the game, sets flag 32 and taps the main menu's last item to finish the activity. It then
 * checks that save slot 1 is written only when the controller pauses, and that reading it back
 * restores the flag.
 */
package net.hexage.redcon;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.draw.ByteBuffer;
import app.ui.WidgetGroup;
import game.GameApp;
import mojo.Application;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** EXIT finishes the activity, and the pause that follows saves a changed option. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.hexage.redcon.pause")
public class PauseTest {
    @Test
    public void theLastPauseSavesAChangedOption() {
        LoadedGame game = new LoadedGame();
        // right-click orders on, as Options sets it
        Application.instance.setFlag(32, true);
        WidgetGroup items = game.menu.widgetContainer;
        game.tap(items.children[items.childCount - 1]);
        assertTrue(game.activity.isFinishing());
        // Finishing alone has written nothing to slot 1 yet.
        assertNull(Platform.loadFile(1));
        game.controller.pause();
        ByteBuffer save = GameApp.instance.saveStream.readPacket(Platform.loadFile(1));
        // The save's first byte, masked to 0..255, is passed to readSave along with the rest of
        // the buffer.
        GameApp.instance.readSave(save, save.readByte() & 255);
        assertTrue(GameApp.instance.hasFlag(32));
    }
}
