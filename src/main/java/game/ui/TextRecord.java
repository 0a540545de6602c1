/*
 * Reads a text record from a DataReader: a 5-bit presence mask, then the name and width, which are
 * always present, with description, extra, height, depth and ratio read only when their bits are
 * set. Strings pass through Base.NLS.
 */
package game.ui;

import mojo.Base;
import mojo.DataReader;

public final class TextRecord extends Base {
   public short depth;
   public String name;
   public String description;
   public String extra;
   public String tag;
   public String label;
   public short height;
   public short width;
   public short ratio;

   public final void readData(DataReader reader) {
      // Each set bit marks an optional value present in the stream.
      int bits = reader.readBits(5) << 1;
      this.name = Base.NLS(reader.readString());
      this.label = this.name.replace('\n', ' ');
      boolean hasDescription = (bits >> 1 & 1) != 0;
      if(hasDescription) {
         this.description = Base.NLS(reader.readString());
      }

      boolean hasExtra = (bits >> 2 & 1) != 0;
      if(hasExtra) {
         this.extra = Base.NLS(reader.readString());
      }

      // Width is read unconditionally between extra and height, so the read order must match the
      // stream exactly.
      this.width = (short)reader.readShort();
      boolean hasHeight = (bits >> 3 & 1) != 0;
      if(hasHeight) {
         this.height = (short)reader.readShort();
      }

      boolean hasDepth = (bits >> 4 & 1) != 0;
      if(hasDepth) {
         this.depth = (short)reader.readShort();
      }

      boolean hasRatio = (bits >> 5 & 1) != 0;
      if(hasRatio) {
         this.ratio = (short)reader.readShort();
      }
   }

}
