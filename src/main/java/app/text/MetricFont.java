/*
 * Lays out text by font metrics for LineState labels: readDatum picks per-language metrics from
 * the asset stream, and updateLinesCache splits text into lines and colour-coded spans. A span is
 * four ints (start, end, width, colour group) in lineRecords, counted by spanCount. A line is four
 * ints (start, end, width, span count) in spanRecords, counted by recordCount. layoutLine fills
 * both arrays and returns its colour group and width packed into one int, which updateLinesCache
 * unpacks to carry the group forward and to track the widest line and total height.
 */
package app.text;

import app.runtime.RuntimeBase;

import mojo.DataReader;
import mojo.DefaultMetricFont;
import mojo.Platform;

import net.hexage.redcon.MainActivity;

public abstract class MetricFont extends Font {
	public int lineSpacing;
	public int totalHeight;
	public int baseline;
	public int topOffset;
	public int bottomOffset;
	public int sideBearing;
	public int advance;
	public int maxLineWidth;
	public int[] spanRecords;
	public int recordCount;
	public int[] lineRecords;
	public int spanCount;

	@Override
	public final TextLabel createState() {
		LineState s = new LineState();
		s.metricFont = this;
		s.sourceFont = this;
		return s;
	}

	@Override
	public final boolean accepts( TextLabel label ) {
		return label instanceof LineState;
	}

	/**
	 * Growth doubles the array once per call, so lineRecords must already hold a positive multiple
	 * of four ints before the first call.
	 */
	public final void addSpan( int fStart, int fEnd, int w, int groupId ) {
		int idx = this.spanCount++ * 4;
		if( idx >= this.lineRecords.length ) {
			int[] tmp = new int[this.lineRecords.length * 2];
			MainActivity activity = Platform.activity;
			System.arraycopy( this.lineRecords, 0, tmp, 0, this.lineRecords.length );
			this.lineRecords = tmp;
		}
		this.lineRecords[idx] = fStart;
		this.lineRecords[idx + 1] = fEnd;
		this.lineRecords[idx + 2] = w;
		this.lineRecords[idx + 3] = groupId;
	}

	@Override
	public final void readDatum( DataReader reader ) {
		String curLang = RuntimeBase.cachedString;
		// Line spacing is always present; baseline and side bearing default to 0, and top, bottom
		// and advance to 100, unless the mask below says a value follows.
		int ls = reader.readUnsignedByte();
		int bl = 0;
		int tp = 100;
		int bt = 100;
		int hoff = 0;
		int adv = 100;

		// The shift by one makes (flags >> 1 & 1) test the first read bit, which selects baseline;
		// the next bits select top, bottom, side bearing and advance. Baseline is read signed, the
		// rest unsigned.
		int flags = reader.readBits( 5 ) << 1;
		if( (flags >> 1 & 1) != 0 ) bl = reader.readByte();
		if( (flags >> 2 & 1) != 0 ) tp = reader.readUnsignedByte();
		if( (flags >> 3 & 1) != 0 ) bt = reader.readUnsignedByte();
		if( (flags >> 4 & 1) != 0 ) hoff = reader.readUnsignedByte();
		if( (flags >> 5 & 1) != 0 ) adv = reader.readUnsignedByte();

		int entryCount = reader.readShort();
		int defLs = ls;
		int defBl = bl;
		int defTp = tp;
		int defBt = bt;
		int defHoff = hoff;
		int defAdv = adv;

		// per-language overrides; the first matching entry wins
		for( int i = 0; i < entryCount; i++ ) {
			// Seven bits per entry: the first says a language string follows, the others select
			// line spacing, baseline, top, bottom, side bearing and advance; unset values fall
			// back to the defaults, not to the previous entry.
			flags = reader.readBits( 7 ) << 1;

			String lang = null;
			if( (flags >> 1 & 1) != 0 ) lang = reader.readString();

			if( (flags >> 2 & 1) != 0 ) ls = reader.readUnsignedByte(); else ls = defLs;
			if( (flags >> 3 & 1) != 0 ) bl = reader.readByte(); else bl = defBl;
			if( (flags >> 4 & 1) != 0 ) tp = reader.readUnsignedByte(); else tp = defTp;
			if( (flags >> 5 & 1) != 0 ) bt = reader.readUnsignedByte(); else bt = defBt;
			if( (flags >> 6 & 1) != 0 ) hoff = reader.readUnsignedByte(); else hoff = defHoff;
			if( (flags >> 7 & 1) == 0 ) adv = defAdv; else adv = reader.readUnsignedByte();

			// An entry with no language matches everywhere. Once a match leaves lineSpacing
			// positive, later entries are still read but ignored.
			if( this.lineSpacing <= 0 && (lang == null || Platform.languageMatches( curLang, lang )) ) {
				this.lineSpacing = ls;
				this.baseline = bl;
				this.topOffset = tp;
				this.bottomOffset = bt;
				this.sideBearing = hoff;
				this.advance = adv;
			}
		}

		// Reached when no entry matched or the matching entry had line spacing 0; the defaults
		// then replace all six fields.
		if( this.lineSpacing == 0 ) {
			this.lineSpacing = defLs;
			this.baseline = defBl;
			this.topOffset = defTp;
			this.bottomOffset = defBt;
			this.sideBearing = defHoff;
			this.advance = defAdv;
		}

		// With wrapWidth at Integer.MAX_VALUE, Font.wrapText keeps every visible character in the
		// current word, so lines break only at whitespace, zero-width spaces and after hyphens.
		if( "ko".equals( curLang ) || "ru".equals( curLang ) ) {
			this.wrapWidth = Integer.MAX_VALUE;
		}
	}

