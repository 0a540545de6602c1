package ai.orders;

import game.ui.Arena;

import mojo.DataReader;
import mojo.PoolableObject;

/**
 * The AI's weapon and target module (BoardController's Deployer; object-table type 66, entry 4).
 * Data: gate selectors (fire the type-3 ability when they hold); count + Criteria (short minCount,
 * selectors); count + Tuning (short priority, count cooldown in seconds, boolean singleTarget, byte
 * slotIndex, short mode, short limit, short threshold (-1 none), short minHitChance, six byte
 * weights: distance, health, low health, slot, low slot, aura; count + int codes; conditions;
 * effects). Copies share the data; the rest is per board.
 */
public final class OrderGroup extends PoolableObject {
   public Selector[] gateSelectors;
   public Criteria[] criteria;
   public Tuning[] tunings;
   public Arena board;
   public Arena opponent;
   public int nextTick;
   public Graphics[] actionList;
   public Graphics[] actionCopy;
   public int actionCount;
   public byte[] sideCountA;
   public byte[] sideCountB;
   public byte[] cellCounts;
   public int budget;
   public boolean hasBlocker;

   @Override
   public final PoolableObject copyObject() {
      OrderGroup copy = new OrderGroup();
      copy.gateSelectors = gateSelectors;
      copy.criteria = criteria;
      copy.tunings = tunings;
      return copy;
   }

   /** Appends the action, doubling the list when full; order is its place in the list. */
   public final void addAction(Graphics action) {
      if (actionCount == actionList.length) {
         Graphics[] grown = new Graphics[actionCount * 2 + 1];
         System.arraycopy(actionList, 0, grown, 0, actionCount);
         actionList = grown;
      }
      action.order = actionCount;
      actionList[actionCount++] = action;
   }

   @Override
   public final void readDatum(DataReader input) {
      gateSelectors = Selector.readChildren(input);
      criteria = new Criteria[input.readBitMask()];
      for (int i = 0; i < criteria.length; ++i) {
         Criteria entry = new Criteria();
         entry.minCount = input.readShort();
         entry.selectors = Selector.readChildren(input);
         criteria[i] = entry;
      }
      tunings = new Tuning[input.readBitMask()];
      for (int i = 0; i < tunings.length; ++i) {
         Tuning tuning = new Tuning();
         tuning.priority = input.readShort();
         tuning.cooldown = input.readBitMask() * 7920;
         tuning.singleTarget = input.readBoolean();
         tuning.slotIndex = input.readByte();
         tuning.mode = (short) input.readShort();
         tuning.limit = (short) input.readShort();
         tuning.threshold = (short) input.readShort();
         tuning.minHitChance = (short) input.readShort();
         tuning.distanceWeight = input.readByte();
         tuning.healthWeight = input.readByte();
         tuning.lowHealthWeight = input.readByte();
         tuning.slotWeight = input.readByte();
         tuning.lowSlotWeight = input.readByte();
         tuning.auraWeight = input.readByte();
         int count = input.readBitMask();
         if (count > 0) {
            tuning.codes = new int[count];
            for (int c = 0; c < count; ++c) {
               tuning.codes[c] = input.readInt();
            }
         }
         tuning.conditions = Selector.readChildren(input);
         tuning.effects = Selector.readChildren(input);
         tunings[i] = tuning;
      }
   }
}
