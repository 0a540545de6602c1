/*
 * Shows a string through a TextLabel peer created from its font. The text can be wrapped to a
 * width and aligned, with an optional filled background and the press highlight from
 * drawScrollbar. setText, setFont and getPreferredSize set textDirty. paint then skips drawing and
 * schedules run through Engine.invokeLater, and run calls applyText to rebuild the peer before a
 * later paint draws it. getPreferredSize reuses its cached size whenever the offered width is at
 * least the cached width.
 */
package app.ui;

import app.draw.CharBuilder;
import app.text.Font;
import app.text.TextLabel;
import mojo.Extent;
import mojo.Drawable;
import mojo.Engine;
import mojo.Canvas;
import mojo.Platform;
import mojo.Rect;

public final class Label extends Widget {
    public String text;
    public TextLabel peer;
    /**
     * Colour handed to peer.setColor on each paint.
     */
    public int handle = -1;
    public Font font;
    public int alignment;
    public boolean textDirty = true;
    public boolean wrap;
    public int[] color;
    /**
     * Background fill colour; 0 skips the fill.
     */
    public int icon;
    /**
     * setText and onChange set cachedWidth to Integer.MAX_VALUE, so any smaller offered width
     * forces a remeasure.
     */
    public int cachedHeight, cachedWidth;
    /** Smallest width reported by getPreferredSize. */
    public int minWidth;

    @Override
    public final void getPreferredSize(Rect result, int wspec, int hspec) {
        // With cachedWidth 120, a width of 200 reuses the cache, while 100 triggers a new
        // measurement.
        if (wspec >= cachedWidth) {
            result.x = cachedWidth;
            result.y = cachedHeight;
        } else {
            String fmt;
            // Wrapped text is always remeasured, because its line breaks depend on the offered
            // width.
            if (textDirty || wrap) {
                String src = text;
                fmt = wrap ? font.wrapText(wspec, src) : src;
                CharBuilder chars = Font.builder;
                chars.length = 0;
                chars.appendString(fmt);
                Extent r = font.measure(chars.buffer, chars.length);
                cachedWidth = r.width;
                cachedHeight = r.height;
                // Marks the peer stale so applyText rebuilds it with the text just measured.
                textDirty = true;
            } else {
                // An unchanged unwrapped label reuses the size of its existing peer.
                Drawable d = peer;
                cachedWidth = d.width;
                cachedHeight = d.height;
            }
            result.x = cachedWidth;
            result.y = cachedHeight;
        }
        if (result.x < minWidth) result.x = minWidth;
    }

    @Override
    public final void dispose() {
        TextLabel p = peer;
        if (p != null) {
            p.dispose();
            textDirty = true;
        }
    }

    @Override
    public final void onChange() {
        applyText(width);
        // Runs after setBounds, so the cache is invalidated for the new width.
        cachedWidth = Integer.MAX_VALUE;
    }

    @Override
    public final void paint() {
        if (textDirty) {
            // Nothing is drawn until run has rebuilt the peer.
            Engine.invokeLater(this);
        } else {
            final LayoutParams m = margins;
            final int top = m.paddingTop,
                      right = m.paddingRight,
                      bottom = m.paddingBottom,
                      left = m.paddingLeft;
            int start_x = x + left,
                start_y = y + top + offsetY,
                w = width - left - right,
                h = height - top - bottom;

            if (icon != 0)
                Canvas.fillRect(icon, start_x, start_y, w, h);

            drawScrollbar();

            int flags = 0, l = alignment;
            // Centre takes precedence over right. For x 10, left padding 4 and w 100, centring
            // moves start_x from 14 to 64, and right alignment would give 114.
            if (0 != (l & 0x10)) {
                flags |= 0x10;
                start_x += w >> 1;
            } else if (0 != (l & 2)) {
                flags |= 2;
                start_x += w;
            }
            if (0 != (l & 0x20)) {
                flags |= 0x20;
                start_y += h >> 1;
            }
            peer.setColor(handle);
            peer.drawAligned(start_x, start_y, flags);
        }
    }

    @Override
    public final void run() {
        applyText(width);
    }

    public final void setFont(Font font) {
        if (this.font == font) return;
        this.font = font;
        // Dropping the peer makes applyText create a new one from the new font.
        this.peer = null;
        textDirty = true;
    }

    public final void setText(String text) {
        if (Platform.equal(this.text, text)) return;
        this.text = text;
        // Forces the next getPreferredSize call to measure instead of reusing the cache.
        cachedWidth = Integer.MAX_VALUE;
        textDirty = true;
    }

    public final void applyText(int maxWidth) {
        if (!textDirty) return;
        textDirty = false;
        // The colour array is attached only when the peer is first created.
        if (peer == null) {
            peer = font.createState();
            peer.colors = color;
        }
        if (wrap) {
            String fmt = font.wrapText(maxWidth, text);
            peer.setText(alignment, fmt);
        } else {
            peer.setText(alignment, text);
        }
    }
}
