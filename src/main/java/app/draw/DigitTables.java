/*
 * Tables for writing decimal numbers: digit characters and int powers of ten.
 */
package app.draw;

final class DigitTables {
	static final char[] digits = "0123456789".toCharArray();
	/**
	 * Stops at 10^9, the largest power of ten an int can hold.
	 */
	static final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
}
