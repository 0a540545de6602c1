/*
 * Curve loaded from a data stream as an ascending knot array plus rows of stride float
 * coefficients. findSegment locates the knot interval containing an input value. interpolate
 * blends two adjacent coefficient rows linearly into the shared scratch array. readDatum must run
 * first, since it sets the knots, coefficients, stride and the cached firstKnot, lastKnot and
 * midIndex.
 */
package geom;

import mojo.DataReader;
import mojo.PoolableObject;

public final class PiecewiseCurve extends PoolableObject {
    /**
     * Shared by every instance and overwritten by each interpolate call, so its values must be
     * read before the next call. stride must not exceed 8.
     */
    public static final float[] scratch = new float[8];
    public float[] coefficients;
    public int degree;
    public int firstKnot;
    public int lastKnot;
    public short[] knots;
    public int midIndex;
    public int stride;

    /**
     * Binary search for the segment index j with knots[j] <= i < knots[j+1], starting from the
     * guess i2 and assuming ascending knots. Values at or past either end clamp to the first or
     * last segment. Example with knots 0,10,20,30 and guess 1: i=25 fails at 1, the midpoint moves
     * to 2, and 20 <= 25 < 30 returns 2.
     */
    public final int findSegment(int i, int i2) {
        int length = this.knots.length - 1;
        if (i >= this.lastKnot) {
            return length - 1;
        }
        if (i <= this.firstKnot) {
            return 0;
        }
        int i4 = 0;
        int i5 = length;
        while (true) {
            short[] sArr = this.knots;
            if (i < sArr[i2]) {
                i5 = i2;
            } else if (i < sArr[i2 + 1]) {
                return i2;
            } else {
                i4 = i2;
            }
            i2 = (i4 + i5) / 2;
        }
    }

    /**
     * Row i starts at coefficients[stride*i]. f=0 yields row i, f=1 yields row i+1 and f=0.5 the
     * midpoint, written to scratch[0..stride-1].
     */
    public final void interpolate(float f, int i) {
        float[] fArr = scratch;
        int i2 = this.stride * i;
        for (int i3 = 0; i3 < this.stride; i3++) {
            float[] fArr2 = this.coefficients;
            float f2 = fArr2[i2];
            fArr[i3] = ((fArr2[this.stride + i2] - f2) * f) + f2;
            i2++;
        }
    }

    @Override
    public final void readDatum(DataReader dataReader) {
        this.knots = dataReader.readShortArray();
        int count = dataReader.readBitMask();
        float[] values;
        if (count == 0) {
            values = DataReader.EMPTY_FLOATS;
        } else {
            // big-endian floats read straight from the reader's buffer
            int start = dataReader.position;
            byte[] buffer = dataReader.data;
            // The reader's position is moved past all count floats before they are decoded from
            // the buffer.
            dataReader.position = count * 4 + start;
            values = new float[count];
            for (int n = 0; n < count; n++) {
                int offset = n * 4 + start;
                // The first byte is shifted into the top bits unmasked, since its sign extension
                // falls off the left end. The other three are masked to 0..255. Bytes 3F 80 00 00
                // give 1.0f.
                int highBits = buffer[offset] << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8;
                values[n] = Float.intBitsToFloat(buffer[offset + 3] & 0xff | highBits);
            }
        }
        this.coefficients = values;
        this.stride = dataReader.readByte();
        this.degree = dataReader.readByte();
        // knots must hold at least one entry, or knots[0] throws. midIndex is half the segment
        // count.
        int length = this.knots.length - 1;
        this.firstKnot = this.knots[0];
        this.lastKnot = this.knots[length];
        this.midIndex = length / 2;
    }
}
