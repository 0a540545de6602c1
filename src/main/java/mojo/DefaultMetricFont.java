package mojo;

import android.graphics.Paint;
import app.text.MetricFont;

/**
 * A font drawn by the platform's text renderer (android.graphics.Paint), sized by its metric
 * record: lineSpacing is the text size in pixels, topOffset and bottomOffset scale the ascent
 * and descent in percent, advance scales widths in percent, baseline moves the baseline down.
 */
public class DefaultMetricFont extends MetricFont {
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Baseline of the first row, height of a row and of an empty row, in pixels. */
	public int baselineY, rowAdvance, emptyRowAdvance;

	public void ensureMetrics() {
		if (rowAdvance != 0) return;
		paint.setTextSize(lineSpacing);
		paint.setTextScaleX(advance / 100f);
		Paint.FontMetricsInt m = paint.getFontMetricsInt();
		baselineY = -m.ascent * topOffset / 100 + baseline;
		rowAdvance = emptyRowAdvance = Math.max(1, baselineY + m.descent * bottomOffset / 100);
	}

	@Override
	public int lineHeight() {
		ensureMetrics();
		return rowAdvance;
	}

	/** What the last row gives back of lineHeight. */
	@Override
	public int lastLineTrim() {
		ensureMetrics();
		return sideBearing;
	}

	@Override
	public int emptyLineAdvance() {
		ensureMetrics();
		return emptyRowAdvance;
	}

	@Override
	public int measureChars(char[] chars, int start, int count) {
		ensureMetrics();
		return (int) Math.ceil(paint.measureText(chars, start, count));
	}
}
