package mojo;

/**
 * The running application: the current screen and its changes, the options, the loader and the
 * object factory. The game's subclass is created once at start and published as instance.
 */
public abstract class Application extends Listenable {
    public static Application instance;

    /** The current screen. */
    public Activity activity;
    /** Screen size in pixels, UI scale (1 per 160 dpi) and the size in 160-dpi units; set by Engine.resize. */
    public int viewWidth, viewHeight, scale, lastScale, referenceWidth, referenceHeight;
    /** Set when the options change, cleared when they are saved. */
    public boolean dirty;
    public long billingDeadline;
    public int savedInt;
    public byte savedByte;
    public short savedShort;

    protected Application() {
        instance = this;
    }

    /** Runs one loading step; true once everything is loaded. */
    public abstract boolean advanceLoading();

    public abstract PoolableObject createObjectForType(int type);

    public abstract boolean hasFlag(int flag);

    public abstract void setFlag(int flag, boolean on);

    /** Writes the options and progress to the private file, and clears dirty. */
    public abstract void saveLocal();

    /** Saves the options and progress if they changed since the last save (dirty is set). */
    public void saveChanged() {
        if (dirty) saveLocal();
    }

    /** Packed size (width above height) of the default render target. */
    public int getSurfaceKey() {
        return Engine.width << 16 | Engine.height;
    }

    public void configurationChanged() {
    }

    /**
     * Makes the screen current at once: the old one stops, the new one starts at the screen's
     * size. Changed options are saved on the way.
     */
    public void setScreen(Activity screen) {
        saveChanged();
        Activity old = activity;
        Transition t = Engine.transition;
        if (t != null && old == t) {
            old = t.switched ? t.target : t.from;
            Engine.transition = null;
        }
        activity = screen;
        if (old == screen) return;
        Engine.pointerDown = false;
        if (old != null) old.stop();
        if (screen != null) {
            screen.start();
            screen.updateSize();
        }
    }

    /**
     * Changes to the screen through a fading transition (see Transition). Changed options are
     * saved on the way.
     */
    public void pushScreen(Activity screen) {
        saveChanged();
        Transition t = Engine.transition;
        if (t != null && activity == t) {
            if (!t.switched) {
                t.target = screen;
                return;
            }
            activity = t.target;
            Engine.transition = null;
        }
        if (activity == null || activity == screen) {
            setScreen(screen);
            return;
        }
        t = new Transition();
        t.from = activity;
        t.target = screen;
        t.startTime = Engine.time;
        Engine.pointerDown = false;
        activity = Engine.transition = t;
    }

    /** Changes to the screen through the transition; back on it returns here. */
    public void switchScreen(Activity screen) {
        screen.parent = activity;
        pushScreen(screen);
    }

    /** Forgets the pointer that is down, so its moves and release reach no screen. */
    public void resetInput() {
        Engine.pointerDown = false;
    }
}
