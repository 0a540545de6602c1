/*
 * setFrame must be called before setSize, because setSize reads the frame's texture and region.
 * setFrame also builds the static index buffer once, and all instances share it. setSize computes
 * 16 vertices into a shared scratch GeometryData and uploads them to the instance's own
 * gridBuffer. doDraw then binds both buffers and draws 24 indices.
 */
package app.draw;

import mojo.Drawable;
import mojo.TextureRegion;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * Draws a frame stretched over a 4x4 vertex grid, keeping fixed-size borders
 * (nine-slice scaling).
 */
public final class GridSprite extends Drawable {

	/**
	 * Built by the first setFrame call and then shared by every instance.
	 */
	public static VertexBuffer indexBuffer;
	/**
	 * Scratch vertex data that all instances reuse; its contents only hold until the next setSize
	 * that rebuilds.
	 */
	public static GeometryData gridGeometry;

	public int borderX, borderY;
	public Texture texture;
	public TextureRegion frame;
	public VertexBuffer gridBuffer;

	@Override
	public void drawAligned(float x, float y, int align) {
		// When the 0x10 bit is set, x moves left by half the width, so the given x marks the
		// horizontal center.
		if ((align & 0x10) != 0)
			x -= width >> 1;
		Graphics.I.translate(x, y);
		doDraw();
	}

	@Override
	public void doDraw() {
		Graphics.setColor(color);
		Graphics.bindTexture(texture);
		Graphics.bindIndexBuffer(indexBuffer);
		Graphics.bindVertexBuffer(gridBuffer, 0);
		Graphics.drawArrays(5, 0, 24);
	}

	public void setFrame(TextureRegion frame) {
		this.frame = frame;
		borderX = 8;
		borderY = 8;
		if (indexBuffer == null) {
			final GeometryData geom = new GeometryData();
			geom.allocate(24, 0);
			// Vertex ids are row * 4 + column. Read in order, the six strips give
			// 0,4,1,5,2,6,3,7,7,11,6,10,5,9,4,8,8,12,... These snake across the rows in
			// alternating directions, and the repeated 7 and 8 at each turn make zero-area joins.
			geom.setStrip(0, 0, 4, 1, 5);
			geom.setStrip(4, 2, 6, 3, 7);
			geom.setStrip(8, 7, 11, 6, 10);
			geom.setStrip(12, 5, 9, 4, 8);
			geom.setStrip(16, 8, 12, 9, 13);
			geom.setStrip(20, 10, 14, 11, 15);
			indexBuffer = Graphics.createVertexBuffer(24, 0, false);
			indexBuffer.upload(geom, 0, 0, 24);
			// Only the uploaded buffer is kept, so the temporary geometry is released.
			geom.destroy();
		}
	}

	public void setSize(int w, int h) {
		// When the size is unchanged, vertices are not rebuilt.
		if (width == w && height == h)
			return;
		width = w;
		height = h;
		final TextureRegion frame = this.frame;
		final Texture tex = frame.texture;
		texture = tex;
		final int u0 = frame.x;
		final int v0 = frame.y;
		final int u3 = u0 + frame.width;
		final int v3 = v0 + frame.height;
		// UVs are texel coordinates divided by the texture size. With frame x 16, width 32,
		// texture width 64 and border 8, u runs 0.25, 0.375, 0.625, 0.75, while x for width 100
		// runs 0, 8, 92, 100.
		final float u00 = u0 / (float) tex.width;
		final float v00 = v0 / (float) tex.height;
		final float x3 = w;
		final float y3 = h;
		final float x0 = 0;
		final float y0 = 0;
		final float x1 = x0 + borderX;
		final float y1 = y0 + borderY;
		final float x2 = x3 - borderX;
		final float y2 = y3 - borderY;
		final float u1 = u0 + borderX;
		final float v1 = v0 + borderY;
		final float u2 = u3 - borderX;
		final float v2 = v3 - borderY;
		// u1 through v2 are already floats, so these divisions are float divisions without a cast.
		final float u11 = u1 / tex.width;
		final float v11 = v1 / tex.height;
		final float u22 = u2 / tex.width;
		final float v22 = v2 / tex.height;
		final float u33 = u3 / (float) tex.width;
		final float v33 = v3 / (float) tex.height;
		GeometryData geom = gridGeometry;
		if (geom == null) {
			geom = new GeometryData();
			// The same 8338 value is passed to createVertexBuffer below, so the geometry and the
			// buffer layouts stay matched.
			geom.allocate(16, 8338);
			geom = (gridGeometry = geom);
		}
		geom.setVertex(0, x0, y0, u00, v00);
		geom.setVertex(1, x1, y0, u11, v00);
		geom.setVertex(2, x2, y0, u22, v00);
		geom.setVertex(3, x3, y0, u33, v00);
		geom.setVertex(4, x0, y1, u00, v11);
		geom.setVertex(5, x1, y1, u11, v11);
		geom.setVertex(6, x2, y1, u22, v11);
		geom.setVertex(7, x3, y1, u33, v11);
		geom.setVertex(8, x0, y2, u00, v22);
		geom.setVertex(9, x1, y2, u11, v22);
		geom.setVertex(10, x2, y2, u22, v22);
		geom.setVertex(11, x3, y2, u33, v22);
		geom.setVertex(12, x0, y3, u00, v33);
		geom.setVertex(13, x1, y3, u11, v33);
		geom.setVertex(14, x2, y3, u22, v33);
		geom.setVertex(15, x3, y3, u33, v33);
		if (gridBuffer == null) {
			gridBuffer = Graphics.createVertexBuffer(16, 8338, false);
		}
		gridBuffer.upload(geom, 0, 0, 16);
	}
}
