/*
 * Tests the mask of each of the two static arenas against its own include and exclude masks, and
 * stores the combined boolean that isMatch and score read. The entity passed to apply is ignored.
 */
package ai.orders;

import mojo.DataReader;

import game.ui.AbstractPanel;
import game.ui.Arena;

public final class TypeSelector extends Selector {
   public int typeA;
   public int flagsA;
   public int excludeA;
   public int typeB;
   public int flagsB;
   public int excludeB;
   public boolean matched;

   @Override
   public final boolean isMatch() {
      return this.matched;
   }

   @Override
   public final float score() {
      return this.matched ? 1.0F : 0.0F;
   }

   @Override
   public final void apply(AbstractPanel entity) {
      Arena first = defaultState;
      Arena second = altState;
      // typeA 1 reads activeMask and any other value reads fullMask. typeB picks the same way for
      // altState.
      int firstMask = this.typeA == 1 ? first.activeMask : first.fullMask;
      int secondMask = this.typeB == 1 ? second.activeMask : second.fullMask;
      // A zero include or exclude mask skips its check. For example, flagsA 0b0110 against a mask
      // of 0b0100 passes, but excludeA 0b0100 would then fail.
      boolean result = this.flagsA == 0 || (this.flagsA & firstMask) != 0;
      result &= this.excludeA == 0 || (firstMask & this.excludeA) == 0;
      result &= this.flagsB == 0 || (this.flagsB & secondMask) != 0;
      result &= this.excludeB == 0 || (secondMask & this.excludeB) == 0;
      this.matched = result;
   }

   @Override
   public final void readDatum(DataReader reader) {
      // Two presence flags are shifted up one bit. The four masks after them are read every time.
      int bits = reader.readBits(2) << 1;
      if ((bits >> 1 & 1) != 0) {
         this.typeA = (byte)reader.readByte();
      }

      if ((bits >> 2 & 1) != 0) {
         this.typeB = (byte)reader.readByte();
      }

      this.flagsA = reader.readBitMask();
      this.excludeA = reader.readBitMask();
      this.flagsB = reader.readBitMask();
      this.excludeB = reader.readBitMask();
   }
}
