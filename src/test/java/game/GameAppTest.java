/*
 * Checks GameApp's object factory, which maps a numeric type code to a new object and rejects
 * unknown codes. Also checks TimelineData's reading of clip references from a DataReader. Creating
 * a GameApp installs it as Application.instance, which the reading test relies on for
 * createObjectForType.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mojo.Application;
import mojo.AssetFile;
import mojo.DataReader;
import mojo.Platform;
import mojo.PoolableObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    @Test
    public void theFactoryMakesEachTypeCodesObject() {
        GameApp app = new GameApp();
        assertSame(app, Application.instance);
        SoundChannel channel = (SoundChannel) app.createObjectForType(111);
        assertEquals(-1, channel.lastIndex);
        // 1056 equals 4 × 264, the span SoundEffectTest waits out for a minInterval of 4.
        assertEquals(1056, ((SoundEffect) app.createObjectForType(112)).minInterval);
        assertEquals(95, ((Cell) app.createObjectForType(95)).kind);
        // The AssertionError sits inside the try, but only IllegalArgumentException is caught, so
        // the test fails if 42 is accepted.
        try {
            app.createObjectForType(42);
            throw new AssertionError("type 42 has no object");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aTableRecordRefersToOthersByIndexOrDefinesOneInline() throws IOException {
        new GameApp();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading byte and int are consumed by readIntArray below as the presence-bit words,
        // before the record proper.
        out.writeByte(1);                 // presence bits: none set
        out.writeInt(0);
        out.writeInt(0);                  // TimelineData: ignored int
        out.writeShort(2);                // two clips
        out.writeShort(1);                // clip 0: table entry 1
        // 0x8000 | 94 is 32862: the top bit marks an inline definition and the low bits give type
        // 94, unlike the plain index 1 before it.
        out.writeShort(0x8000 | 94);      // clip 1: an inline type-94 cell
        out.writeFloat(3f);
        out.writeFloat(4f);
        out.writeShort(5);                // its sprite frame
        out.writeShort(1);                // one track of both clips
        out.writeShort(2);
        AssetFile file = new AssetFile("t");
        file.data = bytes.toByteArray();
        DataReader r = Platform.openReader(file);
        r.bitPosition = 0;
        r.bitWords = r.readIntArray();
        Cell shared = (Cell) Application.instance.createObjectForType(96);
        TimelineData timeline = (TimelineData) Application.instance.createObjectForType(92);
        // Index 1 of this table is the shared cell, so the first clip's reference resolves to it.
        r.objects = new PoolableObject[] {timeline, shared};
        timeline.readDatum(r);
        assertSame(shared, timeline.clips[0]);
        Cell inline = timeline.clips[1];
        assertEquals(94, inline.kind);
        assertTrue(inline.glyph instanceof Sprite);
        assertEquals(4f, inline.glyph.y, 0f);
        assertEquals(5, ((Sprite) inline.glyph).frame);
        assertSame(timeline.tracks[0], inline.kerning);
    }
}
