package app.text;

import app.draw.CharBuilder;
import app.render.TileSet;

import mojo.DataReader;
import mojo.GeometryData;
import mojo.Texture;

/**
 * A bitmap font whose glyphs come from the shared tile set. Besides the basic Latin
 * letters it can map accented Latin and Cyrillic letters, and it supports kerning pairs.
 */
public final class FontLayout extends Font
{
    /** Shared default size. */
	public static int defaultSize;

    /** Shared geometry buffer. */
    public static GeometryData sharedGeometry;

    /** Character classes: 1 digits, 2 lowercase, 4 uppercase, 8 Latin with Cyrillic, 0x10 accented letters. */
    public int flags;

    /** Additional characters that have glyphs. */
    public String extraChars;

    public int ascent;

    public int lineGap;

    /** Added before every glyph. */
    public int letterSpacing;

    /** The advance of a space. */
    public int lineSpacing;

    /** Extra padding for an uppercase glyph that follows a space after an uppercase glyph. */
    public int wordSpacing;

    public int leading;

    public int emptyLineAdvance;

    public int descent;

    public int altLeading;

    public int altSpacing;

    /** Two entries per glyph; the second one indexes the tile set's cell data. */
    public short[] glyphIndex;

    /** All characters that have glyphs, in glyph order. */
    public String charset;

    /** End of the uppercase glyphs in {@link #charset}. */
    public int capitalEnd;

    /** End of the plain glyphs in {@link #charset}. */
    public int lowerEnd;

    /** End of the accented uppercase letters in {@link #charset}. */
    public int accentEnd;

    /** The larger of {@link #ascent} and {@link #descent}. */
    public int maxAscent;

    public int lineHeight;

    /** Lowercase letters that may be replaced by the uppercase letter at the same position in {@link #upperAlphabet}. */
    public String lowerAlphabet;

    public String upperAlphabet;

    public Texture texture;

    public int textureWidth;

    public int textureHeight;

    /** Cell data of the shared tile set, four entries per cell. */
    public short[] advanceTable;

    /** First left glyph of the kerning table, or {@link Integer#MAX_VALUE} without one. */
    public int kernStart;

    /** Last left glyph of the kerning table. */
    public int kernEnd;

    /** Per left glyph: pair count in the high byte, offset into {@link #kernPairs} in the low byte. */
    public short[] kernIndex;

    /** Kerning pairs: the amount in the high byte, the right glyph in the low byte. */
    public short[] kernPairs;

	@Override
    public final TextLabel createState()
    {
        // The texture of the first glyph's sheet is used for all glyphs, so readDatum must run
        // first.
        if (texture == null)
            {
		        TileSet tiles = cachedFont;
				int glyphCode = (int) glyphIndex[1];
	            int sheetId = (int) tiles.pageOf[glyphCode];
    	        texture = tiles.textures[sheetId].texture;
				textureWidth = texture.width;
				textureHeight = texture.height;
			}

        TextMesh state = new TextMesh();
		state.font = this;
		return state;
	}

	@Override
	public final int lineHeight()
	{
        return lineHeight;
	}

	@Override
	public final int lastLineTrim()
	{
        return leading;
	}

	@Override
	public final int emptyLineAdvance()
	{
        return emptyLineAdvance;
	}

    /**
     * Measure the single-line extent of the given string.
     */
	@Override
	public final int measureString(String text)
	{
        int len = text.length();
        if (len == 0) return 0;

        // Cache the metrics in locals
        int advanceVector = lineSpacing;
        int wordAdvance = wordSpacing;
        int letterAdvance = letterSpacing;
        short[] cellData = advanceTable;
        // True only when uppercase glyphs exist and lowercase ones do not, so lowercase text is
        // drawn with uppercase glyphs.
        boolean laxCase = (flags & 6) == 4;

        int lineX = 0;
		int awaitSpace = 0;
		int prev = -1;
        for (int at = 0; at < len; at++)
        {
			char ch = text.charAt(at);
			// At the last position the increment simply ends the loop.
			if (ch == '\f')
			{
				// A form feed also skips the character after it
				at++;
				continue;
			}

			int code = lookupGlyph(ch, laxCase);
			if (code == -1) continue;

			if (code == -2)
			{
				// Space: after an uppercase glyph the next uppercase glyph gets padding
				lineX += advanceVector;
				// Setting prev to -1 below means no kerning pair spans a space. The padding is
				// only taken by the next uppercase glyph; otherwise the next space resets it.
				if (prev >= 0 && prev < capitalEnd) awaitSpace = wordAdvance;
				else awaitSpace = 0;
				prev = -1;
				continue;
			}

			// This drops the accent-mark index in the upper 16 bits, so an accented letter is
			// measured by its base glyph alone.
			code = code & 0xffff;

			int aw;
			if (code < capitalEnd && awaitSpace > 0)
			{
				aw = awaitSpace + letterAdvance;
				awaitSpace = 0;
			}
			else
				aw = letterAdvance;

			// The third of the four cell entries is used as the glyph's advance width.
			int advance = aw + cellData[glyphIndex[code * 2 + 1] * 4 + 2] + lineX;
			lineX = kernAdjust(prev, code) + advance;
			prev = code;
		}

        return lineX;
	}

