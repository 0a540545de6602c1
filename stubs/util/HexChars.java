package util;

/** Stand-in for a library hex table. */
public final class HexChars {
    public static final char[] digits = "0123456789abcdef".toCharArray();
}
