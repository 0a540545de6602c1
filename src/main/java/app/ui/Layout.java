/*
 * Base for layouts: a subclass measures a group and arranges its children, and the static helpers
 * size and place one child inside a cell using its LayoutParams. placeChild calls
 * measureWithinBounds, which reads the width and height modes, margins and padding. placeChild
 * then aligns or stretches the result and calls setBounds. Sizes come back through a Rect whose x
 * and y hold width and height.
 */
package app.ui;

import mojo.Base;
import mojo.Rect;

public abstract class Layout extends Base {
    /**
     * Shared result holder for placeChild; its contents are valid only until the next placeChild
     * call.
     */
    public static final Rect SCRATCH_SIZE;

    static {
        SCRATCH_SIZE = new Rect();
    }

    public abstract void arrange(final WidgetGroup p0);

    // Sizes are reported in the rect's x (width) and y (height) fields.
    public abstract void measure(final WidgetGroup p0, final Rect size, final int n, final int n2);

    /**
     * The result includes margins. Mode 0 is a fixed size capped at the space left after margins,
     * mode 1 is a percentage of that space, and any other mode or a computed 0 falls back to the
     * preferred size plus padding. Example: maxWidth 200, margins 10 and 10, mode 1 and value 50
     * give 180 * 50 / 100 = 90, so size.x = 110.
     */
    public static void measureWithinBounds(final Widget widget, final Rect size, final int maxWidth, final int maxHeight) {
        final LayoutParams params = widget.margins;
        final int verticalMargin = params.marginBottom + params.marginTop;
        final int horizontalMargin = params.marginLeft + params.marginRight;
        final int verticalPadding = params.paddingBottom + params.paddingTop;
        final int horizontalPadding = params.paddingLeft + params.paddingRight;
        final int availableWidth = maxWidth - horizontalMargin;
        int fixedWidth;
        if (params.widthMode != 0) {
            if (params.widthMode != 1) {
                fixedWidth = 0;
            }
            else {
                fixedWidth = params.widthValue * availableWidth / 100;
            }
        }
        else {
            fixedWidth = Math.min(params.widthValue, availableWidth);
        }
        final int availableHeight = maxHeight - verticalMargin;
        int fixedHeight = 0;
        if (params.heightMode != 0) {
            if (params.heightMode == 1) {
                fixedHeight = params.heightValue * availableHeight / 100;
            }
        }
        else {
            fixedHeight = Math.min(params.heightValue, availableHeight);
        }
        // The preferred size is asked for only when at least one axis is not fixed; a fixed axis
        // then overwrites its half of the result.
        if (fixedWidth == 0 || fixedHeight == 0) {
            widget.getPreferredSize(size, availableWidth - horizontalPadding, availableHeight - verticalPadding);
            size.x += horizontalPadding;
            size.y += verticalPadding;
        }
        if (fixedWidth != 0) {
            size.x = fixedWidth;
        }
        if (fixedHeight != 0) {
            size.y = fixedHeight;
        }
        size.x += horizontalMargin;
        size.y += verticalMargin;
    }

    public static void placeChild(final Widget widget, int x, int y, final int width, final int height) {
        final Rect size = Layout.SCRATCH_SIZE;
        measureWithinBounds(widget, size, width, height);
        final LayoutParams params = widget.margins;
        int measuredWidth = size.x;
        int measuredHeight = size.y;
        // Alignment offsets use the size clipped to the cell; the bounds keep the measured size.
        if (measuredWidth > width || measuredHeight > height) {
            measuredWidth = Math.min(width, measuredWidth);
            measuredHeight = Math.min(height, measuredHeight);
        }
        int childWidth = size.x - params.marginLeft - params.marginRight;
        // alignX 0 centers, 1 keeps the left edge, 2 right-aligns and 5 stretches to the cell
        // width minus margins. Any other value returns without setting bounds. Example: a cell
        // width of 100 and a measured width of 60 with alignX 0 add 20 to x.
        switch (params.alignX) {
            case 0: {
                x += (width - measuredWidth) / 2;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                x = x + width - measuredWidth;
                break;
            }
            case 5: {
                childWidth = width - params.marginLeft - params.marginRight;
                break;
            }
            default: {
                return;
            }
        }
        final int childX = x + params.marginLeft;
        int childHeight = size.y - params.marginBottom - params.marginTop;
        // alignY follows the same scheme with 3 for top and 4 for bottom; unknown values again
        // leave the widget unplaced.
        switch (params.alignY) {
            case 0: {
                y += (height - measuredHeight) / 2;
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                y = y + height - measuredHeight;
                break;
            }
            case 5: {
                childHeight = height - params.marginBottom - params.marginTop;
                break;
            }
            default: {
                return;
            }
        }
        widget.setBounds(childX, y + params.marginTop, childWidth, childHeight);
    }
}
