/*
 * Vertically scrolling container that hit-tests as a single widget and forwards pointer events to
 * the pressed child, with y shifted by scrollOffset into content coordinates. A gesture runs
 * onIdle to pick the child and stop any fling, onData to drag once the pointer has moved more than
 * 6 pixels, and onClick to end it, turning the last drag step into a fling. onAttach advances the
 * fling and any scrollTarget animation by Engine.deltaTime. paint culls hidden children and draws
 * a scrollbar that disappears a while after scrolling stops.
 */
package app.ui;

import app.runtime.RuntimeBase;
import mojo.Canvas;
import mojo.Engine;
import mojo.Graphics;
import mojo.Rect;

public final class ScrollView extends WidgetGroup {
    public static final FlexLayout FLING_DECELERATION;
    public float flingVelocity;
    public int dragDelta;
    public int lastPointerY;
    public Widget pressedChild;
    public int idleSince;

    public final boolean drawBackground = true;

    public boolean pendingDrag;
    public boolean scrolling;

    /**
     * Full height of the children, recorded by getPreferredSize; scrollOffset is kept between 0
     * and contentHeight minus height.
     */
    public int contentHeight;

    public final Rect contentBounds = new Rect();

    public int scrollOffset;
    /** Offset to animate towards, -1 = none. */
    public int scrollTarget = -1;

    static {
        FLING_DECELERATION = new FlexLayout(0, 2);
    }

    public ScrollView() {
        this.setEnabled(true);
        this.layout = ScrollView.FLING_DECELERATION;
        this.margins = LayoutParams.FILL;
    }

    /**
     * Returning itself stops ancestors from routing events past the scroll view; it hit-tests its
     * own children with the scroll offset applied.
     */
    @Override
    public final Widget childAt(final int n, final int n2) {
        return this;
    }

    public final boolean isMoving() {
        return this.scrolling || this.flingVelocity != 0.0f || this.scrollTarget != -1;
    }

    @Override
    public final void getPreferredSize(final Rect rect, final int n, final int n2) {
        // Content is measured with unlimited height to learn its full extent, then the reported
        // size is capped to the space offered.
        super.getPreferredSize(rect, n, Integer.MAX_VALUE);
        this.contentHeight = rect.y;
        rect.x = Math.min(rect.x, n);
        rect.y = Math.min(rect.y, n2);
    }

    @Override
    public final void onAttach() {
        final int max = Math.max(0, this.contentHeight - this.height);
        final float n = Engine.deltaTime / 7920.0f;
        if (this.flingVelocity != 0.0f) {
            // The fling moves the offset against its velocity and stops once the clamp leaves no
            // room to move. Each call then reduces the speed by at most 300 times the time step.
            final float a = RuntimeBase.clampFloat(this.scrollOffset - this.flingVelocity * n, 0, max);
            final float n2 = a - this.scrollOffset;
            this.scrollOffset = (int)a;
            if (n2 == 0.0f) {
                this.flingVelocity = 0.0f;
            }
            this.flingVelocity += RuntimeBase.clampFloat(-this.flingVelocity, -(300 * n), 300 * n);
        }
        if (!this.scrolling && this.scrollTarget != -1) {
            final int scrollOffset = this.scrollOffset;
            // Moves toward scrollTarget by at most 1000 times the time step per call, and only
            // while no drag is active.
            this.scrollOffset = (int)(RuntimeBase.clampFloat(this.scrollTarget - scrollOffset, -(n * 1000.0f), n * 1000.0f) + scrollOffset);
            if (this.scrollOffset == this.scrollTarget) {
                this.scrollTarget = -1;
            }
        }
    }

    @Override
    public final void onChange() {
        final short height = this.height;
        // Children are laid out over the full content height, then the visible height is restored;
        // idleSince is set so the scrollbar shows after the change.
        this.height = (short)this.contentHeight;
        this.layout.arrange(this);
        this.height = height;
        this.idleSince = Engine.time + 1980;
    }

