/*
 * Builds a one-row, two-cell grid and a PathFinder whose arrays are sized to it by hand, then asks
 * for a path whose start and goal are the same cell. It expects success and a one-cell path.
 */
package app.pathfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.w_2;

import org.junit.Test;

public class PathFinderGoalTest {
    /** A unit already standing on its goal gets the one-cell path instead of an exception. */
    @Test
    public void startOnTheGoalGivesThatCell() {
        Grid grid = new Grid();
        grid.width = 2;
        grid.height = 1;
        grid.cells = new byte[2];
        PathFinder finder = new PathFinder();
        finder.grid = grid;
        finder.nodeCount = 2;
        finder.neighbors = new int[4];
        finder.closed = new byte[2];
        finder.costs = new int[2];
        finder.parents = new int[2];
        finder.stamps = new int[2];
        finder.gScores = new float[2];
        finder.hScores = new float[2];
        finder.heap = new int[2];
        // Cell 1 is x 1, y 0 in the x | y << 16 packing; out.a receives the path length and out.b
        // the cells.
        w_2 out = new w_2(1);
        out.b = new int[4];
        assertTrue(finder.findPath(out, 1, 1, 0));
        assertEquals(1, out.a);
        assertEquals(1, ((int[]) out.b)[0]);
    }
}
