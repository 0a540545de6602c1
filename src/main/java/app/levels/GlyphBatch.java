/*
 * Keeps glyph quads keyed by an integer grid key, with each key mapped to a stable slot in
 * parallel arrays. addGlyph stores a glyph's atlas entry, color and negated offset in that key's
 * slot and widens the dirty slot range. flush, which run also calls, rebuilds only that range,
 * placing each quad at the centre of its key's grid cell, and uploads just those vertices. A
 * slotByKey entry of -1 marks an unused key, and clearBatch resets every entry to -1.
 */
package app.levels;

import mojo.Base;

import app.render.TileBatch;
import app.render.TileSet;
import mojo.GeometryData;
import mojo.VertexBuffer;
import mojo.Texture;

public final class GlyphBatch extends Base {
    public VertexBuffer vertexBuffer;
    public VertexBuffer drawBuffer;
    public GeometryData batchData;

    public boolean dirty;
    public int slotCount;
    public int minSlot;
    public int maxSlot;

    public short[] slotByKey;
    public short[] glyphIds;

    public int[] offsets;
    public int[] sizes;
    public int[] glyphKeys;

    public TileSet atlas;
    public Texture texture;

    public int columns;
    public int cellSize;
    public int cellHeight;

    public final void addGlyph(int key, TileBatch batch, int glyph, int color) {
        var glyphIndex = glyph * 6;
        var offsetX = -batch.cells[glyphIndex + 0];
        var offsetY = -batch.cells[glyphIndex + 1];
        // Packs the negated x offset into the high 16 bits and the negated y offset into the low
        // 16. flush recovers x with an arithmetic shift and y with a short cast, so both must fit
        // in signed 16 bits. For example, cells 3 and -5 store -3 and 5.
        int glyphOffsets = ((offsetX << 16) |
                             (offsetY & 0xFFFF));
        int atlasEntry = batch.cellKey(glyph);
        // A key that has been seen before reuses its slot, so repeated calls overwrite it instead
        // of appending. A new key takes the next free slot.
        int slot = slotByKey[key];
        if (slot == -1) {
            slot = slotCount++;
            glyphKeys[slot] = key;
            slotByKey[key] = (short)slot;
        }
        // The color is stored in sizes, and flush passes it as the quad color.
        sizes[slot] = color;
        offsets[slot] = glyphOffsets;
        glyphIds[slot] = (short)atlasEntry;
        dirty = true;
        // The range tells flush which slots to rebuild. Updating slots 4 and 9 rebuilds 4 through
        // 9, including the unchanged slots 5 to 8.
        minSlot = Math.min(minSlot, slot);
        maxSlot = Math.max(maxSlot, slot);
    }

    public final void clearBatch() {
        slotCount = 0;
        for (int i = 0; i < slotByKey.length; i += 1) {
            slotByKey[i] = -1;
        }
        dirty = false;
        // An empty range has min above max, so the next addGlyph sets both ends.
        minSlot = Integer.MAX_VALUE;
        maxSlot = Integer.MIN_VALUE;
    }

    public final void flush() {
        if (!dirty) {
            return;
        }
        var uvs = atlas.boundsData;
        var pageOf = atlas.pageOf;
        var cellData = atlas.cellData;
        int start = minSlot;
        int end = maxSlot;
        // Each slot owns four consecutive vertices, so slot s starts at vertex 4s, and the upload
        // covers (end - start + 1) * 4 vertices from there.
        int baseVertex = start * 4;
        int vertex = baseVertex;
        for (int slot = start; slot <= end; slot += 1) {
            int size = glyphKeys[slot];
            // The key is a cell index in a grid with `columns` columns. For example, key 7 with 5
            // columns and cellSize 16 is column 2, so x = 2 * 16 + 8 = 40, the cell's centre.
            int cellX = size % columns * cellSize + cellSize / 2;
            int cellY = size / columns * cellHeight + cellHeight / 2;
            int color = sizes[slot];
            int off = offsets[slot];
            int glyph = glyphIds[slot];
            int pageIdx = pageOf[glyph] * 2;
            var pageWidth = uvs[pageIdx + 0];
            var pageHeight = uvs[pageIdx + 1];
            int uvIndex = glyph * 4;
            var glyphX = cellData[uvIndex];
            var glyphY = cellData[uvIndex + 1];
            var glyphW = cellData[uvIndex + 2];
            var glyphH = cellData[uvIndex + 3];
            // Subtracting the stored negated offsets adds back the original cell offsets, so px =
            // cellX + cells[0].
            int px = cellX - (off >> 16);
            int py = cellY - (short)(off & 0xFFFF);
            // UVs divide the glyph rectangle by the size of its atlas page, which is found through
            // pageOf.
            float u0 = glyphX / (float)pageWidth;
            float v0 = glyphY / (float)pageHeight;
            float u1 = (glyphX + glyphW) / (float)pageWidth;
            float v1 = (glyphY + glyphH) / (float)pageHeight;
            batchData.setQuad(vertex, px, py, px + glyphW, py + glyphH, u0, v0, u1, v1, color);
            vertex += 4;
        }
        drawBuffer.upload(batchData, baseVertex, baseVertex, (end - start + 1) * 4);
        dirty = false;
        minSlot = Integer.MAX_VALUE;
        maxSlot = Integer.MIN_VALUE;
    }

    @Override public final void run() {
        flush();
    }
}
