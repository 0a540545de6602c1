/*
 * Chain entry pairing a hash and two integer keys with a value and next link.
 */
package game.ui;

public final class HashNode {
	public int hash;
	public Object value;
	public Object next;
	public int keyA;
	public int keyB;
}
