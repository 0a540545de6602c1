/*
 * Lays a group's children in one row when axis is 1 and in one column otherwise. Each child is
 * sized along that axis by its LayoutParams mode: 0 means fixed pixels, 1 a percentage of the
 * space, and 2 fill. For fill, a value of 0 means measured and a positive value is a stretch
 * weight. measure and arrange both call distributeMain or distributeCross, which write per-child
 * sizes into childSizes and return their sum. measure then takes the largest cross-axis size,
 * while arrange places the children in sequence with spacing between them.
 */
package app.ui;

import mojo.Rect;

public final class FlexLayout extends Layout {
    /**
     * Pixels between neighbours; n children get n - 1 gaps.
     */
    public int spacing;
    public int axis;
    /**
     * Per-child sizes from the latest distribution call; it only grows, so it may be longer than
     * childCount.
     */
    public int[] childSizes;
    /**
     * Static scratch rectangle shared with the distribution methods, which also write measurements
     * into it.
     */
    public static final Rect scratch = new Rect();

    public FlexLayout(int spacing, int axis) {
        childSizes = new int[0];
        this.spacing = spacing;
        this.axis = axis;
    }

    @Override
    public final void measure(WidgetGroup c, Rect result, int wspec, int hspec) {
        // An empty group measures 0x0, which keeps (0 - 1) * spacing from producing a negative
        // size.
        if (c.childCount == 0) {
            result.x = 0;
            result.y = 0;
            return;
        }
        int i;
        final int axis = this.axis;
        final int spacing = this.spacing;
        final Rect tmp = scratch;
        // axis 1 lays the children out side by side, anything else stacks them
        if (axis == 1) {
            // For example, three children with spacing 5 reserve 10 pixels before distribution and
            // add them back to result.x.
            final int totalSpacing = (c.childCount - 1) * spacing;
            int wsum = distributeMain(c, wspec - totalSpacing, hspec);
            int hmax = 0;
            for (i = 0; i < c.childCount; i++) {
                // distributeMain has already finished with scratch, so reusing it here for each
                // child's height does not clash.
                measureWithinBounds(c.children[i], tmp, childSizes[i], hspec);
                hmax = Math.max(hmax, tmp.y);
            }
            result.x = wsum + totalSpacing;
            result.y = hmax;
        } else {
            final int totalSpacing = (c.childCount - 1) * spacing;
            // distributeCross takes the cross size first and the stacked main size second.
            int hsum = distributeCross(c, wspec, hspec - totalSpacing);
            int wmax = 0;
            for (i = 0; i < c.childCount; i++) {
                measureWithinBounds(c.children[i], tmp, wspec, childSizes[i]);
                wmax = Math.max(wmax, tmp.x);
            }
            result.x = wmax;
            result.y = hsum + totalSpacing;
        }
    }

    @Override
    public final void arrange(WidgetGroup c) {
        if (c.childCount == 0) return;
        int i;
        final int axis = this.axis;
        final int spacing = this.spacing;
        if (axis == 1) {
            LayoutParams m = c.margins;
            // Children start inside the group's padding, and each row child gets the full inner
            // height.
            int next_x = c.x + m.paddingLeft;
            int y = c.y + m.paddingTop;
            final int itemHeight = c.height - m.paddingTop - m.paddingBottom;
            final int availWidth = c.width - m.paddingLeft - m.paddingRight;
            // childSizes must be refreshed here, because measure may have run with a different
            // available width.
            distributeMain(c, availWidth - (c.childCount - 1) * spacing, itemHeight);
            for (i = 0; i < c.childCount; i++) {
                final Widget child = c.children[i];
                final int itemWidth = childSizes[i];
                placeChild(child, next_x, y, itemWidth, itemHeight);
                // The next child starts after this one's width plus the gap.
                next_x += itemWidth + spacing;
            }
        } else {
            LayoutParams m = c.margins;
            int x = c.x + m.paddingLeft;
            int next_y = c.y + m.paddingTop;
            final int itemWidth = c.width - m.paddingLeft - m.paddingRight;
            final int availHeight = c.height - m.paddingTop - m.paddingBottom;
            // Each stacked child gets the full inner width; only the heights come from
            // distribution.
            distributeCross(c, itemWidth, availHeight - (c.childCount - 1) * spacing);
            for (i = 0; i < c.childCount; i++) {
                final Widget child = c.children[i];
                final int itemHeight = childSizes[i];
                placeChild(child, x, next_y, itemWidth, itemHeight);
                // The next child starts below this one plus the gap.
                next_y += itemHeight + spacing;
            }
        }
    }

