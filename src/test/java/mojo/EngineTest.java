/*
 * Drives Engine.step with a clock of its own, 0.1 s a frame, against a TestApp and logging
 * Screens. It checks that a pushed screen swaps in halfway through a Transition and that back
 * returns to its parent. It also checks that pointer input reaches the current screen only between
 * press and release, and that a posted event waits out its delay. Engine keeps this state in
 * statics, so setUp clears them before each test.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's frame loop: screen changes through the transition, input and events on the loop. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static final long FRAME = 100_000_000L; // 0.1 s = 792 ticks
    long now;
    /**
     * Shared by every Screen, so the order of callbacks across screens can be asserted as one
     * string.
     */
    final List<String> log = new ArrayList<>();

    /**
     * Loading is always done and flags are ignored, so only the screen and input paths are
     * exercised.
     */
    static class TestApp extends Application {
        public boolean advanceLoading() { return true; }
        public PoolableObject createObjectForType(int type) { return null; }
        public boolean hasFlag(int flag) { return false; }
        public void setFlag(int flag, boolean on) { }
        public void saveLocal() { dirty = false; }
    }

    class Screen extends Activity {
        final String name;
        Screen(String name) { this.name = name; }
        public void start() { log.add(name + " start"); }
        public void stop() { log.add(name + " stop"); }
        public void update() { log.add(name + " update"); }
        public void pointerPressed(int x, int y) { log.add(name + " press " + x + "," + y); }
        public void pointerDragged(int x, int y) { log.add(name + " drag " + x + "," + y); }
        public void pointerReleased(int x, int y) { log.add(name + " release " + x + "," + y); }
    }

    Application app;

    /**
     * Engine's lastNanos, transition and queue are static and would otherwise carry over from the
     * previous test.
     */
    @Before
    public void setUp() {
        Engine.lastNanos = 0;
        Engine.transition = null;
        Engine.queue.clear();
        Graphics.init(1280, 720); // the GL surface's part
        app = new TestApp();
        now = 1_000_000_000L;
        Engine.step(now);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) Engine.step(now += FRAME);
    }

    @Test
    public void pushedScreenFadesInAndBackReturnsToParent() {
        Screen menu = new Screen("menu"), options = new Screen("options");
        app.setScreen(menu);
        assertEquals("[menu start]", log.toString());
        options.parent = menu;
        app.pushScreen(options);
        assertTrue(app.activity instanceof Transition);
        assertSame(Engine.transition, app.activity);
        log.clear();
        frames(3); // 2376 ticks: past the first half (1980)
        assertEquals("[menu update, menu update, menu stop, options start, options update]", log.toString());
        // Three more frames bring the total to 4752 ticks, past both halves of 1980, so the
        // transition has ended.
        frames(3);
        assertSame(options, app.activity);
        assertNull(Engine.transition);
        log.clear();
        Engine.postKey(true, 1);
        Engine.postKey(false, 1); // back released: onBack goes to the parent
        frames(1);
        // One frame handles the back key; since options.parent is menu, the new transition targets
        // menu.
        assertSame(menu, ((Transition) app.activity).target);
        frames(6);
        assertSame(menu, app.activity);
    }

    @Test
    public void pointerGoesToCurrentScreenOnlyWhileDown() {
        Screen map = new Screen("map");
        app.setScreen(map);
        log.clear();
        Engine.postPointer(1, 5, 5); // a move with no press is dropped
        Engine.postPointer(0, 10, 20);
        Engine.postPointer(1, 12, 22);
        frames(1);
        app.resetInput();
        Engine.postPointer(2, 12, 22); // the release after resetInput reaches no screen
        frames(1);
        // The early move at 5,5 and the release after resetInput are absent, while each frame
        // still updates the screen.
        assertEquals("[map press 10,20, map drag 12,22, map update, map update]", log.toString());
    }

    @Test
    public void postedEventReachesListenerAfterItsDelay() {
        final List<String> got = new ArrayList<>();
        final Listenable source = new Listenable();
        EventListener listener = new EventListener() {
            public void handleEvent(int code, Object from, Object data) {
                got.add(code + " " + (from == source) + " " + data);
                source.removeListener(this);
            }
        };
        source.addListener(listener);
        Engine.postEvent(1584, source, 6, "unlock"); // 0.2 s
        frames(1);
        assertTrue(got.isEmpty());
        // By the third frame 2376 ticks have passed, more than the 1584 the event waited, and it
        // has been delivered once.
        frames(2);
        assertEquals("[6 true unlock]", got.toString());
        source.dispatchEvent(7, null); // removed while handling the first event
        assertEquals(1, got.size());
    }
}
