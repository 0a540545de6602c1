/*
 * Drives a widget whose behaviour and field meanings switch on the mode fixed at construction.
 * Mode 0 is a list of up to eight rows, each a label with an optional icon, filled by addLabel and
 * addItem and faded by advanceFade on each onAttach until it removes itself. Mode 1 is a strip of
 * up to 22 garrison units rebuilt on each onAttach, where a press in onIdle followed by an onClick
 * on the same column clears a unit's guard flag or selects it. Mode 2 pairs an animated sprite
 * with a label and dispatches its event on click. Mode 3 is a header-and-body panel placed by
 * setLabels that fades out from a start time.
 */
package game.ui;

import app.draw.GridSprite;
import app.ui.Fonts;
import app.levels.ProgressBar;
import app.levels.SpriteAnimator;
import app.render.Figure;
import app.text.Font;
import app.text.TextLabel;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.Widget;
import app.runtime.RuntimeBase;
import com.android.billingclient.api.w_2;
import game.Palettes;
import game.RenderUtils;
import geom.AffineTransform;
import geom.Matrix;
import mojo.Drawable;
import mojo.TextureRegion;
import mojo.RenderState;
import mojo.Engine;
import mojo.Rect;

public class ListMenu extends Widget {

	/**
	 * Shared by all instances: frame is sized and drawn as the mode 1 backdrop, and highlight is
	 * the mode 3 panel background.
	 */
	public static GridSprite frame;
	public static GridSprite highlight;

	public final int mode;
    /**
     * Mode 1 holds a Unit[22] of listed units, mode 2 the SpriteAnimator, and mode 3 the header
     * TextLabel; any other mode holds TextureRegion[8] row icons, where a null slot means a
     * text-only row.
     */
    public final Object items;

    /**
     * In mode 0, itemCount is the fade timer and itemIndex the number of rows added; in mode 1
     * they are the number of listed units and the side a unit must have to be listed; in mode 3
     * they are the clamped panel x and y.
     */
    public int itemCount;
    public int itemIndex;

	/**
	 * Mode 0 keeps the tallest row and widest icon here, mode 1 the time of the last accepted
	 * press and the column it hit (or -1), mode 2 the bottom and left insets, and mode 3 the panel
	 * size, where a zero width means nothing is drawn yet.
	 */
	public int panelWidth;
	public int panelHeight;

	// the meaning of these fields depends on the mode
	public int textHeight;
	/**
	 * Mode 0 keeps the fade alpha from 0 to 255 here, mode 1 the strip's horizontal inset, mode 2
	 * the sprite box height, and mode 3 the fade duration. textHeight above is the widest row in
	 * mode 0, the strip's vertical offset in mode 1, the sprite box width in mode 2 and the fade
	 * start time in mode 3.
	 */
	public int offsetY4;
	/**
	 * Mode 1 holds the Unit recorded by the last accepted press, mode 3 the body TextLabel, and
	 * any other mode a TextLabel[8] of rows reused between fills.
	 */
	public Object labels;

	public ListMenu(int mode) {
		this.mode = mode;
		switch (mode) {

		case 1:
			items = new Unit[22];

			break;

		case 2:
			setEnabled(true);
			margins = LayoutParams.DEFAULT;
			items = new SpriteAnimator();

			break;

		case 3:
			setEnabled(false);
			margins = LayoutParams.DEFAULT;
			Font font = Fonts.smallFont;
			items = font.createState();
			labels = font.createState();
			// Created once and shared, so every mode 3 panel draws through the same sprite, whose
			// size and color setLabels and onAttach overwrite.
			if (highlight == null) {
				TextureRegion source = TextureRegion.tileSet.getTile(0);
				(highlight = new GridSprite()).setFrame(source);
			}

			break;

		default:
			items = new TextureRegion[8];
			labels = new TextLabel[8];

			break;
		}
	}

	private final void placeholder() {

	}

