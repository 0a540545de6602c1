/*
 * Tracks a width-by-height grid of 96-pixel cells: occupancy holds each cell's flag in its low two
 * bits, and cells holds the 4-bit link value left by placed units. tryPlace checks footprint
 * bounds and masks, then, when asked, runs the shape rules in canPlace. It checks the new unit
 * first, then every existing tower while the new unit is written in by setCells, and clears it
 * again with clearCells before returning. redraw paints the flagged cells that hold no unit.
 */
package game.ui;

import app.levels.GlyphBatch;
import app.render.TileBatch;
import app.runtime.RuntimeBase;
import game.Palettes;
import mojo.Drawable;

// Board / grid tile placement, including neighbor-linked shapes and glyph-map redraw.
public final class TileGrid {
    /**
     * Eight (dx, dy) pairs indexed by direction: 0 is (1, 0), 2 is (0, -1), 4 is (-1, 0) and 6 is
     * (0, 1), with the diagonals between them.
     */
    public static final int[] NEIGHBOR_OFFSETS = new int[]{1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1};
    public Arena board;
    public int originX;
    public int originY;
    public int width;
    public int height;
    public byte[] occupancy;
    public byte[] cells;
    public short[] shapeOps;
    public int[] shapeIndex;
    public TileBatch sprite;
    public GlyphBatch canvas;

    /**
     * Unit masks hold one nibble per tile in row-major order, first tile in the lowest nibble;
     * each tile's nibble becomes its cell value.
     */
    public final void setCells(int x, int y, Unit2 d) {
        int w = d.widthTiles;
        int h2 = d.heightTiles;
        int pal = d.adjacencyMask;
        for (int yy = 0; yy < h2; ++yy) {
            for (int xx = 0; xx < w; ++xx) {
                int i = (y + yy) * this.width + (x + xx);
                this.cells[i] = (byte)(pal & 0xF);
                pal >>= 4;
            }
        }
    }

    /**
     * cellIndex is the footprint's top-left cell. Every covered cell must be empty and share at
     * least one bit of its placementMask nibble with that cell's occupancy value. With update
     * false only these checks run.
     */
    public final boolean tryPlace(int cellIndex, Unit2 def, boolean update) {
        int bw = this.width;
        int x = cellIndex % bw;
        int y = cellIndex / bw;
        int w = def.widthTiles;
        int h2 = def.heightTiles;
        if (x + w > this.width || y + h2 > this.height) {
            return false;
        }
        int hitbox = def.placementMask;
        for (int yy = 0; yy < h2; ++yy) {
            for (int xx = 0; xx < w; ++xx) {
                int i = (y + yy) * this.width + (x + xx);
                if (this.cells[i] != 0 || (hitbox & 0xF & this.occupancy[i]) == 0) {
                    return false;
                }
                hitbox >>= 4;
            }
        }
        if (!update) {
            return true;
        }
        if (!this.canPlace(x, y, def)) {
            return false;
        }
        // temporarily place the shape and check that every existing tower still fits
        this.setCells(x, y, def);
        Arena st = this.board;
        Unit2[] towers = st.towers;
        int n = st.towerCount;
        for (int k = 0; k < n; ++k) {
            Unit2 tower = towers[k];
            // Each tower is checked at its targetPriority and targetRank as x and y, against a
            // grid that now includes the new shape.
            if (this.canPlace(tower.targetPriority, tower.targetRank, tower)) continue;
            this.clearCells(x, y, def);
            return false;
        }
        this.clearCells(x, y, def);
        return true;
    }

