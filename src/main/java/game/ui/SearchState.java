/*
 * Holds the slot indices of one search's state inside RuntimeBase's encoded word store. The store
 * keeps a 6-bit depth field per item packed from bitsBase, a running total and level at countIndex
 * and stackIndex, and a score word whose bits gate reset and isFlagged. The level moves through
 * template.offsets, a threshold table capped at index 60, via advanceTo and indexForCost, while
 * reset clears the slots and seeds costIndex.
 */
package game.ui;

import app.runtime.RuntimeBase;
import com.android.billingclient.api.w_2;

// Indices into RuntimeBase's word store: per-item 6-bit depth fields, level thresholds and counters.
public final class SearchState {
    public TileSetDecoder template;
    public NodeTable owner;
    public int capacity;
    public int startIndex;
    public int[] nodeOrder;
    public int bitsBase;
    public int bitsIndex;
    public int sizeCount;
    public int heapIndex;
    public int mapIndex;
    public int countIndex;
    public int resultIndex;
    public int openIndex;
    public int closedIndex;
    public int edgeIndex;
    public int pendingIndex;
    public int rankIndex;
    public int[] nodeCounts;
    public int stackIndex;
    public int queueIndex;
    public int costIndex;
    public int scoreIndex;
    public int flagIndex;
    public int resetIndex;
    public int scratchIndex;

    /**
     * Passes every entry whose typeId equals cost to collector.a. A chain is skipped when its head
     * exceeds cost, and the walk stops at the first later entry above cost, so entries past it are
     * never examined.
     */
    public static void collectNodes(w_2 collector, int cost, SpawnGroup[] groups) {
        for (int i = 0; i < groups.length; ++i) {
            SpawnGroup group = groups[i];
            if (group.typeId > cost) continue;
            if (group.typeId == cost) {
                collector.a(group);
            }
            SpawnGroup next = group.next;
            while (next != null) {
                if (next.typeId > cost) break;
                if (next.typeId == cost) {
                    collector.a(next);
                }
                next = next.next;
            }
        }
    }

    /**
     * Increments the item's 6-bit depth by one.
     */
    public final void addCell(ListItem rec) {
        int k = this.getDepth(rec) + 1;
        RuntimeBase.writeBitField(this.bitsBase, 6, rec.stateBits, k);
    }

    // adds to the running total and moves to the level whose threshold the total has reached
    public final boolean advanceTo(int cost) {
        int total = RuntimeBase.addToBitWord(this.countIndex, cost);
        // Level 60 is the cap: at that level the total still grows but the level no longer moves.
        // Example with offsets {0, 100, 250}: a total of 120 at level 0 reaches offsets[1], so the
        // level becomes indexForCost(120) = 1.
        int level = RuntimeBase.readBit(this.stackIndex);
        if (level == 60) {
            return false;
        }
        if (total < this.template.offsets[level + 1]) {
            return false;
        }
        RuntimeBase.setBitWord(this.stackIndex, this.indexForCost(total));
        return true;
    }

    /**
     * For each chain whose head typeId is at most cost, walks to the last entry with typeId at
     * most cost. It zeroes the depth fields of the entries before that one and writes the head
     * group's spawnCount into it. Example with typeIds 1, 3, 5 and cost 4: entry 1 is zeroed and
     * entry 3 receives the count.
     */
    public final void applyBuckets(SpawnGroup[] groups, int cost) {
        for (int i = 0; i < groups.length; ++i) {
            SpawnGroup group = groups[i];
            if (group.typeId > cost) continue;
            SpawnGroup current = group;
            SpawnGroup next = group.next;
            while (next != null) {
                if (next.typeId > cost) break;
                RuntimeBase.writeBitField(this.bitsBase, 6, current.stateBits, 0);
                current = next;
                next = next.next;
            }
            int dist = group.spawnCount(this);
            RuntimeBase.writeBitField(this.bitsBase, 6, current.stateBits, dist);
        }
    }

    public final int getDepth(ListItem rec) {
        return RuntimeBase.readBitField(this.bitsBase, 6, rec.stateBits);
    }

    /**
     * Distances above 60 read the threshold at index 60.
     */
    public final int getCost(int distance) {
        return this.template.offsets[Math.min(distance, 60)];
    }

    /**
     * Returns the highest index whose threshold is at most cost, and never less than 0 because
     * index 0 is not tested. Example with offsets {0, 100, 250}: cost 120 gives 1, and cost 300
     * runs off the end and gives 2.
     */
    public final int indexForCost(int cost) {
        int index = 1;
        while (index < this.template.offsets.length && cost >= this.template.offsets[index]) {
            ++index;
        }
        return index - 1;
    }

    public final boolean hasDepth(ListItem rec) {
        return this.getDepth(rec) > 0;
    }

    /**
     * Bit 4096 lies above the 12 bits that reset keeps, so this returns false right after reset.
     */
    public final boolean isFlagged() {
        return (RuntimeBase.readBit(this.scoreIndex) & 4096) != 0;
    }

    public final void reset() {
        // keep only the low 12 bits of the score word, keeping the checksum in step
        int[] words = RuntimeBase.bitWords;
        int key = RuntimeBase.bitKey;
        int decoded = words[this.scoreIndex] ^ key;
        int kept = decoded & 0xFFF;
        words[this.scoreIndex] = key ^ kept;
        // XOR-ing out the old decoded value and XOR-ing in the kept one matches the direct write
        // to words above.
        RuntimeBase.bitChecksum = RuntimeBase.bitChecksum ^ decoded ^ kept;
        RuntimeBase.setBitWord(this.rankIndex, 0);
        // costIndex starts at template.key ^ template.seed, plus 2000 when bit 4 of the kept score
        // word is set.
        RuntimeBase.setBitWord(this.costIndex, this.template.key ^ this.template.seed);
        RuntimeBase.setBitWord(this.queueIndex, 0);
        if ((RuntimeBase.readBit(this.scoreIndex) & 4) != 0) {
            RuntimeBase.addToBitWord(this.costIndex, 2000);
        }
        RuntimeBase.setBitWord(this.stackIndex, 0);
        RuntimeBase.setBitWord(this.countIndex, 0);
        // The depth fields span capacity*6 bits rounded up to whole 32-bit words: capacity 10
        // needs 60 bits, so 2 words are cleared. The sizeCount bits at bitsIndex are cleared the
        // same way.
        for (int i = 0; i < (this.capacity * 6 + 31) / 32; ++i) {
            RuntimeBase.setBitWord(this.bitsBase + i, 0);
        }
        int i = 0;
        while (i < (this.sizeCount + 31) / 32) {
            RuntimeBase.setBitWord(this.bitsIndex + i, 0);
            ++i;
        }
        RuntimeBase.setBitWord(this.pendingIndex, 0);
        RuntimeBase.setBitWord(this.resultIndex, 0);
        RuntimeBase.setBitWord(this.flagIndex, 0);
        RuntimeBase.setBitWord(this.mapIndex, 0);
        RuntimeBase.setBitWord(this.edgeIndex, 0);
        RuntimeBase.setBitWord(this.closedIndex, 0);
        RuntimeBase.setBitWord(this.openIndex, 0);
        RuntimeBase.setBitWord(this.resetIndex, 0);
        RuntimeBase.setBitWord(this.heapIndex, 0);
    }
}
