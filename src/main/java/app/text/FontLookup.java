/*
 * Holds one font table: language names, then a count and that many pairs of a font index in values
 * and a flag byte in flags.
 */
package app.text;

import mojo.DataReader;
import mojo.PoolableObject;

public final class FontLookup extends PoolableObject {
	public String[] names;
	public short[] values;
	public byte[] flags;

	@Override
	public final void readDatum( DataReader reader ) {
		this.names = reader.readStringArray();
		int n = reader.readShort();
		this.values = new short[n];
		this.flags = new byte[n];
		for( int i = 0; i < n; i++ ) {
			this.values[i] = (short)reader.readShort();
			this.flags[i] = (byte)reader.readByte();
		}
	}
}
