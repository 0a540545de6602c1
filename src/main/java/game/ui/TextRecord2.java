package game.ui;

import mojo.Base;

// Record with an index, a text and two short values.
public final class TextRecord2 extends Base {
    /**
     * InfoDialog uses offsetX as an index into Figure.parts.
     */
    public short offsetX;
    public short offsetY;
    public String text;
    public int index;
}
