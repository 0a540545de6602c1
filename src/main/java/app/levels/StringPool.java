package app.levels;

/**
 * Named string slots of one level: slot numbers (b), their strings (c) and a mask of the slots
 * set (d). NAMES keeps the latest string of every slot, so later levels reuse earlier ones.
 */
public final class StringPool {
	public static final String[] NAMES = new String[32];

	public byte[] b;
	public String[] c;
	public int d;
}
