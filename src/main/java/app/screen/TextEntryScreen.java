package app.screen;

import mojo.Base;
import mojo.ListenerHolder;
import mojo.Platform;

import res.Fonts;
import app.text.Font;
import util.TextBuffer;
import app.ui.EditField;
import app.ui.FlexLayout;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.WidgetGroup;

public final class TextEntryScreen extends BaseScreen {

    public String title;
    public String initialText;
    public ListenerHolder dialogHandle;
    public EditField textField;

    @Override
    public final void createButtons(RootWidget root) {
        addImageButton(root, 2, Base.NLS("CANCEL"), null, -1);
        addNavButton(root, 1, Base.NLS("OK"), null);
    }

    @Override
    public final void createContent(RootWidget root, WidgetGroup frame) {
        int margin = percentOfWidth(15);

        setLayout(frame, 80, margin, 80, margin);
        frame.layout = new FlexLayout(32, 2);

        Font candyFont = Fonts.dialogFont;
        if (title != null)
            addButton(frame, title, candyFont, Fonts.dialogTitleColor, LayoutParams.CENTERED);

        LayoutParams margins = new LayoutParams();
        margins.margin = 5;
        textField = new EditField();
        if (textField.font != candyFont) {
            // a new font invalidates the cached text layout
            textField.font = candyFont;
            textField.layoutCache = null;
            textField.dirty = true;
        }
        textField.cursorImage = Fonts.cursorImage;
        textField.layoutParams = margins;
        textField.addListener(this);
        if (initialText != null) {
            TextBuffer buffer = textField.buffer;
            char[] chars = initialText.toCharArray();
            buffer.chars = chars;
            buffer.markStart = -1;
            buffer.markEnd = -1;
            // place the cursor after the initial text
            textField.selectionStart = textField.selectionEnd = chars.length;
            textField.dirty = true;
        }
        frame.addChild(textField);
    }

    @Override
    public final int mapKey(int event) {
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
    public final void onEnter() {
        super.onEnter();
        Platform.textInputActive = true;
        currentScene.setFocus(textField);
    }

    @Override
    public final void onExit() {
        Platform.textInputActive = false;
        super.onExit();
    }

    @Override
    public final void close() {
        dialogHandle.dispatchEvent(1, null);
        super.close();
    }

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        if (source == textField) {
            playSound();
            String result = textField.getText();
            dialogHandle.dispatchEvent(0, result);
            super.close();
        } else {
            super.handleEvent(eventType, source, data);
        }
    }

    @Override
    public final void onCommand(int command, Object data) {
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