	/**
	 * Maps a screen x to a 48-pixel column of the unit strip, measured after the strip's left edge
	 * (x plus inset) and an 8-pixel margin. With this.x 100, offsetY4 10 and x 200, the local
	 * value is 82, giving column 1. Points more than one column past the end of the strip give -1;
	 * anything else, including points left of the strip, is clamped onto a valid column.
	 */
	public int indexAt(int x) {
		x = (x - (this.x + offsetY4)) - 8;
		if (x > itemCount * 48 + 48)
			return -1;
		x = RuntimeBase.clampInt(x, 0, itemCount * 48 - 1);
		x /= 48;
		return x;
	}

	/**
	 * Mode 3 only: both labels must be TextLabels and highlight must exist. The body is wrapped at
	 * width 500, and a null header or body shows as empty text.
	 */
	public void setLabels(RootWidget owner, int x, int y, int flags, String header, String details) {
		header = ((header != null) ? header : "");
		TextLabel title = (TextLabel) this.items;
		title.setText(0, header);
		TextLabel body = (TextLabel) this.labels;
		if (details != null) {
			details = body.sourceFont.wrapText(500, details);
			body.setText(0, details);
		} else {
			body.setText(0, "");
		}
		// Integer.MAX_VALUE holds off the fade in onAttach until a caller stores a real start
		// time, and the colours are reset to opaque, undoing any earlier fade.
		textHeight = Integer.MAX_VALUE;
		highlight.color = 0xFFFFFFFF;
		title.setColor(-1);
		body.setColor(-4144960);

		int screenW = Engine.width;
		int screenH = Engine.height;

		// The panel is the wider label plus 8 pixels of padding on each side, and both label
		// heights stacked with the same padding; paint relies on this when it draws the text at
		// +8.
		panelWidth = Math.max(body.getWidth(), title.getWidth()) + 16;
		panelHeight = title.getHeight() + body.getHeight() + 16;
		highlight.setSize(panelWidth, panelHeight);

		if ((flags & 16) != 0) // CENTER_X
			x -= (panelWidth >> 1);

		if ((flags & 32) != 0) // CENTER_Y
			y -= (panelHeight >> 1);
		else if ((flags & 8) != 0) // BOTTOM
			y -= panelHeight;

		// Keeps a 2-pixel margin at the left, right and top, but lets the panel touch the bottom
		// edge. With an 800-wide screen and a 200-wide panel, x 700 becomes 598.
		x = RuntimeBase.clampInt(x, 2, screenW - panelWidth - 2);
		y = RuntimeBase.clampInt(y, 2, screenH - panelHeight);
		// The position is kept in itemCount and itemIndex, where paint's default branch reads it.
		itemCount = x;
		itemIndex = y;

		// Attaches only once, so later calls just refill and move the panel.
		if (!hasParent())
			owner.addChild(this);
	}

	/**
	 * Only mode 2 reports a size; other modes leave out unchanged. The width adds the left inset,
	 * the sprite box, a 6-pixel gap, the label and itemIndex; the height is the taller of the
	 * sprite box and the label, plus itemCount and the bottom inset.
	 */
	@Override
	public void getPreferredSize(Rect out, int availW, int availH) {
		switch (mode) {

		case 2:
			TextLabel dbody = (TextLabel) this.labels;

			int textW = dbody.getWidth();
			int lineH = dbody.getHeight();
			out.x = panelHeight + textHeight + 6 + textW + itemIndex;
			out.y = Math.max(offsetY4, lineH) + itemCount + panelWidth;

			break;

		}
	}

	@Override
	public void onChange() {
		switch (this.mode) {
	
		}
	}

