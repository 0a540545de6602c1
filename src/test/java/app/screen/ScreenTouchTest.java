/*
 * Runs the Engine loop over a one-button BaseScreen with a minimal Application, to check that
 * pointers posted to Engine reach the widget under them. Each frame advances a fake clock by 100
 * ms through Engine.step. Code 0 presses, 1 drags and 2 releases. A tap inside the button fires
 * event 7 once. A drag off the button before release, or a tap beside it, fires nothing.
 */
package app.screen;

import static org.junit.Assert.assertEquals;

import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.WidgetGroup;
import java.util.ArrayList;
import java.util.List;
import mojo.Application;
import mojo.Engine;
import mojo.Graphics;
import mojo.PoolableObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A touch on the device goes through the engine and the screen's scene to the widget under it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTouchTest {
    /**
     * The clock in nanoseconds: it starts at System.nanoTime and frames() adds 100 ms per step.
     */
    long now;

    static class TestApp extends Application {
        public boolean advanceLoading() { return true; }
        public PoolableObject createObjectForType(int type) { return null; }
        public boolean hasFlag(int flag) { return false; }
        public void setFlag(int flag, boolean on) { }
        public void saveLocal() { }
    }

    /** A screen with one button (event 7) at 100,100 size 200x80. */
    static class ButtonScreen extends BaseScreen {
        final List<Integer> events = new ArrayList<>();

        public void buildScene(RootWidget scene, WidgetGroup panel) {
        }

        public void buildButtons(RootWidget scene) {
            WidgetGroup button = new WidgetGroup();
            button.margins = LayoutParams.UNMANAGED;
            button.setBounds(100, 100, 200, 80);
            button.setEnabled(true);
            button.eventId = 7;
            // The screen itself listens, so onWidgetEvent records each fired id in events.
            button.addListener(this);
            scene.addChild(button);
        }

        // The game's start (shared backdrop, fonts) is not loaded here: the scene is built alone.
        public void start() {
            createDefaultScene();
        }

        public void update() {
            currentScene.onAttach();
        }

        public void render() {
            currentScene.paint();
        }

        public void onWidgetEvent(int eventId, Object data) {
            events.add(eventId);
        }
    }

    ButtonScreen screen;

    @Before
    public void setUp() {
        now = System.nanoTime();
        Engine.width = 1280;
        Engine.height = 720;
        Graphics.init(1280, 720);
        new TestApp();
        screen = new ButtonScreen();
        Application.instance.setScreen(screen);
        frames(2);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) Engine.step(now += 100_000_000L);
    }

    @Test
    public void tapOnButtonFiresItsEvent() {
        Engine.postPointer(0, 150, 120);
        // The release lands two pixels right and one down, still inside 100..300 by 100..180, so
        // it still counts as a tap on the button.
        Engine.postPointer(2, 152, 121);
        frames(1);
        assertEquals("[7]", screen.events.toString());
    }

    @Test
    public void releaseOutsideOrTapBesideFiresNothing() {
        Engine.postPointer(0, 150, 120);
        Engine.postPointer(1, 600, 500);
        Engine.postPointer(2, 600, 500); // dragged off the button before release
        frames(2);
        Engine.postPointer(0, 50, 50); // beside the button
        Engine.postPointer(2, 50, 50);
        frames(1);
        assertEquals("[]", screen.events.toString());
    }
}
