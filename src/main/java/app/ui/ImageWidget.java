/*
 * Draws one texture region centered in the widget's bounds, shifted by the shared vertical offset,
 * and asks for the region's own size.
 */
package app.ui;

import mojo.TextureRegion;
import mojo.Rect;

public final class ImageWidget extends Widget {
    public int frame;
    public TextureRegion image;

    {
        this.frame = -1;
    }

    @Override
    public final void getPreferredSize(final Rect rect, final int n, final int n2) {
        rect.x = this.image.width;
        rect.y = this.image.height;
    }

    @Override
    public final void paint() {
        final int n = this.x;
        final int n2 = this.y + Widget.offsetY;
        final int n3 = this.width;
        final int n4 = this.height;
        // frame is copied into the region's color before each draw; it starts at -1.
        this.image.color = this.frame;
        this.image.drawAligned(n + n3 / 2, n2 + n4 / 2, 48);
    }
}
