/*
 * Data holder for one slot; it carries state only and has no behaviour.
 */
package game.ui;

import mojo.Base;

public final class SlotEntry extends Base {
    public TileMap spell;
    public ShortTriple icon;
    public int index;
    public int count;
    public boolean visible;
    public boolean unlocked;
}