	@Override
	public final void paint() {
		switch (this.mode) {

		case 0:
			// The fade alpha in offsetY4 tints the text and, replicated, the icons.
			int color = -1;
			int tc = Drawable.applyColor(color, offsetY4, 0);
			int eAlpha = Drawable.replicateAlpha(offsetY4);
			int sw = GameScreen.screenWidth;
			// The block is centred on the screen using its widest row.
			int baseX = (sw - textHeight) / 2;
			// When height is non-zero, rows stack upward from 30 pixels above the bottom; at zero
			// they run downward from y plus 30. For height 600 and row height 20, rows start at
			// 550 and step by -30.
			int baseY = height - panelWidth - 30;
			int stepY = -(panelWidth + 10);
			if (height == 0) {
				baseY = y + 30;
				stepY = -stepY;
			}
			int sideX = baseX + (panelHeight >> 1);
			int centerOffX = (sw >> 1);
			int labelOffX = baseX + panelHeight + 10;
			for (int i = 0; i < itemIndex; i++) {
				TextLabel e = ((TextLabel[]) labels)[i];
				float ey = e.baselineOffset;
				Drawable fig = ((TextureRegion[]) this.items)[i];
				// Rows with an icon put their label 10 pixels after the icon column; text-only
				// rows are centred on the whole screen.
				if (fig != null) {
					fig.color = eAlpha;
					labelOffX = baseX + panelHeight + 10;
					fig.drawAligned(sideX, baseY + ey + 6, 24);
				} else {
					labelOffX = centerOffX - (e.getWidth() >> 1);
				}
				e.setColor(tc);
				// The label is drawn through the shared scratch matrix translated to the row
				// position, so the translation must be set before each draw.
				RenderState.stateFlags |= 1;
				Matrix t = RenderState.scratchMatrix;
				t.m03 = labelOffX;
				t.m13 = baseY;
				RenderState.activeMatrix = t;
				e.draw();
				baseY += stepY;
			}

			break;

		case 1:
			// Nothing is drawn while the strip is empty. Units start 32 pixels right and 49 below
			// the frame corner and sit 48 apart, the same column width indexAt uses.
			if (itemCount != 0) {
				int ox = x + offsetY4;
				int oy = y + 1 + textHeight;
				frame.drawAligned(ox, oy, 0);
				ox += 32;
				oy += 49;
				for (int i = 0; i < itemCount; i++) {
					Unit unit = ((Unit[]) items)[i];
					int typeC = unit.targetSlot;
					SpriteAnimator body = unit.bodySprite;
					// A target slot of -1 draws the unit's own animator; otherwise the shared
					// figure of that slot is drawn at the animator's frame, converted from ticks.
					if (typeC == -1) {
						body.drawFixed(ox, oy, -1);
					} else {
						// draw the unit's body frame at (ox, oy)
						int frame = RenderUtils.ticksToFrames(body.currentFrame);
						Figure.figures[typeC].drawAt(frame, ox, oy);
					}
					ProgressBar capsule = unit.shadowSprite;
					// The bar sits unit.typeC below the unit, and part 11 is drawn over it when
					// highlighted.
					if (capsule.visible) {
						typeC = oy + unit.typeC;
						AffineTransform shadowTransform = RenderUtils.defaultPaint;
						shadowTransform.m02 = ox;
						shadowTransform.m12 = typeC;
						capsule.sprite.drawPart(capsule.frame, shadowTransform, -1);
						if (capsule.highlighted)
							capsule.sprite.drawPart(11, shadowTransform, -1);
					}
					ox += 48;
				}
			}

			break;

		case 2:
			// The sprite is centred in a box textHeight wide and offsetY4 tall at the left inset,
			// bottom-aligned above the bottom inset, and the label follows 6 pixels right of that
			// box. The animation advances only while this branch paints.
			int left = x + panelHeight + margins.marginLeft;
			int btnY = y + height - panelWidth - margins.marginBottom;
			float sprX = left + textHeight / 2;
			float sprY = btnY - offsetY4 / 2;
			SpriteAnimator wheel = (SpriteAnimator) this.items;
			wheel.drawAt(sprX, sprY);
			wheel.advanceBy(Engine.deltaTime);
			int textX = left + textHeight + 6;
			((TextLabel) this.labels).drawAligned(textX, btnY, 9);

			break;

		default:
			// A zero panel width means setLabels has not yet sized the panel. The header is drawn
			// 8 pixels inside the panel and the body right below it.
			if (panelWidth != 0) {
				highlight.drawAligned(itemCount, itemIndex, 0);
				int phx = itemCount + 8;
				int py = itemIndex + 8;
				TextLabel nameLabel = (TextLabel) this.items;
				float pxf = phx;
				nameLabel.drawAligned(pxf, py, 0);
				py += nameLabel.getHeight();
				((TextLabel) labels).drawAligned(pxf, py, 0);
			}

			break;

		}
	}