    // Distributes the horizontal sizes of the children into childSizes.
    // Returns total space that was allocated across all children.
    public final int distributeMain(WidgetGroup c, int main_size, int cross_size) {
        // Grows only; stale entries past childCount are ignored.
        if (childSizes.length < c.childCount) childSizes = new int[c.childCount];
        int total_stretch = 0, allocated = 0, fill = 0;
        for (int i = 0; i < c.childCount; i++) {
            LayoutParams lp = c.children[i].margins;
            int m = lp.widthMode;
            int v = lp.widthValue;
            switch (m) {
                // Mode 1 is a percentage: a value of 25 with main_size 400 gives 100. Mode 2
                // children are sized in later passes, and any other mode is left unassigned and
                // uncounted.
                case 0:  childSizes[i] = v; break;
                case 1:  childSizes[i] = v * main_size / 100; break;
                case 2:
                    total_stretch += v;
                    if (v == 0) fill++;
                    continue;
                default: continue;
            }
            // accumulate the total space allocated
            allocated += childSizes[i];
        }
        // Measured fill children share whatever fixed and percent children left over.
        if (fill > 0) {
            // Measure each zero-stretch FILL child against its share of the remaining space.
            final int itemSize = (main_size - allocated) / fill;
            int used = 0;
            // The limit grows cumulatively, so space a child leaves unused passes to the next one.
            // With 200 pixels left and two such children, itemSize is 100; if the first measures
            // 60, the second is offered 200 - 60 = 140.
            int limit = itemSize;
            for (int i = 0; i < c.childCount; i++) {
                final Widget child = c.children[i];
                LayoutParams lp = child.margins;
                int m = lp.widthMode;
                int v = lp.widthValue;
                if (m != 2 || v != 0) continue;
                measureWithinBounds(child, scratch, limit - used, cross_size);
                childSizes[i] = scratch.x;
                used += childSizes[i];
                limit += itemSize;
            }
            // Stretch children divide only what remains after measured fill children.
            allocated += used;
        }
        if (total_stretch > 0) {
            // Split what is left among the FILL children by their stretch values.
            int factor = main_size - allocated;
            for (int i = 0; i < c.childCount; i++) {
                LayoutParams lp = c.children[i].margins;
                int m = lp.widthMode;
                int v = lp.widthValue;
                if (m != 2 || v == 0) continue;
                // Integer division can drop pixels: 100 pixels over weights 1 and 2 gives 33 and
                // 66.
                childSizes[i] = v * factor / total_stretch;
                allocated += childSizes[i];
            }
        }
        return allocated;
    }

    // Distributes the vertical sizes of the children into childSizes.
    // Returns total space that was allocated across all children.
    public final int distributeCross(WidgetGroup c, int cross_size, int main_size) {
        // Mirror of distributeMain using heightMode and heightValue, with measured fill children
        // limited in height instead of width.
        if (childSizes.length < c.childCount) childSizes = new int[c.childCount];
        int total_stretch = 0, allocated = 0, fill = 0;
        for (int i = 0; i < c.childCount; i++) {
            LayoutParams lp = c.children[i].margins;
            int m = lp.heightMode;
            int v = lp.heightValue;
            switch (m) {
                case 0:  childSizes[i] = v; break;
                // A percentage of the stacked main size, such as 50 of 300, gives 150.
                case 1: childSizes[i] = v * main_size / 100; break;
                case 2:
                    total_stretch += v;
                    if (v == 0) fill++;
                    continue;
                default: continue;
            }
            // accumulate the total space allocated
            allocated += childSizes[i];
        }
        if (fill > 0) {
            // Measure each zero-stretch FILL child against its share of the remaining space.
            final int itemSize = (main_size - allocated) / fill;
            int used = 0;
            int limit = itemSize;
            for (int i = 0; i < c.childCount; i++) {
                final Widget child = c.children[i];
                LayoutParams lp = child.margins;
                int m = lp.heightMode;
                int v = lp.heightValue;
                if (m != 2 || v != 0) continue;
                // Cross size is passed unchanged, and the height limit is the cumulative share
                // minus what was already used.
                measureWithinBounds(child, scratch, cross_size, limit - used);
                childSizes[i] = scratch.y;
                used += childSizes[i];
                limit += itemSize;
            }
            allocated += used;
        }
        if (total_stretch > 0) {
            // Split what is left among the FILL children by their stretch values.
            int factor = main_size - allocated;
            for (int i = 0; i < c.childCount; i++) {

                LayoutParams lp = c.children[i].margins;
                int m = lp.heightMode;
                int v = lp.heightValue;

                if (m != 2 || v == 0) continue;
                // Same weighted split as the horizontal pass, applied to heights.
                childSizes[i] = v * factor / total_stretch;
                allocated += childSizes[i];
            }
        }
        return allocated;
    }

    /**
     * Leaves spacing at 0 and axis at 0, which stacks children vertically.
     */
    public FlexLayout() {}
}
