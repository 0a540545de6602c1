/*
 * Rebuilds the vertex data for a range of sprites marked dirty and uploads just that range to
 * vertexBuffer. Per-sprite state lives in parallel arrays indexed by sprite number, and each
 * sprite owns four consecutive vertices in geometry. flush, also reached through run, reads
 * dirtyFrom..dirtyTo and resets it once uploaded.
 */
package app.levels;

import mojo.Base;
import mojo.GeometryData;
import mojo.Texture;
import mojo.VertexBuffer;
import app.render.TileSet;

public final class SpriteBatcher extends Base {
	/**
	 * (ox, oy) unit steps indexed by a sprite's direction byte: 0 is +x, 1 is +y, 2 is −x and 3 is
	 * −y.
	 */
	public static final int[] DIRECTIONS = {
		1,0, 0,1, -1,0, 0,-1
	};

	public boolean dirty;
	public int dirtyFrom, dirtyTo;
	public TileSet atlas;
	public Texture texture;
	public VertexBuffer vertexBuffer, indexBuffer;
	public GeometryData geometry;
	public int[] packedX;
	public int[] packedY;
	public byte[] directions;
	public int[] tints;
	public int direction;
	public short[] frames;
	public short[] extraValues;
	public short[] extraIndices;

	public final void flush() {
		if (!dirty) return;

		final TileSet atlas = this.atlas;
		final short[] pageSizes = atlas.boundsData;
		final short[] pageAssignments = atlas.pageOf;
		final short[] uvCoords = atlas.cellData;
		final int firstSprite = dirtyFrom;
		final int lastSprite = dirtyTo;
		// Sprite n's four vertices start at n * 4; a dirty range of 2..4 writes vertices 8 to 19
		// and uploads 12.
		final int capacity = firstSprite * 4;

		int offset = capacity;
		for (int sprite = firstSprite; sprite <= lastSprite; sprite++) {
			final int px = packedX[sprite];
			final int py = packedY[sprite];
			final byte anchorIdx = directions[sprite];
			final int color = tints[sprite];
			final short tileIdx = frames[sprite];

			// Each packed int holds two 16-bit values: the upper half comes from a sign-keeping
			// shift, the lower half from a cast to a signed short.
			final int px0 = px >> 16;
			final short px1 = (short)(px & 0xFFFF);
			final int py0 = py >> 16;
			final short py1 = (short)(py & 0xFFFF);

			// pageOf gives each tile's page, boundsData a width and height per page, and cellData
			// four shorts per tile (u, v, width, height); UVs are these pixel values divided by
			// the page size.
			final int pageIdx = pageAssignments[tileIdx] << 1;
			final short atlasW = pageSizes[pageIdx];
			final short atlasH = pageSizes[pageIdx + 1];

			final int uvBase = tileIdx << 2;
			final short uAbs = uvCoords[uvBase];
			final short vAbs = uvCoords[uvBase + 1];
			final short uSize = uvCoords[uvBase + 2];
			final short vSize = uvCoords[uvBase + 3];

			final int dirOffset = anchorIdx << 1;
			final int ox = DIRECTIONS[dirOffset];
			final int oy = DIRECTIONS[dirOffset + 1];

			// The quad's local corner is the negated halves of packedY, and its extent is the tile
			// size.
			final int x0 = -py0;
			final int y0 = -py1;
			final int x1 = x0 + uSize;
			final int y1 = y0 + vSize;
			final float uNorm0 = uAbs / (float)atlasW;
			final float vNorm0 = vAbs / (float)atlasH;
			final float uNorm1 = (uAbs + uSize) / (float)atlasW;
			final float vNorm1 = (vAbs + vSize) / (float)atlasH;
			geometry.setQuad(offset, px0, px1, ox, oy, x0, y0, x1, y1, uNorm0, vNorm0, uNorm1, vNorm1, color);

			offset += 4;
		}

		int size = (lastSprite - firstSprite + 1) * 4;
		GeometryData memBuf = geometry;
		int srcOffset = capacity;
		int dstOffset = srcOffset;
		vertexBuffer.upload(memBuf, srcOffset, dstOffset, size);

		dirty = false;
		// MAX and MIN leave an inverted, empty range that any real index replaces under min and
		// max.
		dirtyFrom = Integer.MAX_VALUE;
		dirtyTo = Integer.MIN_VALUE;
	}

	@Override
	public final void run() {
		flush();
	}
}
