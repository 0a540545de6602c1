/*
 * Splits a group's padded area into equal cells along one axis, with spacing pixels between cells,
 * and places each child in its cell through Layout.placeChild. Axis 1 gives a row and any other
 * value a column. measure sizes the group from its largest child so that every cell can hold it.
 * The shared HORIZONTAL and VERTICAL instances use no spacing.
 */
package app.ui;

import mojo.Rect;

public final class LinearLayout extends Layout {
    public static final LinearLayout HORIZONTAL;
    public static final Rect scratchSize;
    public static final LinearLayout VERTICAL;
    public final int axis;
    public final int spacing;

    static {
        scratchSize = new Rect();
        // Constructor arguments are spacing first, then axis.
        HORIZONTAL = new LinearLayout(0, 1);
        VERTICAL = new LinearLayout(0, 2);
    }

    public LinearLayout(final int spacing, final int axis) {
        this.spacing = spacing;
        this.axis = axis;
    }

    @Override
    public final void arrange(final WidgetGroup widgetGroup) {
        final int childCount = widgetGroup.childCount;
        if (childCount == 0) {
            return;
        }
        final int axis = this.axis;
        final int spacing = this.spacing;
        if (axis == 1) {
            final LayoutParams params = widgetGroup.margins;
            int x = widgetGroup.x + params.paddingLeft;
            final int y = widgetGroup.y + params.paddingTop;
            final int innerWidth = widgetGroup.width - params.paddingLeft - params.paddingRight;
            final int innerHeight = widgetGroup.height - params.paddingTop - params.paddingBottom;
            // Integer division drops leftover pixels at the far end; e.g. an inner width of 300,
            // three children and spacing 10 give (300 - 20) / 3 = 93 per cell.
            final int cellWidth = (innerWidth - (childCount - 1) * spacing) / childCount;
            for (int i = 0; i < childCount; ++i) {
                placeChild(widgetGroup.children[i], x, y, cellWidth, innerHeight);
                x += cellWidth + spacing;
            }
        }
        else {
            final LayoutParams params = widgetGroup.margins;
            final int x = widgetGroup.x + params.paddingLeft;
            int y = widgetGroup.y + params.paddingTop;
            final int innerWidth = widgetGroup.width - params.paddingLeft - params.paddingRight;
            final int cellHeight = (widgetGroup.height - params.paddingTop - params.paddingBottom - (childCount - 1) * spacing) / childCount;
            for (int i = 0; i < childCount; ++i) {
                placeChild(widgetGroup.children[i], x, y, innerWidth, cellHeight);
                y += cellHeight + spacing;
            }
        }
    }

    @Override
    public final void measure(final WidgetGroup widgetGroup, final Rect size, int maxWidth, int maxHeight) {
        final int childCount = widgetGroup.childCount;
        if (childCount == 0) {
            size.x = 0;
            size.y = 0;
            return;
        }
        final int axis = this.axis;
        if (axis == 1) {
            // Each child is measured against an equal share of the space along the axis, matching
            // the cells that arrange hands out.
            maxWidth /= childCount;
        }
        else {
            maxHeight /= childCount;
        }
        int max = 0;
        int max2 = 0;
        for (int i = 0; i < childCount; ++i) {
            final Widget widget = widgetGroup.children[i];
            final Rect scratchSize = LinearLayout.scratchSize;
            Layout.measureWithinBounds(widget, scratchSize, maxWidth, maxHeight);
            max = Math.max(max, scratchSize.x);
            max2 = Math.max(max2, scratchSize.y);
        }
        final int spacing = this.spacing;
        // Along the axis the group needs count times the largest child plus the gaps; across it,
        // just the largest child. Example: widest child 50, three children and spacing 4 give 50 *
        // 3 + 8 = 158.
        if (axis == 1) {
            max = max * childCount + (childCount - 1) * spacing;
        }
        else {
            max2 = max2 * childCount + (childCount - 1) * spacing;
        }
        size.x = max;
        size.y = max2;
    }
}
