/*
 * Maps long keys to objects with open addressing over parallel keys and values arrays, using key 0
 * to mark an empty slot. findSlot hashes a key by folding its high and low 32 bits, then steps by
 * probeStep until it finds the key or an empty slot. put first grows and rehashes when the next
 * insert would exceed capacity, then stores the entry through findSlot.
 */
package app.draw;

public final class LongHashMap {
    public long[] keys;
    public Object[] values;
    public int loadFactorPercent; // 70%
    public int capacity;          // entries allowed before growing

    public int probeStep;         // (tableSize / 2)

    public int tableSize;
    public int size;              // current number of elements

    public LongHashMap(int capacity) {
        // The load factor is always 70, so tableSize is about capacity / 0.7, forced odd: capacity
        // 16 gives 1600 / 70 = 22, which becomes 23, with probeStep 11.
        this.loadFactorPercent = Math.min(70, 80);
        this.capacity = Math.max(capacity, 16);
        this.tableSize = this.capacity * 100 / this.loadFactorPercent;
        this.tableSize |= 1;
        this.probeStep = this.tableSize / 2;
        this.keys = new long[this.tableSize];
        this.values = new Object[this.tableSize];
    }

    // Returns the slot holding key, or -slot - 1 of the empty slot where it belongs; key 0 marks an empty slot
    public final int findSlot(long key) {
        // Masking with 0x7fffffff keeps the index non-negative before the modulo.
        int idx = ((int) (key ^ key >> 32) & 0x7fffffff) % this.tableSize;
        long[] keys = this.keys;
        while (true) {
            long slotKey = keys[idx];
            if (slotKey == 0L) {
                return -idx - 1;
            }
            if (slotKey == key) {
                return idx;
            }
            idx = (idx + this.probeStep) % this.tableSize;
        }
    }

    // Insert key-value pair
    public final void put(long key, Object value) {
        if (this.size + 1 > this.capacity) {
            // Doubles capacity: 16 grows to 32, giving a table of 3200 / 70 = 45 slots and a
            // probeStep of 22.
            int newCapacity = Math.max(this.size + 1, this.capacity * 2);
            int newTableSz = newCapacity * 100 / this.loadFactorPercent | 1;
            int oldSz = this.tableSize;

            // Update all table parameters
            this.capacity = newCapacity;
            this.tableSize = newTableSz;
            this.probeStep = newTableSz / 2;
            long[] oldKeys = this.keys;
            Object[] oldValues = this.values;
            this.keys = new long[newTableSz];
            this.values = new Object[newTableSz];

            // Rehash all existing entries
            for (int i = 0; i < oldSz; i++) {
                long oldKey = oldKeys[i];
                // Zero keys are empty slots and are not carried into the new table.
                if (oldKey != 0L) {
                    Object oldValue = oldValues[i];
                    // Recompute hash for new table size
                    int newIdx = ((int) (oldKey ^ oldKey >> 32) & 0x7fffffff) % this.tableSize;

                    // Find empty slot by probing
                    while (this.keys[newIdx] != 0L) {
                        newIdx = (newIdx + this.probeStep) % this.tableSize;
                    }

                    this.keys[newIdx] = oldKey;
                    this.values[newIdx] = oldValue;
                }
            }
        }

        int slot = this.findSlot(key);
        // An existing key keeps its slot, and size does not change; only its value is replaced.
        if (slot >= 0) {
            Object oldValue = this.values[slot];
            this.values[slot] = value;
        } else {
            ++this.size;
            slot = -slot - 1;
            this.keys[slot] = key;
            this.values[slot] = value;
        }
    }
}
