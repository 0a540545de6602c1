package mojo;

import android.media.MediaPlayer;
import java.util.ArrayList;
import mojo.audio.AudioManager;
import mojo.audio.SoundSystem;

/**
 * A sound: a sample in the effect pool (mode 1) or a streamed track (mode 0). An effect sample plays
 * one voice itself and hands out more voices (createInstance) that share its sample. Gains of play
 * and stop fades are in decibels, times in ticks. A sound that ends (a faded stop or a track played
 * out) tells its listeners with handleEvent(1, sound, null).
 */
public final class SoundInstance {
    public final int mode;
    /** The sample's id in SoundSystem.pool (mode 1). */
    public int sampleId;
    public MediaPlayer player;
    private final SoundInstance sample;
    private int instanceCount;
    private boolean releaseAtEnd;
    public int streamId;
    public boolean looping;
    public float volume = 1f;
    public float panning;
    public int priority = 1;
    private final ArrayList<EventListener> listeners = new ArrayList<>();
    /** Fade: gain now and target in dB, dB per tick; endAfterFade ends the sound at the target. */
    public float gainDb, fadeTarget, fadeStep;
    public boolean endAfterFade;

    public SoundInstance(int mode, SoundInstance sample) {
        this.mode = mode;
        this.sample = sample == null ? this : sample;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        } else if (streamId != 0) {
            SoundSystem.pool.setLoop(streamId, looping ? -1 : 0);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public void setPanning(float pan) {
        this.panning = pan;
        applyVolume();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Sets the player or stream to volume × category volume × fade gain, split by panning. */
    public void applyVolume() {
        float v = volume * (float) Math.pow(10, gainDb / 20)
                * (mode == 0 ? AudioManager.musicVolume : AudioManager.effectVolume) / 100f;
        float left = panning > 0 ? v * (1 - panning) : v;
        float right = panning < 0 ? v * (1 + panning) : v;
        if (player != null) {
            player.setVolume(left, right);
        } else if (streamId != 0) {
            SoundSystem.pool.setVolume(streamId, left, right);
        }
    }

    /** Starts the sound: a track resumes where it was paused, an effect starts a new stream. */
    public void play() {
        SoundSystem.fading.remove(this);
        gainDb = 0f;
        if (mode == 0) {
            if (player != null) {
                applyVolume();
                player.start();
            }
        } else {
            if (looping && streamId != 0) {
                stop();
            }
            streamId = SoundSystem.pool.play(sampleId, 0, 0, priority, looping ? -1 : 0, 1f);
            applyVolume();
        }
    }

    /** Starts at gainDb and fades up to full volume over ticks. */
    public void play(float gainDb, int ticks) {
        play();
        this.gainDb = gainDb;
        fade(0f, ticks, false);
    }

    /** Pauses a track (play resumes it) or stops an effect's stream. */
    public void stop() {
        SoundSystem.fading.remove(this);
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        } else if (streamId != 0) {
            SoundSystem.pool.stop(streamId);
            streamId = 0;
        }
    }

    /** Fades down to gainDb over ticks, then ends the sound. */
    public void stop(float gainDb, int ticks) {
        fade(gainDb, ticks, true);
    }

    private void fade(float target, int ticks, boolean end) {
        fadeTarget = target;
        fadeStep = (target - gainDb) / Math.max(ticks, 1);
        endAfterFade = end;
        applyVolume();
        if (!SoundSystem.fading.contains(this)) {
            SoundSystem.fading.add(this);
        }
    }

    /** Moves a fade on by ticks; true when it has reached its target. */
    public boolean stepFade(int ticks) {
        gainDb += fadeStep * ticks;
        boolean done = fadeStep < 0 ? gainDb <= fadeTarget : gainDb >= fadeTarget;
        if (done) {
            gainDb = fadeTarget;
        }
        applyVolume();
        if (done && endAfterFade) {
            end();
        }
        return done;
    }

    /** Live voices of this sound's sample. */
    public int getInstanceCount() {
        return sample.instanceCount;
    }

    /** A new voice of this sound's sample. */
    public SoundInstance createInstance() {
        SoundInstance s = new SoundInstance(mode, sample);
        s.sampleId = sampleId;
        s.looping = looping;
        sample.instanceCount++;
        return s;
    }

    /** Lets a voice from createInstance free itself when it ends. */
    public void dispose() {
        releaseAtEnd = true;
    }

    /** Ends the sound: the stream or player is let go and the listeners hear of it. */
    public void end() {
        SoundSystem.fading.remove(this);
        if (player != null) {
            player.release();
            player = null;
            SoundSystem.tracks.remove(this);
        } else if (streamId != 0) {
            SoundSystem.pool.stop(streamId);
            streamId = 0;
        }
        if (releaseAtEnd && sample != this) {
            releaseAtEnd = false;
            sample.instanceCount--;
        }
        for (EventListener l : new ArrayList<>(listeners)) {
            l.handleEvent(1, this, null);
        }
    }
}
