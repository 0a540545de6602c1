package mojo;

import app.render.TileSet;
import geom.AffineTransform;

/** An image: a rectangle of a texture, drawn as one quad. */
public class TextureRegion extends Drawable {
	/** The "image" tile set; getTile(id) gives image id. */
	public static TileSet tileSet;
	public static int atlasCount;
	static GeometryData quad;
	static VertexBuffer quadBuffer;

	public Texture texture;
	public int x, y;
	/** Sort key: texture, then position (computeKey). */
	public int key;

	public TextureRegion() {
	}

	/** The whole texture. */
	public TextureRegion(Texture texture) {
		this.texture = texture;
		width = texture.width;
		height = texture.height;
		key = computeKey(this);
	}

	public static int computeKey(TextureRegion r) {
		return r.texture.handle.id << 20 ^ r.y << 10 ^ r.x;
	}

	public void bind() {
		Graphics.bindTexture(texture);
	}

	public void draw(AffineTransform transform) {
		Graphics.setTransform(transform);
		doDraw();
	}

	@Override
	public void doDraw() {
		if (quad == null) {
			quad = new GeometryData();
			quad.allocate(4, 8338);
			quadBuffer = new VertexBuffer(4, 8338, true);
		}
		float tw = texture.width, th = texture.height;
		quad.setQuad(0, 0, 0, width, height, x / tw, y / th, (x + width) / tw, (y + height) / th, -1);
		quadBuffer.upload(quad, 0, 0, 4);
		Graphics.setColor(color);
		Graphics.bindTexture(texture);
		Graphics.bindIndexBuffer(null);
		Graphics.bindVertexBuffer(quadBuffer, 0);
		Graphics.drawArrays(5, 0, 4);
	}

	/** Frees the texture: only for an image that owns its texture. */
	public void dispose() {
		texture.dispose();
	}
}
