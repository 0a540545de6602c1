package app.levels;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui2.StoreScreen;
import mojo.Application;
import mojo.Engine;
import mojo.PoolableObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tier gate: with billing unpaid the player has no tier, so PLAY on a level at or past the
 * campaign's free levels opens its story screen, and a tap there moves on to the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.levels.gate")
public class TierGateTest {
    @Test
    public void aLockedLevelOpensItsStoryThenTheStore() throws Exception {
        FirstWin game = new FirstWin();
        GameActivity campaign = game.campaign;
        campaign.selectLevel(campaign.levels[2]);
        game.frames(10);
        // PLAY on the map
        Engine.postPointer(0, 740, 376);
        Engine.postPointer(2, 740, 376);
        game.frames(60);
        assertSame(PoolableObject.pool[21], Application.instance.activity);
        // the story takes a tap once it has shown for a while
        game.frames(120);
        Engine.postPointer(0, 400, 240);
        Engine.postPointer(2, 400, 240);
        game.frames(60);
        assertTrue(Application.instance.activity instanceof StoreScreen);
    }
}
