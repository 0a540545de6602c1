package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** A GL texture. handle.id is its GL name. */
public final class Texture {
	public int width, height;
	public final GlObject handle = new GlObject();

	Texture(int width, int height) {
		this.width = width;
		this.height = height;
		int[] ids = Graphics.scratchInts;
		GLES20.glGenTextures(1, ids, 0);
		handle.id = ids[0];
		setDefaultFilter();
		setWrapMode(GLES20.GL_CLAMP_TO_EDGE);
	}

	/** An empty texture; format is a GL pixel format, 0 for RGBA. */
	public Texture(int width, int height, int format) {
		this(width, height);
		if (format == 0) format = GLES20.GL_RGBA;
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
	}

	public Texture(Bitmap bitmap) {
		this(bitmap.getWidth(), bitmap.getHeight());
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/** A texture of the pixels of an image file (PNG). */
	public static Texture decode(byte[] file) {
		return new Texture(BitmapFactory.decodeByteArray(file, 0, file.length));
	}

	/** Linear filtering. */
	public void setDefaultFilter() {
		bind();
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	}

	public void bind() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle.id);
	}

	/** mode is a GL wrap mode, e.g. 10497 (GL_REPEAT). */
	public void setWrapMode(int mode) {
		bind();
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mode);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mode);
	}

	public void dispose() {
		if (handle.id != 0) {
			Graphics.scratchInts[0] = handle.id;
			GLES20.glDeleteTextures(1, Graphics.scratchInts, 0);
			handle.id = 0;
		}
	}
}
