package app.sprite;

import static org.junit.Assert.assertEquals;

import app.render.TileSet;
import java.nio.ByteBuffer;
import mojo.DataReader;
import org.junit.Test;

/** A particle effect definition read from asset 4110: timing, texture rect, quad and tracks. */
public class SpriteDataTest {
    @Test
    public void readsAnEmitterAndDerivesItsQuad() {
        TileSet particles = new TileSet();
        particles.cellData = new short[] {64, 0, 32, 64}; // tile 0: x 64, y 0, 32 by 64
        particles.pageOf = new short[] {0};
        particles.boundsData = new short[] {256, 128};
        SpriteFrame.tileSet = particles;
        SpriteFrame.frameIndexMap = new int[4];
        SpriteFrame.curves = new float[] {1, 1, 1, 1};
        SpriteData.nextFrameId = 0;
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put((byte) 1).putShort((short) 2).put((byte) 0).putShort((short) 1); // frames 1..2, 1 emitter
        b.putShort((short) 0).put((byte) 2).put((byte) 1); // tile 0, 2 rows, animated
        b.put((byte) 0); // alphaMode: opaque
        b.putShort((short) 5).putShort((short) 60).putFloat(1.5f); // emit rate, lifetime, speed
        b.putShort((short) 0); // speed track 0 of the curves
        DataReader r = new DataReader(java.util.Arrays.copyOf(b.array(), b.position()));
        // 19 emitter bits, all clear, then 30 bits with bit 23 (speed track) set.
        r.bitWords = new int[] {0, 1 << (19 + 23 - 32)};
        SpriteData data = new SpriteData();
        data.readDatum(r);
        assertEquals(264, data.startFrame);
        assertEquals(528, data.frameCount);
        assertEquals(1, data.frames.length);
        SpriteFrame f = data.frames[0];
        assertEquals(60, f.lifetime);
        assertEquals(1.5f, f.speed, 0);
        assertEquals(1, f.speedTrackAverage, 1e-5);
        // One of two rows: a 32 by 32 quad centred on the origin, from the cell's top row.
        assertEquals(-16, f.quadLeft);
        assertEquals(16, f.quadBottom);
        assertEquals(0.25f, f.uvLeft, 0);
        assertEquals(0.375f, f.uvRight, 0);
        assertEquals(0.25f, f.uvBottom, 0);
        assertEquals(0.25f, f.frameUvHeight, 0);
        assertEquals(0xFF000000, f.startColor);
    }
}
