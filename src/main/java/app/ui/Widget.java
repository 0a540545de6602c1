package app.ui;

import app.draw.CircleRenderer;
import app.runtime.RuntimeBase;
import mojo.Engine;
import mojo.Listenable;
import mojo.Canvas;
import mojo.Rect;

/**
 * A base class for a user interface component.
 *
 */
public abstract class Widget extends Listenable {
    public int eventId;
    public boolean dirty;
    /**
     * Static, so one vertical paint offset is shared by every widget.
     */
    public static int offsetY;
    public int flags;
    /**
     * setBounds casts to short, so values outside -32768..32767 wrap.
     */
    public short x, y, width, height;
    public WidgetGroup parent;
    public Widget overlay;
    public LayoutParams margins = LayoutParams.DEFAULT;
    public int timestamp, lastEventTime;
    public int zOrder = 1;
    public boolean visible = true;
    public static final Rect scratchRect = new Rect();
    public static final int noValue = -1;
    public static final RingRenderer drawTask;
    static { drawTask = new RingRenderer(); }

    /**
     * Checks if the widget is capable of receiving the type of event passed
     * as argument.
     *
     * @param what the type of event
     * @return true if the widget accepts the event, false otherwise
     */
    public boolean acceptsEvent(final int what) {
        // The bound check matters because int shifts use only the low 5 bits, so 45 would
        // otherwise test bit 13. By default only event 13 is accepted.
        return what < 31 && (1 << what & 0x2000) != 0;
    }

    /**
     * Calculates the preferred width and height of the widget for the given
     * available width and height.
     *
     * @param result the object in which to store the preferred width/height
     * @param wspec the available width
     * @param hspec the available height
     */
    public void getPreferredSize(Rect result, int wspec, int hspec) {}

    /**
     * Checks if this widget is enabled.
     *
     * @return true if the widget is enabled, false otherwise
     */
    public final boolean isEnabled() {
        // Bit 0 of flags is the enabled state, and setEnabled changes only that bit.
        return (flags & 1) != 0;
    }

    /**
     * Checks whether this widget has a parent.
     *
     * @return true if this widget has a parent, false otherwise
     */
    public final boolean hasParent() {
        return parent != null;
    }

    /**
     * Indicates whether the point <code>(px,py)</code> lies inside the
     * bounding box of the widget.
     *
     * @param px point x coordinate
     * @param py point y coordinate
     * @return true if the point is inside the widget, false otherwise
     */
    public final boolean contains(int px, int py) {
        // Right and bottom edges are exclusive: width 10 at x 0 covers 0..9.
        return px >= x && px < x + width
                && py >= y && py < y + height;
    }


    /**
     * Removes the widget from its parent.
     *
     * @return true if the widget had a parent, false otherwise
     */
    public final boolean removeFromParent() {
        boolean result = false;
        WidgetGroup p = parent;
        if (p != null) {
            p.removeChild(this);
            result = true;
        }
        return result;
    }

    public void screenChanged() {}

    /**
     * Makes this widget the captured widget of its topmost ancestor, if that
     * ancestor is a root widget.
     */
    public void attachToRoot() {
        Widget w = this;
        while (w.parent != null) w = w.parent;
        // Has no effect unless the topmost ancestor is a RootWidget.
        if (w instanceof RootWidget) ((RootWidget) w).captured = this;
    }

    /**
     * Checks whether the topmost ancestor is a root widget.
     */
    public final boolean isAttachedToRoot() {
        Widget w = this;
        while (w.parent != null) w = w.parent;
        return w instanceof RootWidget;
    }

    /**
     * Returns the bounding box of the widget in a shared rectangle.
     */
    public final Rect getBounds() {
        int wx = x, wy = y, w = width, h = height;
        // Shared Rect, overwritten by the next getBounds call on any widget.
        Rect result = scratchRect;
        result.x = wx;
        result.y = wy;
        result.width = w;
        result.height = h;
        return result;
    }

    /**
     * Sets the widget bounds to those specified by the parameters
     * passed into this method.
     *
     * @param x the new x coordinate in pixels
     * @param y the new y coordinate in pixels
     * @param width the new width in pixels
     * @param height the new height in pixels
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        onChange();
    }

    public void onStyle(int style) {}
    public void onAttach() {}
    public void onClick(int x, int y) {
        // dirty acts as an armed flag set by onIdle. A click consumes it, so a second click before
        // the next idle is ignored.
        if (dirty) {
            dirty = false;
            lastEventTime = Engine.time;
            if (contains(x, y)) {
                lastEventTime = Engine.time;
                dispatchEvent(eventId, null);
            }
        }
    }

    public void onData(int a, int b) {}
    public void onKey(int key) {
        if (key == 13) dispatchEvent(eventId, null);
    }
    public void onIdle(int a, int b) {
        final int now = Engine.time, diff = now - lastEventTime;
        int w = flags;
        // Rearms when flag bit 2 is set or 792 has passed since the last event. It arms only if
        // bit 3 or the enabled bit is set, and restarts the highlight timestamp.
        if ((w & 4) != 0 || diff >= 792) {
            boolean invalidate = (w & 8) != 0 || (w & (1 << 0)) != 0;
            if (invalidate) timestamp = now;
            dirty = invalidate;
        }
    }
    public void onPointerMove(int a, int b) {}
    public void onChange() {}
    public abstract void paint();

    /**
     * Modifies the enabled state of this widget.
     *
     * @param value the new enabled state
     */
    public final void setEnabled(boolean value) {
        flags = (value ? 1 << 0 : 0) | flags & ~1;
    }

    /**
     * Child widget lookup; returns this widget by default.
     *
     * @param x horizontal coordinate
     * @param y vertical coordinate
     */
    public Widget childAt(int x, int y) {
        return this;
    }

    // Draws a highlight that widens from the centre after the last press.
    public final void drawScrollbar() {
        final int x = this.x, y = this.y, w = width, h = height;
        boolean isActive = dirty;
        final int ts = timestamp;
        final RingRenderer c = drawTask;
        final int diff = Engine.time - ts;
        // Draws while armed, and for up to 1848 after the timestamp.
        if (!isActive && diff > 1848) return;
        int start_y = y + offsetY;
        // Clamped so the highlight stops widening after 1056.
        int size = Math.min(diff, 1056);
        int half_w = w / 2;
        int adjust = RuntimeBase.lerpInt(0, half_w, size, 1056);
        final CircleRenderer m = c.circle;
        // Geometry built for another height is rebuilt later, and this frame draws nothing.
        if (m.startIndex != h) {
            c.size = h;
            Engine.invokeLater(c);
        } else {
            int left = x + half_w - adjust,
                right = left + (adjust << 1);
            Canvas.fillRect(0x00111111, left, start_y, right - left, h);
            m.draw(left, start_y, -1);
            m.draw(right, start_y, 1);
        }
    }

}
