/*
 * Top of a widget tree, sized to the engine screen, that routes input to one captured widget.
 * onIdle hit-tests and captures the nearest enabled widget under the point. onData captures the
 * same way, but only if nothing is held yet. onClick, onKey and onStyle forward only to the
 * captured widget. A captured field pointing at the root itself means nothing is captured.
 */
package app.ui;

import mojo.Engine;

public class RootWidget extends WidgetGroup {
    public Widget captured;

    public RootWidget() {
        this.captured = this;
        this.width = (short)Engine.width;
        this.height = (short)Engine.height;
        // The root must stay enabled, because the ancestor walks in onIdle and onData stop only at
        // an enabled widget.
        this.setEnabled(true);
        this.layout = FreeLayout.INSTANCE;
    }

    public final boolean hasCapture() {
        return this.captured != this;
    }

    @Override
    public void onClick(final int n, final int n2) {
        final Widget captured = this.captured;
        if (captured != this) {
            captured.onClick(n, n2);
        }
    }

    @Override
    public final void onData(final int n, final int n2) {
        // A drag that starts with nothing captured picks its target from its first move.
        if (this.captured == this) {
            Widget parent = this.childAt(n, n2);
            if (parent == null) {
                parent = this;
            }
            else {
                while (!parent.isEnabled()) {
                    parent = parent.parent;
                }
            }
            this.captured = parent;
        }
        final Widget captured = this.captured;
        if (captured != this) {
            captured.onData(n, n2);
        }
    }

    @Override
    public final void onIdle(final int n, final int n2) {
        Widget parent = this.childAt(n, n2);
        if (parent == null) {
            parent = this;
        }
        else {
            while (!parent.isEnabled()) {
                parent = parent.parent;
            }
        }
        this.captured = parent;
        if (parent != this) {
            parent.onIdle(n, n2);
        }
    }

    @Override
    public final void onKey(final int n) {
        final Widget captured = this.captured;
        if (captured != this) {
            captured.onKey(n);
        }
    }

    @Override
    public void onStyle(final int n) {
        final Widget captured = this.captured;
        if (captured != this) {
            captured.onStyle(n);
        }
    }

    /**
     * Passing null releases capture by pointing it back at the root.
     */
    public final void setCapture(final Widget captured) {
        if (captured == null) {
            this.captured = this;
        }
        else {
            this.captured = captured;
        }
    }
}
