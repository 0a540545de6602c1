package app.text;

import app.draw.CharBuilder;

import app.render.TileSet;

import game.GameApp;

import mojo.AssetFile;
import mojo.Assets;
import mojo.DataReader;
import mojo.Extent;
import mojo.Platform;
import mojo.PoolableObject;

public abstract class Font extends PoolableObject {
	public static Font[] fonts;
	public static TileSet cachedFont;

	/**
	 * All font objects are created from their type ids before any of them reads its data.
	 */
	public static void loadFonts() {
		AssetFile asset = Assets.get( 4098 );
		cachedFont = TileSet.findByName( "font" );
		if( cachedFont != null ) {
			cachedFont.loadTextures();
		}
		DataReader r = Platform.openReader( asset );
		int count = r.readShort();
		fonts = new Font[count];

		GameApp app = GameApp.instance;
		for( int i = 0; i < count; i++ ) {
			int type = r.readShort();
			fonts[i] = (Font)app.createObjectForType( type );
		}

		r.bitPosition = 0;
		r.bitWords = r.readIntArray();
		for( int i = 0; i < count; i++ ) {
			fonts[i].readDatum( r );
		}
		r.data = null;
	}
	/**
	 * Characters below this code are joined into words while wrapping. Characters at or above it
	 * break on their own.
	 */
	public int wrapWidth = 512;

	public abstract TextLabel createState();

	public abstract int lineHeight();

	public abstract int lastLineTrim();

	public abstract int emptyLineAdvance();

	public static final Extent sizeResult = new Extent();

	/**
	 * Returns the shared sizeResult, which the next call overwrites. Each non-empty line ending in
	 * a newline adds lineHeight, and each empty line adds emptyLineAdvance. The last line adds
	 * lineHeight - lastLineTrim. For "ab\n\ncd" that is lineHeight + emptyLineAdvance + lineHeight
	 * - lastLineTrim.
	 */
	public final Extent measure( char[] chars, int length ) {
		int rowHeight = this.lineHeight();
		int trim = this.lastLineTrim();
		int emptyRowH = this.emptyLineAdvance();
		int height = 0;
		int width = 0;
		int spanCount = 0;

		for( int i = 0; i < length; i++ ) {
			if( chars[i] == 10 ) {
				if( i > spanCount ) {
					height += rowHeight;
					int w = this.measureChars( chars, spanCount, i - spanCount );
					width = Math.max( width, w );
				} else {
					height += emptyRowH;
				}
				spanCount = i + 1;
			}
		}

		if( length > spanCount ) {
			height += rowHeight - trim;
			int w = this.measureChars( chars, spanCount, length - spanCount );
			width = Math.max( width, w );
		}

		Extent result = sizeResult;
		result.width = width;
		result.height = height;
		return result;
	}

	public static final CharBuilder builder = new CharBuilder( 128 );

	/**
	 * Uses the shared builder, so this must not be nested with another builder user.
	 */
	public int measureString( String str ) {
		CharBuilder cb = builder;
		cb.length = 0;
		cb.appendString( str );
		return this.measureChars( cb.buffer, 0, cb.length );
	}

	public abstract int measureChars( char[] chars, int start, int count );

	/**
	 * The text, or its longest start that fits maxWidth with "..." after it.
	 */
	public final String truncate( int maxWidth, String text ) {
		if( measureString( text ) <= maxWidth ) return text;
		int n = text.length();
		while( n > 0 && measureString( text.substring( 0, n ) + "..." ) > maxWidth ) n--;
		return text.substring( 0, n ) + "...";
	}

	public abstract boolean accepts( TextLabel label );

	public final String wrapText( int maxWidth, String text ) {
		int len = text.length();
		char[] buf = new char[len * 2];
		int outIdx = 0;
		int srcIdx = 0;
		boolean lineHasCodes = false;
		int lineStart = 0;

		while( true ) {
			boolean needsSpace = false;
			boolean wordHasCodes = false;

			// skip whitespace, keeping newlines and \f colour codes
			while( srcIdx < len ) {
				char ch = text.charAt( srcIdx );
				if( ch > ' ' && ch != '\u200b' ) break;

				needsSpace |= ch == ' ';
				int next = srcIdx + 1;
				if( ch == '\n' ) {
					// A space before the newline does not carry over to the next line.
					needsSpace = false;
					lineStart = outIdx + 1;
					buf[outIdx] = '\n';
					outIdx = lineStart;
				} else if( ch == '\f' ) {
					buf[outIdx] = '\f';
					// \f and its colour index are copied as a pair. A \f at the very end throws.
					buf[outIdx + 1] = text.charAt( next );
					outIdx += 2;
					srcIdx += 2;
					wordHasCodes = true;
					continue;
				}
				srcIdx = next;
			}

			if( srcIdx >= len ) {
				return new String( buf, 0, outIdx );
			}

			// scan to the word end: a hyphen ends the word, whitespace and other
			// characters from wrapWidth on start a new one unless listed below
			int wordEnd = srcIdx + 1;
			while( wordEnd < len ) {
				char ch = text.charAt( wordEnd );
				if( ch == '\f' ) {
					wordEnd += 2;
					wordHasCodes = true;
					continue;
				}
				int stop;
				if( ch > ' ' && ch != '\u200b' ) {
					if( ch == '-' ) {
						stop = 1;
					} else if( ch < this.wrapWidth
							|| "\u3001\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035"
							.indexOf( ch ) != -1 ) {
						stop = -1;
					} else {
						stop = 0;
					}
				} else {
					stop = 0;
				}
				if( stop != -1 ) {
					wordEnd += stop;
					break;
				}
				wordEnd++;
			}

			int prefixStart;
			if( needsSpace ) {
				prefixStart = outIdx + 1;
				buf[outIdx] = ' ';
			} else {
				prefixStart = outIdx;
			}

			text.getChars( srcIdx, wordEnd, buf, prefixStart );
			int wordLen = wordEnd - srcIdx;
			int end = prefixStart + wordLen;

			// measure the current line, without \f sequences if there are any
			int span;
			if( !lineHasCodes && !wordHasCodes ) {
				span = this.measureChars( buf, lineStart, end - lineStart );
			} else {
				int count = end - lineStart;
				CharBuilder cb = builder;
				cb.length = 0;
				cb.ensureCapacity( count );
				cb.length = count;
				char[] cbBuf = cb.buffer;
				int copyEnd = count + lineStart;
				int prevLen = 0;
				for( int j = lineStart; j < copyEnd; j++ ) {
					char c = buf[j];
					if( c == '\f' ) {
						// The colour pair adds no width.
						j++; // skip the colour index too
					} else {
						cbBuf[prevLen++] = c;
					}
				}
				cb.ensureCapacity( prevLen );
				cb.length = prevLen;
				span = this.measureChars( cb.buffer, 0, prevLen );
			}

			if( span > maxWidth ) {
				// doesn't fit: put the word on a new line without the leading space
				if( lineStart != outIdx ) {
					lineStart = outIdx + 1;
					buf[outIdx] = '\n';
					outIdx = lineStart;
				} else {
					// First on its line: the line starts at this word, so the next word breaks.
					lineStart = outIdx;
				}
				text.getChars( srcIdx, wordEnd, buf, outIdx );
				outIdx += wordLen;
				lineHasCodes = false;
			} else {
				outIdx = end;
			}
			srcIdx = wordEnd;
			lineHasCodes |= wordHasCodes;
		}
	}
}
