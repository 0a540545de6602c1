package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.levels.GameActivity;
import app.runtime.RuntimeBase;
import app.screen.GameMenuScreen;
import game.ui.SearchState;
import mojo.Application;
import mojo.Platform;
import net.hexage.redcon.LoadedGame;
import net.hexage.redcon.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import services.GameServices;

/**
 * A win while signed out reaches the leaderboard once the player signs in from the main menu.
 * The loader runs once a process, so this class takes a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ui2.signin")
public class SignInCatchUpTest {
    @Test
    public void aScoreMadeWhileSignedOutIsSentAfterSigningIn() throws InterruptedException {
        MainActivity activity = LoadedGame.load();
        // the main menu, as the splash opens it; its first frames sign the player in
        MainMenu menu = MainMenu.menuInstance = new MainMenu();
        Application.instance.pushScreen(menu);
        for (int i = 0; i < 60; i++) {
            Thread.sleep(16);
            activity.onDrawFrame(null);
        }
        GameServices services = Platform.getGameServices();
        services.onSignedOut();
        // a win's score, as enterLevel sends it, while signed out
        SearchState s = GameActivity.instance.searchState;
        RuntimeBase.addToBitWord(s.resetIndex, 500);
        GameMenuScreen.submitScore(RuntimeBase.readBit(s.resetIndex));
        assertNull(services.scores.get("leaderboard_0"));
        // the services button, then the sign-in its dialog confirms
        menu.onWidgetEvent(9, null);
        menu.openProgress();
        assertEquals(Long.valueOf(500), services.scores.get("leaderboard_0"));
    }
}
