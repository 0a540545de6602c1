package mojo;

import android.opengl.GLES20;
import geom.AffineTransform;
import geom.Matrix;

/**
 * Immediate drawing over GLES20: set the colour, texture, transform and buffers, then draw.
 * Each draw applies Graphics.currentShader (a RenderState) and the matrices of RenderState.
 */
public final class Graphics {
	public static final int[] scratchInts = new int[16];
	/** A translation for the next draw only (Drawable.drawAligned). */
	public static final Matrix I = new Matrix();
	public static RenderState defaultShader;
	public static RenderState currentShader;
	static final float[] mvp = new float[16];
	static final float[] tmp = new float[16];
	static final float[] tmp2 = new float[16];
	static final Matrix view = new Matrix();
	static int color = -1;
	static Texture texture;
	static AffineTransform transform = AffineTransform.IDENTITY;
	static VertexBuffer indexBuffer, vertexBuffer;
	static int firstVertex;
	static ShaderProgram boundProgram;

	private Graphics() {
	}

	/** Called when the surface is made: GL state, default shader and a pixel projection of w by h. */
	public static void init(int w, int h) {
		boundProgram = null;
		ShaderProgram.programs.clear();
		currentShader = defaultShader = new RenderState("default");
		setBlendMode(0);
		RenderState.applyFlag(true);
		RenderState.setViewport(w, h);
		GLES20.glViewport(0, 0, w, h);
	}

	public static VertexBuffer createVertexBuffer(int count, int format, boolean dynamic) {
		return new VertexBuffer(count, format, dynamic);
	}

	/** An empty texture to render into; format is a GL pixel format, 0 for RGBA. */
	public static Texture createTexture(int w, int h, int format) {
		return new Texture(w, h, format);
	}

	/** The tint of the next draws, premultiplied ARGB. */
	public static void setColor(int argb) {
		color = argb;
	}

	/** null draws untextured. */
	public static void bindTexture(Texture t) {
		texture = t;
	}

	/** null means identity. */
	public static void setTransform(AffineTransform t) {
		transform = t == null ? AffineTransform.IDENTITY : t;
	}

	/** null draws without indices. */
	public static void bindIndexBuffer(VertexBuffer b) {
		indexBuffer = b;
	}

	public static void bindVertexBuffer(VertexBuffer b, int first) {
		vertexBuffer = b;
		firstVertex = first;
	}

	/** 0 blends premultiplied colours, 1 adds. */
	public static void setBlendMode(int mode) {
		GLES20.glBlendFunc(GLES20.GL_ONE, mode == 0 ? GLES20.GL_ONE_MINUS_SRC_ALPHA : GLES20.GL_ONE);
	}

	public static void clear(int argb) {
		GLES20.glClearColor((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	/** Ends (false) or keeps (true) the clip of Canvas.clipRect. */
	public static void flush(boolean clip) {
		if (clip) GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		else GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	/** Column-major copy of m. */
	static float[] toArray(Matrix m, float[] a) {
		a[0] = m.m00; a[1] = m.m10; a[2] = m.m20; a[3] = m.m30;
		a[4] = m.m01; a[5] = m.m11; a[6] = m.m21; a[7] = m.m31;
		a[8] = m.m02; a[9] = m.m12; a[10] = m.m22; a[11] = m.m32;
		a[12] = m.m03; a[13] = m.m13; a[14] = m.m23; a[15] = m.m33;
		return a;
	}

	static void multiply(Matrix m) {
		android.opengl.Matrix.multiplyMM(tmp2, 0, mvp, 0, toArray(m, tmp), 0);
		System.arraycopy(tmp2, 0, mvp, 0, 16);
	}

	/** Draws count vertices (or indices, when an index buffer is bound) from first; mode is a GL
	 * primitive (4 triangles, 5 strip). */
	public static void drawArrays(int mode, int first, int count) {
		RenderState s = currentShader != null ? currentShader : defaultShader;
		ShaderProgram p = s.shader;
		if (p != boundProgram) {
			GLES20.glUseProgram(p.id);
			boundProgram = p;
			s.markDirty();
		}
		// projection * view * model * I * transform
		toArray(RenderState.projection, mvp);
		Matrix m = view;
		m.setIdentity();
		m.m00 = m.m11 = RenderState.scale;
		m.m03 = RenderState.offsetX;
		m.m13 = RenderState.offsetY;
		multiply(m);
		multiply(Canvas.base);
		multiply(RenderState.activeMatrix);
		multiply(I);
		AffineTransform t = transform;
		m.setIdentity();
		m.m00 = t.m00; m.m01 = t.m01; m.m03 = t.m02;
		m.m10 = t.m10; m.m11 = t.m11; m.m13 = t.m12;
		multiply(m);
		s.applyFlags(s.flags | 7);
		s.flags = 0;
		I.setIdentity();
		RenderState.activeMatrix = RenderState.IDENTITY;
		RenderState.stateFlags = 0;

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture == null ? 0 : texture.handle.id);
		VertexBuffer b = vertexBuffer;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, b.handle.id);
		int f = b.format, off = firstVertex * b.stride;
		int[] bits = GeometryData.BITS, words = GeometryData.WORDS;
		for (int i = 0, o = 0; i < bits.length; i++) {
			int loc = i == 0 ? 0 : i - 1;
			if ((f & bits[i]) == 0) {
				if (i > 1) GLES20.glDisableVertexAttribArray(loc);
				continue;
			}
			GLES20.glEnableVertexAttribArray(loc);
			boolean isColor = bits[i] == 16 || bits[i] == 256;
			if (isColor) GLES20.glVertexAttribPointer(loc, 4, GLES20.GL_UNSIGNED_BYTE, true, b.stride, off + o * 4);
			else GLES20.glVertexAttribPointer(loc, words[i], GLES20.GL_FLOAT, false, b.stride, off + o * 4);
			o += words[i];
		}
		if (indexBuffer != null) {
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.handle.id);
			GLES20.glDrawElements(mode, count, GLES20.GL_UNSIGNED_SHORT, first * 2);
		} else {
			GLES20.glDrawArrays(mode, first, count);
		}
	}
}
