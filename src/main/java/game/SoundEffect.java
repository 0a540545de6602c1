/*
 * Plays a weighted random variant of a sound effect, no sooner than minInterval ticks after its
 * last play. readDatum appends each effect's variants to shared static tables, keeps running
 * weight totals in cumulative, and links the effect into a list starting at head.
 */
package game;

import mojo.DataReader;
import mojo.Engine;
import mojo.PoolableObject;
import mojo.SoundInstance;

import app.runtime.RuntimeBase;

public final class SoundEffect extends PoolableObject {
    public static final short[] offsets     = new short[162];
    public static final SoundInstance[] sounds = new SoundInstance[162];
    public static final short[] cumulative  = new short[162];
    public static final int[] channelIds    = new int[]{3187, 3188, 3189, 3190};
    public static SoundEffect head;
    public static final SoundInstance[] loopSounds = new SoundInstance[148];
    public static int count;

    public int lastPlayed;

    public short minInterval;

    public short totalWeight;

    /** Sound count in the top byte, index of the first sound in the low 16 bits; 0 when there are none. */
    public int packedRange;

    public boolean looping;

    public SoundEffect next;

    public static void playPanned(int poolIndex, int pan) {
        SoundEffect effect = (SoundEffect) PoolableObject.pool[poolIndex];
        // Nothing plays inside the interval or when the effect has no variants.
        if (Engine.time - effect.lastPlayed >= effect.minInterval && effect.packedRange != 0) {
            int count     = effect.packedRange >> 24;
            int rangeBase = effect.packedRange & 0xffff;
            int roll = RuntimeBase.randomBelow(effect.totalWeight - 1);
            int selected = 0;
            // Picks the first variant whose running total exceeds the roll, or else the last one.
            // With weights 1 and 3, the totals are 1 and 4, so a roll of 0 picks the first variant
            // and 1 to 3 pick the second.
            while (true) {
                int maxSelected = count - 1;
                if (selected >= maxSelected) {
                    selected = maxSelected;
                    break;
                } else if (roll < cumulative[rangeBase + selected]) {
                    break;
                } else {
                    selected++;
                }
            }
            int elapsed = Engine.time;
            if (elapsed - effect.lastPlayed >= effect.minInterval) {
                effect.lastPlayed = elapsed;
                if (effect.packedRange != 0) {
                    SoundInstance selectedSound = sounds[selected + (effect.packedRange & 0xffff)];
                    // pan comes in hundredths, so 50 becomes 0.5.
                    selectedSound.setPanning(pan / 100.0f);
                    selectedSound.play();
                }
            }
        }
    }

    @Override
    public final void readDatum(DataReader reader) {
        if (reader.readBit()) {
            looping = reader.readBoolean();
        }
        if (reader.readBit()) {
            // Frames convert to ticks at 264 each, so 3 frames give 792; the short cast holds up
            // to 124 frames.
            minInterval = (short) RenderUtils.framesToTicksAlt(reader.readByte());
        }

        int sequenceCount = reader.readShort();
        // An effect with no variants keeps packedRange 0, which playPanned treats as nothing to
        // play.
        int indexBase     = sequenceCount > 0 ? count : 0;
        packedRange       = sequenceCount << 24 | indexBase;
        short[] offsetArr     = offsets;
        short[] cumulativeArr = cumulative;

        int totalWeight = 0;
        for (int i = 0; i < sequenceCount; i++) {
            int offset     = reader.readShort();
            // A weight byte is read as 0 to 255; without one, the variant weighs 1.
            int weight     = reader.readBit() ? reader.readByte() & 0xff : 1;
            totalWeight   += weight;
            offsetArr[indexBase]     = (short) offset;
            cumulativeArr[indexBase] = (short) totalWeight;
            indexBase++;
        }

        this.totalWeight = (short) totalWeight;
        // The static count moves past this effect's variants so the next effect appends after
        // them; the shared arrays hold 162 in all.
        count           += sequenceCount;
        this.next        = head;
        head             = this;
    }
}
