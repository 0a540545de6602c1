/*
 * A hash grid that maps each cell's hash and two integer keys into a fixed table of 256 buckets
 * and gathers candidate object pairs. getOrCreateBucket finds a cell's bucket and resets it when
 * its stamp differs from this grid's generation, so after generation changes each bucket is
 * cleared on its next lookup rather than in a sweep. collectPairs then scans the bucket's chain
 * and appends matching pairs to pendingList, two entries per pair, with count as the fill.
 */
package game.ui;

import com.android.billingclient.api.s;
import mojo.Platform;
import net.hexage.redcon.MainActivity;

public final class SpatialHashGrid {
	public static final int[] bucketCounts;
	public static final int[] bucketOffsets;
	public static final s sharedNode;
	public int size;
	public Widget[] openList;
	public int count;
	public int generation;
	public Widget[] closedList;
	public final s[] buckets;
	public Widget[] pendingList;
	public int memoryLimit;
	
	static {
		bucketCounts = new int[9];
		bucketOffsets = new int[9];
		sharedNode = new s();
	}
	
	public SpatialHashGrid() {
		super();
		this.buckets = new s[256];
		this.memoryLimit = 0x10000000;
		this.openList = new Widget[64];
		this.closedList = new Widget[64];
		this.pendingList = new Widget[32];
	}
	
	public final void collectPairs(Widget object, s bucket, int hash, int keyA, int keyB) {
		int queryId = object.originY;
		for (HashNode node = (HashNode) bucket.b; node != null; node = (HashNode) node.next) {
			if (node.hash == hash && node.keyA == keyA && node.keyB == keyB) {
				Widget other = (Widget) node.value;
				// Setting other.originX to the query's originY marks it as already paired with
				// this query, so a second matching node for the same object is skipped.
				if (queryId != other.originX) {
					int layer = object.layer;
					// the two 16-bit halves are swapped so one side's mask meets the other's layer
					int packedBits = layer << 16 | layer >> 16 & 0xFFFF;
					if ((packedBits & other.layer) != 0) {
						other.originX = object.originY;
						int count = this.count;
						Widget[] pendingList = this.pendingList;
						if (count == pendingList.length) {
							Widget[] array = new Widget[count * 2];
							MainActivity activity = Platform.activity;
							System.arraycopy(pendingList, 0, array, 0, count);
							this.pendingList = array;
						}
						int next = this.count;
						pendingList = this.pendingList;
						pendingList[next] = object;
						pendingList[next + 1] = other;
						this.count = next + 2;
					}
				}
			}
		}
	}
	
	public final s getOrCreateBucket(s[] table, int hash, int keyA, int keyB) {
		int cellHash = hash ^ keyA;
		keyB <<= 24;
		cellHash ^= keyB;
		// Masking the sign bit keeps the remainder non-negative. Example: hash 5, keyA 3 and keyB
		// 1 give 16777222, and 16777222 % 256 is 6.
		cellHash &= Integer.MAX_VALUE;
		
		int size = 256;
		cellHash %= size;
		
		s bucket = table[cellHash];
		if (bucket == null) {
			bucket = new s();
			int generation = this.generation;
			bucket.a = generation;
			table[cellHash] = bucket;
		} else {
			int stamp = bucket.a;
			int generation = this.generation;
			if (stamp != generation) {
				// a stale chain is moved onto the shared list before the bucket is reused
				s shared = sharedNode;
				HashNode first = (HashNode) bucket.b;
				if (first != null) {
					if (shared.b == null) {
						shared.b = first;
						shared.c = bucket.c;
					} else {
						((HashNode) shared.c).next = first;
						shared.c = bucket.c;
					}
				}
				bucket.a = generation;
				bucket.b = null;
				bucket.c = null;
			}
		}
		return bucket;
	}
}
