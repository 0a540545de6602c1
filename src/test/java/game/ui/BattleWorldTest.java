package game.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The battle screen runs the scene nodes through the hooks CollisionSpace calls: onShow and the
 * bounds hook onTick on insert, onHide once per step after the clock moved on, stop on remove.
 */
public class BattleWorldTest {
    static final class Probe extends Widget {
        final StringBuilder calls = new StringBuilder();
        @Override public void onShow() { calls.append("show "); }
        @Override public void onTick() { calls.append("bounds "); }
        @Override public void onHide() { calls.append("step "); }
        @Override public void stop() { calls.append("stop "); }
    }

    @Test
    public void battleStepsCallTheHooksOfTheSceneNodes() {
        GameScreen world = new GameScreen();
        Probe probe = new Probe();
        world.insert(probe);
        assertEquals("show bounds ", probe.calls.toString());
        int clock = CollisionSpace.now;
        world.advance();
        assertEquals(clock + 132, CollisionSpace.now);
        assertEquals("show bounds step ", probe.calls.toString());
        world.remove(probe);
        assertEquals("show bounds step stop ", probe.calls.toString());
    }
}
