/*
 * Holds a compact snapshot of a level setup in flat short arrays: cells of five shorts each, pairs
 * of two, and four slot ids. readDatum fills it from a DataReader along with its display settings,
 * while copyFrom overwrites the cells, pairs and slots from an Arena's towers, enemies and
 * modifier slots. resolveTiles then rewrites each cell's type and index against a NodeTable,
 * drawing on per-node counts held in a static array shared by all instances.
 */
package game.ui;

import app.runtime.RuntimeBase;
import game.TimelineData;
import mojo.Base;
import mojo.DataReader;
import mojo.PoolableObject;

public final class TileMap extends PoolableObject {

    public String name;
    public String label;
    public short spacing;
    public short offsetX;
    public short offsetY;
    public short tileWidth;
    public short tileHeight;
    public short bits;
    public TimelineData sheet;
    public int[] indexTable;
    public int cellCount;
    /** 5 shorts per entry. */
    public short[] cells;
    /** Number of 2-short entries in pairs. */
    public int pairCount;
    public short[] pairs;
    public int regionCount;
    public int layer;
    public int columns;
    public int rows;
    public int originX;
    public int originY;
    /**
     * Indexed directly by the slot numbers read in readDatum and by position in copyFrom, so both
     * must stay below 4.
     */
    public final short[] slots = new short[4];
    public byte[] data;
    public float scale;
    public short alpha = 200;

    /**
     * Per-node remaining counts used by resolveTiles, shared by every instance.
     */
    public static byte[] tileFlags;

    /**
     * Requires cells and pairs to be non-null, as readDatum leaves them. The arrays grow only when
     * too small, so entries past the new counts keep old data, and only the first three shorts of
     * each cell are written.
     */
    public final void copyFrom(Arena level) {
        Unit2[] units = level.towers;
        int i;
        int oi;

        int n = level.towerCount;

        if (cells.length < n * 5) {
            cells = new short[n * 5];
        }
        for (i = 0; i < n; i++) {
            Unit2 cell = units[i];

            // Priority goes in the low byte and rank in the high byte, the same packing readDatum
            // uses for its first two bytes.
            int packed = cell.targetPriority | (cell.targetRank << 8);
            int typeId = cell.dataIndex;
            int expGain = cell.level;

            oi = i * 5;
            cells[oi + 0] = (short) packed;
            cells[oi + 1] = (short) expGain;
            cells[oi + 2] = (short) typeId;
        }

        cellCount = n;



        int n2 = level.enemyCount;

        if (pairs.length < n2 * 2) {
            pairs = new short[n2 * 2];
        }
        for (i = 0; i < n2; i++) {
            ShooterUnit saw = level.enemies[i];

            oi = i * 2;
            int counter = saw.counter;
            int kind = saw.kind;
            pairs[oi + 0] = (short) counter;
            pairs[oi + 1] = (short) kind;
        }

        pairCount = n2;



        // A null modifier is stored as type 0.
        for (i = 0; i < level.modifierSlots.length; i++) {
            ItemType card = level.modifierSlots[i];

            int typeId;
            if (card == null) {
                typeId = 0;
            } else {
                typeId = card.typeId;
            }
            slots[i] = (short) typeId;
        }
    }

