package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mojo.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A campaign script's message: it fades in, waits for a tap, then fades out before the dialog
 * closes. The loader runs once a process, so this class takes a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.levels.script")
public class ScriptDialogTest {
    @Test
    public void aTapFadesTheShownMessageOutBeforeTheDialogCloses() throws Exception {
        FirstWin game = new FirstWin();
        GameActivity campaign = game.campaign;
        // the tier message, as updateState plays it
        campaign.tierMessage.text = "Tier";
        campaign.tierMessage.bit = 4;
        campaign.playScript(campaign.tierScript, false, 4);
        OptionMenu dialog = campaign.scriptDialog;
        game.frames(60);
        assertEquals(2, dialog.state);
        Engine.postPointer(0, 400, 240);
        Engine.postPointer(2, 400, 240);
        game.frames(3);
        assertEquals(4, dialog.state);
        assertTrue(dialog.hasParent());
        game.frames(60);
        assertFalse(dialog.hasParent());
    }
}
