/*
 * Checks copyObject and recycle on a StageState template: a copy takes the template's visible and
 * layer values, and a recycled copy is the next one handed out.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.ui.StageState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolableObjectTest {
    @Test
    public void aCopyTakesThePrototypesFieldsAndARecycledCopyIsHandedOutAgain() {
        StageState template = new StageState();
        template.visible = true;
        template.layer = 7;
        StageState a = (StageState) template.copyObject();
        assertNotSame(template, a);
        assertTrue(a.visible);
        assertEquals(7, a.layer);
        a.recycle();
        StageState b = (StageState) template.copyObject();
        assertSame(a, b);
        // The pool held only a, already given out as b, so this copy is a new object.
        assertNotSame(b, template.copyObject());
    }
}
