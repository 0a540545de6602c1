/*
 * Builds and draws a textured quad mesh for one text label using a FontLayout. layoutText writes
 * one quad per glyph, or two for a base plus accent, into the shared FontLayout.sharedGeometry and
 * positions them by alignment, tab stops, kerning and spacing. It then sets width, height and
 * bounds and uploads the quads into a vertex buffer owned through allocator. draw binds the font
 * texture, index buffer and that vertex buffer and draws six vertices per quad; dispose releases
 * the buffer.
 */
package app.text;

import androidx.fragment.app.a0_2;

import app.draw.FragmentHolder;

import app.runtime.RuntimeBase;

import geom.Box;

import mojo.Drawable;
import mojo.Extent;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Texture;
import mojo.VertexBuffer;

public final class TextMesh extends TextLabel {
	/**
	 * Shared by every TextMesh as the host of its allocator; the first constructor creates it.
	 */
	public static a0_2 scratchPool;

	public FontLayout font;
	public final FragmentHolder allocator;
	public VertexBuffer vertexBuffer;
	public VertexBuffer indexBuffer;
	public int byteSize;
	public int capacity;
	public int vertexCount;
	public Texture pageData;

	public static final Box sharedBounds = new Box();

	public TextMesh() {
		if( scratchPool == null ) {
			a0_2 pool = new a0_2( 23 );
			Integer.numberOfTrailingZeros( RuntimeBase.nextPowerOfTwo( 16 ) );
			Integer.numberOfTrailingZeros( RuntimeBase.nextPowerOfTwo( 4096 ) );
			scratchPool = pool;
		}
		FragmentHolder holder = new FragmentHolder();
		holder.host = scratchPool;
		this.allocator = holder;
	}

	@Override
	public final void dispose() {
		// Zeroing capacity makes the next layout that has any quads allocate a new vertex buffer,
		// since the current one is released here.
		this.capacity = 0;
		FragmentHolder a = this.allocator;
		if( a.surface != null ){
			a.surface.release();
			a.surface = null;
		}
	}

	@Override
	public final void draw() {
		// Empty text binds and draws nothing.
		if( this.vertexCount == 0 ) return;
		Graphics.setColor( color );
		Graphics.currentShader = renderState;
		Graphics.bindTexture( pageData );
		Graphics.bindIndexBuffer( indexBuffer );
		Graphics.bindVertexBuffer( this.vertexBuffer, 0 );
		Graphics.drawArrays( 4, 0, this.vertexCount );
	}

	@Override
	public final void setFont( Font f ) {
		// Only FontLayout fonts can be set; any other Font fails the cast.
		this.font = (FontLayout)f;
		sourceFont = f;
	}

