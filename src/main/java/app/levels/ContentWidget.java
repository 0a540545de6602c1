/*
 * Wraps a Drawable as a widget. Its preferred size is the drawable's width and height, and paint
 * draws it at the widget position moved down by Widget.offsetY.
 */
package app.levels;

import app.ui.LayoutParams;
import app.ui.Widget;
import mojo.Drawable;
import mojo.Rect;

public final class ContentWidget extends Widget {
    public static final LayoutParams sharedStyle = LayoutParams.create(1, 3);

    public Drawable content;

    @Override public final void getPreferredSize(Rect output, int width, int height) {
        output.x = content.getWidth();
        output.y = content.getHeight();
    }

    @Override public final void paint() {
        content.drawAligned(x, y + Widget.offsetY, 0);
    }
}
