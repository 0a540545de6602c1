package ai.orders;

import com.android.billingclient.api.w_2;

import game.ui.Arena;
import game.ui.Unit;
import game.ui.Unit2;

import mojo.DataReader;
import mojo.PoolableObject;

/**
 * The AI's use of the type-15 tower (object-table entry 3): crew reserved by BoardController walk
 * to the caster, and once all that still live stand in it, it fires them. Data: count + entries
 * (short requiredCount, short radius (minimum health), conditions). Copies share the entries.
 */
public final class SpecialAbility extends PoolableObject {
   public SpecialEntry[] entries;
   public Arena board;
   public Unit2 caster;
   public int timerTicks;
   public int phase;
   public SpecialEntry chosen;
   public final w_2 targetList = new w_2(2, false);

   @Override
   public final PoolableObject copyObject() {
      SpecialAbility copy = new SpecialAbility();
      copy.entries = entries;
      return copy;
   }

   /** Fires the caster once every reserved unit still alive on this side is in it. */
   public final void complete() {
      w_2 list = targetList;
      for (int i = list.a - 1; i >= 0; --i) {
         Unit member = (Unit) ((Object[]) list.b)[i];
         if (!member.isSorted() || member.side != board.mapIndex) {
            member.counter = 0;
            list.h(i);
         } else if (member.cell != caster) {
            return;
         }
      }
      if (!list.e()) {
         caster.tryFire();
      }
      abort();
   }

   /** Hands the reserved units back to the squad and waits for the next charge. */
   public final void abort() {
      w_2 list = targetList;
      for (int i = 0; i < list.a; ++i) {
         ((Unit) ((Object[]) list.b)[i]).counter = 0;
      }
      list.d();
      phase = 0;
      chosen = null;
   }

   @Override
   public final void readDatum(DataReader input) {
      entries = new SpecialEntry[input.readBitMask()];
      for (int i = 0; i < entries.length; ++i) {
         SpecialEntry entry = new SpecialEntry();
         entry.requiredCount = (short) input.readShort();
         entry.radius = (short) input.readShort();
         entry.conditions = Selector.readChildren(input);
         entries[i] = entry;
      }
   }
}
