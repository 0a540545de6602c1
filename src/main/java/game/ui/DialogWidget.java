package game.ui;

import app.draw.CharBuilder;
import app.runtime.RuntimeBase;
import app.screen.StringTable;
import app.ui.Fonts;
import app.text.Font;
import app.text.TextLabel;
import app.ui.Label;
import game.Palettes;
import game.RenderUtils;
import game.SoundEffect;
import mojo.Canvas;
import mojo.PoolableObject;
import mojo.Rect;

/**
 * Dialog for a unit, showing its stats and description together with a button
 * to buy it or to continue
 */
public final class DialogWidget extends Screen
{
	public NameRecord sprite;
	public boolean visible2;
	public ShooterUnit source;
	public int extent;
	public TextLabel background;
	public TextLabel title;
	public Label button;

	static
	{
		new Rect();
	}

	/**
	 * Releases the preview unit and, if enabled, the description label
	 */
	@Override public final void onLayout() {
		// source is set to null so the next setFocused creates a fresh preview.
		source.recycle();
		source = null;
		
		if (Fonts.autoDispose) {
			title.dispose();
		}
	}

	/**
	 * Creates the preview unit if needed and refreshes each widget relative to the
	 * {@link NameRecord}'s state and statistics
	 */
	@Override public final void setFocused(boolean last)
	{
		if (source == null) {
			NameRecord sprite = this.sprite;
			Arena level3 = MapScreen.instance.world;
			
			short projectile = sprite.typeId3;
			ShooterUnit user = (ShooterUnit) PoolableObject.pool[projectile].copyObject();
			user.start(level3, 0, 0, 1);
			source = user;
		}
		
		// While hidden, only the preview unit is prepared.
		if (!visible2) {
			return;
		}
		
		Widget widget = source;
		extent = widget.bottom - widget.top;
		
		// The labels and button are created on the first visible refresh and reused afterwards.
		if (background == null) {
			TextLabel label = Font.fonts[3].createState();
			background = label;
			
			label.outline = Palettes.distances;
			label.colors = InfoDialog.palette;
			
			title = Fonts.smallFont.createState();
			title.colors = Palettes.tintPalette;
			
			button = new Label();
			button.setEnabled(true);
			button.addListener(this);
			button.setFont(Fonts.smallFont);
			
			button.minWidth = 48;
			button.handle = -1;
			button.icon = 0xffff7e00;
		}
		
		setText(source.label);
		
		// power and armor bonuses
		ShooterUnit fame = source;
		TextLabel label = background;
		short power = fame.startDelay;
		short armor = fame.endDelay;
		CharBuilder text = RenderUtils.tileCache;
		text.length = 0;
		boolean separate;
		// A space separates the two bonuses only when both are present. Power 3 with armor 0 gives
		// "\f0P\f3+3".
		if (power != 0) {
			text.appendString("\f0P\f3");
			if (power > 0) {
				text.appendChar('+');
			}
			text.appendInt(power);
			separate = true;
		}
		else {
			separate = false;
		}
		if (armor != 0) {
			if (separate) {
				text.appendChar(' ');
			}
			text.appendString("\f0A\f2");
			if (armor > 0) {
				text.appendChar('+');
			}
			text.appendInt(armor);
		}
		label.setChars(text.buffer, text.length, 0);
		
		SearchState rulz = MapScreen.instance.rules;
		int authorMask = RuntimeBase.readBit(rulz.flagIndex);
		int teamMask = RuntimeBase.readBit(rulz.costIndex);

		final short g = sprite.flags;
		// fail is true when the record needs flags and none of them are held. In that case the
		// button gets event 2 and a dismiss label.
		boolean fail = g != 0 && (authorMask & g) == 0;
		boolean flagged = rulz.isFlagged();
		boolean match;
		
		if(fail) {
			button.eventId = 2;
			button.setText(StringTable.getString(1, 0));
			layoutBox(button);
			match = false;
		}
		else if(!flagged) {
			NameRecord d = sprite;
			int total = RuntimeBase.readBitField(rulz.bitsBase, 6, d.stateBits);
			
			// Buying is offered while total is below the smaller of stack - minRank + 1 and the
			// decoded cap. With stack 5, minRank 3 and a cap of 2, the limit is 2.
			if(total < Math.min(RuntimeBase.readBit(rulz.stackIndex) - d.typeId + 1, d.limit ^ d.offset)) {
				int a = RuntimeBase.readBit(rulz.stackIndex);
				int b = RuntimeBase.readBit(rulz.flagIndex);
				
				// Unlike the fail check, this requires every required flag, not just one.
				if(a >= d.typeId && (b & d.flags) == d.flags) {
					final int cost = d.limit ^ d.seed;
					// match true means the button is disabled; here it is disabled only when the
					// decoded cost exceeds teamMask.
					match = cost > teamMask;
					
					button.eventId = 1;
					button.setText(PlanPanel.formatCost(2, cost));
					layoutBox(button);
				}
				else {
					match = true;
				}
			}
			else {
				match = true;
			}
		}
		else {
			match = true;
		}
		
		// When the cap is reached or the rules are flagged, the button keeps its previous label
		// and event and is only greyed out.
		if(!match) {
			button.setEnabled(true);
			button.handle = -1;
			button.icon = 0xffff7e00;
		}
		else {
			button.setEnabled(false);
			button.handle = 0xff404040;
			button.icon = 0xff808080;
		}
		
		onChange();
	}
	
