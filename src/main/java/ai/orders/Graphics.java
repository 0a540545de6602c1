package ai.orders;

import game.ui.Unit2;

import mojo.PoolableObject;

/**
 * A pooled weapon action of the Deployer (not the GL facade): one tuning applied to one tower and
 * weapon slot. cost is the command cost of that slot's weapon.
 */
public final class Graphics extends PoolableObject {
   public static final Graphics pool = new Graphics();

   public Unit2 unit;
   public int defaultMask;
   public int unitMask;
   public int priority;
   public int order;
   public int actionIndex;
   public int nextAllowedTime;
   public Tuning tuning;
   public int cost;

   @Override
   public final PoolableObject createNew() {
      return new Graphics();
   }

   public final void init(Tuning tuning, Unit2 unit, int slot, int mask) {
      this.tuning = tuning;
      this.unit = unit;
      this.actionIndex = slot;
      this.unitMask = mask;
      this.defaultMask = mask;
      this.priority = tuning.priority;
      this.nextAllowedTime = 0;
      this.cost = unit.weapons[slot].damage;
   }
}
