/*
 * Looks up groups of strings through stringInfo: the low 16 bits give a group's first index in
 * strings and bits 16 to 23 its size. Each entry is translated through NLS on first use, and
 * loadedFlags marks it with one bit per string.
 */
package app.screen;

import mojo.Base;

public abstract class StringTable extends Base {
	public static int[] loadedFlags;
	public static String[] strings;
	public static int[] stringInfo;	
	
	public static String[] getStrings(final int i) {
		final int len = (stringInfo[i] >> 16) & 0xff;
		String[] result = new String[len];

		for (int j = 0; j < len; j++) {
			result[j] = getString(i, j);
		}
		return result;
	}	
	public static String getString(final int idx, final int idx2) {
		int i1 = (stringInfo[idx] & 0xFFFF) + idx2;
		String s = strings[i1];
		// Bit i1 mod 32 of word i1 / 32 marks a translated string; index 70 uses bit 6 of word 2.
		int i2 = i1 & 0x1f;
		int i3 = i1 >> 5;
		
		// each string is translated once, on first use
		if ((loadedFlags[i3] >> i2 & 0x1) == 0) {			
			s = NLS(s);			
			strings[i1] = s;			
			loadedFlags[i3] |= 1 << i2;			
		}
		return s;		
	}

}