    /**
     * Measure the single-line extent of the given characters.
     *
     * @param	buffer		The characters to measure.
     * @param	at			The offset into buffer to begin.
     * @param	length		The number of characters from AT to measure.
     */
	@Override
	public final int measureChars(char[] buffer, int at, int length)
	{
        if (length == 0) return 0;

		// Cache the metrics in locals
        int advanceVector = lineSpacing;
        int wordAdvance = wordSpacing;
        int letterAdvance = letterSpacing;
        short[] cellData = advanceTable;
        boolean laxCase = (flags & 6) == 4;

        int lineX = 0;
		int awaitSpace = 0;
		int prev = -1;
        for (int i = 0; i < length; i++)
        {
			// The caller must keep at + length within buffer.
			char ch = buffer[at + i];

            if (ch == '\f')
            {
            	// A form feed also skips the character after it
            	i++;
            	continue;
            }

			int code = lookupGlyph(ch, laxCase);

			if (code == -1) continue;

			if (code == -2)
			{
				// Space: after an uppercase glyph the next uppercase glyph gets padding
				lineX += advanceVector;
				if (prev >= 0 && prev < capitalEnd) awaitSpace = wordAdvance;
				else awaitSpace = 0;
				prev = -1;
				continue;
			}

			code &= 0xffff;

			int aw;
			if (code < capitalEnd && awaitSpace > 0)
			{
				aw = awaitSpace + letterAdvance;
				awaitSpace = 0;
			}
			else
				aw = letterAdvance;

			int advance = aw + cellData[glyphIndex[code * 2 + 1] * 4 + 2] + lineX;
			lineX = kernAdjust(prev, code) + advance;
			prev = code;
		}

        return lineX;
	}

	@Override
	public final boolean accepts(TextLabel state)
	{
		return state instanceof TextMesh;
	}

    /** Returns the kerning distance for a (left, right) glyph pair, or 0 if the pair has none. */
    public final int kernAdjust(int pair, int glyph)
	{
        int start = kernStart;
        // prev is -1 after a space or at the start. Since rangeL is never negative, -1 never
        // matches, and kernStart of Integer.MAX_VALUE rejects every pair.
        if (pair >= start && pair <= kernEnd)
        {
            int ml = kernIndex[pair - start];
            int length = ml >> Byte.SIZE;
            int offset = ml & 0xff;

            for (int i = 0; i < length; i++)
            {
                int el = kernPairs[offset + i];
                // The shift is signed, so the amount byte can be negative; the result is negated.
                int em = el >> Byte.SIZE;

                if ((el & 0xff) == glyph)
                    return -em;
            }
        }

        return 0;
	}

