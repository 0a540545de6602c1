/*
 * Loads path nodes from data and picks a random node to go to next. readDatum reads a count, then
 * for each node its grid x and y and two int arrays. A node's index is its position in the array,
 * which nextNode relies on.
 */
package game.ui;

import app.runtime.RuntimeBase;
import mojo.DataReader;
import mojo.PoolableObject;

// Table of path nodes read from data.
public final class PathTable extends PoolableObject {
    public PathNode[] nodes;

    /**
     * The node steps forward by 1 plus the random value, wrapping around: with 5 nodes, node 4 and
     * a step of 2 give node 1.
     */
    public final PathNode nextNode(PathNode node) {
        int remaining = nodes.length - 2;
        int i = 1 + RuntimeBase.randomBelow(remaining);
        int nextIndex = (node.index + i) % nodes.length;
        return nodes[nextIndex];
    }

    @Override
    public final void readDatum(DataReader reader) {
        this.nodes = new PathNode[reader.readShort()];
        for (int i = 0; i < this.nodes.length; ++i) {
            PathNode node = new PathNode();
            node.index = i;
            node.gridX = (short) reader.readShort();
            node.gridY = (short) reader.readShort();
            node.neighbors = reader.readIntArray();
            node.costs = reader.readIntArray();
            this.nodes[i] = node;
        }
    }
}