    @Override
    public final void onClick(final int n, final int n2) {
        if (this.pressedChild != null) {
            if (this.scrolling) {
                // A child pressed before the drag began gets -1, -1 instead of the pointer
                // position.
                this.pressedChild.onClick(-1, -1);
            }
            else {
                this.pressedChild.onClick(n, n2 + this.scrollOffset);
            }
        }
        if (this.scrolling) {
            this.flingVelocity = this.dragDelta;
        }
        this.scrolling = (this.pendingDrag = false);
        this.scrollTarget = -1;
        this.pressedChild = null;
    }

    @Override
    public final void onData(final int n, final int n2) {
        final int max = Math.max(0, this.contentHeight - this.height);
        // lastPointerY only advances while scrolling, so before the threshold the distance keeps
        // growing from the press point. For example, a 4-pixel move does not scroll but an 8-pixel
        // move does.
        this.dragDelta = (n2 - this.lastPointerY) * 30;
        final int a = RuntimeBase.clampInt(this.scrollOffset - (n2 - this.lastPointerY), 0, max);
        boolean scrolling;
        if (!this.pendingDrag && !this.scrolling && Math.abs(this.scrollOffset - a) > 6) {
            scrolling = true;
        }
        else {
            scrolling = this.scrolling;
        }
        this.scrolling = scrolling;
        if (scrolling) {
            this.scrollOffset = a;
            this.lastPointerY = n2;
        }
        if (this.pressedChild != null) {
            this.pressedChild.onData(n, n2 + this.scrollOffset);
        }
    }

    @Override
    public final void onIdle(final int n, final int n2) {
        final boolean b = this.flingVelocity != 0.0f;
        this.flingVelocity = 0.0f;
        this.dragDelta = 0;
        this.lastPointerY = n2;
        this.scrolling = (this.pendingDrag = false);
        this.scrollTarget = -1;
        this.pressedChild = null;
        // A press that stops a running fling does not press any child.
        if (!b) {
            Widget parent = super.childAt(n, n2 + this.scrollOffset);
            if (parent != null) {
                while (!parent.isEnabled()) {
                    parent = parent.parent;
                }
                if (parent == this) {
                    parent = null;
                }
            }
            this.pressedChild = parent;
            if (parent != null) {
                parent.onIdle(n, n2 + this.scrollOffset);
            }
        }
    }

    @Override
    public final void onPointerMove(final int n, final int n2) {
        // Adds to the fling velocity with the same scale of 30 used for drags.
        this.flingVelocity += -n2 * 30;
    }

    @Override
    public final void paint() {
        this.contentBounds.x = this.x;
        // contentBounds is the visible window in content coordinates, used to skip children lying
        // entirely outside it.
        this.contentBounds.y = this.y + this.scrollOffset;
        this.contentBounds.width = this.width;
        this.contentBounds.height = this.height;
        if (this.drawBackground) {
            Canvas.clipRect(0, this.y, Engine.width, this.height);
        }
        // Lowering the shared offsetY makes the children draw scrolled; it is restored right after
        // so siblings are unaffected.
        Widget.offsetY -= this.scrollOffset;
        for (int i = 0; i < this.childCount; ++i) {
            final Widget widget = this.children[i];
            if (widget.visible) {
                final Rect bounds = widget.getBounds();
                if (bounds == this.contentBounds || (bounds.x < this.contentBounds.x + this.contentBounds.width && bounds.y < this.contentBounds.y + this.contentBounds.height && bounds.x + bounds.width > this.contentBounds.x && bounds.y + bounds.height > this.contentBounds.y)) {
                    widget.paint();
                }
            }
        }
        Widget.offsetY += this.scrollOffset;
        final Rect clip = Canvas.clip;
        Graphics.flush(false);
        if (this.contentHeight > this.height) {
            final int ticks = Engine.time;
            if (this.scrolling || this.flingVelocity != 0.0f) {
                this.idleSince = ticks;
            }
            // The scrollbar is drawn only for a while after scrolling stops.
            if (ticks < this.idleSince + 3960) {
                // Thumb length and position are proportional: height 400 with content 1600 gives a
                // 100-pixel thumb, and offset 600 places it 150 pixels down.
                final int n = this.height * this.height / this.contentHeight;
                Canvas.fillRect(-2139062144, this.x + this.width - 6, this.y + this.scrollOffset * this.height / this.contentHeight, 3.0f, n);
            }
        }
    }
}
