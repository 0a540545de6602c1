/*
 * Shows a centred panel with a header, title, subtitle and a two-column table of rows added
 * through addRow, plus a particle effect positioned by screenChanged. rowLabels holds two labels
 * per row: the name at 2*row and the formatted number at 2*row + 1. rowCount says how many pairs
 * paint draws. Keys 3 and 13 dispatch eventId, and a click dispatches event 0.
 */
package game.ui;

import app.draw.CharBuilder;
import app.draw.GridSprite;
import app.draw.TextUtil;
import app.levels.ParticleEffect;
import app.render.TileBatch;
import app.text.TextLabel;
import game.RenderUtils;
import mojo.Engine;

public final class ScoreListScreen extends app.ui.Widget {
	public int titleWidth;
	public GridSprite frame;
	public int headerOffset;
	public TextLabel subtitleLabel;
	public final ParticleEffect pressGroup;
	public int rowHeight;
	public int columnWidth;
	public int rowCount;
	public TextLabel titleLabel;
	public TileBatch header;
	public TextLabel[] rowLabels;

	public ScoreListScreen() {
		super();
		this.pressGroup = new ParticleEffect();
	}

	@Override
	public final void onKey(int e) {
		if (e == 3 || e == 13) {
			dispatchEvent(eventId, null);
		}
	}

	@Override
	public final void onChange() {
	}

	@Override
	public final void paint() {
		boolean visibility = visible;
		if (!visibility) return;

		int x = Engine.width;
		int y = Engine.height;
		GridSprite frame = this.frame;
		int width = frame.width;
		int height = frame.height;
		int xOffset = (x - width) / 2;
		int yOffset = (y - height) / 2;
		int cx = x / 2;
		int alignBits = 0;
		frame.drawAligned(xOffset, yOffset, alignBits);

		ParticleEffect pressGroup = this.pressGroup;
		pressGroup.update();

		TileBatch header = this.header;
		int headerY = yOffset + 10;
		header.drawAt(cx, headerY);

		int subtitleY = yOffset + 84;
		// The title sits 138 pixels below the frame top (84 + 54).
		int textY = subtitleY + 54;
		TextLabel titleLabel = this.titleLabel;
		alignBits = 20;
		float fcx = (float)cx;
		titleLabel.drawAligned(fcx, textY, alignBits);
		TextLabel titleLabel2 = this.titleLabel;
		int titleHeight = titleLabel2.getHeight();
		textY += titleHeight;
		int startY = textY;
		TextLabel subtitleLabel = this.subtitleLabel;
		alignBits = 20;
		subtitleLabel.drawAligned(fcx, textY, alignBits);
		TextLabel subtitleLabel2 = this.subtitleLabel;
		int subHeight = subtitleLabel2.getHeight();
		startY = startY + subHeight + 40;

		// The table is centred on cx. With columnWidth 300 and cx 640, names are drawn at 490 and
		// values at 790.
		int centerLoss = columnWidth / 2;
		int leftX = cx - centerLoss;
		for (int row = 0; row < rowCount; row++) {
			int index = row * 2;
			TextLabel[] rows = rowLabels;
			TextLabel labelCell = rows[index];
			TextLabel valueCell = rows[index + 1];

			float rx = (float)leftX;
			float fy = startY;
			int labelAlign = 5;
			labelCell.drawAligned(rx, fy, labelAlign);
			rx = (float)(columnWidth + leftX);
			labelAlign = 6;
			valueCell.drawAligned(rx, fy, labelAlign);

			// Rows step by rowHeight plus a 14-pixel gap, not by each label's measured height.
			int stride = rowHeight + 14;
			startY = startY + stride;
		}
	}

	@Override
	public final void onIdle(int x, int y) {
	}

	@Override
	public final void onClick(int x, int y) {
		int evt = 0;
		dispatchEvent(evt, null);
	}

	@Override
	public final void screenChanged() {
		int viewportWidth = Engine.width;
		int viewportHeight = Engine.height;
		int cx = viewportWidth / 2;
		int limit = headerOffset;
		int top = viewportHeight - limit;
		// The effect sits 74 pixels below the middle of the viewport height left after
		// headerOffset.
		int x = top / 2 + 74;
		ParticleEffect pg = pressGroup;
		pg.x = cx;
		pg.y = x;
		pg.updateBounds();
		setBounds(0, 0, viewportWidth, viewportHeight);
	}

	@Override
	public final void onAttach() {
		int time = Engine.deltaTime;
		ParticleEffect particles = pressGroup;
		particles.advance(time);
	}

	/**
	 * Appends one row. paramKey is formatted with thousands separators in the shared
	 * RenderUtils.tileCache, and both cells take paramColor. rowLabels must already hold at least
	 * 2 * (rowCount + 1) labels, or the array access throws.
	 */
	public final void addRow(String label, int paramKey, int paramColor) {
		CharBuilder builder = RenderUtils.tileCache;
		builder.length = 0;
		TextUtil.appendWithCommas(builder, paramKey);
		int index = rowCount;
		rowCount = index + 1;
		int n = index * 2;
		TextLabel labelCell = rowLabels[n];
		int offset = 0;
		labelCell.setText(offset, label).setColor(paramColor);
		int n2 = n + 1;
		TextLabel valueCell = rowLabels[n2];
		char[] buffer = builder.buffer;
		int length = builder.length;
		int flags = 0;
		valueCell.setChars(buffer, length, flags).setColor(paramColor);
	}
}