    /**
     * Runs the rule list for each tile's adjacencyMask nibble, found through shapeIndex: the op
     * count is in the top 8 bits and the start in shapeOps in the low 24. Each rule scans in its
     * direction until the grid edge, or for only one step when flag 1 is set. The scan stops at
     * the first nonzero cell that matches link, or at any nonzero cell when link is 0.
     */
    public final boolean canPlace(int x, int y, Unit2 tower) {
        int w = tower.widthTiles;
        int h2 = tower.heightTiles;
        int mask = tower.adjacencyMask;
        for (int yy = 0; yy < h2; ++yy) {
            for (int xx = 0; xx < w; ++xx) {
                int packed;
                int px = x + xx;
                int py = y + yy;
                int c = this.shapeIndex[mask & 0xF];
                int count = c >> 24;
                int base = c & 0xFFFFFF;
                short[] ops = this.shapeOps;
                int visited = 0;
                for (packed = 0; packed < count; ++packed) {
                    // each op: direction in bits 0-3, required cell value in bits 4-7, flags above
                    short word = ops[base + packed];
                    int dir = word & 0xF;
                    int link = word >> 4 & 0xF;
                    int flags = word >> 8;
                    int bit = 1 << dir;
                    if ((bit & visited) != 0) continue;
                    int dx = NEIGHBOR_OFFSETS[dir * 2];
                    int dy = NEIGHBOR_OFFSETS[dir * 2 + 1];
                    boolean adjacent = (flags & 1) != 0;
                    boolean isOccupied = (flags & 2) != 0;
                    int minX = x;
                    int maxX = tower.widthTiles - 1 + x;
                    int minY = y;
                    int maxY = tower.heightTiles - 1 + y;
                    // Clamping into the footprint and then stepping once makes an edge tile's scan
                    // start just outside the unit; for a 1x1 unit the first cell checked is the
                    // direct neighbour.
                    int nx = RuntimeBase.clampInt(px + dx, minX, maxX);
                    int ny = RuntimeBase.clampInt(py + dy, minY, maxY);
                    int steps = adjacent ? 1 : Integer.MAX_VALUE;
                    int result = 0;
                    for (int step = 0; step < steps; ++step) {
                        nx += dx;
                        ny += dy;
                        if (nx < 0 || nx >= this.width || ny < 0 || ny >= this.height) break;
                        byte cell = this.cells[ny * this.width + nx];
                        if (cell == 0) continue;
                        if (link != 0 && cell != link) continue;
                        // A match on a rule with flag 2 satisfies it and marks that direction
                        // visited, so later rules in the same direction are skipped for this tile.
                        // A match on a rule without flag 2 rejects the placement, and a scan that
                        // finds nothing leaves the rule without effect.
                        result = isOccupied ? 1 : -1;
                        break;
                    }
                    if (result < 0) {
                        return false;
                    }
                    if (result <= 0) continue;
                    visited |= bit;
                }
                mask >>= 4;
            }
        }
        return true;
    }

    /**
     * Converts a pixel position to a cell index, or -1 when it falls outside the grid or on a cell
     * whose occupancy flag is 0. Example: originX 48 and px 300 give column (300 - 48) / 96 = 2.
     */
    public final int cellAt(int px, int py) {
        px -= this.originX;
        py -= this.originY;
        if (px < 0 || py < 0 || (px /= 96) >= this.width || (py /= 96) >= this.height) {
            return -1;
        }
        int index = py * this.width + px;
        if ((this.occupancy[index] & 3) == 0) {
            return -1;
        }
        return index;
    }

    /**
     * Rebuilds the glyph batch: every cell with occupancy flag 1 to 3 and no unit gets frame
     * flag-1 of TileBatch.batches[28], coloured from palette entry flag-1 through
     * Drawable.applyColor.
     */
    public final void redraw() {
        int[] pal = Palettes.colorPalette;
        TileBatch src = TileBatch.batches[28];
        this.canvas.clearBatch();
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                int i = this.width * y + x;
                int flag = this.occupancy[i] & 3;
                if (flag == 0 || this.cells[i] != 0) continue;
                --flag;
                int paletteColor = Drawable.applyColor(pal[flag], 200, 0);
                this.canvas.addGlyph(i, src, flag, paletteColor);
            }
        }
        this.canvas.flush();
    }

    /**
     * Zeroes the whole footprint whatever nibbles setCells wrote, so it must be given the same
     * position and unit.
     */
    public final void clearCells(int x, int y, Unit2 d) {
        int w = d.widthTiles;
        int h2 = d.heightTiles;
        for (int yy = 0; yy < h2; ++yy) {
            for (int xx = 0; xx < w; ++xx) {
                int i = (y + yy) * this.width + (x + xx);
                this.cells[i] = 0;
            }
        }
    }
}
