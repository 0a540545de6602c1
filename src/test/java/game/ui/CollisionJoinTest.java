/*
 * Checks, on hand-built spaces and boards, how widgets meet: overlapping boxes with mirrored layer
 * halves report each other, a rectangle query picks boxes by layer, and a panel hit lowers a
 * board's health.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.android.billingclient.api.w_2;
import mojo.PoolableObject;
import org.junit.Test;

/**
 * The joins CollisionSpace rests on: visible marks a widget for hashing, layer halves pair it
 * with others, onAttach reports the hit, queryRect finds it once, and a shot's
 * AbstractPanel.onUpdate(float,int) is the damage a board takes.
 */
public class CollisionJoinTest {
    /**
     * Links the list's two end nodes to each other before anything is inserted.
     */
    static final class Space extends CollisionSpace {
        Space() {
            listHead.prev = listTail;
            listTail.next = listHead;
        }
    }

    /**
     * Keeps the last widget reported to it, so the test can see which one it met.
     */
    static final class Box extends Widget {
        Widget hit;
        @Override public void onAttach(Widget other) { hit = other; }
    }

    static Box box(int layer, int left, int top, int right, int bottom) {
        Box b = new Box();
        b.visible = true;
        b.layer = layer;
        b.setBounds(left, top, right, bottom);
        return b;
    }

    @Test
    public void overlappingVisibleWidgetsMeetThroughTheirLayerHalves() {
        Space space = new Space();
        // Each layer word is the other's with its halves swapped, so a and b pair; apart shares
        // a's layer but lies far off.
        Box a = box(0x00010002, 0, 0, 40, 40);
        Box b = box(0x00020001, 20, 20, 60, 60);
        Box apart = box(0x00010002, 500, 500, 540, 540);
        space.insert(a);
        space.insert(b);
        space.insert(apart);
        space.step();
        assertSame(b, a.hit);
        assertSame(a, b.hit);
        assertEquals(null, apart.hit);
        w_2 found = new w_2(4);
        // Of the boxes inside the rectangle, only a, whose low half is 2, is found; apart lies
        // outside it.
        space.queryRect(found, 2, 0, 0, 100, 100);
        assertEquals(1, found.a);
        assertSame(a, ((Object[]) found.b)[0]);
    }

    @Test
    public void aShotsDamageHookLowersTheBoardsHealth() {
        PoolableObject.pool = new PoolableObject[40];
        PoolableObject.pool[39] = new ModifierTable();
        Arena board = new Arena();
        board.livesDisplay = 50.0F;
        board.goldBalance = 100.0F;
        AbstractPanel target = board;
        // Slot 39 is filled above before the hit passes kind 39; 50 health minus 20 leaves 30.
        target.onUpdate(20.0F, 39);
        assertEquals(30.0F, board.livesDisplay, 0.0F);
        assertEquals(30.0F, board.getHeight(), 0.0F);
    }
}
