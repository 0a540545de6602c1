/*
 * Decodes two lists of SpawnGroups, NameRecords, chained ItemEntrys and NameItems into one
 * NodeTable, then reads the unit records. Each kind is read into its own array; all are then laid
 * out in sortedNodes, each node's stateBits is set to its slot there, and buckets maps each node's
 * index to that node. key and each NameRecord's offset and seed are stored xor-ed with random
 * values, so readers recover them with key ^ seed, limit ^ offset or limit ^ seed.
 */
package game.ui;

import app.runtime.RuntimeBase;
import mojo.Base;
import mojo.DataReader;
import mojo.PoolableObject;

/**
 * Reads the serialized node tables and unit records into a {@link NodeTable}
 * and a {@link UnitRecord} array
 */
public final class TileSetDecoder extends PoolableObject
{
	public int key; 
	public int[] offsets;
	/** {@link NodeTable} produced after hydration */
	public NodeTable index;
	/** {@link UnitRecord}s produced after hydration */
	public UnitRecord[] frames;
	public int seed;

	/**
	 * Reads the offset table, the node lists and the unit records from the source stream;
	 * masked values are stored xor-ed with random keys
	 */
	@Override public final void readDatum(DataReader file) {
		seed = RuntimeBase.nextRandom();
		// key is held masked with a random seed, and key ^ seed recovers the stored value.
		key = file.readUnsignedShort() ^ seed;
		
		short[] longboy = file.readShortArray();
		
		// populate the decoding offset table
		final int[] byron = new int[61];
		// offsets[i] is a running sum that starts at longboy[0] and adds entry i, with the last
		// entry repeating past the end; for {10, 3, 5} the offsets begin 0, 10, 13, 18, 23. The
		// array needs at least one element.
		final int l = longboy.length - 1;
		int dataHeader = longboy[0];
		for(int i = 1; i < 61; i++) {
			byron[i] = dataHeader;
			dataHeader += longboy[Math.min(i, l)] & 0xffff;
		}
		offsets = byron;
		
		NodeTable list = new NodeTable();
		index = list;
		
		int objectCount = 0;
		
		list.primaryNodes = new SpawnGroup[file.readShort()];
		for(int b = 0; b < list.primaryNodes.length; b++) {
			SpawnGroup n = new SpawnGroup();
			n.readDatum(file);
			// objectCount sizes sortedNodes: each group takes count + 1 slots, each record and
			// item one slot, and each chain its full length.
			objectCount += n.count + 1;
			list.primaryNodes[b] = n;
		}
		
		list.secondaryNodes = new SpawnGroup[file.readShort()];
		for(int b = 0; b < list.secondaryNodes.length; b++) {
			SpawnGroup n = new SpawnGroup();
			n.flagA = true;
			n.readDatum(file);
			objectCount += n.count + 1;
			list.secondaryNodes[b] = n;
		}
		
		list.leafNodes = new NameRecord[file.readShort()];
		for(int b = 0; b < list.leafNodes.length; b++) {
			NameRecord p = new NameRecord();
			// A random limit masks offset and seed, which are read back as limit ^ offset and
			// limit ^ seed.
			p.limit = RuntimeBase.nextRandom();
			// A one-bit flag decides whether typeId follows; otherwise it keeps its default.
			final int sh = file.readBits( 1 ) << 1;
			p.index = (short) file.readShort();
			p.typeId3 = (short) file.readShort();
			p.offset = file.readByte() ^ p.limit;
			p.seed = file.readShort() ^ p.limit;
			if((sh >> 1 & 1) != 0) {
				p.typeId = (short) file.readByte();
			}
			
			p.flags = (short) file.readInt();
			
			p.sortOrder = p.typeId3;
			objectCount ++;
			list.leafNodes[b] = p;
		}
		
		list.edgeNodes = new ItemEntry[file.readShort()];
		for(int b = 0; b < list.edgeNodes.length; b++) {
			ItemEntry cf = new ItemEntry();
			cf.index = (short) file.readShort();
			cf.chainLength = (short) file.readShort();
			
			cf.root = cf;
			cf.typeIndex = (short) file.readShort();
			
			cf.flags = (short) file.readInt();

			cf.label = Base.NLS(file.readString());
			ItemEntry f = cf;
			// the remaining entries of the chain follow the first one
			for (int c = 1; c < cf.chainLength; c++) {
				final ItemEntry cccc = new ItemEntry();
				
				// Each chained entry's index counts up from the head's, so a chain at index 20 of
				// length 3 covers 20, 21 and 22.
				cccc.index = cf.index + c;
				cccc.step = (short) c;
				
				cccc.root = cf;
				
				cccc.typeIndex = (short) file.readShort();
				cccc.flags = (short) file.readInt();
				
				cccc.label = Base.NLS(file.readString());
				
				f.next = cccc;
				f = cccc;
			}
			
			cf.sortOrder = cf.typeIndex;
			objectCount += cf.chainLength;
			list.edgeNodes[b] = cf;
		}
		
		list.branchNodes = new NameItem[file.readShort()];
		for(int b = 0; b < list.branchNodes.length; b++) {
			NameItem g = new NameItem();
			final int sh = file.readBits( 1 ) << 1;
			
			g.index = (short) file.readShort();
			g.refIndex = (short) file.readShort();
			if((sh >> 1 & 1) != 0) {
				g.typeId = (short) file.readByte();
			}

			g.flags = (short) file.readInt();

			g.sortOrder = g.refIndex;
			objectCount ++;
			list.branchNodes[b] = g;
		}
		
		list.sortedNodes = new ListItem[objectCount];
		int n2 = 0;
		
		for(int b = 0; b < list.primaryNodes.length; b++) {
			n2 = list.insertNode(n2, list.primaryNodes[b]);
		}
		
		for(int b = 0; b < list.secondaryNodes.length; b++) {
			n2 = list.insertNode(n2, list.secondaryNodes[b]);
		}
		
		// count marks where the groups end and the single-slot nodes begin.
		list.count = n2;
		
		for(int b = 0; b < list.leafNodes.length; b++, n2++) {
			ListItem node = list.leafNodes[b];
			node.stateBits = n2;
			list.sortedNodes[n2] = node;
		}
		
		for(int b = 0; b < list.edgeNodes.length; b++) {
			ItemEntry f = list.edgeNodes[b];
			f.stateBits = n2++;
			
			// Chain order packs step above typeIndex: typeIndex 5 at step 2 gives 131077.
			f.sortOrder = f.typeIndex | f.step << 16;

			list.sortedNodes[n2-1] = f;
			for(f = f.next ; f != null; f = f.next ) {
				f.stateBits = n2++;
				f.sortOrder = f.typeIndex | f.step << 16;
				list.sortedNodes[n2-1] = f;
			}
		}
		
		for(int b = 0; b < list.branchNodes.length; b++, n2++) {
			ListItem node = list.branchNodes[b];
			node.stateBits = n2;
			list.sortedNodes[n2] = node;
		}
		
		for(int b = 0; b < list.sortedNodes.length; b++) {
			ListItem node = list.sortedNodes[b];
			int objectTypeKey = node.index;
			// buckets is indexed by each node's index, so a later node with the same index
			// replaces an earlier one.
			list.buckets[objectTypeKey] = node;
		}
		
		// read the unit records
		frames = new UnitRecord[file.readShort()];
		for(int i = 0; i < frames.length; i++ ) {
			UnitRecord a = new UnitRecord();
			a.readDatum(file);
			frames[i] = a;
		}
	}
}
