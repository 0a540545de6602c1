/*
 * Horizontal value picker from 0 to maxValue. Pointer presses and moves set the value from the x
 * position, and keys 11 and 12 step it by a tenth of maxValue. setValue dispatches the new value
 * as the event whenever it changes. Painting draws the track image with the second image over it,
 * clipped to the filled fraction.
 */
package app.ui;

import app.runtime.RuntimeBase;
import mojo.Canvas;
import mojo.Graphics;
import mojo.TextureRegion;
import mojo.Rect;

public final class SliderWidget extends Widget {
    public int labelHeight;
    public int maxValue;
    public int value;
    public TextureRegion trackImage;
    public TextureRegion thumbImage;

    @Override
    public final boolean acceptsEvent(final int n) {
        // Only events 11 and 12 are accepted; values of 31 and above are rejected before the
        // shift.
        if (n >= 31) {
            return false;
        }
        switch (1 << n) {
            default: {
                return false;
            }
            case 2048:
            case 4096: {
                return true;
            }
        }
    }

    @Override
    public final void getPreferredSize(final Rect rect, final int n, final int n2) {
        rect.x = this.trackImage.width;
        rect.y = this.trackImage.height + this.labelHeight * 2;
    }

    @Override
    public final void onClick(final int n, final int n2) {
    }

    @Override
    public final void onData(final int n, final int n2) {
        final int offset = n - this.x;
        // Example: maxValue 100, width 200 and a pointer 50 pixels in give 25 + 1 = 26; any point
        // right of the left edge selects at least 1.
        final int a = this.maxValue * offset / this.width;
        this.setValue(offset > 0 ? a + 1 : a);
    }

    @Override
    public final void onIdle(final int n, final int n2) {
        final int offset = n - this.x;
        final int a = this.maxValue * offset / this.width;
        this.setValue(offset > 0 ? a + 1 : a);
    }

    @Override
    public final void onKey(final int n) {
        // With maxValue below 10 the step is 0 and the keys have no effect.
        final int n2 = this.maxValue / 10;
        if (n != 11) {
            if (n == 12) {
                this.setValue(this.value + n2);
            }
        }
        else {
            this.setValue(this.value - n2);
        }
    }

    @Override
    public final void paint() {
        final int x = this.x;
        final int n = this.y + this.labelHeight + Widget.offsetY;
        if (this.value == this.maxValue) {
            this.trackImage.drawAligned(x, n, 0);
            this.thumbImage.drawAligned(x, n, 0);
            return;
        }
        this.trackImage.drawAligned(x, n, 0);
        if (this.value > 0) {
            // The clip width is the filled share of the widget width; a value of 0 draws only the
            // track.
            Canvas.clipRect(x, n, this.width * this.value / this.maxValue, this.thumbImage.height);
            this.thumbImage.drawAligned(x, n, 0);
            Graphics.flush(false);
        }
    }

    public final void setValue(final int n) {
        // Out-of-range input lands on 0 or maxValue, and setting the current value again
        // dispatches nothing.
        final int clamped = RuntimeBase.clampInt(n, 0, this.maxValue);
        if (this.value != clamped) {
            this.value = clamped;
            this.dispatchEvent(clamped, null);
        }
    }
}
