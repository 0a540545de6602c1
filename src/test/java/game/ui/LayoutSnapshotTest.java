package game.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * TileMap.copyFrom writes a board's towers back in the layout Arena.loadLevel reads: [column |
 * row << 8, level, object-table index, ...], from the column and row Arena sets at placement.
 */
public class LayoutSnapshotTest {
    @Test
    public void aSnapshotReloadsEachTowerAtItsCellLevelAndTemplate() {
        Arena board = new Arena();
        Unit2 tower = new Unit2();
        tower.targetPriority = 3;
        tower.targetRank = 2;
        tower.level = 1;
        tower.dataIndex = 177;
        board.towers[0] = tower;
        board.towerCount = 1;
        TileMap map = new TileMap();
        map.cells = new short[0];
        map.pairs = new short[0];
        map.copyFrom(board);
        assertEquals(1, map.cellCount);
        assertEquals(3 | 2 << 8, map.cells[0]);
        assertEquals(1, map.cells[1]);
        assertEquals(177, map.cells[2]);
    }
}
