package game.ui;

import mojo.DataReader;
import mojo.PoolableObject;

// Groups of packed tile values read from data, with the start and count of each group.
public final class PaletteData extends PoolableObject {
    public final int[] offsets = new int[8];
    public short[] tiles;

    // Reads a 3-bit mask and the bytes it selects, packed as prefix << 8 | high << 4 | low.
    public static int decodeTile(DataReader reader, int zeroBit) {
        // Shifted left once, so mask bit n sits at bit n + 1 here.
        int bits = reader.readBits(3) << 1;
        int high = ((bits >> 1) & 1) != 0 ? reader.readByte() : 0;
        int lowBit;
        if (((bits >> 2) & 1) != 0) {
            zeroBit |= 1;
            lowBit = reader.readByte();
        } else {
            lowBit = 0;
        }
        // A third byte, when flagged, replaces the low byte read above.
        int mid = bits >> 3;
        if ((mid & 1) != 0) {
            lowBit = reader.readByte();
        }
        return zeroBit << 8 | high << 4 | lowBit;
    }

    @Override
    public final void readDatum(DataReader reader) {
        // Room for 18 tiles in total; more across all groups throws.
        this.tiles = new short[18];
        int groupCount = reader.readShort();
        int tileStart = 0;
        for (int g = 0; g < groupCount; ++g) {
            int group = reader.readByte();
            int primary = reader.readShort();
            int writeIndex = tileStart;
            for (int i = 0; i < primary; ++i, ++writeIndex) {
                // Primary tiles always carry prefix bit 1; secondary tiles get only bit 0, from
                // the mask.
                this.tiles[writeIndex] = (short) decodeTile(reader, 2);
            }
            int secondary = reader.readShort();
            for (int i = 0; i < secondary; ++i, ++writeIndex) {
                this.tiles[writeIndex] = (short) decodeTile(reader, 0);
            }
            // offsets[group] packs the group's tile count in the high byte and its start index in the low 24 bits.
            this.offsets[group] = tileStart | (primary + secondary << 24);
            tileStart = writeIndex;
        }
    }
}
