/*
 * Computes a float from the entities that its children collect, or from the given entity when it
 * has no children. The float can then be turned into 1 or 0 by a range test. apply gathers
 * entities into the static scratchList, picks a measurement by opcode, folds per-entity values
 * held in valueBuffer according to aggregate, and stores the result that isMatch and score read.
 * Both static buffers are shared by every instance and reset at the start of each apply. readDatum
 * sets the base value, aggregate, range bounds and children from flagged fields.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import app.draw.PackedFloatArray;

import game.ui.Unit2;
import game.ui.AbstractPanel;
import game.ui.Arena;
import game.ui.Projectile;
import game.ui.SpriteDef;

import mojo.DataReader;

public final class ExpressionSelector extends Selector {
   public static final w_2 scratchList = new w_2(2, false);
   public static final PackedFloatArray valueBuffer;
   public float baseValue;
   public byte aggregate;
   public float minValue;
   public float maxValue;
   public Selector[] children;
   /**
    * Set by any of the four range flags. When true, result becomes 1 inside [minValue, maxValue]
    * and 0 outside.
    */
   public boolean hasRange;
   /**
    * The last computed value. isMatch is true for anything non-zero.
    */
   public float result;

   static {
      PackedFloatArray buffer = new PackedFloatArray();
      buffer.values = new float[16];
      valueBuffer = buffer;
   }

   /**
    * Kinds 3, 4 and 8 scale their arena's charge by 100, so 0.25 becomes 25. Every other kind
    * gives 0 when it has no weapon and unscaled getProgress otherwise.
    */
   public static float toPercent(Unit2 unit) {
      byte type = unit.kind;
      switch(type) {
      case 3:
         return unit.arena.baseCharge * 100.0F;
      case 4:
         return unit.arena.goldCharge * 100.0F;
      case 8:
         return unit.arena.heroCharge * 100.0F;
      case 5:
      case 6:
      case 7:
      default:
         return !unit.hasWeapon() ? 0.0F : unit.getProgress();
      }
   }

   @Override
   public final boolean isMatch() {
      return this.result != 0.0F;
   }

   @Override
   public final float score() {
      return this.result;
   }

   @Override
   public final void apply(AbstractPanel entity) {
      w_2 list = scratchList;
      list.d();
      // Each child is applied first and then adds whatever it holds through collect. Among the
      // shown selectors, collect adds entries only on the CompositeSelector kind 1 path.
      if (this.children != null) {
         for(int index = 0; index < this.children.length; ++index) {
            Selector child = this.children[index];
            child.apply(entity);
            child.collect(list);
         }
      } else {
         list.a(entity);
      }

      PackedFloatArray values = valueBuffer;
      values.count = 0;
      // baseValue is the fallback for every opcode that leaves value untouched, including unknown
      // opcodes.
      float value = this.baseValue;
      int size = list.a;
      // With nothing collected, opcodes 47 to 50 keep baseValue like the single-entity ones.
      switch(size == 0 && this.opcode >= 47 && this.opcode <= 50 ? 0 : this.opcode) {
      case 43:
         // number of collected entities
         value = size;
         break;
      case 44:
         for(int index = 0; index < size; ++index) {
            // Per-entity values go into valueBuffer and are folded after the switch. With nothing
            // collected they stay empty, and baseValue remains.
            values.add(((AbstractPanel)((Object[])list.b)[index]).getHeight());
         }
         break;
      case 45:
         for(int index = 0; index < size; ++index) {
            // Every collected entity must be a Projectile, as the cast assumes.
            values.add(((Projectile)((Object[])list.b)[index]).bodySprite.gain);
         }
         break;
      case 47: {
         // Reads the arena of the first collected entity through getSprite.
         Arena level = ((AbstractPanel)((Object[])list.b)[0]).getSprite();
         value = level.threatTotal;
         value -= level.defenseTotal;
         break;
      }
      case 48: {
         Arena level = ((AbstractPanel)((Object[])list.b)[0]).getSprite();
         float total = level.stats[38];
         float committed = 0.0F;

         for(int index = 0; index < level.towerCount; ++index) {
            Unit2 unit = level.towers[index];
            SpriteDef order = unit.weapon;
            int unitFlags;
            float damage;
            // Damage counts as committed only for a tower that has a weapon, has flag 0x200 clear
            // and does not have both 0x800 and 0x2000 set.
            if (order != null && ((unitFlags = unit.flags) & 0x200) == 0 && (unitFlags & 0x2800) != 0x2800) {
               damage = order.damage;
            } else {
               damage = 0.0F;
            }

            committed += damage;
            // mask is -1 when flag 0x100 is set and 0 otherwise, so the bitwise and on the next
            // line keeps or drops the cost without a branch.
            int mask = (unit.flags & 0x100) != 0 ? -1 : 0;
            int hitCount = unit.lastHitTime & 0xff;
            // Cost grows by costPerMount for each unit of the low byte of lastHitTime and is
            // capped at totalCost. For example, a byte of 2, costPerMount 10, cost 5 and totalCost
            // 20 give min(25, 20) = 20.
            total += (float)(Math.min(hitCount * unit.costPerMount + unit.cost, unit.totalCost) & mask);
         }

         // The result is stats[38] plus the capped costs, minus all committed damage.
         value = total - committed;
         break;
      }
      case 49: {
         Arena level = ((AbstractPanel)((Object[])list.b)[0]).getSprite();
         value = level.reserveLeft - level.reserveRight;
         value -= level.lossPenalty;
         break;
      }
      case 50: {
         Arena level = ((AbstractPanel)((Object[])list.b)[0]).getSprite();
         value = level.stats[39] - level.bonusPool;

         for(int index = 0; index < level.towerCount; ++index) {
            Unit2 unit = level.towers[index];
            int unitFlags = unit.flags;
            // Each tower subtracts disableLevel. When flag 0x100 is set, it adds totalEnergy if
            // the low byte of lastHitTime is above 0, or supply if it is not. It adds supply when
            // 0x400 is set with 0x100 and 0x20 clear. The last two terms never both apply, because
            // they need 0x100 in opposite states.
            value += -unit.disableLevel + (((unitFlags & 0x100) != 0 ? -1 : 0) & ((unit.lastHitTime & 0xff) > 0 ? unit.totalEnergy : unit.supply))
                  + (((unitFlags ^ 0x400) & 0x520) != 0 ? (short)0 : unit.supply);
         }
         break;
      }
      case 51:
         // Opcodes 51 to 61 read only the first collected entity, which must be a Unit2. They keep
         // baseValue when nothing was collected.
         if (size > 0) {
            int unitFlags = ((Unit2)((Object[])list.b)[0]).flags;
            // 1 when flag 0x100 is set and 0x800 is clear.
            value = (unitFlags & 0x100) != 0 && (unitFlags & 0x800) == 0 ? 1.0F : 0.0F;
         }
         break;
      case 52:
         if (size > 0) {
            value = ((Unit2)((Object[])list.b)[0]).frost;
         }
         break;
      case 53:
         if (size > 0) {
            value = toPercent((Unit2)((Object[])list.b)[0]);
         }
         break;
      case 54:
         if (size > 0) {
            Unit2 unit = (Unit2)((Object[])list.b)[0];
            value = unit.getSlotValue(unit.side);
         }
         break;
      case 55:
         if (size > 0) {
            value = ((Unit2)((Object[])list.b)[0]).burn;
         }
         break;
      case 56:
         if (size > 0) {
            Unit2 unit = (Unit2)((Object[])list.b)[0];
            // Same as opcode 54, but for the opposite side, side ^ 1.
            value = unit.getSlotValue(unit.side ^ 1);
         }
         break;
      case 57:
         if (size > 0) {
            value = ((Unit2)((Object[])list.b)[0]).costPerMount;
         }
         break;
      case 58:
         if (size > 0) {
            Unit2 unit = (Unit2)((Object[])list.b)[0];
            value = unit.totalEnergy - unit.supply;
         }
         break;
      case 59:
         if (size > 0) {
            // Counts the set bits, so a mask of 0b1011 gives 3.
            value = Integer.bitCount(((Unit2)((Object[])list.b)[0]).targetedByMask);
         }
         break;
      case 60:
         if (size > 0) {
            value = ((Unit2)((Object[])list.b)[0]).isAttacking() ? 1.0F : 0.0F;
         }
         break;
      case 61:
         if (size > 0) {
            value = ((Unit2)((Object[])list.b)[0]).isReady() ? 1.0F : 0.0F;
         }
         break;
      default:
         break;
      }

      // collected values are folded into one: 0 average, 1 sum, 2 minimum, 3 maximum
      if (values.count != 0) {
         // An aggregate outside 0 to 3 keeps the value that the switch produced.
         switch(this.aggregate) {
         case 0: {
            float sum = 0.0F;

            for(int index = 0; index < values.count; ++index) {
               sum += values.values[index];
            }

            // Values 2, 4 and 9 give 15 / 3 = 5.
            value = sum / values.count;
            break;
         }
         case 1:
            value = 0.0F;

            for(int index = 0; index < values.count; ++index) {
               value += values.values[index];
            }
            break;
         case 2:
            value = values.values[0];

            for(int index = 1; index < values.count; ++index) {
               value = Math.min(value, values.values[index]);
            }
            break;
         case 3:
            value = values.values[0];

            for(int index = 1; index < values.count; ++index) {
               value = Math.max(value, values.values[index]);
            }
         }
      }

      this.result = value;
      if (this.hasRange) {
         // Both bounds are inclusive here. The exclusive forms were shifted by 1.0E-6 when they
         // were read.
         this.result = value >= this.minValue && value <= this.maxValue ? 1.0F : 0.0F;
      }

   }

   @Override
   public final void readDatum(DataReader reader) {
      // Seven presence flags are moved up one bit, so bit n of bits holds the nth flag. The fields
      // follow in that same order.
      int bits = reader.readBits(7) << 1;
      if ((bits >> 1 & 1) != 0) {
         this.baseValue = reader.readFloat();
      }

      if ((bits >> 2 & 1) != 0) {
         this.aggregate = (byte)reader.readByte();
      }

      // The defaults span all finite floats, so a flag that sets only one bound leaves the other
      // bound open.
      this.minValue = -3.4028235E38F;
      this.maxValue = Float.MAX_VALUE;
      if ((bits >> 3 & 1) != 0) {
         this.hasRange = true;
         // An exact value sets both bounds. Min or max flags read afterwards replace either one.
         float exact = reader.readFloat();
         this.minValue = exact;
         this.maxValue = exact;
      }

      if ((bits >> 4 & 1) != 0) {
         this.hasRange = true;
         this.minValue = reader.readFloat();
      }

      if ((bits >> 5 & 1) != 0) {
         this.hasRange = true;
         // Exclusive lower bound, moved up by 1.0E-6 before the inclusive test in apply.
         this.minValue = reader.readFloat() + 1.0E-6F;
      }

      if ((bits >> 6 & 1) != 0) {
         this.hasRange = true;
         this.maxValue = reader.readFloat();
      }

      if ((bits >> 7 & 1) != 0) {
         this.hasRange = true;
         // Exclusive upper bound, moved down by 1.0E-6 in the same way.
         this.maxValue = reader.readFloat() - 1.0E-6F;
      }

      // A count of zero or less leaves children as it was. When children is null, apply falls back
      // to the entity itself.
      int count = reader.readShort();
      if (count > 0) {
         this.children = new Selector[count];

         for(int index = 0; index < this.children.length; ++index) {
            this.children[index] = (Selector)reader.readObject();
         }

      }
   }
}
