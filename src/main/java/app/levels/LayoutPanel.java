package app.levels;

import geom.AffineTransform;
import app.text.TextLabel;

public final class LayoutPanel extends SceneObject {
	public TextLabel canvas;
	/** Text alignment flags (TextLabel.drawAligned). */
	public int alignment;

	@Override
	public final void update() {
		final AffineTransform xf = getTransform();
		canvas.setColorWithAlpha(id, layer);
		canvas.draw(xf);
	}

	public final void updateBounds() {
		final float cx = x;
		final float cy = y;
		final TextLabel l = canvas;
		// Halving as a float keeps the odd pixel, so a 5-pixel-wide label gets bounds 5 pixels
		// wide.
		final float hw = l.getWidth() * 0.5f;
		final float hh = l.getHeight() * 0.5f;

		left = cx - hw;
		top = cy - hh;
		right = cx + hw;
		bottom = cy + hh;
	}
}