	/**
	 * Same growth rule as addSpan, applied to spanRecords and recordCount.
	 */
	public final void addLine( int fStart, int fEnd, int w, int spanCountParam ) {
		int idx = this.recordCount++ * 4;
		if( idx >= this.spanRecords.length ) {
			int[] tmp = new int[this.spanRecords.length * 2];
			MainActivity activity = Platform.activity;
			System.arraycopy( this.spanRecords, 0, tmp, 0, this.spanRecords.length );
			this.spanRecords = tmp;
		}
		this.spanRecords[idx] = fStart;
		this.spanRecords[idx + 1] = fEnd;
		this.spanRecords[idx + 2] = w;
		this.spanRecords[idx + 3] = spanCountParam;
	}

	/**
	 * Without colours the whole line becomes one span in the incoming group, and the loop is
	 * skipped because pos already equals fEnd. With colours, each \f and its digit start a new
	 * span in a new group, and empty runs between codes add no span. Example: "ab\f2cd" with group
	 * 0 gives span "ab" in group 0 and span "cd" in group 2, and returns 2 << 16 | total width.
	 */
	public final int layoutLine( boolean hasColors, char[] chars, int f, int fEnd, int groupId ) {
		int w = 0;
		int sc = 0;
		int pos;
		if( !hasColors ) {
			w = this.measureChars( chars, f, fEnd - f );
			this.addSpan( f, fEnd, w, groupId );
			pos = fEnd;
			sc = 1;
		} else {
			pos = f;
		}

		// split the line at \f colour codes
		while( pos < fEnd ) {
			int lbrack = -1;
			for( int i = pos; i < fEnd; i++ ) {
				if( 12 == chars[i] ) {
					lbrack = i;
					break;
				}
			}
			if( lbrack != -1 ) {
				if( lbrack > pos ) {
					int segW = this.measureChars( chars, pos, lbrack - pos );
					this.addSpan( pos, lbrack, segW, groupId );
					w += segW;
					++sc;
				}
				// The character after \f is a digit whose value becomes the group, so '3' gives
				// group 3; neither character is part of any span.
				groupId = chars[lbrack + 1] - 48;
				pos = lbrack + 2;
			} else {
				int segW = this.measureChars( chars, pos, fEnd - pos );
				this.addSpan( pos, fEnd, segW, groupId );
				w += segW;
				++sc;
				break;
			}
		}
		this.addLine( f, fEnd, w, sc );
		return groupId << 16 | w;
	}

	/**
	 * Resets both record counts so they hold only this text. The colour group carries over across
	 * lines. This is only valid when this object is a DefaultMetricFont.
	 */
	public void updateLinesCache( LineState st, char[] chars, int f, int t ) {
		((DefaultMetricFont)this).ensureMetrics();
		// Row advance, side bearing and empty-row advance are read from DefaultMetricFont after
		// ensureMetrics; side bearing is subtracted once from the total height at the end.
		int rowSpacing = ((DefaultMetricFont)this).rowAdvance;
		((DefaultMetricFont)this).ensureMetrics();
		int bt = ((DefaultMetricFont)this).sideBearing;
		((DefaultMetricFont)this).ensureMetrics();
		int emptyLine = ((DefaultMetricFont)this).emptyRowAdvance;

		// Lines are split at colour codes only when the label has a colour table; otherwise each
		// line is one span.
		boolean hasColors = st.colors != null;
		int groupId = 0;
		int maxW = 0;
		int totalH = 0;
		this.spanCount = 0;
		this.recordCount = 0;

		int end = f + t;
		for( int i = f; i < end; i++ ) {
			if( chars[i] == 10 ) {
				if( i > f ) {
					int packed = this.layoutLine( hasColors, chars, f, i, groupId );
					// The group that ends one line starts the next, so a colour code stays in
					// effect across a newline.
					groupId = packed >> 16 & 255;
					int w = packed & 65535;
					maxW = Math.max( maxW, w );
					totalH += rowSpacing;
				} else {
					// An empty line gets a zero-width line record with no spans and advances by
					// the empty-row height.
					this.addLine( f, i, 0, 0 );
					totalH += emptyLine;
				}
				f = i + 1;
			}
		}

		// Text after the last newline forms the final line; a trailing newline adds no extra row.
		if( end > f ) {
			int packed = this.layoutLine( hasColors, chars, f, end, groupId );
			int w = packed & '\uffff';
			maxW = Math.max( maxW, w );
			totalH += rowSpacing;
		}

		// For "ab\n\ncd" this gives rowSpacing + emptyLine + rowSpacing - side bearing.
		totalH -= bt;
		this.maxLineWidth = maxW;
		this.totalHeight = totalH;
	}
}