    public final void resolveTiles(SearchState owner) {
        NodeTable table = owner.owner;

        // Allocated when missing or too small for the table, and refilled on every call.
        if (tileFlags == null || tileFlags.length < table.count) {
            tileFlags = new byte[table.count];
        }

        byte[] flags = tileFlags;
        for (int i = 0; i < table.count; i++) {
            // Each node's count is a 6-bit field, so it ranges from 0 to 63 and fits in a byte.
            flags[i] = (byte) RuntimeBase.readBitField(owner.bitsBase, 6, i);
        }
        for (int i = 0; i < cellCount; i++) {
            int idx = i * 5;

            int val1 = cells[idx + 2];
            int val2 = cells[idx + 1];
            // This key is compared with node.sortOrder: index2 in the high half, typeId2 in the low
            // half, as NodeTable builds it. For example, type 3 with index 2 gives 0x20003.
            int ft = val2 << 16 | val1;
            SpawnGroup slot = null;
            // The first node with a matching key wins; cells with no match are left unchanged.
            for (int s = 0; s < table.sortedNodes.length; s++) {
                ListItem node = table.sortedNodes[s];
                if (node.sortOrder == ft) {
                    slot = (SpawnGroup) node;
                    break;
                }
            }

            if (slot != null) {
                int poolIdx = slot.stateBits;
                int remaining = flags[poolIdx];
                // When the matched node's count is used up, the next node in its chain with a
                // count left is consumed instead, and the cell takes that node's type and index;
                // if the chain runs out, the cell stays as it was.
                if (remaining <= 0) {
                    SpawnGroup node = slot.next;
                    while (node != null) {
                        int altIdx = node.stateBits;
                        int altRem = flags[altIdx];
                        if (altRem > 0) {
                            flags[altIdx] = (byte) (altRem - 1);
                            cells[idx + 2] = node.typeId2;
                            cells[idx + 1] = node.index2;
                            break;
                        }
                        node = node.next;
                    }
                } else {
                    flags[poolIdx] = (byte) (remaining - 1);
                }
            }
        }
    }

    @Override
    public final void readDatum(DataReader reader) {
        // The first string is read and discarded; name and label go through NLS.
        reader.readString();
        name = Base.NLS(reader.readString());
        spacing = 45;
        // Shifting left by one makes bit k of the 7-bit field testable as flags >> (k + 1). bits
        // starts with three bits set and clears bit 0, 1 or 2 when offsetX, tileWidth or
        // tileHeight is read, so a set bit marks a value that was not read.
        int flags = reader.readBits(7) << 1;
        bits = 7;
        if ((flags >> 1 & 1) != 0)
            label = Base.NLS(reader.readString());
        if ((flags >> 2 & 1) != 0)
            spacing = (short) reader.readShort();
        if ((flags >> 3 & 1) != 0) {
            bits &= ~1;
            offsetX = (short) reader.readShort();
        }
        if ((flags >> 4 & 1) != 0)
            offsetY = (short) reader.readByte();
        if ((flags >> 5 & 1) != 0) {
            bits &= ~2;
            tileWidth = (short) reader.readShort();
        }
        if ((flags >> 6 & 1) != 0) {
            bits &= ~4;
            tileHeight = (short) reader.readShort();
        }
        if ((flags >> 7 & 1) != 0)
            alpha = (short) reader.readShort();
        sheet = (TimelineData) reader.readObject();
        int count = reader.readShort();
        cells = new short[count * 5];
        // One mask bit per entry says whether its fifth value follows; without it, the fifth short
        // is 0.
        int mask = reader.readBits(count);
        int out = 0;
        for (int i = 0; i < count; i++) {
            int b1 = reader.readByte();
            int b2 = reader.readByte();
            int s1 = reader.readShort();
            int b3 = reader.readByte();
            int b4 = reader.readBitMask();
            int b5 = (1 << i & mask) != 0 ? reader.readByte() : 0;
            // Stored order differs from read order: the packed two bytes, then the third byte,
            // then the short, then the bit mask and the optional byte.
            cells[out++] = (short) (b1 | b2 << 8);
            cells[out++] = (short) b3;
            cells[out++] = (short) s1;
            cells[out++] = (short) b4;
            cells[out++] = (short) b5;
        }
        cellCount = count;
        int count2 = reader.readShort();
        pairs = new short[count2 * 2];
        out = 0;
        for (int i = 0; i < count2; i++) {
            int b1 = reader.readByte();
            int s1 = reader.readShort();
            pairs[out++] = (short) b1;
            pairs[out++] = (short) s1;
        }
        pairCount = count2;
        int slots = reader.readShort();
        // Each entry names a slot index and its value; slots not listed keep their previous
        // values.
        for (int i = 0; i < slots; i++) {
            int b1 = reader.readByte();
            this.slots[b1] = (short) reader.readShort();
        }
    }
}
