/*
 * Defines the contract shared by the order selectors: apply evaluates against an entity, and
 * isMatch and score then read the stored outcome. Two static arenas, chosen through stateFor, and
 * a shared scratch list are visible to every selector.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import game.ui.AbstractPanel;
import game.ui.Arena;

import mojo.DataReader;
import mojo.PoolableObject;

public abstract class Selector extends PoolableObject {
   // shared scratch list for world queries
   public static final w_2 tempList = new w_2(2, false);
   /**
    * Chosen by stateFor(false). altState is chosen by stateFor(true).
    */
   public static Arena defaultState;
   public static Arena altState;
   public int opcode;

   /**
    * Applies each selector to the arena and stops at the first failure, so later selectors stay
    * unapplied. A null or empty array gives true.
    */
   public static boolean allSatisfied(Arena state, Selector[] selectors) {
      if (selectors != null) {
         for(int index = 0; index < selectors.length; ++index) {
            Selector selector = selectors[index];
            selector.apply(state);
            if (!selector.isMatch()) {
               return false;
            }
         }
      }

      return true;
   }

   public static Arena stateFor(boolean alt) {
      return alt ? altState : defaultState;
   }

   public abstract boolean isMatch();

   public abstract float score();

   /**
    * Adds nothing by default. Selectors that hold a list override it.
    */
   public void collect(w_2 list) {
   }

   public abstract void apply(AbstractPanel entity);

   /**
    * Returns null for a count of zero, so callers must treat null as having no children.
    */
   public static Selector[] readChildren(DataReader reader) {
      int count = reader.readShort();
      if (count == 0) {
         return null;
      } else {
         Selector[] selectors = new Selector[count];

         for(int index = 0; index < count; ++index) {
            selectors[index] = (Selector)reader.readObject();
         }

         return selectors;
      }
   }
}
