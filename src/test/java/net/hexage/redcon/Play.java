package net.hexage.redcon;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import app.ui.Label;
import app.ui.SliderWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import mojo.Application;
import mojo.Transition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start under Robolectric, playing the device's part: it runs MainActivity, draws frames as
 * the GL thread would (60 a second), passes taps and keys, and after each command prints the
 * current screen and the texts of its visible widgets, each with its centre (where a tap hits it;
 * a widget without text shows as <Class event>; a screen without widgets shows its lines of text).
 * Commands (from -Dplay or the file -Dplay.file), separated by ';' or new lines: "step N" (N
 * frames), "tap X Y", "key CODE" (an Android key code or name such as BACK, ENTER, DPAD_DOWN).
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    MainActivity activity;
    long last;

    @Test
    public void play() throws Exception {
        String file = System.getProperty("play.file");
        String script = file != null ? new String(Files.readAllBytes(Paths.get(file))) : System.getProperty("play", "step 600");
        start();
        for (String command : script.split("[;\n]")) {
            if (command.isBlank()) continue;
            run(command.trim());
            System.out.println("> " + command.trim() + "\n" + show());
            if (activity.isFinishing()) {
                System.out.println("the activity has finished");
                return;
            }
        }
    }

    /** The activity as the system starts it, and its GL surface's first callbacks. */
    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 800, 480);
        return activity;
    }

    void run(String command) throws InterruptedException {
        String[] a = command.split("\\s+");
        if (a[0].equals("step")) {
            for (int n = Integer.parseInt(a[1]); n > 0; n--) frame();
        } else if (a[0].equals("tap")) {
            touch(MotionEvent.ACTION_DOWN, a);
            touch(MotionEvent.ACTION_UP, a);
            frame();
        } else if (a[0].equals("key")) {
            int code = a[1].matches("\\d+") ? Integer.parseInt(a[1]) : KeyEvent.keyCodeFromString("KEYCODE_" + a[1].toUpperCase());
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
            frame();
        } else {
            throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    /** A sixtieth of a second passes, then the GL thread draws a frame. */
    void frame() throws InterruptedException {
        long wait = last + 16 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        last = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.onDrawFrame(null);
    }

    void touch(int action, String[] a) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, Float.parseFloat(a[1]), Float.parseFloat(a[2]), 0);
        activity.onTouchEvent(e);
        e.recycle();
    }

    /** The current screen's class, then the texts of its visible widgets, one a line. */
    static String show() throws IllegalAccessException {
        Object screen = Application.instance.activity;
        StringBuilder out = new StringBuilder("screen: " + name(screen));
        if (screen instanceof Transition) out.append(" -> ").append(name(((Transition) screen).target));
        List<Widget> widgets = widgets(screen);
        for (Widget w : widgets) out.append("\n  ").append(text(w)).append("  @").append(w.x + w.width / 2).append(',').append(w.y + w.height / 2);
        // a screen that draws its text itself (a story screen): its lines
        if (widgets.isEmpty() && screen != null) {
            for (Field f : screen.getClass().getDeclaredFields()) {
                if (f.getType() != String[].class || Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.get(screen) != null) for (String line : (String[]) f.get(screen)) out.append("\n  ").append(line);
            }
        }
        return out.toString();
    }

    static String name(Object screen) {
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    static String text(Widget w) {
        if (w instanceof Label) return ((Label) w).text;
        if (w instanceof SliderWidget) return "[" + ((SliderWidget) w).value + "/" + ((SliderWidget) w).maxValue + "]";
        return "<" + w.getClass().getSimpleName() + " " + w.eventId + ">";
    }

    /** The visible labels, sliders and other widgets with an event that the screen's fields hold, in tree order. */
    static List<Widget> widgets(Object screen) throws IllegalAccessException {
        List<Widget> found = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = screen == null ? Object.class : screen.getClass(); c != Object.class; c = c.getSuperclass()) classes.add(0, c);
        IdentityHashMap<Widget, Boolean> seen = new IdentityHashMap<>();
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !Widget.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                walk((Widget) f.get(screen), seen, found);
            }
        }
        return found;
    }

    /** A group with a label of its own shows as that label. */
    static boolean labelled(Widget w) {
        if (w instanceof WidgetGroup) for (int i = 0; i < ((WidgetGroup) w).childCount; i++) if (((WidgetGroup) w).children[i] instanceof Label) return true;
        return false;
    }

    static void walk(Widget w, IdentityHashMap<Widget, Boolean> seen, List<Widget> found) {
        if (w == null || !w.visible || seen.put(w, true) != null) return;
        boolean laidOut = w.width > 0 && w.height > 0;
        if (laidOut && (w instanceof Label ? ((Label) w).text != null && !((Label) w).text.isEmpty()
                : w instanceof SliderWidget || w.eventId != 0 && !labelled(w))) found.add(w);
        if (w instanceof WidgetGroup) {
            WidgetGroup g = (WidgetGroup) w;
            for (int i = 0; i < g.childCount; i++) walk(g.children[i], seen, found);
        }
    }
}
