package game.ui;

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
 * The first level's battle plays its sounds: a cannon's shot, a hit on a building and a building
 * falling (sound effects 562, 563 and 564 of the shipped data). Its own sandbox, as the loader
 * runs once a process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "game.battlesound")
public class BattleSoundTest {
    MainActivity activity;

    @Test
    public void aBattlePlaysItsShotHitAndFallSounds() {
        activity = LoadedGame.load();
        GameActivity campaign = GameActivity.instance;
        campaign.currentLevel = campaign.levels[0];
        campaign.openLevelMenu();
        GameScreen battle = GameScreen.current;
        // each frame a sixtieth of a second (132 ticks) passes, which a sound's repeat interval counts
        for (int frame = 0; frame < 6000 && GameScreen.state == 1; frame++) {
            Engine.time += 132;
            battle.update();
        }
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
