package app.levels;

import java.util.concurrent.TimeUnit;
import mojo.Application;
import net.hexage.redcon.LoadedGame;
import net.hexage.redcon.MainActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the tests: the game started and loaded on an 800x480 surface, its campaign map shown as a
 * save made after the first win shows it, and frames drawn as the GL thread draws them.
 */
public final class FirstWin {
    public final MainActivity activity;
    public final GameActivity campaign;

    public FirstWin() throws InterruptedException {
        activity = LoadedGame.load();
        campaign = GameActivity.instance;
        campaign.progress = 1;
        campaign.resetLevel();
        Application.instance.pushScreen(campaign);
        frames(60);
    }

    public void frames(int n) throws InterruptedException {
        for (; n > 0; n--) {
            Thread.sleep(16);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.onDrawFrame(null);
        }
    }
}
