package ai.orders;

import com.android.billingclient.api.w_2;

import game.ui.AbstractPanel;

/**
 * Gathers the crew on the board that stateFor(enabled) gives: opcode 36 its own crew on it, 37 the
 * other side's crew on it. Reads like every list selector: a bit, then the "other board" boolean.
 */
public final class CountSelector extends CompositeSelector {

   public CountSelector(int kind) {
      super(kind);
   }

   @Override
   public final void apply(AbstractPanel entity) {
      w_2 list = (w_2)this.data;
      list.d();
      list.b(this.opcode == 36 ? stateFor(this.enabled).effectSet : stateFor(this.enabled).missileSet);
   }
}
