/*
 * Returns a permutation of positions that orders int keys as unsigned values, using a stable
 * byte-by-byte radix sort, low byte first; the keys themselves are never moved. A single scan
 * fills four 256-bucket histograms. Each byte pass then scatters indices between indices and
 * scratch, and a pass is skipped when all keys share that byte. With caching on and the same count
 * as last time, the previous order is returned when it still sorts the keys. The returned array
 * belongs to the sorter and is reused on the next call.
 */
package app.draw;

public final class RadixSorter {

	public int[] indices;
	public int[] scratch;
	public final boolean enableCaching;
	/**
	 * Next write position per bucket during one pass, rebuilt by prefix sums.
	 */
	public final int[] counts = new int[256];
	/**
	 * Four 256-entry histograms, one per byte position, at offsets 0, 256, 512 and 768.
	 */
	public final short[] byteCounts = new short[1024];
	public int lastLength;
	/**
	 * Holds the OR of every key's byte, per position. No byte can exceed that OR, so it bounds the
	 * buckets to clear: if all low bytes are at most 0x0F, only 16 entries are reset.
	 */
	public int passMask;

	public RadixSorter(boolean caching) {
		this.enableCaching = caching;
		indices = new int[128];
		scratch = new int[128];
	}

	// Clears only the histogram entries that the previous keys could have touched.
	public void clearCounts() {
		int mask = passMask;
		for (int pass = 0; pass < 4; ++pass) {
			int base = pass << 8;
			int limit = ((mask >> (pass << 3)) & 255) + 1;
			for (int i = 0; i < limit; ++i) {
				byteCounts[base + i] = 0;
			}
		}
	}

	public int[] sortIndices(int[] keys, int count) {
		if (indices.length < count) {
			int capacity = Math.max(count, indices.length * 2);
			indices = new int[capacity];
			scratch = new int[capacity];
			// Fresh arrays hold no previous order, so the cache check cannot apply.
			lastLength = 0;
		}

		if (enableCaching && count == lastLength) {
			// Reuse the previous order if the keys are still sorted by it.
			int[] sorted = indices;
			clearCounts();
			int prev = keys[sorted[0]];
			int sorted_i = 1;
			int orByte0 = 0, orByte1 = 0, orByte2 = 0, orByte3 = 0;
			for (int i = 0; i < count; ++i) {
				int key = keys[sorted[i]];
				// The flag survives only if every consecutive key in the previous order is
				// non-decreasing; the first step compares a key with itself.
				sorted_i &= Integer.compareUnsigned(key, prev) >= 0 ? 1 : 0;
				prev = key;
				// The histogram reads keys in their original order, because the counts do not
				// depend on order.
				int b0 = keys[i] & 0xFF;
				int b1 = (keys[i] >> 8) & 0xFF;
				int b2 = (keys[i] >> 16) & 0xFF;
				int b3 = (keys[i] >> 24) & 0xFF;
				byteCounts[b0]++;
				byteCounts[b1 + 256]++;
				byteCounts[b2 + 512]++;
				byteCounts[b3 + 768]++;
				orByte0 |= b0;
				orByte1 |= b1;
				orByte2 |= b2;
				orByte3 |= b3;
			}
			passMask = (orByte0) | (orByte1 << 8) | (orByte2 << 16) | (orByte3 << 24);
			if (sorted_i != 0) {
				// The histograms and passMask have still been refreshed, so clearCounts works on
				// the next call.
				return indices;
			}
		} else {
			clearCounts();
			int orByte0 = 0, orByte1 = 0, orByte2 = 0, orByte3 = 0;
			for (int i = 0; i < count; ++i) {
				int b0 = keys[i] & 0xFF;
				int b1 = (keys[i] >> 8) & 0xFF;
				int b2 = (keys[i] >> 16) & 0xFF;
				int b3 = (keys[i] >> 24) & 0xFF;
				byteCounts[b0]++;
				byteCounts[b1 + 256]++;
				byteCounts[b2 + 512]++;
				byteCounts[b3 + 768]++;
				orByte0 |= b0;
				orByte1 |= b1;
				orByte2 |= b2;
				orByte3 |= b3;
			}
			passMask = (orByte0) | (orByte1 << 8) | (orByte2 << 16) | (orByte3 << 24);
		}

		int[] src = indices;
		int[] dst = scratch;
		int firstKey = keys[0];

		// A pass is skipped when every key has the same byte in it.
		if (byteCounts[firstKey & 0xFF] != count) {
			// Exclusive prefix sum: with byte counts 1, 0, 2 for buckets 0 to 2, counts becomes 0,
			// 1, 1. Keys with bytes 2, 0, 2 then land at positions 1, 0, 2, giving [1, 0, 2].
			counts[0] = 0;
			int sum = 0;
			for (int i = 1; i < 256; ++i) {
				sum += byteCounts[i - 1];
				counts[i] = sum;
			}
			// The first pass writes positions straight into src, so no identity array is needed
			// beforehand.
			for (int i = 0; i < count; ++i) {
				int pos = counts[keys[i] & 0xFF]++;
				src[pos] = i;
			}
		} else {
			int i = 0;
			while (i < count) {
				// When byte 0 is skipped, the starting order is the identity.
				src[i] = i++;
			}
		}

		for (int pass = 1; pass < 4; ++pass) {
			int base = pass << 8;
			int shift = pass << 3;
			if (byteCounts[base + ((firstKey >> shift) & 0xFF)] != count) {
				counts[0] = 0;
				int sum = 0;
				for (int i = 1; i < 256; ++i) {
					sum += byteCounts[base + i - 1];
					counts[i] = sum;
				}
				// Walking src in order keeps earlier passes' order among equal bytes, which is
				// what makes the result stable.
				for (int i = 0; i < count; ++i) {
					int idx = src[i];
					int pos = counts[(keys[idx] >> shift) & 0xFF]++;
					dst[pos] = idx;
				}
				// swap src and dst
				int[] tmp = src;
				src = dst;
				dst = tmp;
			}
		}

		lastLength = count;
		// The final order is stored back into indices so the next cached call can check it.
		indices = src;
		scratch = dst;
		return src;
	}
}
