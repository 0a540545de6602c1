package game.ui;

// Node of a PathTable.
public final class PathNode {
    public int index;
    public short gridX;
    public short gridY;
    public int[] neighbors;
    public int[] costs;
}
