package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.levels.ExperienceBar;
import app.levels.GameActivity;
import app.runtime.RuntimeBase;
import mojo.Application;
import mojo.Engine;
import net.hexage.redcon.LoadedGame;
import net.hexage.redcon.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first level of the shipped data lost, then won, from the result cards to what the player then
 * holds: a failure, then the level record's credits and XP, its perk and fortress layout and a medal
 * (each with its card), and a rank the map's XP bar fills up to. A sandbox of its own, as
 * LevelBattleTest explains.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "game.battleresult")
public class BattleResultTest {
    @Test
    public void lostThenWonLevel() {
        MainActivity activity = LoadedGame.load();
        GameActivity campaign = GameActivity.instance;
        SearchState s = campaign.searchState;
        NodeTable catalog = campaign.board.index;
        int credits = RuntimeBase.readBit(s.costIndex);
        assertEquals(0, s.getDepth(catalog.buckets[41]));
        assertEquals(0, s.getDepth(catalog.buckets[40]));
        campaign.currentLevel = campaign.levels[0];
        // A lost battle: its card and score list, then one more failure and the loss counter,
        // which the customize screen's EXPERIENCE row does not show as XP.
        campaign.openLevelMenu();
        GameScreen battle = GameScreen.current;
        battle.endBattle(false);
        battle.nextResult(battle.resultScreen);
        battle.nextResult(battle.scoreScreen);
        assertSame(campaign, Application.instance.activity);
        assertEquals(1, campaign.failCount);
        assertEquals(1, RuntimeBase.readBit(s.queueIndex));
        LevelHud stats = MapScreen.instance.statsPanel;
        stats.refreshLabels();
        assertEquals(0, stats.xpIntoLevel + stats.pendingXp);
        // A store tier (bit 0 of the tier word, as a purchase sets it) earns the data's medal.
        RuntimeBase.orBitsAt(s.scoreIndex, 1);
        campaign.openLevelMenu();
        battle.endBattle(true);
        battle.nextResult(battle.resultScreen);
        // kills, losses, score, credits, XP
        assertEquals(5, battle.scoreScreen.rowCount);
        battle.nextResult(battle.scoreScreen);
        assertEquals(credits + 150, RuntimeBase.readBit(s.costIndex));
        assertEquals(600, RuntimeBase.readBit(s.countIndex));
        assertEquals(1, RuntimeBase.readBit(s.stackIndex));
        assertTrue(s.getDepth(catalog.buckets[41]) > 0);
        assertTrue(s.getDepth(catalog.buckets[40]) > 0);
        stats.refreshLabels();
        assertEquals(600, stats.xpIntoLevel + stats.pendingXp);
        assertTrue(battle.perkDialog.hasParent());
        assertTrue(battle.fortressDialog.hasParent());
        assertTrue(battle.medalDialog.hasParent());
        assertEquals(1, stats.visibleRows);
        battle.nextResult(battle.perkDialog);
        battle.nextResult(battle.fortressDialog);
        assertTrue(battle.medalDialog.hasParent());
        battle.nextResult(battle.medalDialog);
        assertFalse(battle.medalDialog.hasParent());
        assertSame(campaign, Application.instance.activity);
        // Back on the map, the bar takes in the 600 XP a frame at a time and reaches rank 1.
        campaign.refreshSelection();
        ExperienceBar bar = campaign.sidebar;
        Engine.deltaTime = 132;
        for (int frame = 0; frame < 600 && bar.pendingXp > 0; frame++) bar.onAttach();
        assertEquals(600, bar.totalXp);
        assertEquals(1, bar.rank);
    }
}
