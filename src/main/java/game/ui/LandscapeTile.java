/*
 * Picks the values for one landscape tile from the shared path table, starting from a style cell.
 * apply looks up nodes for the cell's preferred ids and supplies any missing nodes at random or
 * via the table's next node. It then draws random neighbour and cost values for ids the cell left
 * at zero and stores the result in the tile's fields. All randomness comes from RuntimeBase.
 */
package game.ui;

import app.levels.TextStyleData;
import app.runtime.RuntimeBase;
import mojo.PoolableObject;

public final class LandscapeTile {
    public int tileId;
    public int variant;
    public int detail;
    public int rotation;
    public boolean flipped;
    public int shade;
    public int sheet;
    public int tint;
    public int layer;
    public int frame;
    public boolean mirrored;
    public TextStyleData cell;
    public SlotEntry primary;
    public SlotEntry secondary;

    public final void apply(TextStyleData cell) {
        // A zero in g, h, j or k means the value is to be chosen here rather than taken from the
        // cell.
        int preferred = cell.g;
        int secondaryId = cell.h;
        int primaryMeshId = cell.j;
        int secondaryMeshId = cell.k;
    
        PathTable pathTable = (PathTable) PoolableObject.pool[173];
        PathNode source = null;
    
        // Linear search for the first node whose gridX or gridY equals the id; either coordinate
        // counts as a match.
        if (preferred != 0) {
            int index = 0;
            while (true) {
                PathNode[] nodes = pathTable.nodes;
                if (index >= nodes.length) {
                    break;
                }
    
                PathNode node = nodes[index];
                if (preferred == node.gridX || preferred == node.gridY) {
                    source = node;
                    break;
                }
    
                index += 1;
            }
        }
    
        PathNode secondary = null;
    
        if (primaryMeshId != 0) {
            int index = 0;
            while (true) {
                PathNode[] nodes = pathTable.nodes;
                if (index >= nodes.length) {
                    break;
                }
    
                PathNode node = nodes[index];
                if (primaryMeshId == node.gridX || primaryMeshId == node.gridY) {
                    secondary = node;
                    break;
                }
    
                index += 1;
            }
        }
    
        // Pick missing nodes at random or from the other node's neighbour.
        if (source == null || secondary == null) {
            if (source == null && secondary == null) {
                int randomIndex = RuntimeBase.randomBelow(pathTable.nodes.length - 1);
                source = pathTable.nodes[randomIndex];
                secondary = pathTable.nextNode(source);
            } else if (source != null && secondary == null) {
                secondary = pathTable.nextNode(source);
            } else if (source == null) {
                source = pathTable.nextNode(secondary);
            }
        }
    
        // Always taken from gridX, even when the node matched on gridY.
        int mirroredVariant = source.gridX;
    
        if (primaryMeshId == 0) {
            // One bit of the generator chooses between the node's gridX and gridY.
            boolean useFirstMesh = (RuntimeBase.nextLcgBits(2) & 1) != 0;
            if (useFirstMesh) {
                primaryMeshId = secondary.gridX;
            } else {
                primaryMeshId = secondary.gridY;
            }
        }
    
        if (secondaryId == 0) {
            secondaryId = source.neighbors[RuntimeBase.randomBelow(source.neighbors.length - 1)];
        }
    
        if (secondaryMeshId == 0) {
            secondaryMeshId = secondary.neighbors[RuntimeBase.randomBelow(secondary.neighbors.length - 1)];
        }
    
        // This local lands in flipped; apply does not write the mirrored field.
        boolean mirrored = (RuntimeBase.nextLcgBits(2) & 1) != 0;
    
        // The random draws above happen in a fixed order, so one generator state always yields the
        // same tile, and reordering them changes the results.
        tileId = mirroredVariant;
        variant = secondaryId;
        detail = source.costs[RuntimeBase.randomBelow(source.costs.length - 1)];
        rotation = primaryMeshId;
        flipped = mirrored;
        shade = secondaryMeshId;
        // The value is not stored, but the random draw still advances the generator.
        int secondaryCost = secondary.costs[RuntimeBase.randomBelow(secondary.costs.length - 1)];
        sheet = source.gridY;
    }
}
