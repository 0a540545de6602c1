/*
 * Draws a strip at the bottom of the screen with the focused entry's title and subtitle over a
 * cached background quad. updateLayout must run with entry set before paint draws anything: it
 * sets height2, fits the subtitle to the width and gives the quad a slot in ByteBuffer's shared
 * sprite batch. paint then binds that shared vertex buffer and draws four vertices starting at
 * cache.capacity.
 */
package app.levels;

import app.draw.ByteBuffer;
import app.ui.Fonts;
import geom.Matrix;
import mojo.Engine;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Texture;
import mojo.RenderState;
import app.text.TextLabel;
import app.ui.Widget;

public final class TitleBar extends Widget {
	public ByteBuffer cache;
	public LevelButton entry;
	public int height2, originX;
	public TextLabel detailLabel, titleLabel;

	@Override
	public final void paint() {
		// height2 stays 0 until updateLayout runs, so nothing is drawn before then.
		if (height2 == 0) return;
		final int surfaceH = Engine.height;
		// The quad is moved down so that its 130-pixel height (gapEnd) ends at the screen bottom.
		final int barY = surfaceH - cache.gapEnd;

		RenderState.stateFlags |= 1;
		final Matrix ms = RenderState.scratchMatrix;
		ms.m03 = 0;
		ms.m13 = barY;
		RenderState.activeMatrix = ms;

		final ByteBuffer post = cache;
		Graphics.setColor(-1);
		Graphics.bindTexture((Texture)post.data);
		Graphics.bindVertexBuffer(ByteBuffer.spriteBatch, 0);
		Graphics.drawArrays(5, post.capacity, 4);

		// This value is the top of the text block: the title's line sits 30 below it, and the
		// subtitle one title height plus 5 lower.
		final int textRight = surfaceH - height2;
		final int centreY = textRight + 30;
		final float textX = Fonts.padX + Fonts.padY;

		titleLabel.drawAligned(textX, centreY, 5);
		final int detailY = titleLabel.getHeight() + 5 + centreY;
		detailLabel.drawAligned(textX, detailY, 5);
	}

	@Override
	public final void onClick(int px, int py) {}

	@Override
	public final void screenChanged() {
		// updateLayout reads entry.subtitle, so it is skipped while entry is null.
		if (entry != null) updateLayout();
	}

	public final void updateLayout() {
		final int width = Engine.width;
		final int textX = originX + 2 * Fonts.padX;
		final int textRight = width - (textX + 2 * Fonts.padY);

		final String subtitle = entry.subtitle;
		if (subtitle != null) {
			// The subtitle is cut to the width left after the padded text start and the right
			// padding.
			final String text = detailLabel.sourceFont.truncate(textRight, subtitle);
			detailLabel.setText(0, text);
			detailLabel.setColor(0xFFD19156);
		}
		else detailLabel.setText(0, "");

		height2 = titleLabel.getHeight() * 2 + 85;

		final ByteBuffer post = cache;
		// The quad is redrawn only when the screen width or its 130-pixel height changes.
		if (post.position != width || post.gapEnd != 130) {
			post.position = width;
			post.gapEnd = 130;
			final int capacity = post.capacity;
			// A capacity of −1 means the quad has no batch slot yet; after one is given, capacity
			// holds its first vertex index, slot × 4.
			if (capacity == -1) {
				final Texture tex = (Texture)post.data;
				final int count = ByteBuffer.pendingCount;
				// When the shared batch is full its limit doubles, to at least 32, so 32 sprites
				// grow to 64 (256 vertices), and the new vertex buffer is refilled with the
				// existing sprites' vertices.
				if (count == ByteBuffer.pendingLimit) {
					final int newLimit = Math.max(32, count * 2);
					GeometryData projectedBounds = ByteBuffer.geometry;
					if (projectedBounds == null) {
						ByteBuffer.geometry = projectedBounds = new GeometryData();
						projectedBounds.allocate(newLimit * 4, 8338);
					}
					else {
						projectedBounds.resize(newLimit * 4);
						ByteBuffer.spriteBatch.release();
					}

					ByteBuffer.spriteBatch = Graphics.createVertexBuffer(newLimit * 4, 8338,
						false);
					final int prev = ByteBuffer.pendingCount;
					if (prev > 0) ByteBuffer.spriteBatch.upload(
						ByteBuffer.geometry, 0, 0, prev * 4);
					ByteBuffer.pendingLimit = newLimit;
				}

				final int startIdx = ByteBuffer.pendingCount;
				ByteBuffer.pendingCount = startIdx + 1;
				ByteBuffer.drawSprite(startIdx, tex, width);
				post.capacity = startIdx * 4;
			}
			else ByteBuffer.drawSprite(capacity / 4, (Texture)post.data, width);
		}
	}
}
