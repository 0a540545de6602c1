/*
 * Static text helpers: membership in a comma-separated list, integers with thousands separators,
 * and a blank check. appendWithCommas formats digits in the shared scratchBuilder and resets it on
 * each call, so its contents do not persist between calls.
 */
package app.draw;

public abstract class TextUtil {

	public static final CharBuilder scratchBuilder = new CharBuilder(32);

	// Checks whether the target substring is one of the comma-separated entries of the list.
	public static boolean listContains(int targetOffset, int targetLength, String list, String target) {
		if (list == null) {
			return false;
		}
		int listLen = list.length();
		if (listLen == 0) {
			return false;
		}
		int pos = 0;
		while (pos < listLen) {
			int comma = list.indexOf(',', pos);
			int next = comma == -1 ? listLen : comma;
			// The lengths are compared before the region, so target "ab" does not match the entry
			// "abc".
			if (next - pos == targetLength && list.regionMatches(pos, target, targetOffset, targetLength)) {
				return true;
			}
			pos = next + 1;
		}
		return false;
	}

	public static void appendWithCommas(CharBuilder builder, int value) {
		// Magnitudes below 1000 need no separator.
		if (Math.abs(value) < 1000) {
			builder.appendInt(value);
			return;
		}
		CharBuilder temp = scratchBuilder;
		temp.length = 0;
		temp.appendInt(value);
		int len = temp.length;
		// Counts the digits minus one, without the sign, divided by 3. For -1234567, len is 8,
		// groups is (8 - 2) / 3 = 2 and chunk is 2, which gives "-1", ",234", ",567".
		int groups = (value >= 0 ? len - 1 : len - 2) / 3;
		int chunk = len - groups * 3;
		builder.ensureCapacity(builder.length + chunk);
		System.arraycopy(temp.buffer, 0, builder.buffer, builder.length, chunk);
		builder.length += chunk;
		int src = chunk;
		for (int i = 0; i < groups; ++i) {
			builder.appendChar(',');
			int dst = src + 3;
			int size = dst - src;
			builder.ensureCapacity(builder.length + size);
			System.arraycopy(temp.buffer, src, builder.buffer, builder.length, size);
			builder.length += size;
			src = dst;
		}
	}

	public static boolean isBlank(String s) {
		if (s == null) {
			return true;
		}
		int len = s.length();
		for (int i = 0; i < len; ++i) {
			// Every character at or below the space, control characters included, counts as blank.
			if ((int) s.charAt(i) > ' ') {
				return false;
			}
		}
		return true;
	}
}
