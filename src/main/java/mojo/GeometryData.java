package mojo;

import geom.AffineTransform;
import geom.Box;

/**
 * CPU-side vertex or index data. Format 0 holds 16-bit indices; any other format is a sum of
 * attribute bits (see BITS), each vertex being a run of 4-byte words: float bits, or a colour
 * int.
 */
public final class GeometryData {
	/** Attribute bits in stream order and their size in words: position xy, position+uv xyuv,
	 * colour, second colour, uv, two vec4 tracks. Other bits (128, 2048) mark colours as
	 * normalised bytes and take no room. */
	static final int[] BITS = {2, 4, 16, 256, 8192, 32768, 524288};
	static final int[] WORDS = {2, 4, 1, 1, 2, 4, 4};

	/** Bounds written by computeBounds. */
	public static final Box bounds = new Box();
	static final AffineTransform turn = new AffineTransform();

	public int format;
	public int count;
	/** Words per vertex. */
	public int stride;
	/** Vertex words: floats as raw bits, colours as ints. */
	public int[] data;
	public short[] indices;

	/** Word offset of attribute slot n (the n-th present bit) in a vertex, or -1. */
	public static int offsetOf(int format, int slot) {
		int off = 0;
		for (int i = 0; i < BITS.length; i++) {
			if ((format & BITS[i]) == 0) continue;
			if (slot-- == 0) return off;
			off += WORDS[i];
		}
		return slot == 0 ? off : -1;
	}

	/** Word offset of the attribute with the given bit, or -1 when the format lacks it. */
	public static int offsetOfBit(int format, int bit) {
		int off = 0;
		for (int i = 0; i < BITS.length; i++) {
			if (BITS[i] == bit) return (format & bit) != 0 ? off : -1;
			if ((format & BITS[i]) != 0) off += WORDS[i];
		}
		return -1;
	}

	public static int strideOf(int format) {
		return format == 0 ? 0 : offsetOf(format, Integer.bitCount(format & (2 | 4 | 16 | 256 | 8192 | 32768 | 524288)));
	}

	public void allocate(int count, int format) {
		this.count = count;
		this.format = format;
		if (format == 0) {
			indices = new short[count];
		} else {
			stride = strideOf(format);
			data = new int[count * stride];
		}
	}

	/** Grows to n vertices (or indices), keeping those there are. */
	public void resize(int n) {
		if (format == 0) indices = java.util.Arrays.copyOf(indices, n);
		else data = java.util.Arrays.copyOf(data, n * stride);
		count = n;
	}

	public void reset() {
		count = 0;
		data = null;
		indices = null;
	}

	public void destroy() {
		reset();
	}

	/** Position and texture coordinates of vertex v. */
	public void setVertex(int v, float x, float y, float u, float w) {
		int o = v * stride;
		int p = offsetOfBit(format, 2);
		int t = offsetOfBit(format, 8192);
		if (p < 0) {
			p = offsetOfBit(format, 4);
			put(o + p + 2, u, w);
		} else if (t >= 0) {
			put(o + t, u, w);
		}
		put(o + p, x, y);
	}

	void put(int i, float a, float b) {
		data[i] = Float.floatToRawIntBits(a);
		data[i + 1] = Float.floatToRawIntBits(b);
	}

	public void setColor(int v, int argb) {
		data[v * stride + offsetOfBit(format, 16)] = argb;
	}

	/** Four vertices from v: (x0,y0) (x1,y0) (x0,y1) (x1,y1), strip order, one colour. */
	public void setQuad(int v, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
		setVertex(v, x0, y0, u0, v0);
		setVertex(v + 1, x1, y0, u1, v0);
		setVertex(v + 2, x0, y1, u0, v1);
		setVertex(v + 3, x1, y1, u1, v1);
		for (int i = 0; i < 4; i++) setColor(v + i, color);
	}

	/** setQuad with the corners mapped by t. */
	public void setQuad(int v, AffineTransform t, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
		setQuad(v, x0, y0, x1, y1, u0, v0, u1, v1, color);
		for (int i = v; i < v + 4; i++) {
			int o = i * stride + Math.max(offsetOfBit(format, 2), offsetOfBit(format, 4));
			float x = Float.intBitsToFloat(data[o]), y = Float.intBitsToFloat(data[o + 1]);
			put(o, t.m00 * x + t.m01 * y + t.m02, t.m10 * x + t.m11 * y + t.m12);
		}
	}

	/** setQuad with the corners turned by the unit direction (dx, dy) and moved to (px, py). */
	public void setQuad(int v, float px, float py, float dx, float dy, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
		AffineTransform t = turn;
		t.setScaleRotation(1, 1, dx, dy);
		t.m02 = px;
		t.m12 = py;
		setQuad(v, t, x0, y0, x1, y1, u0, v0, u1, v1, color);
	}

	public void setInt(int v, int slot, int value) {
		data[v * stride + offsetOf(format, slot)] = value;
	}

	public void setFloats(int v, int slot, float a, float b, float c, float d) {
		int o = v * stride + offsetOf(format, slot);
		put(o, a, b);
		put(o + 2, c, d);
	}

	public void setTriangle(int pos, int a, int b, int c) {
		indices[pos] = (short) a;
		indices[pos + 1] = (short) b;
		indices[pos + 2] = (short) c;
	}

	public void setStrip(int pos, int a, int b, int c, int d) {
		setTriangle(pos, a, b, c);
		indices[pos + 3] = (short) d;
	}

	/** Triangle-fan indices: (0, i, i + 1) for n indices. */
	public void setFanIndices(int n) {
		for (int i = 0; i < n; i += 3) setTriangle(i, 0, i / 3 + 1, i / 3 + 2);
	}

	/** Bounds of the positions of the first n vertices, into bounds. */
	public Box computeBounds(int n) {
		Box b = bounds;
		b.left = b.top = Float.MAX_VALUE;
		b.right = b.bottom = -Float.MAX_VALUE;
		int p = Math.max(offsetOfBit(format, 2), offsetOfBit(format, 4));
		for (int i = 0; i < n; i++) {
			float x = Float.intBitsToFloat(data[i * stride + p]), y = Float.intBitsToFloat(data[i * stride + p + 1]);
			b.left = Math.min(b.left, x);
			b.top = Math.min(b.top, y);
			b.right = Math.max(b.right, x);
			b.bottom = Math.max(b.bottom, y);
		}
		if (n == 0) b.left = b.top = b.right = b.bottom = 0;
		return b;
	}

	public void translate(float dx, float dy, int n) {
		int p = Math.max(offsetOfBit(format, 2), offsetOfBit(format, 4));
		for (int i = 0; i < n; i++) {
			int o = i * stride + p;
			put(o, Float.intBitsToFloat(data[o]) + dx, Float.intBitsToFloat(data[o + 1]) + dy);
		}
	}
}
