/*
 * Wraps a single mutable int id in a final class.
 */
package mojo;

public final class GlObject {
	public int id;
}
