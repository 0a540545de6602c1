package game.ui;

public final class NodeTable {
	public SpawnGroup[] primaryNodes;
	public NameRecord[] leafNodes;
	public NameItem[]	 	branchNodes;
	public SpawnGroup[] secondaryNodes;
	public int		count;
	public ItemEntry[]  edgeNodes;
	public ListItem[]   sortedNodes;
	public final ListItem[]	buckets = new ListItem[410];
	// stores the group and its chain from the given index on, returns the next free index
	public final int insertNode(int index, SpawnGroup group) {
		// stateBits records each node's slot in sortedNodes.
		group.stateBits = index;
		// index2 goes in the high 16 bits and typeId2 in the low bits, e.g. 5 and 3 give 0x30005.
		group.sortOrder = (group.typeId2 | (group.index2 << 16));

		sortedNodes[index++] = group;
		for (SpawnGroup node = group.next; node != null; node = node.next, index++) {

			node.stateBits = index;
			node.sortOrder = (node.typeId2 | (node.index2 << 16));
			sortedNodes[index] = node;
		}
		// A group with two chained nodes inserted at 4 fills slots 4 to 6 and returns 7.
		return index;
	}
}
