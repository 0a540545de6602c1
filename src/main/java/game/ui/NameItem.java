package game.ui;

import mojo.PoolableObject;

public final class NameItem extends ListItem {
	public short refIndex;
	/**
	 * refIndex indexes the shared pool, and the entry there is cast to ItemType.
	 */
	@Override
	public final String getName() { return ((ItemType)PoolableObject.pool[refIndex]).name; }
}
