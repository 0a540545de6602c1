/*
 * Bridges a scroll-group event to a text prompt and reports the entered value. When any
 * ScrollGroup notifies it, it first dispatches event 1 with startPayload. Then, if showDialog is
 * set, it opens either a platform TextPrompt on the UI thread or an in-app TextEntryScreen, and
 * subscribes itself to that dialog. A later event 0 from that dialog carries the entered string,
 * which is dispatched as event 2 only when it differs from expectedValue.
 */
package app.screen;

import mojo.Application;
import mojo.Listenable;
import mojo.Platform;
import mojo.TextPrompt;

import app.ui.Label;
import app.ui.ScrollGroup;

public final class PromptScreen extends Listenable {

    public Label overlay;
    public ScrollGroup textEntry;

    public String startPayload;
    public PromoCodeScreen parentScreen;

    public boolean showDialog;
    public String expectedValue;
    public String dialogTitle;
    public int dialogStyle;
    public int requestCode;
    public Listenable pendingDialog;

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        if (source instanceof ScrollGroup) {
            dispatchEvent(1, startPayload);

            if (showDialog) {
                Application.instance.resetInput();

                // The two TextPrompt branches are identical. Only feature 4 or 10 being present,
                // without both 5 and 9, leads to the in-app TextEntryScreen.
                if (Platform.hasFeature(5) && Platform.hasFeature(9)) {
                    TextPrompt prompt = new TextPrompt();
                    prompt.title = dialogTitle;
                    prompt.text = expectedValue;
                    prompt.style = dialogStyle;
                    Platform.activity.runOnUiThread(prompt);
                    pendingDialog = prompt;
                } else if (!Platform.hasFeature(4) && !Platform.hasFeature(10)) {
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
                    prompt.dialogHandle = new Listenable();
                    prompt.parent = parentScreen;
                    Application app = Application.instance;
                    // The parent ends up as the application's activity, replacing the parentScreen
                    // value set just above.
                    prompt.parent = app.activity;
                    app.pushScreen(prompt);
                    // The screen is not listened to directly. It reports on this separate handle,
                    // dispatching 0 with the text on OK and 1 on cancel or back.
                    pendingDialog = prompt.dialogHandle;
                }

                // Subscribing here is what lets the dialog's event 0 reach the branch below.
                pendingDialog.addListener(this);
            }
        } else if (source == pendingDialog && eventType == 0) {
            String value = (String) data;
            // Event 1 (cancel) is ignored here. Submitting the prefilled text unchanged sends
            // nothing.
            if (!Platform.equal(value, expectedValue))
                dispatchEvent(2, value);
        }
    }
}
