/*
 * Rectangles and lines are drawn by writing their vertices into one shared GeometryData and
 * uploading them into a matching VertexBuffer, then drawn untextured in a flat colour. clipRect
 * scissors later drawing. pushState/popState and pushEffect/popEffect keep small stacks, so each
 * push needs its pop.
 */
package mojo;

import geom.Matrix;

/** Filled rectangles, lines and clipping, in screen pixels; colours are premultiplied ARGB. */
public final class Canvas {
	/** The last clipRect. */
	public static final Rect clip = new Rect();
	/** The matrix of pushState, under every draw. */
	static Matrix base = Matrix.IDENTITY;
	static final Matrix[] states = new Matrix[8];
	static final RenderState[] effects = new RenderState[8];
	static int stateCount, effectCount;
	static GeometryData geometry;
	static VertexBuffer buffer;

	private Canvas() {
	}

	static void draw(int argb, int mode, int n) {
		buffer.upload(geometry, 0, 0, n);
		Graphics.setColor(argb);
		Graphics.bindTexture(null);
		Graphics.setTransform(null);
		Graphics.bindIndexBuffer(null);
		Graphics.bindVertexBuffer(buffer, 0);
		Graphics.drawArrays(mode, 0, n);
	}

	static GeometryData geometry() {
		// The geometry and its vertex buffer are created together on the first draw and reused
		// after that.
		if (geometry == null) {
			geometry = new GeometryData();
			geometry.allocate(4, 8338);
			buffer = new VertexBuffer(4, 8338, true);
		}
		return geometry;
	}

	public static void fillRect(int argb, float x, float y, float w, float h) {
		geometry().setQuad(0, x, y, x + w, y + h, 0, 0, 0, 0, -1);
		// Four quad vertices are drawn as a triangle strip (GL mode 5).
		draw(argb, 5, 4);
	}

	public static void drawLine(int argb, float x0, float y0, float x1, float y1) {
		GeometryData g = geometry();
		g.setVertex(0, x0, y0, 0, 0);
		g.setVertex(1, x1, y1, 0, 0);
		g.setColor(0, -1);
		g.setColor(1, -1);
		// GL mode 1 draws the two vertices as one line.
		draw(argb, 1, 2);
	}

	/** Draws only inside the rectangle until Graphics.flush(false). */
	public static void clipRect(float x, float y, float w, float h) {
		Rect c = clip;
		c.x = (int) x;
		c.y = (int) y;
		c.width = (int) w;
		c.height = (int) h;
		// glScissor counts y from the bottom: with viewportHeight 480, y 10 and h 100, the box
		// starts at 370.
		android.opengl.GLES20.glScissor(c.x, Engine.viewportHeight - c.y - c.height, c.width, c.height);
		Graphics.flush(true);
	}

	/** Draws under m until popState. */
	public static void pushState(Matrix m) {
		// Each stack holds eight entries, so at most eight pushes can be nested.
		states[stateCount++] = base;
		base = m;
	}

	public static void popState() {
		base = states[--stateCount];
	}

	/** Draws with the effect until popEffect. */
	public static void pushEffect(RenderState effect) {
		effects[effectCount++] = Graphics.currentShader;
		Graphics.currentShader = effect;
	}

	public static void popEffect() {
		Graphics.currentShader = effects[--effectCount];
	}
}
