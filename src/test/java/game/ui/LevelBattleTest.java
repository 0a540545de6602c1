package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.levels.GameActivity;
import game.SoundEffect;
import java.io.File;
import mojo.Assets;
import mojo.Engine;
import mojo.PoolableObject;
import mojo.audio.SoundSystem;
import net.hexage.redcon.LoadedGame;
import net.hexage.redcon.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first level of the shipped data, from the level table through a battle to its end, with its
 * sounds. The loader runs once a process (its tables are static), so this class takes a sandbox of
 * its own (a configuration no other test has), as a fresh process would be.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "game.levelbattle")
public class LevelBattleTest {
    MainActivity activity;

    @Test
    public void firstLevelIsFoughtToTheEnd() {
        activity = LoadedGame.load();
        GameActivity campaign = GameActivity.instance;
        assertEquals(3, campaign.levels.length);
        campaign.currentLevel = campaign.levels[0];
        campaign.openLevelMenu();
        GameScreen battle = GameScreen.current;
        assertEquals("Camp", battle.leftBoard.mapData.name);
        assertEquals("Outpost", battle.rightBoard.mapData.name);
        assertEquals(3, battle.rightBoard.towerCount);
        float health = battle.leftBoard.livesDisplay, enemyHealth = battle.rightBoard.livesDisplay;
        assertTrue(health > 0);
        // Each side's cannon fires at the other board (the player's picks its target itself, the
        // opponent's through the AI's one tuning) until a base falls. Each frame a sixtieth of a
        // second (132 ticks) passes, which a sound's repeat interval counts.
        for (int frame = 0; frame < 6000 && GameScreen.state == 1; frame++) {
            Engine.time += 132;
            battle.update();
        }
        assertTrue(battle.rightBoard.livesDisplay < enemyHealth);
        assertEquals(0, Math.min(battle.leftBoard.livesDisplay, battle.rightBoard.livesDisplay), 0);
        assertEquals(2, GameScreen.state);
        // a cannon's shot, a hit on a building and a building falling: effects 562, 563 and 564
        assertTrue(played(562));
        assertTrue(played(563));
        assertTrue(played(564));
    }

    /** Whether the sound pool played the sound of the effect. */
    boolean played(int effect) {
        int slot = ((SoundEffect) PoolableObject.pool[effect]).packedRange & 0xffff;
        File file = new File(activity.getCacheDir(), Assets.get(SoundEffect.offsets[slot]).path);
        return shadowOf(SoundSystem.pool).wasPathPlayed(file.getPath());
    }
}
