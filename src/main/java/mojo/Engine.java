package mojo;

import java.util.ArrayList;
import mojo.audio.SoundSystem;

/**
 * The engine's frame loop, clock and display metrics. Time runs in ticks, 7920 to a second. The
 * host calls step once a frame on its drawing thread and hands input over through the post methods,
 * which queue it for the next step.
 */
public final class Engine {
    /** Size of the screen in pixels. */
    public static int width, height;
    /** Size of the current render target. */
    public static int viewportWidth, viewportHeight;
    /** Current time and the time the last frame took, in ticks. */
    public static int time, deltaTime;
    /** Screen density in dots per inch. */
    public static float density;
    public static final Rect viewport = new Rect();
    /** The transition while the application changes screens, else null. */
    public static Transition transition;
    static final ArrayList<Runnable> queue = new ArrayList<>();
    static long lastNanos;
    /** A pointer is down on the current screen; moves and releases go to it only then. */
    static boolean pointerDown;

    private Engine() {
    }

    /** Runs the task on the frame loop before the next frame. */
    public static void invokeLater(Runnable task) {
        synchronized (queue) {
            queue.add(task);
        }
    }

    /** Dispatches the event from target (target.dispatchEvent(code, data)) once delay ticks have passed. */
    public static void postEvent(int delay, final Listenable target, final int code, final Object data) {
        final int due = time + delay;
        invokeLater(new Runnable() {
            public void run() {
                if (time - due < 0) invokeLater(this);
                else target.dispatchEvent(code, data);
            }
        });
    }

    /**
     * One frame: moves the clock on by the real time passed (at most a quarter second), runs the
     * queued tasks and input, moves sounds on, then updates and draws the current screen.
     */
    public static void step(long nanos) {
        deltaTime = lastNanos == 0 ? 0 : (int) Math.min((nanos - lastNanos) * 7920 / 1000000000L, 1980);
        lastNanos = nanos;
        time += deltaTime;
        Runnable[] tasks;
        synchronized (queue) {
            tasks = queue.toArray(new Runnable[0]);
            queue.clear();
        }
        for (Runnable task : tasks) task.run();
        SoundSystem.update(deltaTime);
        Activity screen = Application.instance.activity;
        if (screen != null) {
            screen.update();
            screen = Application.instance.activity;
            if (screen != null) screen.render();
        }
    }

    /** The drawing surface has a new size in pixels. */
    public static void resize(int w, int h) {
        width = viewportWidth = viewport.width = w;
        height = viewportHeight = viewport.height = h;
        refreshViewport();
        Application app = Application.instance;
        app.viewWidth = w;
        app.viewHeight = h;
        // scale: 1 at 160 dpi, 2 at 320, ...; the reference size is the screen in 160-dpi units
        int dpi = Math.max((int) density, 160);
        app.scale = dpi / 160;
        app.referenceWidth = w * 160 / dpi;
        app.referenceHeight = h * 160 / dpi;
        Activity screen = app.activity;
        if (screen != null) screen.updateSize();
    }

    public static void refreshViewport() {
        RenderState.setViewport(viewportWidth, viewportHeight);
    }

    /** Queues a pointer event: kind 0 press, 1 drag, 2 release, 3 hover, 4 scroll (x is the amount). */
    public static void postPointer(final int kind, final int x, final int y) {
        invokeLater(new Runnable() {
            public void run() {
                Activity screen = Application.instance.activity;
                if (screen == null) return;
                if (kind == 0) {
                    pointerDown = true;
                    screen.pointerPressed(x, y);
                } else if (kind == 3) {
                    screen.pointerHover(x, y);
                } else if (kind == 4) {
                    screen.onScroll(x, y);
                } else if (pointerDown) {
                    if (kind == 1) {
                        screen.pointerDragged(x, y);
                    } else {
                        pointerDown = false;
                        screen.pointerReleased(x, y);
                    }
                }
            }
        });
    }

    /**
     * Queues a device key: 1 back, 13 select, 96 menu, 97-100 up, down, left, right, 108 delete
     * forward, 109 delete back. The current screen maps it (mapKey) and gets both codes.
     */
    public static void postKey(final boolean pressed, final int key) {
        invokeLater(new Runnable() {
            public void run() {
                Activity screen = Application.instance.activity;
                if (screen == null) return;
                if (pressed) screen.keyPressed(key, screen.mapKey(key));
                else screen.keyReleased(key, screen.mapKey(key));
            }
        });
    }
}
