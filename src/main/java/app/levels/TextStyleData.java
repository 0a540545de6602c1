package app.levels;

import app.draw.ByteBuffer;

import game.ui.TileMap;

import mojo.Base;
import mojo.DataReader;

/**
 * One campaign level as GameActivity.readDatum reads it: a index, b map-marker object id (0: no
 * button), c chapter, d, e player side, f fixed player layout, g/h and j/k optional values, i the
 * opponent layout (name and description), l..o what a won battle gives, stored XOR v (l score,
 * m credits, n XP, o the catalog id of a perk, 0 for none), p the fortress layout it gives the
 * first time, q intro script, r end script, s and t further scripts, u named strings, v the random
 * XOR key.
 */
public final class TextStyleData {
	public short a, b, c, d, e;
	public TileMap f, i, p;
	public int g, h, j, k, l, m, n, o, v;
	public ByteBuffer q, r, s, t;
	public StringPool u;

	/**
	 * A script: short count, then per entry bits(3) type, bits(2) platform mask, the text, a
	 * presence bit and the two overlay colours. The buffer's capacity is the mask of the types in
	 * it.
	 */
	public static ByteBuffer readStyles( DataReader r ) {
		int count = r.readShort();
		StyleEntry[] list = new StyleEntry[count];
		ByteBuffer buf = new ByteBuffer( 0 );
		buf.data = list;
		buf.capacity = 0;
		for( int i = 0; i < count; i++ ) {
			StyleEntry e = new StyleEntry();
			e.bit = r.readBits( 3 );
			e.index = r.readBits( 2 );
			e.text = Base.NLS( r.readString() );
			if( r.readBit() ) {
				e.primary = r.readInt();
				e.secondary = r.readInt();
			}
			buf.capacity |= 1 << e.bit;
			list[i] = e;
		}
		return buf;
	}
}