	/** Mode 1 records the unit under the pointer, ignoring presses that follow the previous one too closely; mode 2 marks the widget as pressed. */
	@Override
	public void onIdle(int screenX, int screenY) {
		switch (this.mode) {

		case 1:
			int pressT = Engine.time;
			// Presses less than 1584 time units after the last accepted one set the column to -1
			// so onClick ignores them, and they do not move the reference time. With a last press
			// at 10000, a press at 11000 is ignored and one at 11584 is accepted.
			if (pressT < panelWidth + 1584) {
				panelHeight = -1;
			} else {
				panelWidth = pressT;
				int fi = indexAt(screenX);
				panelHeight = fi;
				if (fi != -1) {
					// The unit object itself is kept so onClick can check that the same unit still
					// sits in that column after the list is rebuilt.
					labels = ((Unit[]) items)[panelHeight];
				}
			}

			break;

		case 2:
			this.dirty = true;

			break;

		default:
			super.onIdle(screenX, screenY);

			break;
		}
	}

	/** Mode 1 acts on the recorded unit if the same row is hit again; mode 2 dispatches its event when it was pressed and the pointer is inside. */
	@Override
	public void onClick(int cursorX, int cursorY) {
		switch (this.mode) {

		case 1:
			// Acts only when the release lands on the column recorded at the press and that column
			// still holds the recorded unit.
			if (panelHeight != -1) {
				int fi = indexAt(cursorX);
				if (fi == panelHeight) {
					Unit item = ((Unit[]) items)[fi];
					Unit shot = (Unit) labels;
					if (item == shot) {
						// A guarded unit loses its guard and has its energy bar refreshed; an
						// unguarded one is selected instead.
						if (shot.flagGuard) {
							GameScreen owner = GameScreen.current;
							shot.flagGuard = false;
							shot.updateEnergyBar();
							// Un-guarding takes the unit out of the selection, as Unit.updateFall does.
							owner.selectedUnits.f(shot);
						} else {
							GameScreen.current.selectUnit(shot);
						}
					}
				}
			}

			break;

		case 2:
			// dirty is set by the press in onIdle; the event fires only if the release is inside
			// the bounds.
			if (this.dirty) {
				if (this.contains(cursorX, cursorY)) {
					dispatchEvent(this.eventId, Boolean.TRUE);
				}
			}

			break;

		default:
			super.onClick(cursorX, cursorY);

			break;
		}
	}

	/** Per-frame update: mode 0 fades and removes itself when done, mode 1 rebuilds the unit list, mode 3 fades out. */
	@Override
	public void onAttach() {
		switch (this.mode) {

		case 0:
			if (!this.advanceFade(Engine.deltaTime)) {
				removeFromParent();
			}

			break;

		case 1:
			// The list is rebuilt from scratch on each call by walking the first cards.a entries
			// of cards.b. Only units on side itemIndex that are dead or not chasing are kept, in
			// garrison order, and any beyond 22 are dropped.
			itemCount = 0;
			Unit2 ownerShip = GameScreen.current.activeUnit;
			if (ownerShip == null) {
				setEnabled(false);
				setBounds(0, 0, 0, 0);
			} else {
				int bandT = this.itemIndex;
				w_2 cards = ownerShip.garrison;
				for (int i = 0, n = cards.a; i < n; i++) {
					Unit shooter = (Unit) ((Object[]) cards.b)[i];
					int box = itemCount;
					if (box < 22 && shooter.side == bandT && (shooter.isDead() || !shooter.isChasing())) {
						((Unit[]) items)[box] = shooter;
						itemCount = box + 1;
					}
				}
				// An empty list disables the widget and collapses its bounds to zero.
				if (itemCount == 0) {
					setEnabled(false);
					setBounds(0, 0, 0, 0);
				} else {
					setEnabled(true);
					textHeight = 17;
					int gap2 = GameHud.columnGap;
					offsetY4 = gap2;
					int gh = GameHud.columnTop;
					int g2 = gap2 + gap2;
					// The width is 48 per unit plus 16, plus an inset on each side, and the frame
					// spans all but the insets. With 3 units and a gap of 10, this gives 180 and a
					// 160-wide frame.
					int gw = itemCount * 48 + 16 + g2;
					setBounds(GameHud.itemsWidth, 0, gw, gh + 72);
					frame.setSize(gw - g2, 55);
				}
			}

			break;

		case 3:
			int now = Engine.time;
			// The panel stays opaque until the start time in textHeight, then fades over offsetY4
			// time units and removes itself at the end. With start 1000 and duration 500, time
			// 1250 gives a span of 250, about half alpha.
			if (now >= textHeight) {
				int span = now - textHeight;
				span = RuntimeBase.clampInt(span, 0, offsetY4);
				if (span >= offsetY4) {
					removeFromParent();
				} else {
					int alpha2 = RuntimeBase.lerpInt(255, 0, span, offsetY4);
					int fadeAlpha2 = Drawable.replicateAlpha(alpha2);
					int tc = Drawable.applyColor(-1, alpha2, 0);
					int ec = Drawable.applyColor(-4144960, alpha2, 0);
					highlight.color = fadeAlpha2;
					((TextLabel) items).setColor(tc);
					((TextLabel) labels).setColor(ec);
				}
			}

			break;

		}
	}

