/*
 * Drives PathFinder on small hand-built grids: a detour around a wall, a walled-off goal followed
 * by a second search on the same finder, and a cheap detour chosen over a costly direct cell. Each
 * result comes back in a w_2, with the path length in a and the packed cells in b, start first and
 * goal last.
 */
package app.pathfinding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.w_2;

import org.junit.Test;

public class PathFinderTest {
    /**
     * Packs x into the low 16 bits and y above them, so at(2, 1) is 2 | 1 << 16 = 65538.
     */
    private static int at(int x, int y) {
        return x | y << 16;
    }

    /** A 4 by 3 grid; rows are given top first, 0x10 marks a wall. */
    private static PathFinder finder(int width, byte[] cells) {
        Grid grid = new Grid();
        grid.width = width;
        // Height comes from integer division, so an array length that is not a multiple of width
        // drops the partial last row.
        grid.height = cells.length / width;
        grid.cells = cells;
        PathFinder finder = new PathFinder();
        int n = cells.length;
        finder.grid = grid;
        finder.nodeCount = n;
        finder.neighbors = new int[4];
        finder.closed = new byte[n];
        finder.costs = new int[n];
        finder.parents = new int[n];
        finder.stamps = new int[n];
        finder.gScores = new float[n];
        finder.hScores = new float[n];
        finder.heap = new int[2];
        return finder;
    }

    @Test
    public void findsTheWayAroundAWall() {
        PathFinder finder = finder(3, new byte[] {
                0, 0x10, 0,
                0, 0x10, 0,
                0, 0, 0});
        w_2 out = new w_2(1);
        out.b = new int[2];
        assertTrue(finder.findPath(out, at(0, 0), at(2, 0), at(2, 0)));
        assertEquals(7, out.a);
        assertArrayEquals(new int[] {at(0, 0), at(0, 1), at(0, 2), at(1, 2), at(2, 2), at(2, 1), at(2, 0)},
                java.util.Arrays.copyOf((int[]) out.b, out.a));
        // An empty heap afterwards shows that the search leaves nothing queued once the goal is
        // reached.
        assertEquals(0, finder.heapSize);
    }

    @Test
    public void failsWhenTheGoalIsWalledOffAndThenSearchesAgain() {
        PathFinder finder = finder(3, new byte[] {
                0, 0x10, 0,
                0, 0x10, 0});
        w_2 out = new w_2(1);
        out.b = new int[0];
        assertFalse(finder.findPath(out, at(0, 0), at(2, 1), at(2, 1)));
        // The same finder still holds the state of the failed search and must still find the
        // two-cell path straight down.
        assertTrue(finder.findPath(out, at(0, 0), at(0, 1), at(0, 1)));
        assertEquals(2, out.a);
    }

    @Test
    public void cheaperCellsWinOverShorterRoutes() {
        // Value 3 costs 8 a step, so the detour through zeros (1 a step) is taken.
        PathFinder finder = finder(3, new byte[] {
                0, 3, 0,
                0, 0, 0});
        w_2 out = new w_2(1);
        out.b = new int[8];
        assertTrue(finder.findPath(out, at(0, 0), at(2, 0), at(2, 0)));
        assertEquals(at(1, 1), ((int[]) out.b)[2]);
    }
}
