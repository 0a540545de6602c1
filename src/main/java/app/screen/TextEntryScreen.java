/*
 * Shows a modal single-line text editor and reports its outcome on dialogHandle, which must be set
 * before any result or cancel is dispatched. The OK command and the field's own event both
 * dispatch event 0 with the current text and then close the screen. Cancel and back dispatch event
 * 1 with null. While the screen runs, platform text input is on and input capture goes to the
 * field.
 */
package app.screen;

import mojo.Base;
import mojo.Listenable;
import mojo.Platform;

import app.ui.Fonts;
import app.text.Font;
import app.draw.ByteBuffer;
import app.ui.EditField;
import app.ui.FlexLayout;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.WidgetGroup;

public final class TextEntryScreen extends BaseScreen {

    public String title;
    public String initialText;
    public Listenable dialogHandle;
    public EditField textField;

    @Override
    public final void buildButtons(RootWidget root) {
        // Command codes 2 and 1 here are the ones onWidgetEvent handles as cancel and OK.
        addImageButton(root, 2, Base.NLS("CANCEL"), null, -1);
        addNavButton(root, 1, Base.NLS("OK"), null);
    }

    @Override
    public final void buildScene(RootWidget root, WidgetGroup frame) {
        // 15 percent of the screen width serves as both side margins.
        int margin = percentOfWidth(15);

        setLayout(frame, 80, margin, 80, margin);
        frame.layout = new FlexLayout(32, 2);

        Font candyFont = Fonts.dialogFont;
        if (title != null)
            addButton(frame, title, candyFont, Fonts.titleColor, LayoutParams.DEFAULT);

        LayoutParams margins = new LayoutParams();
        margins.marginLeft = margins.marginTop = margins.marginRight = margins.marginBottom = 5;
        textField = new EditField();
        if (textField.font != candyFont) {
            // a new font invalidates the cached text layout
            textField.font = candyFont;
            textField.canvas = null;
            textField.dirty2 = true;
        }
        textField.cursorImage = Fonts.cursorImage;
        textField.margins = margins;
        textField.addListener(this);
        // A null initialText leaves the field empty with its default cursor.
        if (initialText != null) {
            ByteBuffer buffer = textField.buffer;
            char[] chars = initialText.toCharArray();
            buffer.data = chars;
            buffer.position = -1;
            buffer.gapEnd = -1;
            // place the cursor after the initial text
            textField.textLength = textField.cursorIndex = chars.length;
            textField.dirty2 = true;
        }
        frame.addChild(textField);
    }

    @Override
    public final int mapKey(int event) {
        // Only the low byte is compared: event 352 (0x160) has low byte 96 and maps to 2, the
        // cancel command. Unmatched events are returned whole, not masked.
        switch (event & 255) {
            case 96:
                return 2;
            case 97:
                return 9;
            case 98:
                return 10;
            case 99:
                return 11;
            case 100:
                return 12;
            default:
                return event;
        }
    }

    @Override
    public final void start() {
        super.start();
        // Cleared again in stop(), so platform text input stays active only while this screen
        // runs.
        Platform.textInputActive = true;
        // Runs after super.start() so the base setup completes before capture goes to the field.
        currentScene.setCapture(textField);
    }

    @Override
    public final void stop() {
        Platform.textInputActive = false;
        super.stop();
    }

    @Override
    public final void onBack() {
        // Back counts as cancel: the listener gets event 1 before the base back handling runs.
        dialogHandle.dispatchEvent(1, null);
        super.onBack();
    }

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        if (source == textField) {
            playSound();
            String result = textField.getText();
            // Dispatching before close() lets listeners act on the text first.
            dialogHandle.dispatchEvent(0, result);
            super.close();
        } else {
            super.handleEvent(eventType, source, data);
        }
    }

    @Override
    public final void onWidgetEvent(int command, Object data) {
        switch (command) {
            case 2:
                playSound();
                dialogHandle.dispatchEvent(1, null);
                super.close();
                break;
            case 1:
                playSound();
                String result = textField.getText();
                dialogHandle.dispatchEvent(0, result);
                super.close();
                break;
        }
    }
}
