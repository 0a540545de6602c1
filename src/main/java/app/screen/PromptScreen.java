package app.screen;

import mojo.Application;
import mojo.Listenable;
import mojo.ListenerHolder;
import mojo.Platform;
import mojo.TextPrompt;

import app.ui.Label;
import app.ui.ScrollGroup;

public final class PromptScreen extends Listenable {

    public ScrollGroup overlay;
    public Label textEntry;

    public String startPayload;
    public PromoCodeScreen parentScreen;

    public boolean showDialog;
    public String expectedValue;
    public String dialogTitle;
    public int dialogStyle;
    public int requestCode;
    public ListenerHolder pendingDialog;

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        if (source instanceof ScrollGroup) {
            dispatchEvent(1, startPayload);

            if (showDialog) {
                Application.instance.resetInput();

                if (Platform.hasCapability(5) && Platform.hasCapability(9)) {
                    TextPrompt prompt = new TextPrompt();
                    prompt.title = dialogTitle;
                    prompt.text = expectedValue;
                    prompt.style = dialogStyle;
                    Platform.activity.runOnUiThread(prompt);
                    pendingDialog = prompt;
                } else if (!Platform.hasCapability(4) && !Platform.hasCapability(10)) {
                    TextPrompt prompt = new TextPrompt();
                    prompt.title = dialogTitle;
                    prompt.text = expectedValue;
                    prompt.style = dialogStyle;
                    Platform.activity.runOnUiThread(prompt);
                    pendingDialog = prompt;
                } else {
                    TextEntryScreen prompt = new TextEntryScreen();
                    prompt.title = dialogTitle;
                    prompt.initialText = expectedValue;
                    prompt.showBackground = true;
                    prompt.dialogHandle = new ListenerHolder();
                    prompt.returnTo = parentScreen;
                    Application app = Application.instance;
                    prompt.returnTo = app.current;
                    app.push(prompt);
                    pendingDialog = prompt.dialogHandle;
                }

                pendingDialog.addListener(this);
            }
        } else if (source == pendingDialog && eventType == 0) {
            String value = (String) data;
            if (!Platform.stringsEqual(value, expectedValue))
                dispatchEvent(2, value);
        }
    }
}
