/*
 * Holds a constant int from the stream, reports it as the score and matches when it is non-zero.
 */
package ai.orders;

import mojo.DataReader;

import game.ui.AbstractPanel;

public final class ValueSelector extends Selector {
   public int value1;

   @Override
   public final boolean isMatch() {
      return this.value1 != 0;
   }

   @Override
   public final float score() {
      return this.value1;
   }

   /**
    * Nothing to compute, since value1 is fixed once read.
    */
   @Override
   public final void apply(AbstractPanel entity) {
   }

   @Override
   public final void readDatum(DataReader reader) {
      this.value1 = reader.readInt();
   }
}
