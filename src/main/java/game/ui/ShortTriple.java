/*
 * Mutable holder for three short values, with no behaviour of its own.
 */
package game.ui;

public final class ShortTriple {
	public short a;
	public short b;
	public short c;
}
