/*
 * Holds a shared scratch int array and reorders object arrays by integer keys with a shared radix
 * sorter.
 */
package game;

import app.draw.RadixSorter;

public abstract class BufferUtils {
    public static int[] intBuffer = new int[128];
    public static final RadixSorter sorter = new RadixSorter(false);

    /**
     * Grows to at least minSize, or to double the old length when that is larger; for example, 128
     * and 200 gives 200. The old contents are not copied.
     */
    public static int[] ensureIntBuffer(int minSize) {
        int[] buffer = intBuffer;
        if (buffer.length < minSize) {
            intBuffer = new int[Math.max(buffer.length * 2, minSize)];
        }
        return intBuffer;
    }

    /** Reorders items in place so that they follow the sorted order of keys. */
    public static void permute(int count, int[] keys, Object[] items) {
        // Follows each cycle of order once, taking order[i] as the source of the item placed at i,
        // and resets visited slots to i. For example, order 2,0,1 leaves items old[2], old[0],
        // old[1].
        int[] order = sorter.sortIndices(keys, count);
        int start = 0;
        while (start < count) {
            Object held = items[start];
            int slot = start;
            while (true) {
                int source = order[slot];
                order[slot] = slot;
                if (source == start) {
                    items[slot] = held;
                    start++;
                    break;
                }
                items[slot] = items[source];
                slot = source;
            }
        }
    }
}
