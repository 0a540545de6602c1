package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.levels.GameActivity;
import mojo.Platform;
import net.hexage.redcon.LoadedGame;
import net.hexage.redcon.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import services.GameServices;

/**
 * Progress saved to the cloud comes back on another install of the same player. The loader runs
 * once a process, so this class takes a sandbox of its own (a configuration no other test has).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "game.cloudsave")
public class CloudSaveTest {
    @Test
    public void progressSavedToTheCloudIsRestoredOnAnotherInstall() {
        MainActivity activity = LoadedGame.load();
        GameServices services = Platform.getGameServices();
        services.run();
        GameActivity campaign = GameActivity.instance;
        // two levels passed, saved and uploaded as GameActivity.update does after a level
        campaign.progress = 2;
        campaign.lastTime = System.currentTimeMillis();
        campaign.saveState();
        GameApp.instance.uploadSave();
        assertNotNull(services.snapshots.get("1"));
        // another install: no local play and its own install id
        campaign.resetProgress();
        GameApp.instance.startTime++;
        GameApp.instance.submitOnline();
        assertEquals(2, campaign.progress);
    }
}