    /**
     * {@inheritDoc}<p>
     *
     * Reads the font metrics and kerning table and builds the character set.
     */
	@Override
	public final void readDatum(DataReader in)
	{
		// The shift makes bit n of the 7 read bits appear at bit n + 1 of the local, which shadows
		// the field.
		int flags = in.readBits(7) << 1;
		int color = in.readByte();

        // Mode 1 selects the Cyrillic alphabets
        if (color == 1) wrapWidth = Integer.MAX_VALUE;

        int digitsBit = -((flags >> 1) & 1),
            accentsBit = -((flags >> 2) & 1),
            lowerBit = -((flags >> 3) & 1),
            upperBit = -((flags >> 4) & 1),
            latinBit = -((flags >> 5) & 1);

        // The class bits are ORed into the field and are never cleared here.
        this.flags |= (digitsBit & 1) | (accentsBit & 0x10)
        			  | (lowerBit & 2) | (upperBit & 4)
        			  | (latinBit & 8);

        this.extraChars = in.readString();

        this.ascent = in.readShort();
        this.lineGap = in.readShort();
        this.letterSpacing = in.readByte();
        this.lineSpacing = in.readByte();
        this.wordSpacing = in.readByte();
        this.leading = in.readByte();
        this.emptyLineAdvance = in.readShort();

        if (((flags >> 6) & 1) != 0)
        {
            this.descent = in.readShort();
            this.altLeading = in.readByte();
            this.altSpacing = in.readByte();
        }

        this.maxAscent = Math.max(this.ascent, this.descent);
        // For example, ascent 10, descent 12, lineGap 2 and leading 3 give 12 + 2 + 3 = 17.
        this.lineHeight = this.maxAscent + this.lineGap + this.leading;

        // Parse kerning tables
        this.kernStart = Integer.MAX_VALUE;
        if (((flags >> 7) & 1) != 0)
        {
            int length = in.readShort();
			int pairCount = in.readShort();
			int range = in.readShort();
            int rangeL = (range >> Byte.SIZE) & 0xff;
			int rangeR = range & 0xff;

            int span = rangeR - rangeL + 1;

            // Pair count and offset for each left glyph
            short[] kernClusters = new short[span];

            int di = 0;
            for (int r = 0; r < pairCount; r++)
            {
                int wm2 = in.readShort();
                int rr = wm2 >> Byte.SIZE;

                 // Each index word holds the pair count in the high byte and the left glyph in the
                 // low byte. The stored offset is the running total of earlier counts.
                 kernClusters[(wm2 & 0xff) - rangeL] = (short) ((rr << Byte.SIZE) | di);

                di += rr;
			}

            // length counts the range word, the pair-count word and one index word per left glyph
            // before the pairs. For example, length 12 with 3 index words leaves 12 - 2 - 3 = 7
            // pairs.
            length -= 2;
            length -= pairCount;

            short[] kernPairs = new short[length];

            in.readShorts(kernPairs, 0, length);

            this.kernStart = rangeL;
            this.kernEnd = rangeR;
            this.kernIndex = kernClusters;
            this.kernPairs = kernPairs;
        }

        // Each glyph has two entries, so the stored count is doubled.
        int indexCount = in.readShort() * 2;
        in.readShorts(this.glyphIndex = new short[indexCount], 0, indexCount);

        String widthsA1 = "abcdefghijklmnopqrstuvwxyz\u00EB\u00E3\u00F5\u00E4\u00FC\u00F6\u0148\u00E1\u00E9\u00ED"
            	+ "\u00F3\u00FA\u00E0\u00E8\u00EC\u00F2\u00F9\u00E2\u00EA\u00EE\u00F4\u0171\u011B\u0161\u010D\u0159"
            	+ "\u0155\u017E\u00FD\u016F\u0148\u00F1\u010F\u0165\u013E\u013A\u017A\u015B\u0107\u0144\u017Ci"
            	+ "\u00EF\u00E3\u00F5\u00FB\u00E7\u0105\u0119\u0142\u015F\u0131\u0153";
        String widthsB1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00CB\u00C3\u00D5\u00C4\u00DC\u00D6\u0147\u00C1\u00C9\u00CD"
            	+ "\u00D3\u00DA\u00C0\u00C8\u00CC\u00D2\u00D9\u00C2\u00CA\u00CE\u00D4\u0170\u011A\u0160\u010C\u0158"
            	+ "\u0154\u017D\u00DD\u016E\u0147\u00D1\u010E\u0164\u013D\u0139\u0179\u015A\u0106\u0143\u017B\u0130"
            	+ "\u00CF\u00C3\u00D5\u00DB\u00C7\u0104\u0118\u0141\u015EI\u0152";

        // Cyrillic alphabets
        String widthsC1 = "\u0430\u0431\u0432\u0433\u0491\u0434\u0435\u0451\u0454\u0436\u0437\u0438\u0439\u0456\u0457\u043A"
	            + "\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F";
        String widthsD1 = "\u0410\u0411\u0412\u0413\u0490\u0414\u0415\u0401\u0404\u0416\u0417\u0418\u0419\u0406\u0407\u041A"
        		+ "\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F";

        this.lowerAlphabet = widthsA1;
        this.upperAlphabet = widthsB1;

		String lowerAlpha = "abcdefghijklmnopqrstuvwxyz",
				upperAlpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        if (color == 1)
        {
            lowerAlpha = widthsC1;
            upperAlpha = widthsD1;
            this.lowerAlphabet = widthsC1;
            this.upperAlphabet = widthsD1;

			// Latin letters may be cased as well
            if ((this.flags & 8) != 0)
			{
				this.lowerAlphabet += widthsA1.substring(0, 26);
				this.upperAlphabet += widthsB1.substring(0, 26);
			}
		}

        // Append order fixes glyph numbers. glyphIndex follows charset order, so reordering these
        // blocks shifts every later glyph.
        CharBuilder set = new CharBuilder();

        // Uppercase alphabet
        if ((this.flags & 4) != 0)
        {
            set.appendObject(upperAlpha);
            // This stays 0 without uppercase glyphs, and then no glyph gets word padding.
            this.capitalEnd = set.length;
		}

        // Lowercase alphabet
        if ((this.flags & 2) != 0)
            set.appendObject(lowerAlpha);

        // Basic Latin letters next to another alphabet
        if (color != 0 && (this.flags & 8) != 0)
        {
            if ((this.flags & 4) != 0)
				set.appendObject("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			if ((this.flags & 2) != 0)
				set.appendObject("abcdefghijklmnopqrstuvwxyz");
		}

        // Digits 0..9
        if ((this.flags & 1) != 0) set.appendObject(
        	"0123456789");

        set.appendObject(this.extraChars);
        // Indices below this mark are returned by lookupGlyph as they are. Accented letters come
        // after it.
        this.lowerEnd = set.length;

        // Accented letters, uppercase then lowercase
        if ((this.flags & 0x10) != 0)
        {
            if ((this.flags & 4) != 0)
                set.appendObject("\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u0130\u00cf\u00c3\u00d5\u00db\u011e");
            this.accentEnd = set.length;

            if ((this.flags & 2) != 0)
                set.appendObject("\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017ci\u00ef\u00e3\u00f5\u00fb\u011f");
        }

        this.charset = set.toString();
        this.advanceTable = cachedFont.cellData;
	}

    /**
     * Maps a character to its glyph.
     *
     * @return	-2 for a space, -1 for a character without a glyph, else the glyph index; for an
     * accented letter the index of its base letter, with a second index in the upper 16 bits.
     */
    public final int lookupGlyph(char ch, boolean laxCase)
	{
		if (ch != ' ' && ch != '\u00a0')
		{
			// The zero-width space has no glyph and no advance.
			if (ch == '\u200b') return -1;

			int res = charset.indexOf(ch);

			// With laxCase, a character not found, or found only past the uppercase glyphs, is
			// retried as the uppercase letter at the same position in upperAlphabet.
			if (laxCase && (res == -1 || res >= capitalEnd))
			{
				int v = lowerAlphabet.indexOf(ch);
				char q = v != -1 ? upperAlphabet.charAt(v) : ch;
				res = charset.indexOf(q);
			}

			if (res == -1) return -1;

			int plainEnd = lowerEnd;
	        if (res < plainEnd) return res;

	        int upperEnd = accentEnd;
	        int offset;
	        char base;
	        if (res < upperEnd)
	        {
				// The same offset indexes both the base-letter string and the digit string.
				// Uppercase accents count from lowerEnd and lowercase accents from accentEnd.
				offset = res - plainEnd;
				base = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIIAOUG".charAt(offset);
			}
			else
	        {
				offset = res - upperEnd;
				base = "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131\u0131aoug".charAt(offset);
			}

	        // Subtracting 48 turns the digit character into its value, so a digit d gives the
	        // glyph index lowerEnd + d. The result goes in the upper 16 bits beside the base glyph
	        // index.
	        int mark = "47744420000011111666652222020327221000008847762".charAt(offset) + lowerEnd - 48;
	        return charset.indexOf(base) | mark << 16;
		}

		return -2;
	}

    /**
     * Adds a textured quad for one glyph, mapping the given pixel rectangle of the texture.
     */
	public final void drawGlyph(GeometryData g, int letter, float x, float y, int col, int row, int charWidth, int charHeight, int border)
	{
		// createState must run first; until then the texture size is 0.
		int texWidth = textureWidth, texHeight = textureHeight;

        g.setQuad(letter,
				x , y ,
				x + charWidth,
				y + charHeight,
				col / (float) texWidth,			// s
				row / (float) texHeight,			// t
				(col + charWidth) / (float) texWidth,	// p
				(row + charHeight) / (float) texHeight,	// q
				border);
	}
}
