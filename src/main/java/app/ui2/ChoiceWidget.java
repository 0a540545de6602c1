/*
 * Two-way choice screen with optional bottom buttons for a negative and a positive event, plus up
 * to two stacked text buttons in the panel. Each way out plays the click sound and forwards one of
 * the configured event ids through dispatchEvent. A button or key code 13 passes FALSE or TRUE,
 * and the back action passes null.
 */
package app.ui2;

import app.screen.BaseScreen;
import app.ui.Fonts;
import app.ui.FlexLayout;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;

public final class ChoiceWidget extends BaseScreen
{
    public String positiveLabel;
    public int positiveEvent;
    public String negativeLabel;
    public int[] textColors;
    public int negativeEvent;
    public String leftText;
    public int leftEvent;
    public String rightText;
    public int rightEvent;
    public Label leftButton, rightButton;

    @Override
    public void buildButtons(final RootWidget root) {
        // An event id of -1 leaves that button out; the bottom buttons carry ids -1 and 1 so
        // handleEvent can tell them apart by sign.
        if (this.negativeEvent != -1) {
            addImageButton(root, -1, this.negativeLabel, null, -1);
        }
        if (this.positiveEvent != -1) {
            addNavButton(root, 1, this.positiveLabel, null);
        }
    }

    @Override
    public void buildScene(final RootWidget root, final WidgetGroup group) {
        final int margin = BaseScreen.percentOfWidth(Fonts.marginPercent);
        BaseScreen.setLayout(group, 0, margin, Fonts.panelWidth, margin);
        group.margins.marginRight = 0;
        final FlexLayout layout = new FlexLayout(8, 2);
        group.layout = layout;
        final LayoutParams params = new LayoutParams();
        params.alignX = 5;
        params.marginTop = 8;
        params.marginBottom = 8;
        if (this.leftText != null) {
            (this.leftButton = BaseScreen.addButton(group, this.leftText, Fonts.captionFont, this
                    .leftEvent, params)).alignment = 16;
        }
        if (this.rightText != null) {
            (this.rightButton = BaseScreen.addFocusableButton(group, this.rightText, Fonts
                    .buttonFont, this.rightEvent, params)).alignment = 16;
            // The whole textColors array is assigned as the right button's colour.
            this.rightButton.color = this.textColors;
        }
    }

    @Override
    public void handleEvent(final int eventId, final Object widget, final Object obj) {
        // Only the sign of the clicked widget's id matters: a negative id reports the negative
        // event, a positive id the positive event, and 0 is ignored, so leftEvent and rightEvent
        // are routed by their sign too.
        final int fired = ((Widget) widget).eventId;
        if (fired < 0) {
            BaseScreen.playSound();
            this.dispatchEvent(this.negativeEvent, Boolean.FALSE);
        }
        else if (fired > 0) {
            BaseScreen.playSound();
            this.dispatchEvent(this.positiveEvent, Boolean.TRUE);
        }
    }

    @Override
    public void onBack() {
        BaseScreen.playSound();
        // Back reports the negative event with null rather than FALSE.
        this.dispatchEvent(this.negativeEvent, null);
    }

    @Override
    public void stop() {
        // Each button exists only if its text was set when the scene was built.
        if (this.leftButton != null) {
            this.leftButton.dispose();
        }
        if (this.rightButton != null) {
            this.rightButton.dispose();
        }
        super.stop();
    }

    @Override
    public void keyPressed(final int mod, final int code) {
        // Key code 13 acts as the positive button only when that button exists; otherwise the key
        // goes to the base screen.
        if (code == 13 && this.positiveEvent != -1) {
            BaseScreen.playSound();
            this.dispatchEvent(this.positiveEvent, Boolean.TRUE);
        }
        else {
            super.keyPressed(mod, code);
        }
    }
}
