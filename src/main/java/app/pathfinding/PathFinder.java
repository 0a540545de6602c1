/*
 * Runs A* searches over a Grid, moving four ways between cells whose upper four bits are clear,
 * and returns the cell sequence from a start to either of two goals. Coordinates travel packed as
 * x | y << 16 and become array slots through Grid.indexOf, so every per-node array is indexed by
 * cell. A binary min-heap of packed coordinates, ordered by g plus h through compareNodes, is the
 * open set; pushHeap and siftDown keep it ordered while findPath pops and relaxes nodes. The
 * per-node arrays persist between calls, and a search stamp marks which entries belong to the
 * current search.
 */
package app.pathfinding;

import com.android.billingclient.api.w_2;

import mojo.Platform;

import net.hexage.redcon.MainActivity;

public final class PathFinder {
    public Grid grid;
    public int nodeCount;
    public int capacity;
    /**
     * Last stamp handed out; findPath raises it by one before each search.
     */
    public int searchId;

    /** Scratch buffer for the packed coordinates of a node's walkable neighbors. */
    public int[] neighbors;

    /** Per-node closed flag (bit 0 = closed). */
    public byte[] closed;

    /** Per-node search cost (steps to start). Set to INT_MAX for target tile. */
    public int[] costs;

    /** Per-node parent (packed coordinate of predecessor). */
    public int[] parents;

    /** Per-node search stamp (avoids clearing arrays; incremented per search). */
    public int[] stamps;

    /** Per-node g-score (float), set to 1024 for target tile. */
    public float[] gScores;

    /** Per-node heuristic (Manhattan distance to nearest goal), set to 0 for target tile. */
    public float[] hScores;

    /** 1-based min-heap of packed coordinates for the A* open set; grows as needed. */
    public int[] heap;

    /** Number of entries currently on the heap. */
    public int heapSize;

