/*
 * A plain mutable pair of width and height ints, unchecked.
 */
package mojo;

public final class Extent {
	public int width, height;
}
