package mojo;

/**
 * Something drawn at a point: an image, a label, a frame. Colours are premultiplied ARGB.
 */
public abstract class Drawable {
	static VertexBuffer quadIndices;

	public int width, height;
	public int color = -1;

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/** Draws at (x, y). align 0x10 centres and 2 right-aligns on x; 0x20 centres and 8
	 * bottom-aligns on y. */
	public void drawAligned(float x, float y, int align) {
		if ((align & 0x10) != 0) x -= width >> 1;
		else if ((align & 2) != 0) x -= width;
		if ((align & 0x20) != 0) y -= height >> 1;
		else if ((align & 8) != 0) y -= height;
		Graphics.I.translate(x, y);
		doDraw();
	}

	/** Draws at the origin of the current transform. */
	public abstract void doDraw();

	/** The shared index buffer of at least quads quads, six indices (two triangles) each. */
	public static VertexBuffer ensureBuffer(int quads) {
		VertexBuffer b = quadIndices;
		if (b == null || b.capacity < quads * 6) {
			if (b != null) b.release();
			int n = Math.max(quads, 256);
			GeometryData g = new GeometryData();
			g.allocate(n * 6, 0);
			for (int i = 0; i < n; i++) {
				g.setTriangle(i * 6, i * 4, i * 4 + 1, i * 4 + 2);
				g.setTriangle(i * 6 + 3, i * 4 + 2, i * 4 + 1, i * 4 + 3);
			}
			b = quadIndices = new VertexBuffer(n * 6, 0, false);
			b.upload(g, 0, 0, n * 6);
		}
		return b;
	}

	/** argb premultiplied by its own alpha; additive != 0 gives alpha 0, which adds. */
	public static int convertColor(int argb, int additive) {
		int a = argb >>> 24;
		int r = (argb >> 16 & 255) * a / 255, g = (argb >> 8 & 255) * a / 255, b = (argb & 255) * a / 255;
		return (additive != 0 ? 0 : a << 24) | r << 16 | g << 8 | b;
	}

	/** The rgb of the first argument at the given alpha (0..255), premultiplied. */
	public static int applyColor(int rgb, int alpha, int additive) {
		return convertColor(alpha << 24 | rgb & 0xFFFFFF, additive);
	}

	/** White at alpha a, premultiplied. */
	public static int replicateAlpha(int a) {
		return a * 0x01010101;
	}
}
