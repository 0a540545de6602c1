package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import app.draw.ByteBuffer;
import app.ui.Widget;
import game.GameApp;
import game.SoundChannel;
import mojo.Application;
import mojo.Engine;
import mojo.Platform;
import net.hexage.redcon.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Options from the main menu: the menu's music plays at the volume of the data, and volumes
 * changed here are in the save once BACK leaves the screen. The loader runs once a process, so
 * this class takes a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ui2.options")
public class OptionsScreenTest {
    long now = System.nanoTime();

    void frames(int n) {
        while (n-- > 0) Engine.step(now += 16666667L);
    }

    void tap(Widget w) {
        Engine.postPointer(0, w.x + w.width / 2, w.y + w.height / 2);
        Engine.postPointer(2, w.x + w.width / 2, w.y + w.height / 2);
        frames(1);
    }

    @Test
    public void volumesChangedHereAreSavedOnTheWayBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 800, 480);
        while (!Application.instance.advanceLoading()) { }
        Application.instance.setScreen(MainMenu.menuInstance = new MainMenu());
        assertEquals(1f, SoundChannel.currentSound.volume, 0);
        GameApp.instance.switchScreen(OptionsScreen.instance);
        frames(60);
        // the button left of each slider takes it to 0
        tap(OptionsScreen.instance.musicSlider.parent.children[0]);
        tap(OptionsScreen.instance.soundSlider.parent.children[0]);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(60);
        assertSame(MainMenu.menuInstance, Application.instance.activity);
        // the save, read as the start reads it
        GameApp.musicVolume = GameApp.effectVolume = 100;
        ByteBuffer save = GameApp.instance.saveStream.readPacket(Platform.loadFile(1));
        GameApp.instance.readSave(save, save.readByte() & 255);
        assertEquals(0, GameApp.musicVolume);
        assertEquals(0, GameApp.effectVolume);
    }
}