	@Override
	public final TextLabel layoutText( char[] chars, int charCount, int flags ) {
		// Empty text still runs the general path, which writes no quads, so vertexCount ends at 0.
		if( charCount == 0 ) {
			this.width = 0;
			this.height = 0;
			this.vertexCount = 0;
		}

		FontLayout f = this.font;
		// w is the advance for a character whose lookup returns -2, ptr is the pad that may follow
		// it, and curLetterSpace is added before a glyph that directly follows another glyph.
		int v = f.lineHeight;
		int w = f.lineSpacing;
		int ptr = f.wordSpacing;
		int curLetterSpace = f.letterSpacing;
		short[] uvTable = f.advanceTable;
		// True only when font flag 4 is set and flag 2 is clear; it is passed to lookupGlyph.
		boolean highBit = (f.flags & 6) == 4;
		int ascent = f.ascent + f.descent;

		// horizontal alignment: each line is offset against the widest one
		int lineRightEdge;
		int alignShift;
		int xPos;
		if( (flags & 0x12) != 0 ) {
			alignShift = (flags & 0x10) != 0 ? 1 : 0;
			Extent extent = f.measure( chars, charCount );
			// Only text measuring taller than ascent plus descent is aligned; otherwise xPos and
			// lineRightEdge stay 0, which also turns off the per-line alignment after each
			// newline.
			if( extent.height > ascent ) {
				lineRightEdge = extent.width;
				int i = 0;
				for( ; i < charCount; i++ ) {
					if( chars[i] == '\n' ) break;
				}
				int firstLineW = f.measureChars( chars, 0, i );
				xPos = lineRightEdge - firstLineW >> alignShift;
			} else {
				xPos = 0;
				lineRightEdge = 0;
			}
		} else {
			alignShift = 0;
			xPos = 0;
			lineRightEdge = 0;
		}

		int[] tabPtr = this.tabStops;
		int tabCount = tabPtr == null ? 0 : tabPtr.length;
		int[] colorPtr = this.colors;
		// Glyphs get colour -1 when there is no colour table, otherwise the table's first entry
		// until a \f code changes it.
		int curColor = colorPtr == null ? -1 : colorPtr[0];
		int baseline = f.ascent;
		// Fonts with flag 0x10 may emit two quads per character, a base and an accent, so twice
		// the room is reserved at four geometry units per quad.
		int maxCharCount = (f.flags & 0x10) != 0 ? charCount * 2 : charCount;
		int bufSize = 4 * maxCharCount;
		// The shared geometry only grows and is rounded up to a multiple of 128, so a need of 300
		// allocates 384.
		if( bufSize > FontLayout.defaultSize ) {
			if( FontLayout.sharedGeometry == null ) {
				FontLayout.sharedGeometry = new GeometryData();
			} else {
				FontLayout.sharedGeometry.reset();
			}
			bufSize = bufSize + 127 & -128;
			FontLayout.sharedGeometry.allocate( bufSize, 8338 );
			FontLayout.defaultSize = bufSize;
		}
		GeometryData geo = FontLayout.sharedGeometry;

		int minLeftX = xPos;
		int rightEdge = minLeftX;
		int prevChar = -1;
		int tabIndex = 0;
		int maxRightX = 0;
		int vertexOffset = 0;
		int geoWriteOffset = 0;
		int letterPad = 0;
		int pendingSpacing = 0;

		for( int i = 0; i < charCount; i++ ) {
			char ch = chars[i];
			if( ch == '\n' ) {
				// vertexOffset is set by a newline and cleared by any looked-up character, so a
				// newline that directly follows another advances by emptyLineAdvance instead of
				// the line height.
				baseline += vertexOffset != 0 ? f.emptyLineAdvance : v;
				// Each following line is placed against the widest line with the same shift,
				// measured up to its own newline.
				if( lineRightEdge != 0 ) {
					int lineStart = i + 1;
					int lineEnd = charCount;
					for( int k = lineStart; k < charCount; k++ ) {
						if( chars[k] == '\n' ) {
							lineEnd = k;
							break;
						}
					}
					int remaining = lineEnd - i - 1;
					int remW = f.measureChars( chars, lineStart, remaining );
					xPos = lineRightEdge - remW >> alignShift;
				} else {
					xPos = 0;
				}
				// minLeftX keeps the leftmost line start so that totalWidth covers every line.
				minLeftX = Math.min( minLeftX, xPos );
				vertexOffset = 1;
				prevChar = -1;
				tabIndex = 0;
				letterPad = 0;
				pendingSpacing = 0;
			} else if( ch == '\t' && tabIndex < tabCount ) {
				xPos = tabPtr[tabIndex];
				tabIndex++;
			} else if( ch == '\f' ) {
				// The digit after \f indexes the colour table, so a \f needs a colour table and a
				// following digit.
				i++;
				curColor = colorPtr[chars[i] - '0'];
			} else {
				int packed = f.lookupGlyph( ch, highBit );
				if( packed == -1 ) {
					// No glyph: nothing is drawn and xPos is unchanged.
					vertexOffset = 0;
				} else if( packed == -2 ) {
					// A -2 lookup advances by w, breaks kerning and letter spacing, and sets
					// letterPad when the previous glyph index is below capitalEnd.
					xPos += w;
					letterPad = prevChar >= 0 && prevChar < f.capitalEnd ? ptr : 0;
					vertexOffset = 0;
					prevChar = -1;
					pendingSpacing = 0;
				} else {
					int a = packed & 0xFFFF;
					// The pad is added once, before the first glyph below capitalEnd after such a
					// character.
					if( a < f.capitalEnd && letterPad > 0 ) {
						xPos += letterPad;
						letterPad = 0;
					}
					short fH;
					short fG;
					short fF;
					short fI;
					int compoundXHalf;
					int primaryXHalf;
					// Values below lowerEnd are one glyph index; larger ones hold a base glyph in
					// the low 16 bits and an accent glyph in the bits above.
					if( packed < f.lowerEnd ) {
						int kern = f.kernAdjust( prevChar, packed );
						primaryXHalf = xPos + pendingSpacing + kern;
						// glyphIndex holds two shorts per glyph: a vertical offset from the
						// baseline and a row in uvTable, whose four shorts go to drawGlyph; the
						// third one also advances xPos.
						short charOffX = f.glyphIndex[packed * 2];
						int charTable = f.glyphIndex[packed * 2 + 1] * 4;
						fI = uvTable[charTable + 0];
						fG = uvTable[charTable + 1];
						fH = uvTable[charTable + 2];
						fF = uvTable[charTable + 3];
						int dstY = baseline - charOffX;
						int dstX = primaryXHalf;
						f.drawGlyph( geo, geoWriteOffset, dstX, dstY, fI, fG, fH, fF, curColor );
						xPos = dstX + fH;
						rightEdge = Math.max( rightEdge, xPos );
						// maxRightX records the lowest baseline that received a glyph, which sets
						// the final height.
						maxRightX = Math.max( maxRightX, baseline );
						geoWriteOffset += 4;
						prevChar = packed;
						pendingSpacing = curLetterSpace;
						vertexOffset = 0;
					} else {
						// base glyph plus an accent glyph centred above it
						int b = packed >> 16;
						int kern = f.kernAdjust( prevChar, a );
						primaryXHalf = xPos + pendingSpacing + kern;
						short charOffX = f.glyphIndex[a * 2];
						int charTable = f.glyphIndex[a * 2 + 1] * 4;
						fI = uvTable[charTable + 0];
						fG = uvTable[charTable + 1];
						fH = uvTable[charTable + 2];
						fF = uvTable[charTable + 3];
						int dstY = baseline - charOffX;
						int dstX = primaryXHalf;
						f.drawGlyph( geo, geoWriteOffset, dstX, dstY, fI, fG, fH, fF, curColor );
						short distOffX = f.glyphIndex[b * 2];
						int distTable = f.glyphIndex[b * 2 + 1] * 4;
						fI = uvTable[distTable + 0];
						fG = uvTable[distTable + 1];
						compoundXHalf = fH;
						fH = uvTable[distTable + 2];
						fF = uvTable[distTable + 3];
						dstY = baseline - charOffX + f.altSpacing;
						// Centres the accent over the base: a base 10 wide at x 50, an accent 4
						// wide and altLeading 0 give accentX 53.
						float accentX = (compoundXHalf - fH) / 2.0f + (primaryXHalf + f.altLeading);
						f.drawGlyph( geo, geoWriteOffset + 4, accentX, dstY - distOffX, fI, fG, fH, fF, curColor );
						// Only the base width advances the pen; the accent adds nothing.
						xPos = primaryXHalf + compoundXHalf;
						rightEdge = Math.max( rightEdge, xPos );
						maxRightX = Math.max( maxRightX, baseline );
						geoWriteOffset += 8;
						vertexOffset = 0;
						pendingSpacing = curLetterSpace;
						prevChar = a;
					}
				}
			}
		}

		int totalWidth = rightEdge - minLeftX;
		int totalHeight;
		// With no glyph drawn the height is 0; otherwise it is the lowest glyph baseline plus
		// descent.
		if( maxRightX == 0 ) {
			totalHeight = 0;
		} else {
			totalHeight = maxRightX + f.descent;
		}

		Texture fontTex = f.texture;
		int quadCount = geoWriteOffset / 4;
		int advanceAccum = f.ascent;

		// Flags 0x40 or 0x80 take the bounds from the quads themselves, and baselineOffset is then
		// measured from the top bound.
		if( (flags & 0xC0) != 0 ) {
			// take the bounds from the generated geometry
			Box box = geo.computeBounds( quadCount * 4 );
			this.boundsLeft = box.left;
			this.boundsTop = box.top;
			this.boundsRight = box.right;
			this.boundsBottom = box.bottom;
			this.baselineOffset = advanceAccum - this.boundsTop;
		} else {
			this.boundsLeft = 0;
			this.boundsTop = 0;
			this.boundsRight = totalWidth;
			this.boundsBottom = totalHeight;
			this.baselineOffset = advanceAccum;
		}

		int glyphW = totalWidth;
		int trimmedH = totalHeight;
		// Flag 0x80 also moves the quads so that the bounds start at 0,0, but only when their size
		// differs from the pen-based size.
		if( (flags & 0x80) != 0 ) {
			glyphW = (int)(this.boundsRight - this.boundsLeft);
			trimmedH = (int)(this.boundsBottom - this.boundsTop);
			if( glyphW != totalWidth || trimmedH != totalHeight ) {
				geo.translate( -this.boundsLeft, -this.boundsTop, quadCount * 4 );
				this.boundsLeft = 0;
				this.boundsTop = 0;
				this.boundsRight = glyphW;
				this.boundsBottom = trimmedH;
				totalWidth = glyphW;
				totalHeight = trimmedH;
			}
		}

		this.width = totalWidth;
		this.height = totalHeight;
		this.pageData = fontTex;
		this.byteSize = quadCount * 4;

		// The vertex buffer is reused while the quads fit; otherwise the old one is released and
		// replaced by one sized to a multiple of 128.
		if( this.byteSize > this.capacity ) {
			FragmentHolder alloc = this.allocator;
			if( alloc.surface != null ) {
				alloc.surface.release();
				alloc.surface = null;
			}
			this.capacity = this.byteSize + 127 & -128;
			this.vertexBuffer = alloc.surface = Graphics.createVertexBuffer( this.capacity, 8338, false );
		}

		// Six vertices per quad; ensureBuffer is given the quad count, and the upload runs only
		// when there is at least one quad.
		this.vertexCount = quadCount * 6;
		if( this.vertexCount > 0 ) {
			this.indexBuffer = Drawable.ensureBuffer( quadCount );
			this.vertexBuffer.upload( geo, 0, 0, this.byteSize );
		}

		return this;
	}
}
