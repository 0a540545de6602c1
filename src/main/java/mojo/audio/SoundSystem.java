package mojo.audio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import mojo.AssetFile;
import mojo.Assets;
import mojo.Platform;
import mojo.SoundInstance;

/** Makes sounds from assets: effects into one SoundPool, tracks streamed by a MediaPlayer. */
public final class SoundSystem {
    public static SoundPool pool;
    /** Samples asked for and not yet loaded. */
    public static int pending;
    /** Live tracks, which a music volume change reaches at once. */
    public static final ArrayList<SoundInstance> tracks = new ArrayList<>();
    /** Sounds with a fade running; update moves them on. */
    public static final ArrayList<SoundInstance> fading = new ArrayList<>();

    /**
     * mode 1: an effect loaded into the pool; mode 0: a streamed track. The asset is played from a
     * copy in the cache folder, written once.
     */
    public static SoundInstance createSound(int mode, AssetFile file) {
        SoundInstance s = new SoundInstance(mode, null);
        try {
            File f = new File(Platform.activity.getCacheDir(), file.path);
            if (!f.exists()) {
                byte[] data = Assets.bytes(file);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(data);
                } catch (Exception e) {
                    f.delete();
                    throw e;
                }
            }
            if (mode == 0) {
                MediaPlayer p = new MediaPlayer();
                p.setDataSource(f.getPath());
                p.setOnCompletionListener(mp -> s.end());
                p.prepare();
                s.player = p;
                tracks.add(s);
            } else {
                if (pool == null) {
                    pool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
                    pool.setOnLoadCompleteListener((sp, id, status) -> {
                        pending--;
                        AudioManager.loaded();
                    });
                }
                pending++;
                s.sampleId = pool.load(f.getPath(), 1);
            }
        } catch (Exception e) {
            Platform.logException(e);
        }
        return s;
    }

    /** Moves every running fade on by ticks; called once per frame. */
    public static void update(int ticks) {
        for (int i = fading.size() - 1; i >= 0; i--) {
            SoundInstance s = fading.get(i);
            if (s.stepFade(ticks)) {
                fading.remove(s);
            }
        }
    }
}
