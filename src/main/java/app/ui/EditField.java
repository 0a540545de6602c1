/*
 * A text input field that keeps its characters in a gap buffer. Characters before the gap sit at
 * the front of buffer.data and characters after it start at gapEnd, so logical index i maps to
 * physical i below position and to i + gapEnd - position otherwise. Keys move cursorIndex or
 * delete through moveGap and set dirty2. refreshText then copies the text into the static
 * sharedBuffer, pushes it to the TextLabel and re-measures cursorX. paint, getPreferredSize,
 * onChange and onKey all call refreshText, which rebuilds only while dirty2 is set.
 */
package app.ui;

import app.draw.ByteBuffer;
import app.draw.CharBuilder;
import app.text.Font;
import app.text.TextLabel;
import mojo.Canvas;
import mojo.Rect;

/**
 * Text input widget.
 */
public final class EditField extends Widget {
    /**
     * Gap buffer holding the text; textLength counts only the characters outside the gap.
     */
    public final ByteBuffer buffer;
    /**
     * cursorIndex ranges over 0..textLength in logical characters; cursorX is its pixel offset;
     * cursorImage colours both the text and the cursor.
     */
    public int textLength, cursorIndex, cursorX, cursorImage;
    public int blinkCounter;
    public TextLabel canvas;
    public Font font;
    /**
     * Set by every text change; refreshText clears it once the label is rebuilt.
     */
    public boolean dirty2;
    /**
     * Scratch builder shared by every EditField, so each use resets its length to 0 before
     * draining text into it.
     */
    public static final CharBuilder sharedBuffer = new CharBuilder();

    public EditField() {
        // Starts dirty so the first refreshText creates the label even for empty text.
        this.dirty2 = true;
        this.cursorImage = -1;
        setEnabled(true);
        margins = LayoutParams.TEXT_PARAMS;
        buffer = new ByteBuffer(0);
        buffer.data = new char[0];
        // With both gap bounds at -1, the negative-position branch of getText reads from index -1
        // - (-1) = 0.
        buffer.position = buffer.gapEnd = -1;
        buffer.capacity = 100;
    }

    @Override
    public final boolean acceptsEvent(int what) {
        // Accepts every event type, unlike the bitmask test in Widget.
        return true;
    }

    @Override
    public final void getPreferredSize(Rect result, int wspec, int hspec) {
        refreshText();
        result.x = canvas.getWidth();
        // Width comes from the rendered label; height is always a single line.
        result.y = font.lineHeight();
    }

    @Override
    public final void onKey(int key) {
        final ByteBuffer b = buffer;
        switch (key) {
        case 13:
            dispatchEvent(0, null);
            break;
        // Plain left and right moves leave the text unchanged, so only cursorX is recomputed, not
        // the label.
        case 11:
            if (cursorIndex > 0) cursorIndex--;
            updateCursorX();
            break;
        case 12:
            if (cursorIndex < textLength) cursorIndex++;
            updateCursorX();
            break;
        // The cursor steps back first and then tests the character it lands on. For "ab\ncd" with
        // the cursor at 5, it visits 4 and 3, then stops at 2 on the '\n'.
        case 9:
            // move back until the previous line break
            while (cursorIndex > 0) {
                int i = cursorIndex - 1;
                cursorIndex = i;
                // Indices at or past the gap start skip over the gap.
                i = i < b.position
                    ? i
                    : i + b.gapEnd - b.position;
                if (((char[]) b.data)[i] == '\n') break;
            }
            updateCursorX();
            break;
        // Stops on a newline without passing it; if the cursor already sits on one, it does not
        // move.
        case 10:
            // move forward until the next line break
            while (cursorIndex < textLength) {
                int i = cursorIndex;
                i = i < b.position
                    ? i
                    : i + b.gapEnd - b.position;
                if (((char[]) b.data)[i] == '\n') break;
                cursorIndex++;
            }
            updateCursorX();
            break;
        case 108:
            // removes the character after the cursor
            if (cursorIndex < textLength) {
                // The gap is moved to the cursor before the logical length shrinks by one.
                b.moveGap(cursorIndex);
                textLength--;
                dirty2 = true;
            }
            break;
        case 109:
            // removes the character before the cursor
            if (cursorIndex > 0) {
                // Pre-decrement: the gap goes to the character before the cursor, and the cursor
                // stays on that index.
                b.moveGap(--cursorIndex);
                textLength--;
                dirty2 = true;
            }
            break;
        }
        refreshText();
    }

    @Override
    public final void onChange() {
        refreshText();
    }

    @Override
    public final void paint() {
        refreshText();
        final int ax = x, ay = y + offsetY, h = height;
        canvas.setColor(cursorImage);
        canvas.drawAligned(ax, ay, 0);
        // Counter values 16..31 draw the cursor and 0..15 and 32..47 hide it, so it blinks every
        // 16 paints.
        if (0 != ((++blinkCounter) & 16)) {
            Canvas.fillRect(cursorImage, ax + cursorX, ay, 2, h);
        }
    }

    public final String getText() {
        int textLen = textLength;
        final ByteBuffer buf = buffer;
        char[] b = (char[]) buf.data;
        String text;
        int len = buf.position, pos = buf.gapEnd;
        // The text is either wholly before the gap, read from offset gapEnd - position while
        // position is negative, or split around the gap.
        if (textLen <= len)
            text = new String(b, 0, textLen);
        else if (len < 0)
            text = new String(b, pos - len, textLen);
        else {
            // Joins the part before the gap with the remaining textLength - position characters
            // after it.
            CharBuilder d = new CharBuilder();
            d.appendChars(b, 0, buf.position);
            d.appendChars(b, buf.gapEnd, textLen - buf.position);
            text = d.toString();
        }
        return text;
    }

    public final void updateCursorX() {
        sharedBuffer.length = 0;
        buffer.drainTo(sharedBuffer, textLength);
        // Measures only the first cursorIndex characters, so a cursor at 0 gives x 0.
        cursorX = font.measureChars(sharedBuffer.buffer, 0, cursorIndex);
    }

    public final void refreshText() {
        if (!dirty2) return;
        dirty2 = false;
        // The label is created lazily from font, so font must be set before the first refresh.
        if (canvas == null) canvas = font.createState();
        sharedBuffer.length = 0;
        buffer.drainTo(sharedBuffer, textLength);
        // Starts the cursor offset at 0 and pushes exactly sharedBuffer.length characters.
        canvas.setChars(sharedBuffer.buffer, sharedBuffer.length, 0);
        cursorX = font.measureChars(sharedBuffer.buffer, 0, cursorIndex);
    }
}
