/*
 * Draws one cell of the shared atlas TileSet at an integer position. The cell's tile id selects
 * the atlas page texture and the tint comes from layer. The position goes through 16.16 fixed
 * point into RenderState's scratch matrix, followed by a four-vertex draw from quadMesh.
 */
package app.render;

import geom.FixedScale;
import geom.Matrix;
import geom.Transform;
import mojo.Graphics;
import mojo.RenderState;
import mojo.TextureRegion;
import mojo.VertexBuffer;

public final class TileBatch {
    public static TileSet atlas;
    public static TileBatch[] batches;
    public static VertexBuffer quadMesh;

    public static final Transform scratchMatrix = new Transform();
    public static final FixedScale scratchRect = new FixedScale();

    public short[] extra;
    public int cellIndex;
    public short[] cells;
    public short[] pageOf;
    public int stride;
    public String[] names;
    public int layer;
    public int[] offsets;
    public int rowCount;

    /**
     * Cells are six shorts wide, and slot 2 holds the tile id, the same slot drawAt reads for
     * cellIndex.
     */
    public final int cellKey(int i) {
        return cells[i * 6 + 2];
    }

    public final void drawAt(int x, int y) {
        FixedScale rect = scratchRect;
        rect.xOffset = x << 16;
        rect.yOffset = y << 16;

        int idx = cellIndex;
        int tile = cells[idx * 6 + 2];
        int page = atlas.pageOf[tile];
        TextureRegion region = atlas.textures[page];

        // layer holds the tint colour (OptionMenu sets it so).
        Graphics.setColor(this.layer);

        RenderState.stateFlags |= 1;

        Matrix m = RenderState.scratchMatrix;
        // Dividing by 65536 undoes the 16.16 shift: x = 10 becomes 655360, then m03 = 10.0; the
        // scales are whatever scratchRect already holds.
        m.m00 = (float) rect.xScale / 65536.0f;
        m.m01 = (float) 0       / 65536.0f;
        m.m03 = (float) rect.xOffset / 65536.0f;
        m.m10 = (float) 0       / 65536.0f;
        m.m11 = (float) rect.yScale / 65536.0f;
        m.m13 = (float) rect.yOffset / 65536.0f;
        RenderState.activeMatrix = m;

        Graphics.bindTexture(region.texture);
        Graphics.bindVertexBuffer(quadMesh, 0);
        // Each cell owns four consecutive vertices, offset by stride.
        Graphics.drawArrays(5, cellIndex * 4 + stride, 4);
    }
}
