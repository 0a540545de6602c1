/*
 * Collects projectiles returned by a GameScreen mask query into the inherited w_2 list. A
 * projectile is kept when its source unit and its body sprite pass thresholds read from the
 * stream. The query itself writes into the shared Selector.tempList.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import mojo.DataReader;

import game.RenderUtils;
import game.ui.Unit2;
import game.ui.AbstractPanel;
import game.ui.GameScreen;
import game.ui.Arena;
import game.ui.Projectile;
import game.ui.ReadableFrame;

public final class ElementSelector extends CompositeSelector {
   public int flagMask;
   public int groupId;
   public short minX;
   public short minY;
   public int minZ;
   public int maxDepth;

   @Override
   public final void apply(AbstractPanel entity) {
      Arena level = stateFor(this.enabled);
      w_2 list = (w_2)this.data;
      list.d();
      w_2 found = tempList;
      // The mask is 5 for mapIndex 0 and 10 for any other map, and it goes straight to queryMask.
      int mask = level.mapIndex == 0 ? 5 : 10;
      found.d();
      GameScreen.current.queryMask(found, mask);
      int count = found.a;

      for(int index = 0; index < count; ++index) {
         Projectile projectile = (Projectile)((Object[])found.b)[index];
         Unit2 unit = (Unit2)projectile.source;
         // The unit kind picks one bit of flagMask, so kind 3 tests 0b1000. A groupId of 0 accepts
         // every dataIndex.
         if ((this.flagMask & 1 << unit.kind) != 0 && (this.groupId == 0 || unit.dataIndex == this.groupId)) {
            ReadableFrame frame = projectile.bodySprite;
            // Each frame field must reach its minimum. A field whose presence flag was never read
            // keeps its earlier value, which is 0 on a new object.
            if (frame.lowWord >= this.minX && frame.highWord >= this.minY && frame.scaledValue >= this.minZ && !(frame.gain < this.maxDepth)) {
               list.a(projectile);
            }
         }
      }

   }

   @Override
   public final void readDatum(DataReader reader) {
      // Six presence flags are shifted up by one, so bit n of bits tests the nth flag read. The
      // fields below must appear in the stream in that same order.
      int bits = reader.readBits(6) << 1;
      if ((bits >> 1 & 1) != 0) {
         this.enabled = reader.readBoolean();
      }

      this.flagMask = reader.readBitMask();
      // An empty mask becomes -1, so every unit kind passes.
      if (this.flagMask == 0) {
         this.flagMask = -1;
      }

      if ((bits >> 2 & 1) != 0) {
         this.groupId = reader.readShort();
      }

      if ((bits >> 3 & 1) != 0) {
         this.minX = (short)reader.readShort();
      }

      if ((bits >> 4 & 1) != 0) {
         this.minY = (short)reader.readShort();
      }

      if ((bits >> 5 & 1) != 0) {
         // minZ is stored after RenderUtils.framesToTicks conversion, and that converted value is
         // what scaledValue is compared with.
         this.minZ = RenderUtils.framesToTicks(reader.readShort());
      }

      if ((bits >> 6 & 1) != 0) {
         this.maxDepth = reader.readShort();
      }

   }

   public ElementSelector(int kind) {
      super(kind);
   }
}
