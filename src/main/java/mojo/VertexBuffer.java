package mojo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A GL buffer of vertices, or of 16-bit indices when format is 0. */
public final class VertexBuffer {
	public final GlObject handle = new GlObject();
	public final int format;
	/** Size in vertices (or indices). */
	public final int capacity;
	/** Bytes per vertex. */
	public final int stride;

	public VertexBuffer(int capacity, int format, boolean dynamic) {
		this.capacity = capacity;
		this.format = format;
		stride = format == 0 ? 2 : GeometryData.strideOf(format) * 4;
		int[] ids = Graphics.scratchInts;
		GLES20.glGenBuffers(1, ids, 0);
		handle.id = ids[0];
		int target = target();
		GLES20.glBindBuffer(target, handle.id);
		GLES20.glBufferData(target, capacity * stride, null, dynamic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
	}

	int target() {
		return format == 0 ? GLES20.GL_ELEMENT_ARRAY_BUFFER : GLES20.GL_ARRAY_BUFFER;
	}

	/** Copies count vertices of src, from vertex srcOffset, to this buffer at vertex dstOffset. */
	public void upload(GeometryData src, int srcOffset, int dstOffset, int count) {
		ByteBuffer bytes = ByteBuffer.allocateDirect(count * stride).order(ByteOrder.nativeOrder());
		if (format == 0) {
			bytes.asShortBuffer().put(src.indices, srcOffset, count);
		} else {
			int words = stride / 4;
			bytes.asIntBuffer().put(src.data, srcOffset * words, count * words);
		}
		int target = target();
		GLES20.glBindBuffer(target, handle.id);
		GLES20.glBufferSubData(target, dstOffset * stride, count * stride, bytes);
	}

	public void release() {
		if (handle.id != 0) {
			Graphics.scratchInts[0] = handle.id;
			GLES20.glDeleteBuffers(1, Graphics.scratchInts, 0);
			handle.id = 0;
		}
	}
}
