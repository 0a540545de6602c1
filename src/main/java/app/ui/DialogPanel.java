/*
 * Modal overlay root that paints an optional content tree, darkens the screen over it and centers
 * a text label. Any click or style event becomes event 1 through dispatchEvent instead of reaching
 * a captured widget.
 */
package app.ui;

import app.text.Font;
import app.text.TextLabel;
import mojo.Canvas;
import mojo.Engine;

public final class DialogPanel extends RootWidget {
    public RootWidget content;
    public Font frameLayout;
    public String label;
    public TextLabel textPainter;

    @Override
    public final void onClick(final int param1, final int param2) {
        this.dispatchEvent(1, null);
    }

    @Override
    public final void onStyle(final int param1) {
        this.dispatchEvent(1, null);
    }

    @Override
    public final void paint() {
        // Content is painted first so the full-screen fill below covers it.
        final WidgetGroup content = this.content;
        if (content != null) {
            content.paint();
        }
        final int width = Engine.width;
        final int height = Engine.height;
        Canvas.fillRect(0xA0000000, 0, Widget.offsetY, width, height);
        if (this.label != null) {
            // label only decides whether anything is drawn; the text itself comes from
            // textPainter.
            this.textPainter.drawAligned(width / 2, height / 2, 48);
        }
    }

    @Override
    public final void setBounds(final int n, final int n2, final int n3, final int n4) {
        // Bounds are passed to the content tree before this panel takes them itself.
        final WidgetGroup content = this.content;
        if (content != null) {
            content.setBounds(n, n2, n3, n4);
        }
        super.setBounds(n, n2, n3, n4);
    }
}