    /**
     * Returns true and fills out with the path when goal or altGoal is reached, and false when the
     * open set empties or the search passes 32 steps. The heap is left empty on every return, so
     * the next call starts fresh.
     */
    public final boolean findPath(w_2 out, int start, int goal, int altGoal) {
        int[] neighbors = this.neighbors;
        byte[] closed = this.closed;
        int[] costs = this.costs;
        int[] parents = this.parents;
        int[] stamps = this.stamps;
        float[] gScores = this.gScores;
        float[] hScores = this.hScores;
        int stamp = this.searchId + 1;
        this.searchId = stamp;
        // On wraparound to zero or below, every stamp is zeroed, so no entry left from an old
        // search can equal the new stamp.
        if (stamp <= 0) {
            int nodeCount = this.nodeCount;
            for (int k = 0; k < nodeCount; k++) {
                stamps[k] = 0;
            }
            stamp = this.searchId + 1;
            this.searchId = stamp;
        }
        int startIndex = grid.indexOf(start);
        int goalIndex  = grid.indexOf(goal);

        costs[startIndex]   = 0;
        parents[startIndex] = -1;
        stamps[startIndex]  = stamp;
        gScores[startIndex] = 0.0f;
        hScores[startIndex] = Grid.manhattan(start, goal);
        // The start's heuristic measures only to goal; neighbors later take the nearer of goal and
        // altGoal.
        pushHeap(start);

        // A start that is also the goal keeps its cost of 0, so the path is the start alone.
        if (goalIndex != startIndex) {
            costs[goalIndex]  = Integer.MAX_VALUE;
            gScores[goalIndex] = 1024.0f;
            hScores[goalIndex] = 0.0f;
        }

        int currentCoord;
        while (true) {
            // Pops the heap root: the last entry moves to slot 1 and sinks back into place, and -1
            // stands for an empty heap.
            int heapSize = this.heapSize;
            if (heapSize == 0) {
                currentCoord = -1;
            } else {
                int[] heap = this.heap;
                currentCoord = heap[1];
                heap[1] = heap[heapSize];
                heapSize--;
                this.heapSize = heapSize;
                if (heapSize > 1) {
                    siftDown(1);
                }
            }

            if (currentCoord == -1) {
                this.heapSize = 0;
                return false;
            }

            // A goal is accepted only when it is popped from the heap, not when it is first
            // reached as a neighbor.
            if (currentCoord == goal || currentCoord == altGoal) {
                break;
            }

            int index = grid.indexOf(currentCoord);
            int cost  = costs[index];
            // The step count from the start bounds the search: expanding a node more than 32 steps
            // out, for example at cost 33, gives up with false.
            if (cost > 32) {
                this.heapSize = 0;
                return false;
            }

            // Closing the node keeps later neighbor scans from relaxing it again.
            closed[index] |= 1;
            float gScore = gScores[index];
            Grid grid = this.grid;
            int x = currentCoord & 0xffff;
            int y = currentCoord >> 16;
            byte[] cells = grid.cells;
            int neighborCount = 0;

            // DX and DY give up, right, down and left. A neighbor counts only inside the grid and
            // with its upper four bits clear, so neighbors needs room for 4 entries.
            for (int dir = 0; dir < 4; dir++) {
                int nx = x + Grid.DX[dir];
                int ny = y + Grid.DY[dir];
                if (nx >= 0 && nx < grid.width && ny >= 0 && ny < grid.height
                        && (cells[ny * grid.width + nx] & 0xf0) == 0) {
                    neighbors[neighborCount++] = nx | (ny << 16);
                }
            }

            for (int i = 0; i < neighborCount; i++) {
                int neighbor = neighbors[i];
                int nIndex = grid.indexOf(neighbor);
                // A stamp equal to this search's means the node was already discovered; otherwise
                // its stored values are stale from an earlier search.
                if (stamps[nIndex] == stamp) {
                    if ((closed[nIndex] & 1) == 0) {
                        float newG = gScore + grid.moveCost(currentCoord, neighbor);
                        // Relaxes only on a strictly smaller g. Costs and parents change together,
                        // so the path rebuilt later has a length that matches its step count.
                        if (newG - gScores[nIndex] < 0.0f) {
                            costs[nIndex]  = cost + 1;
                            parents[nIndex] = currentCoord;
                            gScores[nIndex] = newG;
                            // Remove existing entry from heap and re-insert at correct position
                            for (int hi = 1; hi <= this.heapSize; hi++) {
                                // A discovered, unclosed node is still on the heap, so a linear
                                // scan finds its slot. The last entry fills the gap and is sifted
                                // down, or up if it did not move, before the node is pushed back
                                // with its new priority.
                                if (heap[hi] == neighbor) {
                                    int moved = heap[hi] = heap[this.heapSize];
                                    this.heapSize--;
                                    if (hi <= this.heapSize) {
                                        siftDown(hi);
                                        if (heap[hi] == moved) {
                                            // wasn't moved down; sift up
                                            int child = hi;
                                            while (child > 1) {
                                                int parent = child >>> 1;
                                                if (compareNodes(parent, child) <= 0) {
                                                    break;
                                                }
                                                int tmp = heap[parent];
                                                heap[parent] = heap[child];
                                                heap[child] = tmp;
                                                child = parent;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            pushHeap(neighbor);
                        }
                    }
                } else {
                    stamps[nIndex] = stamp;
                    parents[nIndex] = currentCoord;
                    float g = gScore + grid.moveCost(currentCoord, neighbor);
                    // Clears any closed flag left from an earlier search.
                    closed[nIndex] = 0;
                    costs[nIndex]  = cost + 1;
                    gScores[nIndex] = g;
                    float h = Grid.manhattan(neighbor, goal);
                    // The heuristic is the Manhattan distance to whichever goal is nearer; for
                    // example, 3 to goal and 5 to altGoal gives 3.
                    hScores[nIndex] = Math.min(h, Grid.manhattan(neighbor, altGoal));
                    pushHeap(neighbor);
                }
            }
        }

        // Target reached -- reconstruct path
        out.a = 0;
        // out.b is reused as the path buffer and replaced by a larger array only when it is too
        // short; out.a receives the length.
        int[] pathBuffer = (int[]) out.b;
        int endIndex = grid.indexOf(currentCoord);
        // A node with step cost n gives a path of n + 1 cells, start and end included.
        int pathLength = costs[endIndex] + 1;
        if (pathBuffer.length < pathLength) {
            pathBuffer = new int[pathLength];
            out.b = pathBuffer;
        }
        out.a = pathLength;
        int write = pathLength - 1;
        // Fills backward from the end along parents until the start, whose parent is -1. For
        // example, a start next to the goal gives cost 1 and length 2, with the goal in slot 1 and
        // the start in slot 0.
        while (true) {
            pathBuffer[write] = currentCoord;
            int idx = grid.indexOf(currentCoord);
            currentCoord = parents[idx];
            if (currentCoord == -1) {
                this.heapSize = 0;
                return true;
            }
            write--;
        }
    }

    /**
     * Appends at the 1-based end and sifts up while the parent compares greater.
     */
    public final void pushHeap(int coordinate) {
        int size = ++this.heapSize;
        int[] heapStruct = this.heap;
        // Slot heapSize must exist, so the array doubles once the size reaches its length; for
        // example, length 8 at size 8 grows to 16.
        if (size >= heapStruct.length) {
            int[] newHeap = new int[heapStruct.length * 2];
            int len = heapStruct.length;
            MainActivity activity = Platform.activity;
            System.arraycopy(heapStruct, 0, newHeap, 0, len);
            this.heap = newHeap;
        }
        int[] arr = this.heap;
        int i = this.heapSize;
        arr[i] = coordinate;
        while (i > 1) {
            int parent = i >>> 1;
            if (compareNodes(parent, i) <= 0) break;
            int[] h = heap;
            int tmp = h[parent];
            h[parent] = h[i];
            h[i] = tmp;
            i = parent;
        }
    }

    /**
     * Compares the nodes at two heap positions, not grid indices. The lower g + h comes first,
     * ties go to the smaller h, and only fully equal pairs return 0; for example, f 10 with h 4
     * sorts before f 10 with h 6.
     */
    public final int compareNodes(int aIndex, int bIndex) {
        int aGrid = grid.indexOf(heap[aIndex]);
        int bGrid = grid.indexOf(heap[bIndex]);
        float aG = gScores[aGrid], aH = hScores[aGrid];
        float aF = aG + aH;
        float bG = gScores[bGrid], bH = hScores[bGrid];
        float bF = bG + bH;
        if (aF == bF) {
            if (aH == bH) {
                return 0;
            }
            // Equal totals: the node with the smaller heuristic comes first
            return (aH > bH) ? 1 : -1;
        }
        return (aF > bF) ? 1 : -1;
    }

    /**
     * Moves the entry at position i down, swapping it with the smaller child until neither child
     * compares lower.
     */
    public final void siftDown(int i) {
        int position = i << 1;
        // The position > 0 test ends the loop if i << 1 overflows to a negative value.
        while (position <= heapSize && position > 0) {
            if (position < heapSize && compareNodes(position, position + 1) > 0) {
                position++;
            }
            if (compareNodes(i, position) <= 0) break;
            int[] h = heap;
            int tmp = h[position];
            h[position] = h[i];
            h[i] = tmp;
            i = position;
            position = i << 1;
        }
    }
}
