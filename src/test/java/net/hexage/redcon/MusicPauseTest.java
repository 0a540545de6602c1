package net.hexage.redcon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import game.SoundChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The music pauses when the player leaves the game and plays on on coming back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.hexage.redcon.music")
public class MusicPauseTest {
    @Test
    public void theMenuMusicPausesWithTheActivityAndPlaysOnWhenItResumes() {
        // the device plays the track's file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        LoadedGame game = new LoadedGame();
        MediaPlayer track = SoundChannel.currentSound.player;
        assertTrue(track.isPlaying());
        // HOME, then back to the game
        game.controller.pause().stop();
        assertFalse(track.isPlaying());
        game.controller.restart().start().resume();
        assertTrue(track.isPlaying());
        // a track that was not playing (the music muted) stays so
        SoundChannel.setPlaying(0);
        game.controller.pause().resume();
        assertFalse(track.isPlaying());
    }
}
