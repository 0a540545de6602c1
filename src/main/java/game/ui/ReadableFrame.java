/*
 * Fills a frame from a DataReader: a 6-bit presence mask is read first, and each bit gates one or
 * two optional reads in a fixed order. Only flags is reset, to 39, before parsing; other absent
 * fields keep their earlier values.
 */
package game.ui;

import mojo.DataReader;
import mojo.PoolableObject;

public final class ReadableFrame extends PoolableObject {
   public int flags;
   public int scaledValue;
   public int count;

   @Override
   public final void readDatum(DataReader reader) {
      // Each set bit marks an optional value present in the stream.
      int bits = reader.readBits(6) << 1;
      this.flags = 39;
      // The left shift puts mask bit 0 at bit 1, so a mask of 0b000001 sets hasFlags only.
      boolean hasFlags = (bits >> 1 & 1) != 0;
      if(hasFlags) {
         this.flags = reader.readShort();
      }

      boolean hasGain = (bits >> 2 & 1) != 0;
      if(hasGain) {
         this.gain = reader.readFloat();
      }

      boolean hasLowWord = (bits >> 3 & 1) != 0;
      if(hasLowWord) {
         this.lowWord = (short)reader.readShort();
      }

      boolean hasHighWord = (bits >> 4 & 1) != 0;
      if(hasHighWord) {
         this.highWord = (short)reader.readShort();
      }

      boolean hasScaledValue = (bits >> 5 & 1) != 0;
      if(hasScaledValue) {
         this.scaledValue = reader.readShort() * 7920;
      }

      boolean hasCount = (bits >> 6 & 1) != 0;
      // One bit covers two byte reads, count then delay.
      if(hasCount) {
         this.count = (int)((short)reader.readUnsignedByte());
         this.scaledDelay = reader.readUnsignedByte() * 7920;
      }

   }

   public float gain = 0;
   public short lowWord;
   public short highWord;
   public int scaledDelay;


}
