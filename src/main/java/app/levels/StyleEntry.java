package app.levels;

/**
 * One entry of a story or tutorial script: its text, its type (bit, 0..4: the icon and whether it
 * can be masked out), the platforms it is for (index: bit 0 touch, bit 1 other) and the colours
 * of the icon's two overlay layers (0 for none).
 */
public final class StyleEntry {
	public String text;
	public int bit;
	public int index;
	public int primary, secondary;
}
