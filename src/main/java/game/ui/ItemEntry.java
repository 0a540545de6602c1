/*
 * A list item that resolves its TileMap definition and its name by indexing the shared
 * PoolableObject pool with typeIndex, and that links to a root entry and a next entry.
 */
package game.ui;

import mojo.PoolableObject;

public final class ItemEntry extends ListItem {
	public ItemEntry root;
	public ItemEntry next;
	public String label;
	public short typeIndex;
	public short step;
	public short chainLength;
	public final TileMap getDefinition() { return (TileMap)PoolableObject.pool[typeIndex]; }
	@Override
	public final String getName() { return ((TileMap)PoolableObject.pool[typeIndex]).name; }
}
