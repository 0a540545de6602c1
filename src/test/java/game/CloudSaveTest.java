package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.levels.GameActivity;
import mojo.Platform;
import net.hexage.redcon.LoadedGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import services.GameServices;

/**
 * Progress saved to the cloud comes back on another install of the same player, and where that
 * install has progress of its own the player chooses which to keep. The loader runs
 * once a process, so this class takes a sandbox of its own (a configuration no other test has).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "game.cloudsave")
public class CloudSaveTest {
    /**
     * The game loaded and signed in, two levels passed, saved and uploaded as GameActivity.update
     * does after a level.
     */
    static GameActivity uploadTwoLevels() {
        LoadedGame.load();
        GameServices services = Platform.getGameServices();
        services.run();
        GameActivity campaign = GameActivity.instance;
        campaign.progress = 2;
        campaign.lastTime = System.currentTimeMillis();
        campaign.saveState();
        GameApp.instance.uploadSave();
        assertNotNull(services.snapshots.get("1"));
        return campaign;
    }

    /** Two levels in the cloud, then another install that has won levels of its own meets them. */
    static GameActivity otherInstallMeetsTheCloud(int levels) {
        GameActivity campaign = uploadTwoLevels();
        GameApp.instance.startTime++;
        campaign.progress = levels;
        campaign.lastTime++;
        campaign.saveState();
        GameApp.instance.submitOnline();
        assertTrue(campaign.hasPendingLoad);
        return campaign;
    }

    @Test
    public void progressSavedToTheCloudIsRestoredOnAnotherInstall() {
        GameActivity campaign = uploadTwoLevels();
        // another install: no local play and its own install id
        campaign.resetProgress();
        GameApp.instance.startTime++;
        GameApp.instance.submitOnline();
        assertEquals(2, campaign.progress);
    }

    @Test
    public void withProgressHereTooThePlayerChoosesAndLoadReplacesIt() {
        GameActivity campaign = otherInstallMeetsTheCloud(3);
        assertEquals(3, campaign.progress);
        // LOAD, then YES
        campaign.popup.handleMenuChoice(3);
        assertEquals(2, campaign.progress);
    }

    @Test
    public void keepKeepsThisDevicesProgressAndMarksItForSaving() {
        GameActivity campaign = otherInstallMeetsTheCloud(1);
        // KEEP: the campaign's next update in state 1 saves it here and uploads it
        campaign.popup.handleMenuChoice(1);
        assertEquals(1, campaign.progress);
        assertTrue(campaign.needsRefresh);
    }

    @Test
    public void progressMadeSignedOutReachesAnEmptyCloudAtSignIn() {
        LoadedGame.load();
        GameServices services = Platform.getGameServices();
        GameActivity campaign = GameActivity.instance;
        campaign.progress = 1;
        campaign.lastTime = System.currentTimeMillis();
        campaign.saveState();
        // signing in looks for a cloud save and finds none
        services.run();
        GameApp.instance.submitOnline();
        assertNotNull(services.snapshots.get("1"));
        // another install
        campaign.resetProgress();
        GameApp.instance.startTime++;
        GameApp.instance.submitOnline();
        assertEquals(1, campaign.progress);
    }
}
