/*
 * Abstract list entry holding sort, index and flag fields, and subclasses supply getName.
 */
package game.ui;

import mojo.Base;

public abstract class ListItem extends Base {
	public short	flags;
	public short typeId;
	public int sortOrder;
	public int index;
	public int stateBits;
	public abstract String getName();
}