	/**
	 * Takes the offered size unchanged
	 */
	@Override public final void getPreferredSize(Rect size, int w, int h) {
		size.x = w;
		size.y = h;
	}

	/**
	 * Registers a dismissal, or buys the unit represented by the dialog
	 */
	@Override public final void handleEvent(int eventtype, Object W, Object Wi) {
		switch(eventtype) {
			case 1:
				MapScreen mapScreen = MapScreen.instance;
				NameRecord record = sprite;
				
				mapScreen.rules.addCell(record);
				// pay the cost unless the rules are flagged
				if(!mapScreen.rules.isFlagged()) {
					SearchState rulz = mapScreen.rules;
					int qo = record.limit ^ record.seed;
					RuntimeBase.addToBitWord(rulz.costIndex, -qo);
				}
				
				SoundEffect.playPanned(628, 0);
				
				mapScreen.refreshLists(false);
				mapScreen.bought(this);
				
				mapScreen.hidePopups();
				break;
				
			case 2:
				// Returns early, so the overlay is not hidden a second time below.
				MapScreen.instance.showOptions();
				return;
				
			default:
				break;
		}
		
		MapScreen.instance.hidePopups();
	}

	/**
	 * Adds the button and wraps the unit's description to the dialog width
	 */
	@Override public final void onChange() {
		// Each refresh calls this, so the button is taken out first and the page holds it once; a
		// button that was never given a text (sandbox, or a cap reached) is left out.
		removeAllChildren();
		if (button.text != null) addChild(button);
		// The page is refreshed before the stack gives it its bounds, so the button is placed here too.
		layoutBox(button);
		
		// 16 px margins on each side, matching textX = x + 16 in paint.
		int sw = this.width - 32;
		String description = source.description;
		String wrapped = title.sourceFont.wrapText(sw, description);
		title.setText(0, wrapped);
	}

	/**
	 * Renders the background, the {@link ShooterUnit} preview, its stats and description
	 */
	@Override public final void paint() {
		Canvas.fillRect(0xb0000000, x, y, width, height);
		
		short x = this.x;
		short y = this.y;
		int centerX = this.width / 2 + x;
		int iht = y + 12;
		// The preview is drawn with y at extent below top + 12, and the description starts 16 px
		// under that.
		source.draw(centerX, extent + iht);
		
		float textX = x + 16;
		background.drawAligned(textX, y + 84, 0);
		
		title.drawAligned(textX, iht + extent + 16, 0);
		
		if (button.hasParent()) {
			button.paint();
		}
	}
}
