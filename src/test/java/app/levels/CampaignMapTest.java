package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The campaign map as it shows after a first win: a drag scrolls it and a tap on a level's marker
 * selects that level. The loader runs once a process, so this class takes a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.levels.map")
public class CampaignMapTest {
    FirstWin game;

    void drag(GameActivity campaign, int x1, int x2, int y) throws InterruptedException {
        campaign.pointerPressed(x1, y);
        for (int k = 1; k <= 10; k++) campaign.pointerDragged(x1 + (x2 - x1) * k / 10, y);
        campaign.pointerReleased(x2, y);
        game.frames(60);
    }

    /** Taps the marker of the level's button where the map shows it. */
    void tapLevel(GameActivity campaign, int index) throws InterruptedException {
        LevelSelectScreen map = campaign.selectScreen;
        LevelButton e = map.entries[index];
        int x = (int) ((e.centerX - map.scrollX) * map.scale), y = (int) ((e.centerY - 30) * map.scale);
        campaign.pointerPressed(x, y);
        campaign.pointerReleased(x, y);
        game.frames(1);
    }

    @Test
    public void afterAFirstWinTheMapScrollsAndATapSelectsALevel() throws Exception {
        game = new FirstWin();
        GameActivity campaign = game.campaign;
        assertSame(campaign, Application.instance.activity);
        LevelSelectScreen map = campaign.selectScreen;
        drag(campaign, 600, 300, 300);
        assertTrue(map.scrollX > 0);
        drag(campaign, 300, 700, 300);
        assertEquals(0, map.scrollX, 0);
        tapLevel(campaign, 0);
        assertSame(campaign.levels[0], campaign.currentLevel);
        assertEquals("1. Outpost", map.titleBar.entry.title);
        tapLevel(campaign, 1);
        assertSame(campaign.levels[1], campaign.currentLevel);
        assertEquals("2. Outpost", map.titleBar.entry.title);
    }
}
