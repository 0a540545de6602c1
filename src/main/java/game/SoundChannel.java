/*
 * Plays one channel's sounds at a time through a single shared SoundInstance and picks each next
 * sound from the channel's slice of a shared entries table. select and setPlaying start playback.
 * play either starts a sound at once or, if one is sounding, stores the choice as pending and
 * stops the current sound. When the sound reports back, handleEvent clears it and starts the
 * pending entry or a fresh pick, so sounds keep following one another while playing is positive.
 */
package game;

import mojo.AssetFile;
import mojo.Assets;
import mojo.DataReader;
import mojo.PoolableObject;
import mojo.Platform;
import mojo.SoundInstance;
import mojo.audio.SoundSystem;

import app.runtime.RuntimeBase;

import net.hexage.redcon.MainActivity;

public final class SoundChannel extends PoolableObject {
    public static int currentId = -1;
    public static SoundChannel current;
    public static SoundInstance     currentSound;
    public static int playing;
    public static boolean pendingLoop;
    public static SoundEntry pendingEntry;
    /**
     * Shared by all channels. readDatum appends each channel's entries, so all counts together
     * must stay within 7.
     */
    public static final SoundEntry[] entries = new SoundEntry[7];
    public static int entryOffset;

    public byte mode;

    /** Entry count in the top byte, index of the first entry in the low 16 bits. */
    public int packed;

    public int lastIndex;

    public static void setPlaying(int num) {
        playing = num;
        SoundInstance obj = currentSound;
        if (obj != null) {
            if (num > 0) {
                obj.play();
                return;
            } else {
                obj.stop();
                return;
            }
        }
        if (num > 0) {
            SoundChannel channel = current;
            if (channel != null) {
                // A channel with exactly one entry loops it; with more entries, each sound plays
                // once and the next is picked when it ends.
                play(channel.pickEntry(), current.packed >> 24 == 1);
            }
        }
    }

    public static void play(SoundEntry soundEntry, boolean playLooped) {
        if (currentSound == null) {
            // The played id is recorded so that pickEntry can avoid repeating it.
            AssetFile fileHandle = Assets.get(currentId = soundEntry.soundId);
            MainActivity activity = Platform.activity;
            SoundInstance sound = SoundSystem.createSound(0, fileHandle);
            sound.setLooping(true);
            sound.setLooping(playLooped);
            sound.setVolume(soundEntry.volume);
            // The current channel listens for the sound's events, and these drive handleEvent.
            sound.addListener(current);
            sound.play();
            pendingEntry = null;
            currentSound = sound;
            return;
        }
        pendingEntry = soundEntry;
        pendingLoop  = playLooped;
        currentSound.stop(-50.0f, 7920);
    }

    public static void select(int poolIndex) {
        SoundChannel channel = (SoundChannel) pool[poolIndex];
        // Reselecting the channel that is already sounding leaves playback alone.
        if (current == channel && currentSound != null) {
            return;
        }
        current = channel;
        if (playing != 0) {
            play(channel.pickEntry(), current.packed >> 24 == 1);
        }
    }

    // Mode 0 picks a random entry other than the last one, mode 2 steps through the entries in order.
    public final SoundEntry pickEntry() {
        int rangeBase = packed & 0xffff;
        int count     = packed >> 24;
        // count must be at least 1, or the modulo throws. In mode 0 with count 3, last 1 and a
        // roll of 1, the pick moves to 2; mode 2 with last 2 wraps to 0; other modes keep the raw
        // roll.
        int nextEntry = (RuntimeBase.nextLcgBits(31) & 0xffff) % count;
        int last      = lastIndex;
        if (mode == 0) {
            if (nextEntry == last) {
                nextEntry = (nextEntry + 1) % count;
            }
        } else if (mode == 2) {
            nextEntry = (1 + last) % count;
        }
        lastIndex = nextEntry;
        SoundEntry entry = entries[rangeBase + nextEntry];
        // If the pick matches the sound now recorded and other entries exist, the following entry
        // is used instead.
        return entry.soundId == currentId && count > 1 ? entries[rangeBase + (1 + nextEntry) % count] : entry;
    }

    @Override // mojo.PoolableObject
    public final void handleEvent(int eventType, Object sender, Object data) {
        currentSound = null;
        if (playing <= 0) {
            return;
        }
        if (pendingEntry != null) {
            play(pendingEntry, pendingLoop);
        } else {
            play(current.pickEntry(), current.packed >> 24 == 1);
        }
    }

    @Override // mojo.PoolableObject
    public final void readDatum(DataReader dataReader) {
        if (((dataReader.readBits(1) << 1) >> 1 & 1) != 0) {
            mode = (byte) dataReader.readByte();
        }
        int count = dataReader.readShort();
        // Entries are appended after those of earlier channels; for example, a first channel of 3
        // entries gets base 0, and the next channel starts at 3.
        int base = entryOffset;
        packed = base | (count << 24);
        entryOffset = base + count;
        for (int i = 0; i < count; i++) {
            SoundEntry soundEntry = new SoundEntry();
            soundEntry.soundId = (short) dataReader.readShort();
            if (((dataReader.readBits(1) << 1) >> 1 & 1) != 0) {
                // Volume comes in percent, so 80 becomes 0.8; without it the volume stays 0.
                soundEntry.volume = dataReader.readShort() / 100.0f;
            }
            entries[base + i] = soundEntry;
        }
    }
}
