package app.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import mojo.DefaultMetricFont;
import mojo.Texture;
import mojo.TextureRegion;

/**
 * A label of a DefaultMetricFont: the lines and colour spans that MetricFont.updateLinesCache
 * finds are drawn by the platform into a bitmap, which becomes a texture drawn as one image.
 */
public final class LineState extends TextLabel {
	public MetricFont metricFont;
	public TextureRegion image;

	@Override
	public TextLabel layoutText( char[] chars, int charCount, int flags ) {
		DefaultMetricFont f = (DefaultMetricFont)metricFont;
		f.updateLinesCache( this, chars, 0, charCount );
		width = f.maxLineWidth;
		height = f.totalHeight;
		dispose();
		if( width <= 0 || height <= 0 ) return this;
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		// MetricFont.addLine writes line records into spanRecords, addSpan span records into lineRecords.
		int[] lines = f.spanRecords, spans = f.lineRecords;
		int y = f.baselineY, s = 0;
		for( int l = 0; l < f.recordCount * 4; l += 4 ) {
			int lineW = lines[l + 2];
			// 0x10 centres each line, 2 right-aligns it.
			float x = (flags & 0x10) != 0 ? (width - lineW) / 2 : (flags & 2) != 0 ? width - lineW : 0;
			for( int k = 0; k < lines[l + 3]; k++, s += 4 ) {
				f.paint.setColor( colors == null ? -1 : colors[spans[s + 3]] );
				canvas.drawText( chars, spans[s], spans[s + 1] - spans[s], x, y, f.paint );
				x += spans[s + 2];
			}
			y += lines[l + 3] == 0 ? f.emptyRowAdvance : f.rowAdvance;
		}
		image = new TextureRegion( new Texture( bitmap ) );
		bitmap.recycle();
		return this;
	}

	@Override
	public void draw() {
		if( image == null ) return;
		image.color = color;
		image.doDraw();
	}

	@Override
	public void setFont( Font f ) {
		metricFont = (MetricFont)f;
		sourceFont = f;
	}

	@Override
	public void dispose() {
		if( image != null ) {
			image.dispose();
			image = null;
		}
	}
}
