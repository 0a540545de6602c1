package app.text;

import app.draw.CharBuilder;

import geom.AffineTransform;
import geom.Box;

import mojo.Drawable;
import mojo.Graphics;
import mojo.RenderState;

/**
 * A laid-out piece of text made by Font.createState(). The subclass for the font kind builds
 * the glyphs in layoutText and draws them in draw(); width and height are the laid-out size.
 */
public abstract class TextLabel extends Drawable {
	/** The shader state labels draw with; null for the default. */
	public static RenderState renderState;
	/** Scratch bounds that callers copy a label's bounds into. */
	public static final Box bounds = new Box();

	public Font sourceFont;
	/** Colours picked by "\f" + digit in the text; colors[0] is the start colour. */
	public int[] colors;
	public int[] outline;
	public int[] tabStops;
	public float boundsLeft, boundsTop, boundsRight, boundsBottom, baselineOffset;

	public abstract TextLabel layoutText( char[] chars, int charCount, int flags );

	public abstract void draw();

	public abstract void setFont( Font f );

	public void dispose() {
	}

	public final TextLabel setText( int flags, String text ) {
		CharBuilder b = Font.builder;
		b.length = 0;
		b.appendString( text );
		return layoutText( b.buffer, b.length, flags );
	}

	public final TextLabel setChars( char[] chars, int count, int flags ) {
		return layoutText( chars, count, flags );
	}

	public final void setColor( int argb ) {
		color = argb;
	}

	/** argb premultiplied; mode 1 adds (Drawable.convertColor). */
	public final void setColorWithAlpha( int argb, int mode ) {
		color = Drawable.convertColor( argb, mode );
	}

	@Override
	public void doDraw() {
		draw();
	}

	public final void draw( AffineTransform transform ) {
		Graphics.setTransform( transform );
		draw();
	}
}
