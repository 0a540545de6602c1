package mojo;

import android.opengl.GLES20;
import geom.Matrix;

/**
 * Shader state: a program and the uniforms to give it. Graphics applies the state of
 * Graphics.currentShader before each draw, uploading the uniforms whose bits are in flags.
 * The statics are the matrices every draw goes through: projection * view (offsetX, offsetY,
 * scale) * activeMatrix * Graphics.I * Graphics' transform.
 */
public class RenderState {
	public static final Matrix IDENTITY = Matrix.IDENTITY;
	public static final Matrix projection = new Matrix();
	/** Shared scratch for callers that set activeMatrix. */
	public static final Matrix scratchMatrix = new Matrix();
	/** The model matrix of the next draw; the draw resets it to IDENTITY. */
	public static Matrix activeMatrix = IDENTITY;
	/** Bit 1: the matrices changed. */
	public static int stateFlags;
	public static float offsetX, offsetY, scale = 1;
	static boolean blending = true;

	public ShaderProgram shader;
	public ShaderProgram[] programs;
	public String[] programNames;
	public int flags = -1;

	public RenderState() {
	}

	public RenderState(String name) {
		shader = ShaderProgram.findProgram(name);
	}

	/** A projection of pixels, y down from the top left, for a target of w by h. */
	public static void setViewport(int w, int h) {
		Matrix p = projection;
		p.setIdentity();
		p.m00 = 2f / w;
		p.m11 = -2f / h;
		p.m03 = -1;
		p.m13 = 1;
		stateFlags |= 1;
	}

	/** Turns blending on or off; returns the previous setting. */
	public static boolean applyFlag(boolean on) {
		boolean was = blending;
		if (on) GLES20.glEnable(GLES20.GL_BLEND);
		else GLES20.glDisable(GLES20.GL_BLEND);
		blending = on;
		return was;
	}

	/** The program of the given mode, found by name on first use. */
	public ShaderProgram selectProgram(int mode) {
		ShaderProgram p = programs[mode];
		if (p == null) p = programs[mode] = ShaderProgram.findProgram(programNames[mode]);
		return p;
	}

	/** Bit 1 sets the texture unit and the textured flag (slots 2, 3), bit 2 the colour
	 * (slot 1; full-screen passes clear it), bit 4 the matrix (slot 0). */
	public void applyFlags(int bits) {
		ShaderProgram p = shader;
		int[] loc = p.uniformLocations;
		if ((bits & 1) != 0) {
			GLES20.glUniform1i(loc[2], 0);
			GLES20.glUniform1f(loc[3], Graphics.texture != null ? 1 : 0);
		}
		if ((bits & 2) != 0) p.setColorUniform(1, Graphics.color);
		if ((bits & 4) != 0) GLES20.glUniformMatrix4fv(loc[0], 1, false, Graphics.mvp, 0);
	}

	public void markDirty() {
		flags |= 7;
	}
}
