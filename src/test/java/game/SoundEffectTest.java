/*
 * Checks how SoundChannel and SoundEffect read their records, including optional fields chosen by
 * presence bits and the static slot tables they fill. Also checks that a SoundEffect plays through
 * SoundSystem no more often than its minimum interval. Static counters and tables are reset in
 * each test, since they persist between tests in the same class.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import mojo.AssetFile;
import mojo.DataReader;
import mojo.Engine;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.SoundInstance;
import mojo.audio.SoundSystem;
import net.hexage.redcon.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectTest {
    /** A reader over records written by fill, with the presence bits given. */
    private static DataReader reader(int bits, Fill fill) throws IOException {
        // Lays out a byte 1 and the bits int ahead of the record, then loads them as the reader's
        // bit words, so readDatum starts at the record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(bits);
        fill.write(out);
        AssetFile file = new AssetFile("t");
        file.data = bytes.toByteArray();
        DataReader r = Platform.openReader(file);
        r.bitPosition = 0;
        r.bitWords = r.readIntArray();
        return r;
    }

    /**
     * Lets a lambda write the record, with IOException allowed through.
     */
    interface Fill {
        void write(DataOutputStream out) throws IOException;
    }

    @Test
    public void aMusicChannelReadsItsOptionalModeAndVolumes() throws IOException {
        // bits: mode present, entry 0 without volume, entry 1 with volume
        DataReader r = reader(0b101, out -> {
            out.writeByte(2);
            out.writeShort(2);
            out.writeShort(3300);
            out.writeShort(3301);
            // 80 is stored as a percent and read back as 0.8f.
            out.writeShort(80);
        });
        SoundChannel channel = new SoundChannel();
        // Entries are placed from this static offset, so it is reset to put them at slots 0 and 1.
        SoundChannel.entryOffset = 0;
        channel.readDatum(r);
        assertEquals(2, channel.mode);
        // 2 << 24 is 33554432: the entry count 2 in the top byte and the start offset 0 below it.
        // In the same way, the next test's 1 << 24 | 1 reads as one sound from slot 1.
        assertEquals(2 << 24, channel.packed);
        assertEquals(3300, SoundChannel.entries[0].soundId);
        assertEquals(0f, SoundChannel.entries[0].volume, 0f);
        assertEquals(3301, SoundChannel.entries[1].soundId);
        assertEquals(0.8f, SoundChannel.entries[1].volume, 1e-6f);
    }

    @Test
    public void anEffectWithoutSoundsLeavesTheEarlierEffectsSlots() throws IOException {
        SoundEffect.count = 0;
        SoundEffect first = new SoundEffect(), empty = new SoundEffect(), last = new SoundEffect();
        first.readDatum(reader(0, out -> { out.writeShort(1); out.writeShort(3100); }));
        empty.readDatum(reader(0, out -> out.writeShort(0)));
        last.readDatum(reader(0, out -> { out.writeShort(1); out.writeShort(3101); }));
        // An effect with no sounds takes no slot, so the last effect starts at slot 1, right after
        // the first.
        assertEquals(0, empty.packedRange);
        assertEquals(1 << 24 | 1, last.packedRange);
        assertEquals(3100, SoundEffect.offsets[0]);
        assertEquals(3101, SoundEffect.offsets[1]);
    }

    @Test
    public void aSoundEffectPlaysThroughTheSoundSystemOncePerInterval() throws IOException {
        // The activity supplies the cache directory from which the sound's file is played.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Platform.activity = activity;
        AssetFile file = new AssetFile("3150.ogg");
        file.data = new byte[] {1, 2, 3};
        SoundInstance sound = SoundSystem.createSound(1, file);
        SoundEffect.count = 0;
        SoundEffect effect = new SoundEffect();
        // minInterval present: 4 frames
        effect.readDatum(reader(0b10, out -> { out.writeByte(4); out.writeShort(1); out.writeShort(3150); }));
        SoundEffect.sounds[0] = sound;
        // playPanned takes the effect from the object pool by index, so the effect is placed at 0.
        PoolableObject.pool = new PoolableObject[] {effect};
        Engine.time = 5000;
        SoundEffect.playPanned(0, -50);
        String path = new File(activity.getCacheDir(), "3150.ogg").getPath();
        assertTrue(shadowOf(SoundSystem.pool).wasPathPlayed(path));
        // Cleared so the next check sees only later plays.
        shadowOf(SoundSystem.pool).clearPlayed();
        // 264 × 4 − 1 = 1055 is one short of the 1056 interval, so this play is dropped; adding 1
        // reaches it and the sound plays again.
        Engine.time += 264 * 4 - 1;
        SoundEffect.playPanned(0, 0);
        assertFalse(shadowOf(SoundSystem.pool).wasPathPlayed(path));
        Engine.time += 1;
        SoundEffect.playPanned(0, 0);
        assertTrue(shadowOf(SoundSystem.pool).wasPathPlayed(path));
    }
}
