package game.ui;

import mojo.PoolableObject;

public final class ItemEntry extends ListItem {
	public ItemEntry prevEntry;
	public ItemEntry nextEntry;
	public String label;
	public short typeIndex;
	public short subIndex;
	public short weight;
	/**
	 * typeIndex indexes the shared PoolableObject.pool, and the entry there is cast to TileMap.
	 */
	public final TileMap getDefinition() { return (TileMap)PoolableObject.pool[typeIndex]; }
	@Override
	public final String getName() { return ((TileMap)PoolableObject.pool[typeIndex]).name; }
}
