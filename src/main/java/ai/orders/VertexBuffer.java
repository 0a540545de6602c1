package ai.orders;

import game.ui.Arena;
import game.ui.Unit2;

/**
 * The power-switch queue of one board (not the GL buffer): its towers in switch-off order and the
 * tick of the next pass.
 */
public final class VertexBuffer {
   public int nextTick;
   public Unit2[] units;
   public int unitCount;
   public Arena board;
}
