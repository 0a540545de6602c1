/*
 * Container that keeps an ordered child array and delegates measuring and arranging to a Layout,
 * which is horizontal by default. Children are painted first to last and hit-tested last to first,
 * so the one drawn on top receives the point. Removing children clears their parent links. If the
 * root's captured widget is then no longer attached, capture is released so input does not go to a
 * detached widget.
 */
package app.ui;

import mojo.Platform;
import mojo.Rect;

import net.hexage.redcon.MainActivity;

public class WidgetGroup extends Widget {
    public static final Widget[] EMPTY_CHILDREN = new Widget[0];
    public int childCount;
    public Widget[] children;
    public Layout layout;

    public WidgetGroup() {
        this.children = WidgetGroup.EMPTY_CHILDREN;
        this.layout = LinearLayout.HORIZONTAL;
    }

    @Override
    public Widget childAt(final int n, final int n2) {
        // A child is hit only if it is visible, all its zOrder bits are set in Widget.noValue, it
        // is enabled when flag bit 0x2 is set, and it contains the point. The search then descends
        // into that child.
        for (int i = this.childCount - 1; i >= 0; --i) {
            final Widget widget = this.children[i];
            final int zOrder = widget.zOrder;
            if (widget.visible && (Widget.noValue & zOrder) == zOrder && ((widget.flags & 0x2) == 0x0 || widget.isEnabled()) && widget.contains(n, n2)) {
                return widget.childAt(n, n2);
            }
        }
        return this;
    }

    public final void addChild(final Widget widget) {
        final int childCount = this.childCount;
        final int n = childCount + 1;
        final Widget[] children = this.children;
        if (children.length < n) {
            // Grow by a quarter, rounded up to a multiple of four.
            final Widget[] array = new Widget[children.length / 4 + n + 3 & 0xFFFFFFFC];
            final MainActivity activity = Platform.activity;
            System.arraycopy(children, 0, array, 0, children.length);
            this.children = array;
        }
        this.children[this.childCount++] = widget;
        widget.parent = this;
    }

    @Override
    public void getPreferredSize(final Rect rect, final int n, final int n2) {
        this.layout.measure(this, rect, n, n2);
    }

    @Override
    public void onAttach() {
        Widget overlay = null;
        for (int i = this.childCount - 1; i >= 0; --i) {
            final Widget widget = this.children[i];
            // Children are first linked first to last through overlay. The walk then follows those
            // links rather than the array, skipping any child whose parent was cleared by an
            // earlier sibling's onAttach.
            widget.overlay = overlay;
            overlay = widget;
        }
        for (Widget overlay2 = overlay; overlay2 != null; overlay2 = overlay2.overlay) {
            if (overlay2.parent != null) {
                overlay2.onAttach();
            }
        }
    }

    @Override
    public void onChange() {
        if (this.childCount > 0) {
            // An empty group skips its layout.
            this.layout.arrange(this);
        }
    }

    @Override
    public void paint() {
        for (int i = 0; i < this.childCount; ++i) {
            final Widget widget = this.children[i];
            final int zOrder = widget.zOrder;
            if (widget.visible && (Widget.noValue & zOrder) == zOrder) {
                widget.paint();
            }
        }
    }

    @Override
    public final void screenChanged() {
        for (int i = 0; i < this.childCount; ++i) {
            this.children[i].screenChanged();
        }
    }

    public final void removeAllChildren() {
        Widget parent = this;
        for (int i = 0; i < this.childCount; ++i) {
            this.children[i].parent = null;
            this.children[i] = null;
        }
        this.childCount = 0;
        // Climbs to the topmost ancestor; capture is checked only when that ancestor is a
        // RootWidget.
        while (true) {
            final Widget parent2 = parent.parent;
            if (parent2 == null) {
                break;
            }
            parent = parent2;
        }
        if (parent instanceof RootWidget) {
            final RootWidget rootWidget = (RootWidget)parent;
            if (!rootWidget.captured.isAttachedToRoot()) {
                rootWidget.setCapture(null);
            }
        }
    }

    public final void removeChild(final Widget widget) {
        Widget parent = this;
        for (int i = 0; i < this.childCount; ++i) {
            final Widget[] children = this.children;
            final Widget widget2 = children[i];
            if (widget == widget2) {
                final int count = this.childCount - 1;
                this.childCount = count;
                // Later children shift down one slot to keep their order, and the freed last slot
                // is nulled. Only the first match is removed, and an absent widget changes
                // nothing.
                if (i != count) {
                    final MainActivity activity = Platform.activity;
                    System.arraycopy(children, i + 1, children, i, count - i);
                }
                this.children[this.childCount] = null;
                widget2.parent = null;
                while (true) {
                    final Widget parent2 = parent.parent;
                    if (parent2 == null) {
                        break;
                    }
                    parent = parent2;
                }
                if (parent instanceof RootWidget) {
                    final RootWidget rootWidget = (RootWidget)parent;
                    if (!rootWidget.captured.isAttachedToRoot()) {
                        rootWidget.setCapture(null);
                    }
                }
                return;
            }
        }
    }
}
