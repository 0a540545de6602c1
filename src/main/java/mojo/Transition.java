package mojo;

/**
 * The screen shown while the application changes to the target screen: the old screen fades to
 * black and stops, the target starts and fades in from black, then becomes the current screen.
 */
public class Transition extends Activity {
    /** Ticks of each half. */
    public static final int HALF = 1980;
    public Activity from;
    public Activity target;
    public int startTime;
    /** The target has started. */
    public boolean switched;

    public void update() {
        int elapsed = Engine.time - startTime;
        if (!switched) {
            if (elapsed < HALF) {
                from.update();
                return;
            }
            switched = true;
            from.stop();
            target.start();
            target.updateSize();
        }
        if (elapsed < 2 * HALF) {
            target.update();
        } else {
            Application.instance.activity = target;
            Engine.transition = null;
        }
    }

    public void render() {
        int elapsed = Engine.time - startTime;
        (switched ? target : from).render();
        int alpha = switched ? Math.max(2 * HALF - elapsed, 0) * 255 / HALF : Math.min(elapsed, HALF) * 255 / HALF;
        Canvas.fillRect(alpha << 24, 0, 0, Engine.width, Engine.height);
    }

    public void updateSize() {
        (switched ? target : from).updateSize();
    }
}
