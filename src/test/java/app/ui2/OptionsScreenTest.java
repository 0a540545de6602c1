package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import app.draw.ByteBuffer;
import game.GameApp;
import game.SoundChannel;
import mojo.Application;
import mojo.Platform;
import mojo.audio.AudioManager;
import net.hexage.redcon.LoadedGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Options from the main menu: the menu's music plays at the volume of the data, volumes
 * changed here are in the save once BACK leaves the screen, and each opening shows the volumes
 * that play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ui2.options")
public class OptionsScreenTest {
    @Test
    public void volumesChangedHereAreSavedOnTheWayBack() {
        LoadedGame game = new LoadedGame();
        assertEquals(1f, SoundChannel.currentSound.volume, 0);
        GameApp.instance.switchScreen(OptionsScreen.instance);
        game.frames(60);
        // the button left of each slider takes it to 0
        game.tap(OptionsScreen.instance.musicSlider.parent.children[0]);
        game.tap(OptionsScreen.instance.soundSlider.parent.children[0]);
        game.key(KeyEvent.KEYCODE_BACK);
        game.frames(60);
        assertSame(game.menu, Application.instance.activity);
        // the save, read as the start reads it
        GameApp.musicVolume = GameApp.effectVolume = 100;
        ByteBuffer save = GameApp.instance.saveStream.readPacket(Platform.loadFile(1));
        GameApp.instance.readSave(save, save.readByte() & 255);
        assertEquals(0, GameApp.musicVolume);
        assertEquals(0, GameApp.effectVolume);
        // the volumes change while the screen is closed (a start that resets a damaged save
        // plays them at 100), and the next opening shows them
        AudioManager.setMusicVolume(100);
        AudioManager.setEffectVolume(100);
        GameApp.instance.switchScreen(OptionsScreen.instance);
        game.frames(60);
        assertEquals(10, OptionsScreen.instance.musicSlider.value);
        assertEquals(10, OptionsScreen.instance.soundSlider.value);
    }
}
