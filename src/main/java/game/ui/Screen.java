/*
 * Base for screen widget groups that start enabled and carry shared layout settings and an
 * optional text field, with subclasses handling layout and focus. layoutBox sizes a label and pins
 * it to the bottom-right corner of the screen's bounds.
 */
package game.ui;

import app.text.TextLabel;
import app.ui.Fonts;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.WidgetGroup;
import mojo.Rect;

public abstract class Screen extends WidgetGroup {
    public boolean enabled = true;
    public boolean autoLayout = true;
    public boolean useBoldFont;
    public final LayoutParams layoutParams = new LayoutParams();
    public boolean active;
    public boolean dirty3;
    public TextLabel textField;
    /**
     * A scratch rect shared by every Screen. layoutBox reads it straight after getPreferredSize,
     * so its contents are only good until the next call.
     */
    public static final Rect sizeOut = new Rect();

    public void onLayout() {
    }

    /**
     * Writes the margins into this screen's layoutParams and hands that same object to the label.
     * With a preferred size of 100 by 40 and lineHeight plus lineSpacing of 24, the box is
     * 100+60+20+24 = 204 wide and 40+16+40 = 96 high, and it sits flush with the bottom-right
     * corner.
     */
    public final int layoutBox(Label lbl) {
        Rect bounds = getBounds();
        LayoutParams params = this.layoutParams;
        params.alignX = 4;
        params.alignY = 2;
        int leftMargin = Fonts.lineHeight + Fonts.lineSpacing;
        params.marginTop = 20;
        params.marginLeft = leftMargin;
        params.marginBottom = 20;
        params.marginRight = 20;
        lbl.margins = params;
        Rect preferred = sizeOut;
        lbl.getPreferredSize(preferred, bounds.width, bounds.height);
        int boxWidth = preferred.x + 30 * 2 + params.marginRight + params.marginLeft;
        int boxHeight = preferred.y + 16 + params.marginTop + params.marginBottom;
        lbl.setBounds(
                bounds.x + bounds.width - boxWidth,
                bounds.y + bounds.height - boxHeight,
                boxWidth, boxHeight);
        return boxHeight;
    }

    public abstract void setFocused(boolean focused);

    public Screen() {
        setEnabled(true);
    }

    public final void setText(String str) {
        // The text field is created once, with the font that useBoldFont selects at that moment.
        // Changing useBoldFont later does not replace it.
        if (this.textField == null) {
            this.textField = (this.useBoldFont ? Fonts.buttonFont : Fonts.smallFont).createState();
        }
        this.textField.setText(0, str);
    }
}
