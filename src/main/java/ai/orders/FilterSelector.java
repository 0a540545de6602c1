/*
 * Fills the inherited w_2 list with the towers of one arena that pass a chain of filters: unit
 * kind masks, group id, derived trait bits, a label and weapon sum, a progress threshold and
 * per-side minimums. A tower is dropped at the first filter it fails. Zero values of several masks
 * and thresholds disable their checks instead of rejecting everything.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import mojo.DataReader;

import game.ui.Unit2;
import game.ui.AbstractPanel;
import game.ui.Arena;
import game.ui.SpriteDef;
import game.ui.TextRecord2;

public final class FilterSelector extends CompositeSelector {
   public int includeMask;
   public int excludeMask;
   public int groupId;
   public int requireFlags;
   public int excludeFlags;
   public byte minSum;
   public byte maxDist;
   public byte minA;
   public byte minB;
   public byte minC;

   @Override
   public final void apply(AbstractPanel entity) {
      Arena level = stateFor(this.enabled);
      Unit2[] units = level.towers;
      int count = level.towerCount;
      w_2 list = (w_2)this.data;
      list.d();

      for(int index = 0; index < count; ++index) {
         Unit2 unit = units[index];
         int typeBit = 1 << unit.kind;
         // The kind must be in includeMask and not in excludeMask. A groupId of 0 accepts any
         // dataIndex.
         if ((this.includeMask & typeBit) != 0 && (this.excludeMask & typeBit) == 0 && (this.groupId == 0 || unit.dataIndex == this.groupId)) {
            int unitFlags = unit.flags;
            // derived traits matched against the required and excluded trait masks
            int traits = ((unitFlags & 0x20) != 0 ? 2 : 1) | ((unitFlags & 0x100) != 0 ? 4 : 8) | (unit.isMoving() ? 16 : 0) | (unit.isBusy() ? 32 : 0);
            // Flags 0x120 on a moving unit that is not busy give traits 2 | 4 | 16 = 22. That
            // passes requireFlags 6 and fails excludeFlags 16.
            if ((traits & this.requireFlags) == this.requireFlags && (traits & this.excludeFlags) == 0) {
               // A minSum of 0 or less disables this check. Otherwise the label index plus the
               // weapon kind must equal minSum exactly, with a missing label or weapon counting as
               // 0.
               if (this.minSum > 0) {
                  TextRecord2[] names = unit.labels;
                  TextRecord2 name = names == null ? null : names[unit.pickCount];
                  SpriteDef order = unit.weapon;
                  int sum = (name == null ? 0 : name.index) + (order == null ? (short)0 : order.kind);
                  if (this.minSum != sum) {
                     continue;
                  }
               }

               // A maxDist of 0 or less disables this check. Otherwise a toPercent value below
               // maxDist rejects the tower.
               if (this.maxDist <= 0 || !(ExpressionSelector.toPercent(unit) < this.maxDist)) {
                  short slot = unit.side;
                  // The own-side slot value, the opposite-side slot value and burn must each reach
                  // their minimum.
                  if (unit.getSlotValue(slot) >= this.minA && unit.getSlotValue(slot ^ 1) >= this.minB && unit.burn >= this.minC) {
                     list.a(unit);
                  }
               }
            }
         }
      }

   }

   @Override
   public final void readDatum(DataReader reader) {
      // Presence flags are shifted up one bit. The order of the reads below is the stream layout.
      int bits = reader.readBits(7) << 1;
      if ((bits >> 1 & 1) != 0) {
         this.enabled = reader.readBoolean();
      }

      this.includeMask = reader.readBitMask();
      // An empty include mask accepts all kinds, while an empty exclude mask excludes none.
      if (this.includeMask == 0) {
         this.includeMask = -1;
      }

      this.excludeMask = reader.readBitMask();
      if ((bits >> 2 & 1) != 0) {
         this.groupId = reader.readShort();
      }

      this.requireFlags = reader.readBitMask();
      this.excludeFlags = reader.readBitMask();
      if ((bits >> 3 & 1) != 0) {
         this.minSum = (byte)reader.readByte();
      }

      if ((bits >> 4 & 1) != 0) {
         this.maxDist = (byte)reader.readByte();
      }

      if ((bits >> 5 & 1) != 0) {
         this.minA = (byte)reader.readByte();
      }

      if ((bits >> 6 & 1) != 0) {
         this.minB = (byte)reader.readByte();
      }

      if ((bits >> 7 & 1) != 0) {
         this.minC = (byte)reader.readByte();
      }

   }

   public FilterSelector(int kind) {
      super(kind);
   }
}
