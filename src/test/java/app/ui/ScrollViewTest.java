package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import mojo.Engine;
import org.junit.Test;

/** A scroll target set on a view that is not dragged is reached frame by frame, then cleared. */
public class ScrollViewTest {
    @Test
    public void aScrollTargetIsReachedAndCleared() {
        ScrollView view = new ScrollView();
        view.contentHeight = 1000;
        view.height = 100;
        view.scrollTarget = 300;
        // a sixtieth of a second a frame
        Engine.deltaTime = 132;
        for (int frame = 0; frame < 60; frame++) view.onAttach();
        assertEquals(300, view.scrollOffset);
        assertFalse(view.isMoving());
    }
}
