/*
 * Draws one store card, with a fixed preferred size of 400 by 756: the shared panel frame, a focus
 * fill when it is StoreScreen's selected item, a level badge, name and hint labels on a band, and
 * then either a price or a row of level icons.
 */
package app.ui2;

import app.levels.GameActivity;
import mojo.Canvas;
import mojo.Rect;
import app.render.TileBatch;
import app.text.TextLabel;
import app.ui.Fonts;
import app.ui.Widget;

public final class StoreItem extends Widget {
		public StoreScreen storeScreen;
		@Override public void getPreferredSize(Rect out, int modeW, int modeH) {
			out.x = 400;
			out.y = 378 + 378;
			}
		@Override public void paint() {
			int x = this.x;
			int y = this.y;
			storeScreen.panel.drawAligned(x, y, 0);
			// The d-pad selection (StoreScreen.selectedIndex) is shown as the focus fill.
			if(storeScreen.selectedIndex >= 0 && storeScreen.items[storeScreen.selectedIndex] == this) Canvas.fillRect(Fonts.focusColor, x, y, width, height);
			int centerX = x + width / 2;
			TileBatch levelBadge = TileBatch.batches[16];
			// Badge cells are zero-based, so levelRequired 1 draws cell 0.
			levelBadge.cellIndex = levelRequired - 1;
			levelBadge.drawAt(centerX, y + 180);
			int nameY = y + 200 + 100;
			// The band fits the name plus 13 pixels of padding above and below.
			int nameH = nameLabel.getHeight() + 13 * 2;
			Canvas.fillRect(Integer.MIN_VALUE, x + 1, nameY, 398.0F, nameH);
			nameLabel.drawAligned(centerX, y + 313, 20);
			hintLabel.drawAligned(centerX, nameY + nameH + 16, 16);
			int tier = GameActivity.instance.currentTier();
			// unpriced or already reached tiers show their level icons instead of a price
			if(price == null || tier >= levelRequired) {
				TileBatch icons = TileBatch.batches[17];
				int iconStep = 78;
				// Centers the row: with levelRequired 3 and step 78, icons sit at centerX-78,
				// centerX and centerX+78.
				int iconX = centerX - iconStep * (levelRequired - 1) / 2;
				int iconY = y + 640;
				for(int i=0; i<levelRequired; i ++) {
					// Cell 1 marks a tier already reached, cell 0 an unpriced one.
					icons.cellIndex = tier >= levelRequired ? 1 : 0;
					icons.drawAt(iconX, iconY);
					iconX += iconStep;
					}
				}
			else {
				priceLabel.drawAligned(centerX, y + 400 - 20 + 280, 24);
				}
			}
		public int levelRequired;
		public String title;
		public String description;
		public int iconId;
		public TextLabel nameLabel;
		public TextLabel hintLabel;
		public String price;
		public TextLabel priceLabel;
		}
