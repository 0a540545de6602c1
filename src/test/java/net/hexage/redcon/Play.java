package net.hexage.redcon;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import app.ui.Label;
import app.ui.SliderWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import mojo.Application;
import mojo.Platform;
import mojo.Transition;
import org.junit.Test;
import services.GameServices;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNativeCanvas;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The start under Robolectric, playing the device's part: it runs MainActivity, draws frames as
 * the GL thread would (60 a second), passes taps, drags, keys and typed text, and after each command
 * prints the current screen and the texts of its visible widgets, each with its centre (where a tap
 * hits it; a widget without text shows as <Class event>), the other texts that the last frame drew
 * in quotes (labels, messages, lines a screen draws itself), the music playing with its volume, the
 * sound effects played since the last command, and the errors the game logged.
 * Commands (from -Dplay or the file -Dplay.file), separated by ';' or new lines: "step N" (N
 * frames), "tap X Y", "drag X1 Y1 X2 Y2 [N]" (N moves, 10 if not given), "key CODE" (an Android
 * key code or name such as BACK, ENTER, DPAD_DOWN), "type TEXT" (the open text dialog gets TEXT and OK),
 * "restart" (the activity finishes and MainActivity starts again in the same process), "reinstall"
 * (the same, with the app's files, preferences, cache and databases cleared first; the game services
 * keep the player's state, as for a second device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Play.Screen.class, Play.Textures.class, Play.Painter.class, Play.Speaker.class})
public class Play {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    long last;
    /** Log entries already looked at. */
    int logged;
    /** Every media player made, for the music that plays. */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void play() throws Exception {
        String file = System.getProperty("play.file");
        String script = file != null ? new String(Files.readAllBytes(Paths.get(file))) : System.getProperty("play", "step 600");
        start();
        for (String command : script.split("[;\n]")) {
            if (command.isBlank()) continue;
            run(command.trim());
            // a finished activity is paused, stopped and destroyed, as the system does
            if (activity.isFinishing()) controller.pause().stop().destroy();
            System.out.println("> " + command.trim() + "\n" + show() + sound() + errors());
            if (activity.isFinishing()) {
                System.out.println("the activity has finished");
                return;
            }
        }
    }

    /** The activity as the system starts it, and its GL surface's first callbacks. */
    MainActivity start() {
        // The device plays any sound file. Each lasts ten minutes here: Robolectric's player schedules
        // a looping track's end twice on each loop, so a short track would flood the looper within a run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 800, 480);
        return activity;
    }

    void run(String command) throws InterruptedException {
        String[] a = command.split("\\s+");
        if (a[0].equals("step")) {
            for (int n = Integer.parseInt(a[1]); n > 0; n--) frame();
        } else if (a[0].equals("tap")) {
            touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
            touch(MotionEvent.ACTION_UP, a[1], a[2]);
            frame();
        } else if (a[0].equals("drag")) {
            float x = Float.parseFloat(a[1]), y = Float.parseFloat(a[2]), x2 = Float.parseFloat(a[3]), y2 = Float.parseFloat(a[4]);
            int n = a.length > 5 ? Integer.parseInt(a[5]) : 10;
            touch(MotionEvent.ACTION_DOWN, x, y);
            frame();
            for (int i = 1; i <= n; i++) {
                touch(MotionEvent.ACTION_MOVE, x + (x2 - x) * i / n, y + (y2 - y) * i / n);
                frame();
            }
            touch(MotionEvent.ACTION_UP, x2, y2);
            frame();
        } else if (a[0].equals("key")) {
            int code = a[1].matches("\\d+") ? Integer.parseInt(a[1]) : KeyEvent.keyCodeFromString("KEYCODE_" + a[1].toUpperCase());
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
            frame();
        } else if (a[0].equals("restart") || a[0].equals("reinstall")) {
            GameServices services = Platform.gameServices;
            activity.finish();
            controller.pause().stop().destroy();
            if (a[0].equals("reinstall")) {
                Context app = RuntimeEnvironment.getApplication();
                File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
                if (prefs != null) for (File f : prefs) app.deleteSharedPreferences(f.getName().replace(".xml", ""));
                for (String db : app.databaseList()) app.deleteDatabase(db);
                clear(app.getFilesDir());
                clear(app.getCacheDir());
            }
            start();
            // the game services keep the player's cloud saves, achievements and scores
            Platform.gameServices.snapshots.putAll(services.snapshots);
            Platform.gameServices.achievementMap.putAll(services.achievementMap);
            Platform.gameServices.scores.putAll(services.scores);
            frame();
        } else if (a[0].equals("type")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no text dialog is open");
            ((EditText) ((ShadowAlertDialog) Shadow.extract(dialog)).getView()).setText(command.substring(4).trim());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            frame();
        } else {
            throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    /** Deletes what the folder holds. */
    static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            clear(f);
            f.delete();
        }
    }

    /** A sixtieth of a second passes, then the GL thread draws a frame. */
    void frame() throws InterruptedException {
        long wait = last + 16 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        last = System.currentTimeMillis();
        Screen.drawn.clear();
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.onDrawFrame(null);
    }

    void touch(int action, String x, String y) {
        touch(action, Float.parseFloat(x), Float.parseFloat(y));
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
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
        List<String> texts = new ArrayList<>();
        for (Widget w : widgets) texts.add(text(w));
        for (String t : Screen.drawn) if (!texts.contains(t)) out.append("\n  \"").append(t).append('"');
        return out.toString();
    }

    /** The music that plays, with its left and right volume, and the effects played since the last look. */
    String sound() {
        StringBuilder out = new StringBuilder();
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) out.append("\nmusic ").append(new File(path(p.getDataSource())).getName())
                    .append(" volume ").append(p.getLeftVolume()).append('/').append(p.getRightVolume());
        }
        if (!Speaker.played.isEmpty()) out.append("\nsounds ").append(String.join(" ", Speaker.played));
        Speaker.played.clear();
        return out.toString();
    }

    static String path(DataSource source) {
        return Reflector.reflector(SourceReflector.class, source).getDataSource();
    }

    /** The errors logged since the last look, one a line. */
    String errors() {
        StringBuilder out = new StringBuilder();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem e : logs.subList(logged, logs.size())) {
            if (e.type < Log.ERROR) continue;
            out.append("\nerror ").append(e.tag).append(": ").append(e.msg);
            if (e.throwable == null) continue;
            out.append(": ").append(e.throwable);
            // where in the program it was thrown (past the platform's own frames)
            for (StackTraceElement at : e.throwable.getStackTrace()) {
                if (at.getClassName().matches("(org\\.robolectric|android|java|jdk|sun)\\..*")) continue;
                out.append(" at ").append(at);
                break;
            }
        }
        logged = logs.size();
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
                Widget w = (Widget) f.get(screen);
                // a page of the customize screen's stack shows only while the stack holds it
                if (w instanceof game.ui.Screen && w.parent == null) continue;
                walk(w, seen, found);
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

    /**
     * The screen: the texture bound when a frame draws. Textures that hold painted text (see
     * Textures) put it on the list of texts the current frame shows.
     */
    @Implements(GLES20.class)
    public static class Screen extends ShadowGLES20 {
        static int bound;
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            bound = texture;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            String text = Textures.texts.get(bound);
            if (text != null && !drawn.contains(text)) drawn.add(text);
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            glDrawArrays(mode, 0, count);
        }
    }

    /** A bitmap loaded into the bound texture: the texture holds the text painted into that bitmap. */
    @Implements(GLUtils.class)
    public static class Textures {
        static final Map<Integer, String> texts = new HashMap<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            StringBuilder text = Painter.painted.remove(bitmap);
            texts.put(Screen.bound, text == null ? null : text.toString());
        }
    }

    /** The platform's text painting: the text of each bitmap, a line's pieces joined, lines parted by " / ". */
    @Implements(value = Canvas.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Painter extends ShadowNativeCanvas {
        static final Map<Bitmap, StringBuilder> painted = new IdentityHashMap<>();
        static float lastY;
        @RealObject Canvas canvas;

        @Implementation
        protected void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            CanvasReflector real = Reflector.reflector(CanvasReflector.class, canvas);
            StringBuilder b = painted.computeIfAbsent(real.getBitmap(), k -> new StringBuilder());
            if (b.length() > 0 && y != lastY) b.append(" / ");
            b.append(text, index, count);
            lastY = y;
            real.drawText(text, index, count, x, y, paint);
        }
    }

    @ForType(Canvas.class)
    interface CanvasReflector {
        @Accessor("mBitmap")
        Bitmap getBitmap();

        @Direct
        void drawText(char[] text, int index, int count, float x, float y, Paint paint);
    }

    @ForType(DataSource.class)
    interface SourceReflector {
        @Accessor("dataSource")
        String getDataSource();
    }

    /**
     * The speaker's effect pool: a sample's load finishes on the main looper right after it is
     * asked for (Robolectric's pool never reports one), and each sample played is noted by file name.
     */
    @Implements(SoundPool.class)
    public static class Speaker extends ShadowSoundPool {
        static final List<String> played = new ArrayList<>();
        final Map<Integer, String> paths = new HashMap<>();
        SoundPool.OnLoadCompleteListener listener;
        @RealObject SoundPool pool;

        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            super.setOnLoadCompleteListener(listener);
            this.listener = listener;
        }

        @Implementation
        protected int load(String path, int priority) {
            int id = super.load(path, priority);
            paths.put(id, path);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onLoadComplete(pool, id, 0);
            });
            return id;
        }

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
            played.add(new File(paths.get(soundId)).getName());
            return super._play(soundId, left, right, priority, loop, rate, playerId);
        }
    }
}