	/**
	 * Adds a text-only row to a default-mode list; the icon slot is cleared so paint centres the
	 * row. The arrays hold eight rows, so at most eight may be added. Label objects are reused,
	 * and the palette is set only when one is first created.
	 */
	public void addLabel(String text) {
		int slot = itemIndex++;
		TextureRegion[] symbols = (TextureRegion[]) items;
		symbols[slot] = null;
		Font font = Fonts.smallFont;
		TextLabel[] rows = (TextLabel[]) labels;
		TextLabel list = rows[slot];
		if (list == null) {
			rows[slot] = list = font.createState();
			list.colors = Palettes.tintPalette;
		}
		list.setText(0, text);
		// panelWidth tracks the tallest row and textHeight the widest, which paint uses for
		// spacing and centring.
		panelWidth = Math.max(panelWidth, list.getHeight());
		textHeight = Math.max(textHeight, list.getWidth());
	}

	/**
	 * Adds a row with an icon; the icon must be non-null since its size is read.
	 */
	public void addItem(TextureRegion symbol, String label) {
		int slot = itemIndex++;
		TextureRegion[] symbols = (TextureRegion[]) items;
		symbols[slot] = symbol;
		Font numFont = Fonts.smallFont;
		TextLabel[] rows = (TextLabel[]) labels;
		TextLabel numList = rows[slot];
		if (numList == null) {
			rows[slot] = numList = numFont.createState();
		}
		numList.setText(0, label);
		int slotH = numList.getHeight();
		// The first row's height counts only its text; later rows also count their icon.
		int wide = slot > 0 ? Math.max(slotH, symbol.height) : slotH;
		panelWidth = Math.max(panelWidth, wide);
		panelHeight = Math.max(panelHeight, symbol.width);
		// The widest row includes the widest icon so far plus the 10-pixel gap paint leaves before
		// the label.
		textHeight = Math.max(textHeight, numList.getWidth() + (panelHeight + 10));
	}

	/** Advances the fade timer; returns false once it has run out. */
	public boolean advanceFade(int dt) {
		// The timer in itemCount fades in over 15840 units, holds full until 39600, fades out over
		// the next 15840 and ends at 55440, with offsetY4 receiving the alpha. For example, t 7920
		// gives about half, and so does 47520.
		int t = itemCount + dt;
		itemCount = t;
		int e = 255;
		if (t < 15840) {
			e = RuntimeBase.lerpInt(0, 255, t, 15840);
		} else if (t > 39600) {
			e = RuntimeBase.lerpInt(255, 0, t - 39600, 15840);
		}
		offsetY4 = e;
		return itemCount < 55440; // = 15840 * 3.5
	}
}
