/*
 * Evaluates order conditions in one of two modes fixed by kind. Kind 0 combines the child
 * selectors read from the stream into a boolean kept in enabled. Kind 1 fills a w_2 list with
 * objects taken from one of the two static arenas. For kind 0, readDatum must run before apply,
 * because only readDatum creates the child array stored in data. ExpressionSelector reads a kind 1
 * list through collect.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import mojo.DataReader;

import game.ui.AbstractPanel;
import game.ui.Arena;
import game.ui.MovingUnit;
import game.ui.Turret;

public class CompositeSelector extends Selector {
   /**
    * Fixed mode. Kind 0 keeps a Selector[] in data, and kind 1 keeps a w_2 made by the
    * constructor. Every method here switches on this value.
    */
   public final int kind;
   /**
    * For kind 0, this holds the result of the last apply. For kind 1, it is a flag read from the
    * stream that makes stateFor pick altState instead of defaultState.
    */
   public boolean enabled;
   public Object data;

   public CompositeSelector(int kind) {
      this.kind = kind;
      switch(kind) {
      case 0:
      default:
         break;
      case 1:
         this.data = new w_2(2, false);
      }

   }

   /**
    * Kind 0 reports enabled. Any other kind matches when the w_2 field a is positive.
    */
   @Override
   public final boolean isMatch() {
      switch(this.kind) {
      case 0:
         return this.enabled;
      default:
         return ((w_2)this.data).a > 0;
      }
   }

   /**
    * Kind 0 gives 1 or 0. Any other kind returns the w_2 field a as a float.
    */
   @Override
   public final float score() {
      switch(this.kind) {
      case 0:
         return this.enabled ? 1.0F : 0.0F;
      default:
         return ((w_2)this.data).a;
      }
   }

   /**
    * Kind 1 passes its own w_2 to the target list's b method. Kind 0 contributes nothing.
    */
   @Override
   public void collect(w_2 list) {
      switch(this.kind) {
      case 1:
         list.b((w_2)this.data);
      default:
      }
   }

   @Override
   public void apply(AbstractPanel entity) {
      switch(this.kind) {
      case 0: {
         // Starts true. Each case either leaves evaluate, which keeps true, or leaves only compare
         // and falls onto the line that sets false. Unknown opcodes also end false.
         boolean matched = true;
         evaluate:
         {
            compare:
            switch(this.opcode) {
            case 23:
               // true when no child matches
               for(int index = 0; index < ((Selector[])this.data).length; ++index) {
                  Selector child = ((Selector[])this.data)[index];
                  // Children are applied in order and evaluation stops at the first decisive one,
                  // so later children keep their previous state.
                  child.apply(entity);
                  if (child.isMatch()) {
                     break compare;
                  }
               }
               // Reached only when no child matched, so an empty array gives true.
               break evaluate;
            case 24:
               // true when any child matches
               for(int index = 0; index < ((Selector[])this.data).length; ++index) {
                  Selector child = ((Selector[])this.data)[index];
                  child.apply(entity);
                  if (child.isMatch()) {
                     break evaluate;
                  }
               }
               // No child matched, or the array is empty, so the switch ends and matched becomes
               // false.
               break;
            case 25:
               // true when every child matches
               for(int index = 0; index < ((Selector[])this.data).length; ++index) {
                  Selector child = ((Selector[])this.data)[index];
                  child.apply(entity);
                  if (!child.isMatch()) {
                     break compare;
                  }
               }
               // Every child matched. An empty array also lands here and yields true.
               break evaluate;
            case 26: {
               // the first score compared against every other one
               float first = this.scoreAt(entity, 0);

               for(int index = 1; index < ((Selector[])this.data).length; ++index) {
                  if (first != this.scoreAt(entity, index)) {
                     break compare;
                  }
               }
               break evaluate;
            }
            // True only when no later score equals the first.
            case 27: {
               float first = this.scoreAt(entity, 0);

               for(int index = 1; index < ((Selector[])this.data).length; ++index) {
                  if (first == this.scoreAt(entity, index)) {
                     break compare;
                  }
               }
               break evaluate;
            }
            // True when the first score is at least every other score. For example, scores 5, 3, 5
            // give true, while 5, 7 give false.
            case 28: {
               float first = this.scoreAt(entity, 0);

               for(int index = 1; index < ((Selector[])this.data).length; ++index) {
                  if (first < this.scoreAt(entity, index)) {
                     break compare;
                  }
               }
               break evaluate;
            }
            // True when the first score is strictly greater than each other score, so a tie gives
            // false.
            case 29: {
               float first = this.scoreAt(entity, 0);

               for(int index = 1; index < ((Selector[])this.data).length; ++index) {
                  if (first <= this.scoreAt(entity, index)) {
                     break compare;
                  }
               }
               break evaluate;
            }
            // True when the first score is at most every other score.
            case 30: {
               float first = this.scoreAt(entity, 0);

               for(int index = 1; index < ((Selector[])this.data).length; ++index) {
                  if (first > this.scoreAt(entity, index)) {
                     break compare;
                  }
               }
               break evaluate;
            }
            // True when the first score is strictly below each other score.
            case 31: {
               float first = this.scoreAt(entity, 0);

               for(int index = 1; index < ((Selector[])this.data).length; ++index) {
                  if (first >= this.scoreAt(entity, index)) {
                     break compare;
                  }
               }
               break evaluate;
            }
            default:
               break;
            }

            matched = false;
         }

         this.enabled = matched;
         break;
      }
      default: {
         Arena level = stateFor(this.enabled);
         w_2 list = (w_2)this.data;
         // Opcode 38 adds the arena itself. Opcodes 39 and 40 add its explosionEffect or
         // activeMissile only when that field is non-null. Any other opcode adds nothing after d.
         list.d();
         switch(this.opcode) {
         case 38:
            list.a(level);
            break;
         case 39: {
            Turret effect = level.explosionEffect;
            if (effect != null) {
               list.a(effect);
            }
            break;
         }
         case 40: {
            MovingUnit missile = level.activeMissile;
            if (missile != null) {
               list.a(missile);
            }
            break;
         }
         default:
            break;
         }
      }
      }

   }

   /**
    * Applies the child to the entity before reading its score, so each comparison sees a fresh
    * evaluation. The index must lie inside the Selector[] held in data.
    */
   public float scoreAt(AbstractPanel entity, int index) {
      Selector child = ((Selector[])this.data)[index];
      child.apply(entity);
      return child.score();
   }

   @Override
   public void readDatum(DataReader reader) {
      switch(this.kind) {
      case 0: {
         // A count of zero gives an empty array, not null, and apply treats that as having no
         // children.
         int count = reader.readShort();
         this.data = new Selector[count];

         for(int index = 0; index < count; ++index) {
            ((Selector[])this.data)[index] = (Selector)reader.readObject();
         }

         return;
      }
      default:
         // Other kinds read one presence bit and only then the enabled flag. Without that bit,
         // enabled keeps its previous value.
         if (reader.readBit()) {
            this.enabled = reader.readBoolean();
         }
      }
   }
}
