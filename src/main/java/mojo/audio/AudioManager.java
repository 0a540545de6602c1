package mojo.audio;

import mojo.EventListener;
import mojo.Listenable;
import mojo.SoundInstance;

/**
 * Music and effect volumes (0..100) and the end of the effect preload: the one instance sends its
 * listeners event 1 once every effect sample created has been loaded.
 */
public final class AudioManager extends Listenable {
    public static final AudioManager instance = new AudioManager();
    public static int musicVolume = 100;
    public static int effectVolume = 100;
    /** Set when the game has created all its effects. */
    public static boolean preloaded;

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        for (SoundInstance s : SoundSystem.tracks) {
            s.applyVolume();
        }
    }

    public static void setEffectVolume(int volume) {
        effectVolume = volume;
    }

    /** The effects are all created; listener hears event 1 when the pool has loaded them. */
    public static void onPreloadComplete(EventListener listener) {
        instance.addListener(listener);
        preloaded = true;
        loaded();
    }

    /** Called as samples finish loading; tells the listeners once none is pending. */
    static void loaded() {
        if (preloaded && SoundSystem.pending == 0) {
            instance.dispatchEvent(1, null);
        }
    }
}
