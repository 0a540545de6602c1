/*
 * Builds text in a growable char array without intermediate strings: every append first calls
 * ensureCapacity, copies characters in at position length, then advances length. The buffer and
 * length fields are public, so callers such as TextUtil may copy into buffer or reset length
 * themselves. equals and hashCode look only at the first length characters, so two builders with
 * different capacities but the same text are equal and hash alike.
 */
package app.draw;

import mojo.Base;

public final class CharBuilder extends Base {
	public CharBuilder() {
		this(16);
	}

	public CharBuilder(int capacity) {
		buffer = new char[capacity];
	}

	public void appendObject(Object obj) {
		String str = obj == null ? "null" : obj.toString();
		appendRange(str, 0, str.length());
	}

	public void appendRange(String str, int start, int end) {
		int count = end - start;
		// Capacity must be grown before getChars, which would throw if the characters did not fit
		// past length.
		ensureCapacity(length + count);
		str.getChars(start, end, buffer, length);
		length += count;
	}

	public void appendChars(char[] src, int offset, int count) {
		ensureCapacity(length + count);
		System.arraycopy(src, offset, buffer, length, count);
		length += count;
	}

	public void appendChar(char ch) {
		ensureCapacity(length + 1);
		buffer[length++] = ch;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CharBuilder)) {
			return false;
		}
		CharBuilder cb = (CharBuilder) other;
		int len = length;
		if (len != cb.length) {
			return false;
		}
		char[] a = buffer;
		char[] b = cb.buffer;
		for (int i = 0; i < len; ++i) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public void appendInt(int value) {
		char[] digits = DigitTables.digits;
		// Zero and negative values are handled here so that the digit loop below only sees
		// positive numbers.
		if (value <= 0) {
			// Negating this value overflows back to itself, so its text is appended as a literal
			// instead.
			if (value == Integer.MIN_VALUE) {
				appendObject("-2147483648");
				return;
			}
			if (value == 0) {
				appendChar('0');
				return;
			}
			value = -value;
			appendChar('-');
		}
		int[] powers = DigitTables.powersOfTen;
		int idx = 1;
		// idx stops at the first table entry the value is below, capped at 10; the countdown loop
		// then emits one digit per entry by dividing out each power and keeping the remainder.
		while (idx < 10 && value >= powers[idx]) {
			++idx;
		}
		while (--idx >= 0) {
			int divisor = powers[idx];
			int quotient = value / divisor;
			value -= quotient * divisor;
			appendChar(digits[quotient]);
		}
	}

	public void ensureCapacity(int capacity) {
		int old = buffer.length;
		if (capacity > old) {
			// Growth is at least double plus two: with capacity 16 and a need of 20, the new array
			// has max(20, 34) = 34 slots.
			int newCapacity = Math.max(capacity, old * 2 + 2);
			char[] newBuf = new char[newCapacity];
			System.arraycopy(buffer, 0, newBuf, 0, length);
			buffer = newBuf;
		}
	}

	// Appends the template with every "$1" replaced by the value.
	public void appendWithPlaceholder(String template, String value) {
		int idx = template.indexOf("$1", 0);
		if (idx == -1) {
			appendObject(template);
			return;
		}
		int start = 0;
		int base = length;
		// Pre-grows only for the template's own text; each inserted value still grows the buffer
		// through appendObject.
		ensureCapacity(base + template.length());
		while (idx != -1) {
			appendRange(template, start, idx);
			appendObject(value);
			// Skips the two placeholder characters: "a$1b" with "x" appends "a", then "x", sets
			// start to 3, and the tail "b" is appended after the loop.
			start = idx + 2;
			idx = template.indexOf("$1", start);
		}
		int end = template.length();
		if (start < end) {
			appendRange(template, start, end);
		}
	}

	// FNV-1a hash over the used characters.
	@Override
	public int hashCode() {
		char[] buf = buffer;
		int len = length;
		int hash = 0x811c9dc5;
		for (int i = 0; i < len; i++) {
			hash ^= buf[i];
			hash *= 0x01000193;
		}
		return hash;
	}

	/** The float as Java prints it, e.g. 0.6. */
	public void appendFloat(float value) {
		appendString(String.valueOf(value));
	}

	public void appendString(String str) {
		if (str == null) {
			str = "null";
		}
		appendRange(str, 0, str.length());
	}

	/**
	 * Capacity can exceed length; characters past length are leftovers and are ignored by equals,
	 * hashCode and toString.
	 */
	public char[] buffer;
	/**
	 * Number of used characters; setting it to 0 empties the builder while keeping the array.
	 */
	public int length;

	@Override
	public String toString() {
		return new String(buffer, 0, length);
	}
}
