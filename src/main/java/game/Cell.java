package game;

import mojo.DataReader;
import mojo.PoolableObject;

/**
 * A timeline clip (type codes 93-98, kept in kind): 94 draws a sprite-batch frame, 96 is a grid cell
 * or marker, 97 a tagged marker. Data: 8 presence bits, float x, y, then the present ones of scaleX,
 * scaleY, rotation, skew (floats), color (int), alpha (unsigned byte: nonzero = additive), tag, groupId (shorts); a
 * kind 94 clip ends with its frame (short).
 */
public final class Cell extends PoolableObject {
    public byte kind;
    public Kerning kerning;
    public Glyph glyph;

    @Override
    public final void readDatum(DataReader reader) {
        Glyph g = kind == 94 ? new Sprite() : new Glyph();
        int bits = reader.readBits(8);
        g.x = reader.readFloat();
        g.y = reader.readFloat();
        if ((bits & 1) != 0) g.scaleX = reader.readFloat();
        if ((bits & 2) != 0) g.scaleY = reader.readFloat();
        if ((bits & 4) != 0) g.rotation = reader.readFloat();
        if ((bits & 8) != 0) g.skew = reader.readFloat();
        if ((bits & 16) != 0) g.color = reader.readInt();
        if ((bits & 32) != 0) g.alpha = reader.readUnsignedByte();
        if ((bits & 64) != 0) g.tag = reader.readShort();
        if ((bits & 128) != 0) g.groupId = reader.readShort();
        if (g instanceof Sprite) {
            ((Sprite) g).frame = reader.readShort();
        }
        glyph = g;
    }
}
