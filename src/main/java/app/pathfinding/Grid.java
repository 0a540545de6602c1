package app.pathfinding;

public final class Grid {
    /**
     * Directions 0 to 3 step y - 1, x + 1, y + 1 and x - 1.
     */
    public static final int[] DX = {0, 1, 0, -1};
    public static final int[] DY = {-1, 0, 1, 0};
    public int width;
    public int height;

    /** Per-cell values; a cell with any of the upper four bits set is not walkable. */
    public byte[] cells;

    /** Returns the Manhattan (L1) distance between two packed coordinates. */
    public static float manhattan(int a, int b) {
        int dx = (a & 0xffff) - (b & 0xffff);
        int dy = (a >> 16) - (b >> 16);
        return Math.abs(dx) + Math.abs(dy);
    }

    /** Cost of stepping between two adjacent cells; steps that keep x cost 5% more. */
    public final float moveCost(int start, int goal) {
        boolean sameX = (start & 0xffff) == (goal & 0xffff);
        byte startCell = cells[(start >> 16) * width + (start & 0xffff)];
        byte goalCell = cells[(goal >> 16) * width + (goal & 0xffff)];
        // Walkable cells hold 0 to 15, so a step costs 2 to the cell value. For example, value 3
        // costs 8 and value 15 costs 32768.
        int goalCost = 1 << goalCell;
        // A step that keeps x into a value-15 cell is free. A step that changes x out of one costs
        // 32768 whatever the target cell.
        if (sameX && goalCell == 15) {
            return 0.0f;
        }
        if (!sameX && startCell == 15) {
            return 1 << startCell;
        }
        float cost = goalCost;
        return sameX ? cost * 1.05f : cost;
    }

    /** Coordinates are packed as x | y << 16. */
    public final int indexOf(int coordinate) {
        return (coordinate >> 16) * width + (coordinate & 0xffff);
    }
}
