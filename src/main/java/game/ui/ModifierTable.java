package game.ui;

import mojo.DataReader;
import mojo.PoolableObject;

// Up to ten multipliers, with a bitmask of the ones that were read.
public final class ModifierTable extends PoolableObject {

    // Bit i is set when multipliers[i] holds a value.
    public int flags;

    public final float[] multipliers = new float[10];

    // Multiplies value by every set multiplier whose bit is also in mask.
    public static float scaleByFlags(float value, int pmodIndex, int mask) {
        ModifierTable pool = (ModifierTable) PoolableObject.pool[pmodIndex];
        float prog = 1.0f;
        int i = 0;
        int flags = pool.flags;
        float[] data = pool.multipliers;
        while (i < 10) {
            // Bits outside 0 to 9 are never checked.
            if (((1 << i) & flags & mask) != 0) prog *= data[i];
            i = i + 1;
        }
        return value * prog;
    }

    // Reads (index, percent) pairs.
    @Override
    public void readDatum(DataReader in) {
        int count = in.readInt();
        int flags = 0;
        for (int i = 0; i < count; i++) {
            // An id outside 0 to 9 throws. A repeated id keeps the last value.
            int id = in.readByte();
            int val = in.readInt();
            flags |= (1 << id);
            // Percent: 150 becomes 1.5.
            this.multipliers[id] = val / 100.0f;
        }
        this.flags = flags;
    }
}
