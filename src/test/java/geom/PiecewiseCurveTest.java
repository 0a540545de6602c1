package geom;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import mojo.DataReader;
import org.junit.Test;

/** An object-table curve: read from its record, then a segment found and blended. */
public class PiecewiseCurveTest {
    @Test
    public void readsAndBlendsASegment() {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put((byte) 3).putShort((short) 0).putShort((short) 10).putShort((short) 20); // knots
        b.put((byte) 6).putFloat(0).putFloat(0).putFloat(10).putFloat(20).putFloat(30).putFloat(0);
        b.put((byte) 2).put((byte) 1); // stride, degree
        PiecewiseCurve curve = new PiecewiseCurve();
        curve.readDatum(new DataReader(java.util.Arrays.copyOf(b.array(), b.position())));
        assertEquals(2, curve.stride);
        assertEquals(20, curve.lastKnot);
        int segment = curve.findSegment(15, curve.midIndex);
        assertEquals(1, segment);
        curve.interpolate(0.5f, segment);
        assertEquals(20, PiecewiseCurve.scratch[0], 0);
        assertEquals(10, PiecewiseCurve.scratch[1], 0);
        // Beyond the last knot the last segment is used.
        assertEquals(1, curve.findSegment(99, curve.midIndex));
    }
}
