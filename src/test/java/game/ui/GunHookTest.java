package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * A board runs its defence guns through Arena's passes: the step (onHide) drives the gun's state
 * machine, which greys the gun out while the board's bit 5 is off, and the draw pass (onUpdate)
 * queues the gun's two sprites.
 */
public class GunHookTest {
    @Test
    public void theBoardStepsAndDrawsItsGuns() {
        Arena board = new Arena();
        ShooterUnit gun = new ShooterUnit();
        gun.level = board;
        // A barrel animation still playing keeps the idle pass from picking a new one.
        gun.tailTrail.endFrame = Integer.MAX_VALUE;
        board.enemies[0] = gun;
        board.enemyCount = 1;
        board.onHide();
        assertEquals(2, gun.state);
        assertEquals(-6710887, gun.headTrail.id);
        GameScreen.spriteCount = 0;
        board.onUpdate();
        assertEquals(2, GameScreen.spriteCount);
        assertSame(gun.headTrail, GameScreen.sprites[0]);
        assertSame(gun.tailTrail, GameScreen.sprites[1]);
    }
}
