/*
 * A widget that shows one of two animated figure sequences and dispatches its eventId with a
 * Boolean state. onIdle starts a press by setting dirty and plays a sound, at most once per 1584
 * time units. onClick ends the press; if the point is inside, it dispatches toggled, first
 * flipping it when the widget latches. refreshFrame shows activeFrame while pressed or toggled and
 * idleFrame otherwise. onAttach advances the animation by Engine.deltaTime.
 */
package app.levels;

import app.render.Figure;
import app.ui.Widget;
import game.RenderUtils;
import game.SoundEffect;
import mojo.Engine;
import mojo.Rect;

public class ToggleWidget extends Widget {
    public final SpriteAnimator animator = new SpriteAnimator();

    public int lastTapTime;
    public int idleFrame;
    public int activeFrame;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public boolean toggled;
    public boolean latching;

    public int groupId;
    public String text;

    public void refreshFrame() {
        // The isSequence check keeps an unchanged animation from restarting. Duration 0 makes the
        // chosen sequence loop.
        int sequence = dirty || toggled ? activeFrame : idleFrame;
        if (!animator.isSequence(sequence)) {
            animator.playSequenceFor(sequence, /* duration */ 0);
        }
    }

    @Override public final void onAttach() {
        var dt = Engine.deltaTime;
        animator.advanceBy(dt);
    }

    @Override public final void onClick(int x, int y) {
        if (dirty) {
            dirty = false;
            if (contains(x, y)) {
                // A non-latching widget reports toggled unchanged. A latching one flips it first,
                // so false becomes true.
                toggled = latching ^ toggled;
                dispatchEvent(eventId, toggled ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        refreshFrame();
    }

    @Override public void onIdle(int x, int y) {
        var time = Engine.time;
        // A second press within 1584 units clears the pressed flag instead, so the click that
        // follows dispatches nothing.
        if (time < lastTapTime + 1584) {
            dirty = false;
            return;
        }
        lastTapTime = time;
        dirty = true;
        refreshFrame();
        SoundEffect.playPanned(561, /* pan */ 0);
    }

    @Override public void paint() {
        // Centres the figure in the padded area. For example, width 100 with padding 10 left and
        // 30 right draws at x + 10 + 30 = x + 40.
        int paddedWidth = width - paddingLeft - paddingRight;
        int paddedHeight = height - paddingTop - paddingBottom;
        int drawX = x + paddingLeft + paddedWidth / 2;
        int drawY = y + paddingTop + paddedHeight / 2;
        animator.drawAt(drawX, drawY);
    }

    @Override public final void getPreferredSize(Rect output, int width, int height) {
        var figureRect = RenderUtils.ticksToFramesF(animator.currentFrame);
        var finalTransform = animator.getTransform();
        // Measures the current frame's bounds, so the preferred size follows the frame shown;
        // animator.sequence must already be set.
        animator.sequence.transformBounds(figureRect, finalTransform);
        var bounds = Figure.worldBox;
        int contentWidth = (int)(bounds.right - bounds.left + paddingLeft + paddingRight);
        int contentHeight = (int)(bounds.bottom - bounds.top + paddingTop + paddingBottom);
        output.x = contentWidth;
        output.y = contentHeight;
    }

    @Override public final void onChange() {
        // After this, a press is accepted whenever Engine.time is at least 1583.
        lastTapTime = -1;
    }

    public final void setPadding(int top, int right, int bottom, int left) {
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        paddingLeft = left;
    }

    public void toggle() {
        if (!hasParent()) {
            return;
        }
        // A latching widget that is off turns on. Otherwise toggled != latching applies: a
        // latching widget that is on turns off, and a non-latching one keeps its state. Widgets
        // without a parent ignore toggle entirely.
        if (latching && !toggled) {
            toggled = true;
            dispatchEvent(eventId, Boolean.TRUE);
        } else {
            toggled = toggled != latching;
            dispatchEvent(eventId, toggled ? Boolean.TRUE : Boolean.FALSE);
        }
        refreshFrame();
    }

    public final void setToggled(boolean value) {
        toggled = value;
        refreshFrame();
    }

    public ToggleWidget() {
        setEnabled(true);
    }

    public ToggleWidget(int eventId, boolean latching) {
        setEnabled(true);
        this.eventId = eventId;
        this.latching = latching;
    }
}
