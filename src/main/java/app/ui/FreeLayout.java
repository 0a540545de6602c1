/*
 * Stacks every managed child in the same padded area of its group. Each child's own alignment and
 * size rules in Layout.placeChild decide where it sits, and measure only reports the space
 * offered.
 */
package app.ui;

import mojo.Rect;

public final class FreeLayout extends Layout {
    public static final FreeLayout INSTANCE;

    static {
        INSTANCE = new FreeLayout();
    }

    public FreeLayout() {
    }

    /**
     * Places one widget in the root's padded area, as arrange does for each child, but without
     * checking for UNMANAGED.
     */
    public static void placeIn(final RootWidget rootWidget, final Widget widget) {
        final LayoutParams params = rootWidget.margins;
        Layout.placeChild(widget, rootWidget.x + params.paddingLeft, rootWidget.y + params.paddingTop, rootWidget.width - params.paddingLeft - params.paddingRight, rootWidget.height - params.paddingTop - params.paddingBottom);
    }

    @Override
    public final void arrange(final WidgetGroup widgetGroup) {
        final LayoutParams params = widgetGroup.margins;
        final int n = widgetGroup.x + params.paddingLeft;
        final int n2 = widgetGroup.y + params.paddingTop;
        final int n3 = widgetGroup.width - params.paddingLeft - params.paddingRight;
        final int n4 = widgetGroup.height - params.paddingTop - params.paddingBottom;
        for (int i = widgetGroup.childCount, j = 0; j < i; ++j) {
            final Widget widget = widgetGroup.children[j];
            // Children marked UNMANAGED keep whatever bounds they already have.
            if (widget.margins != LayoutParams.UNMANAGED) {
                Layout.placeChild(widget, n, n2, n3, n4);
            }
        }
    }

    @Override
    public final void measure(final WidgetGroup widgetGroup, final Rect size, final int width, final int height) {
        // Claims the whole offered size regardless of the children.
        size.x = width;
        size.y = height;
    }
}
