package net.hexage.redcon;

import android.view.KeyEvent;
import app.ui.Widget;
import app.ui2.MainMenu;
import mojo.Application;
import mojo.Engine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * For tests: the game started under Robolectric and loaded at once (as the splash loads it over
 * its first seconds), on the main menu, with the device's part played on a clock of its own: a
 * frame is a sixtieth of a second. The loader runs once a process (its tables are static), so a
 * test class that makes one takes a sandbox of its own.
 */
public class LoadedGame {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    public final MainActivity activity;
    public final MainMenu menu;
    long now = System.nanoTime();

    public LoadedGame() {
        activity = load(controller);
        Application.instance.setScreen(menu = MainMenu.menuInstance = new MainMenu());
        // a button takes a press once a tenth of a second has passed since the last
        frames(10);
    }

    /** MainActivity as the system starts it, its GL surface 800x480, and the game loaded at once. */
    public static MainActivity load(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 800, 480);
        while (!Application.instance.advanceLoading()) { }
        return activity;
    }

    public static MainActivity load() {
        return load(Robolectric.buildActivity(MainActivity.class));
    }

    public void frames(int n) {
        while (n-- > 0) Engine.step(now += 16666667L);
    }

    /** A press and release at the widget's centre, then a frame. */
    public void tap(Widget w) {
        Engine.postPointer(0, w.x + w.width / 2, w.y + w.height / 2);
        Engine.postPointer(2, w.x + w.width / 2, w.y + w.height / 2);
        frames(1);
    }

    /** The Android key pressed and released, then a frame. */
    public void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }
}
