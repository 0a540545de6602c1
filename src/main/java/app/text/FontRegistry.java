/*
 * Reads either font tables or tile maps into children, depending on kind. For kind 0 it also sets
 * the static activeTable, which findFont then searches to map a flag to a loaded font.
 */
package app.text;

import app.runtime.RuntimeBase;

import game.ui.TileMap;

import mojo.DataReader;
import mojo.PoolableObject;

public final class FontRegistry extends PoolableObject {
	public final int kind;
	public PoolableObject[] children;
	public static FontLookup activeTable;

	public FontRegistry( int kind ) {
		this.kind = kind;
	}

	/**
	 * Returns the entry of Font.fonts named by the value of the first entry whose flag equals
	 * flag, or null when no table is active or no entry matches.
	 */
	public static Font findFont( int flag ) {
		FontLookup t = activeTable;
		if( t == null ) return null;
		int n = t.values.length;
		for( int i = 0; i < n; i++ ) {
			if( t.flags[i] == flag ) {
				return Font.fonts[t.values[i]];
			}
		}
		return null;
	}

	@Override
	public final void readDatum( DataReader reader ) {
		switch( this.kind ) {
		case 0 -> {
			int n = reader.readShort();
			this.children = new FontLookup[n];
			for( int i = 0; i < n; i++ ) {
				FontLookup lu = new FontLookup();
				lu.readDatum( reader );
				((FontLookup[])this.children)[i] = lu;
			}
			// pick the first table without languages or with the current one
			String curLang = RuntimeBase.cachedString;
			// Tables are tried in order; the first with no names, or with the current language
			// among its names, wins, and if none does, activeTable keeps its previous value.
			for( int i = 0; i < ((FontLookup[])this.children).length; i++ ) {
				FontLookup lu = ((FontLookup[])this.children)[i];
				if( lu.names.length == 0 ) {
					activeTable = lu;
					return;
				}
				for( int j = 0; j < lu.names.length; j++ ) {
					if( curLang.equals( lu.names[j] ) ) {
						activeTable = lu;
						return;
					}
				}
			}
		}
		default -> {
			int n = reader.readShort();
			this.children = new TileMap[n];
			for( int i = 0; i < this.children.length; i++ ) {
				this.children[i] = (TileMap)reader.readObject();
			}
		}
		}
	}
}
