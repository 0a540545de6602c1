/*
 * Goes from Options to the profile screen, types a name into the text dialog that a tap on the
 * name field opens, and checks that the name shows in the field. It then checks that BACK returns
 * to Options. Sixty frames run after each screen change, so the next check sees the screen that
 * was switched to.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import app.ui.RootWidget;
import app.ui2.OptionsScreen;
import game.GameApp;
import mojo.Application;
import net.hexage.redcon.LoadedGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The profile screen from Options' PROFILE button: a name entered in the field's text dialog
 * shows in the field, and BACK returns to Options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.screen.profile")
public class PromoCodeScreenTest {
    @Test
    public void aNameEnteredOnTheProfileScreenShowsInItsField() {
        LoadedGame game = new LoadedGame();
        GameApp.instance.switchScreen(OptionsScreen.instance);
        game.frames(60);
        // PROFILE is the last of the bottom buttons
        RootWidget options = OptionsScreen.instance.currentScene;
        game.tap(options.children[options.childCount - 1]);
        game.frames(60);
        PromoCodeScreen profile = PromoCodeScreen.instance;
        assertSame(profile, Application.instance.activity);
        game.tap(profile.nameField.textEntry);
        // Robolectric keeps the most recent AlertDialog, which lets the code type into its
        // EditText view and press the positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("Alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper, then draws one frame, before the
        // overlay text is read.
        ShadowLooper.idleMainLooper();
        game.frames(1);
        assertEquals("Alice", profile.nameField.overlay.text);
        game.key(KeyEvent.KEYCODE_BACK);
        game.frames(60);
        assertSame(OptionsScreen.instance, Application.instance.activity);
    }
}
