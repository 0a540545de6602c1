/*
 * Fills its inherited w_2 list from the arena that enabled picks. Variant 0 adds the active
 * missile when it passes a count check and a slot check. Other variants add the enemies whose mode
 * bit passes include and exclude masks. For variant 0, excludeMask also serves as the wanted
 * missile slot.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import mojo.DataReader;

import game.ui.AbstractPanel;
import game.ui.Arena;
import game.ui.MovingUnit;
import game.ui.ShooterUnit;

public final class StateSelector extends CompositeSelector {
   public int flagsMask;
   public final int variant;
   public int excludeMask;

   public StateSelector(int variant) {
      // Kind 1 makes the parent create the list stored in data.
      super(1);
      this.variant = variant;
      switch(variant) {
      case 1:
         break;
      default:
         // For variant 0, -1 means any slot. Variant 1 keeps 0 here, and every variant other than
         // 0 reads excludeMask in readDatum anyway.
         this.excludeMask = -1;
      }
   }

   @Override
   public final void apply(AbstractPanel entity) {
      switch(this.variant) {
      case 0: {
         w_2 list = (w_2)this.data;
         list.d();
         MovingUnit missile = stateFor(this.enabled).activeMissile;
         // flagsMask serves as a minimum for the missile's shots.a value.
         if (missile != null && missile.shots.a >= this.flagsMask) {
            int slot = missile.mode;
            int wantedSlot = this.excludeMask;
            // -1 accepts any slot
            if (wantedSlot == -1 || wantedSlot == slot) {
               list.a(missile);
            }
         }

         return;
      }
      default: {
         Arena level = stateFor(this.enabled);
         w_2 list = (w_2)this.data;
         list.d();
         // No enemies are added unless arena bit 5 is active.
         if (level.hasActiveBit(5)) {
            int count = level.enemyCount;

            for(int index = 0; index < count; ++index) {
               ShooterUnit enemy = level.enemies[index];
               int bit = 1 << enemy.mode;
               // Mode 2 tests bit 0b100, which must be in flagsMask and not in excludeMask.
               if ((this.flagsMask & bit) != 0 && (this.excludeMask & bit) == 0) {
                  list.a(enemy);
               }
            }
         }

         return;
      }
      }
   }

   @Override
   public final void readDatum(DataReader reader) {
      switch(this.variant) {
      case 0: {
         int bits = reader.readBits(3) << 1;
         if ((bits >> 1 & 1) != 0) {
            this.enabled = reader.readBoolean();
         }

         if ((bits >> 2 & 1) != 0) {
            // A true flag selects slot 1 and false selects slot 0. Without the presence bit,
            // excludeMask keeps its earlier value.
            this.excludeMask = reader.readBoolean() ? 1 : 0;
         }

         if ((bits >> 3 & 1) != 0) {
            this.flagsMask = (byte)reader.readByte();
         }
         break;
      }
      default: {
         int bits = reader.readBits(1) << 1;
         if ((bits >> 1 & 1) != 0) {
            this.enabled = reader.readBoolean();
         }

         // An empty include mask accepts every enemy mode.
         this.flagsMask = reader.readBitMask();
         if (this.flagsMask == 0) {
            this.flagsMask = -1;
         }

         this.excludeMask = reader.readBitMask();
      }
      }

   }
}
