/*
 * A list row for one unit kind inside a scroll view. It shows the kind's title, a placed-count
 * label and, when canPlace is false, a cost line, and it lets the player drag a copy of the unit
 * out. setSelected recomputes counts, colours and cached text from the map screen's rules and
 * world. onChange must run before painting or dragging, because it caches the parent scroll view
 * and the unit's screen anchor. A press goes through onIdle, movement through onData and release
 * through onClick.
 */
package game.ui;

import app.draw.CharBuilder;
import app.runtime.RuntimeBase;
import app.screen.StringTable;
import app.text.TextLabel;
import app.ui.ScrollView;
import game.RenderUtils;
import mojo.Base;
import mojo.Engine;
import mojo.Drawable;
import mojo.Canvas;
import mojo.PoolableObject;
import mojo.Rect;

public final class PlacementPanel extends ToggleControl {
	public ScrollView dragHandler;
	public boolean overLimit;
	public TextLabel costLabel;
	public int iconState;
	public TextLabel placedLabel;
	public int lastPlaced;
	public boolean showLabel;
	public TextLabel titleLabel;
	public NameRecord kind;
	public int matchCount;
	public int baseY;
	public boolean canPlace;
	public int screenX;
	public int screenY;
	public int downX;
	public int downY;
	public boolean pressedInside;
	public boolean moved;
	public boolean dragging;
	public DragAction dragEvent;
	public int dragStartTime;
	public ShooterUnit unit;
	public int badgeFrame;

	/**
	 * matchCount is recounted only when selected is true; otherwise the previous count is reused.
	 * cap is the smaller of the tier allowance (stack bit minus kind.typeId plus one) and the XOR
	 * of kind.limit and kind.offset.
	 */
	@Override
	public final void setSelected(boolean selected) {
		MapScreen screen = MapScreen.instance;
		SearchState state = screen.rules;
		canPlace = state.isFlagged();
		int count = 0;
		if (selected) {
			Arena level = MapScreen.instance.world;
			NameRecord kind = this.kind;
			ShooterUnit[] items = level.enemies;
			int total = level.enemyCount;
			for (int i = 0; i < total; i++) {
				ShooterUnit item = items[i];
				if (item.kind == kind.typeId3) {
					count++;
				}
			}
			matchCount = count;
		}
		CharBuilder builder = RenderUtils.tileCache;
		int limit = RuntimeBase.readBit(state.costIndex);
		int current = state.getDepth(kind);
		int tier = RuntimeBase.readBit(state.stackIndex) - kind.typeId + 1;
		int maxSlots = kind.limit ^ kind.offset;
		int cap = Math.min(tier, maxSlots);
		int available = kind.seed ^ kind.limit;
		int costEnough = current < cap ? 1 : 0;
		int levelEnough = available <= limit ? 1 : 0;
		int tierReached = RuntimeBase.readBit(state.stackIndex);
		int flags = RuntimeBase.readBit(state.flagIndex);
		int tierMet = tierReached >= kind.typeId ? 1 : 0;
		int hasFlag = (flags & kind.flags) == kind.flags ? 1 : 0;
		int unlocked = tierMet & hasFlag;
		int iconFrame = 7;
		int colorArgb;
		if (canPlace) {
			showLabel = true;
			// True while fewer units are placed than cap. This same flag lets paint draw the unit
			// and lets onData start a drag.
			overLimit = matchCount < cap;
			colorArgb = overLimit ? -1431655766 : -1431699456;
			placedLabel.setColor(colorArgb);
			// The packed key caches the last text shown. For example, cap 3 with 1 placed packs to
			// 65539, and the label is rebuilt only when that key changes.
			colorArgb = cap | (matchCount << 16);
			if (showLabel && lastPlaced != colorArgb) {
				lastPlaced = colorArgb;
				// RenderUtils.tileCache is shared, so its length is reset before every build.
				builder.length = 0;
				String label = "Placed";
				String translated = Base.NLS(label);
				builder.appendString(translated);
				builder.appendString(" ");
				builder.appendInt(matchCount);
				builder.appendString("/");
				builder.appendInt(cap);
				TextLabel label2 = placedLabel;
				label2.setChars(builder.buffer, builder.length, 0);
			}
		} else {
			// Without canPlace, the label compares placed units against the value from getDepth
			// and is hidden when both are zero.
			showLabel = current != 0 | matchCount != 0;
			overLimit = current > matchCount;
			colorArgb = overLimit ? -1431655766 : -1431699456;
			placedLabel.setColor(colorArgb);
			colorArgb = current | (matchCount << 16);
			if (showLabel && lastPlaced != colorArgb) {
				lastPlaced = colorArgb;
				builder.length = 0;
				String label = "Placed";
				String translated = Base.NLS(label);
				builder.appendString(translated);
				builder.appendString(" ");
				builder.appendInt(matchCount);
				builder.appendString("/");
				builder.appendInt(current);
				TextLabel label2 = placedLabel;
				label2.setChars(builder.buffer, builder.length, 0);
			}
			// The cost colour depends on levelEnough only when the kind is unlocked and below cap;
			// every other case takes the fixed third colour.
			if (unlocked != 0 && costEnough != 0) {
				int tinted = levelEnough != 0 ? -16711936 : -65536;
				colorArgb = tinted;
			} else {
				colorArgb = -2139062144;
			}
			if (unlocked != 0) {
				iconFrame = costEnough != 0 ? 8 : 9;
			}
			costLabel.setColor(colorArgb);
			// The cost text is rebuilt only when iconFrame changes: 7 when locked, 8 when unlocked
			// and below cap, 9 when unlocked at or above cap.
			if (iconState != iconFrame) {
				iconState = iconFrame;
				builder.length = 0;
				builder.appendChar('$');
				builder.appendInt(available);
				builder.appendChar('\n');
				String str2 = StringTable.getString(iconFrame, 0);
				builder.appendString(str2);
				TextLabel label = costLabel;
				label.setChars(builder.buffer, builder.length, 2);
			}
		}
	}

	@Override
	public final void getPreferredSize(Rect dimension, int width, int height) {
		dimension.x = width;
		int baseY = this.baseY;
		dimension.y = baseY;
	}

	/**
	 * The cast throws ClassCastException unless the parent is a ScrollView. The anchor lands 104
	 * pixels right of the row's left edge and 8 pixels above its bottom.
	 */
	@Override
	public final void onChange() {
		this.dragHandler = (ScrollView) parent;
		int screenX = 104;
		this.screenX = x + screenX;
		int height2 = height;
		int screenY = -8;
		this.screenY = y + height2 + screenY;
	}

	@Override
	public final void paint() {
		short x = this.x;
		short y = this.y;
		int ty = app.ui.Widget.offsetY;
		int y2 = y + ty;
		int width = this.width;
		int elementHeight = this.height;
		int i;
		// Right after a drag starts, the row flashes: 20 minus the frames elapsed since
		// dragStartTime sets the fill, and nothing is drawn once that reaches zero.
		if (dragging) {
			i = Engine.time;
			int deltaTicks = i - dragStartTime;
			i = RenderUtils.ticksToFrames(deltaTicks);
			i = 20 - i;
			if (i > 0) {
				int clr = Drawable.applyColor(255, i, 1);
				Canvas.fillRect(clr, x, y2, width, elementHeight);
			}
		} else if (overLimit) {
			int elementX = screenX;
			int elementY = screenY;
			elementY += ty;
			unit.moveTrails(elementX, elementY);
		} else {
			Canvas.pushState(RenderUtils.scratchMatrix);
			int elementX = screenX;
			int elementY = screenY;
			ty = app.ui.Widget.offsetY;
			elementY += ty;
			unit.moveTrails(elementX, elementY);
			Canvas.popState();
		}
		int y3 = y2 + (elementHeight / 2);
		i = y3 + 10;
		Drawable titleLabel = this.titleLabel;
		int alignBits = 8;
		int titleX = x + 240;
		titleLabel.drawAligned(titleX, i, alignBits);
		if (showLabel) {
			TextLabel placedLabel = this.placedLabel;
			y3 += 12;
			alignBits = 4;
			placedLabel.drawAligned(titleX, y3, alignBits);
		}
		if (!canPlace) {
			int costX = x + width - 16;
			alignBits = 34;
			costLabel.drawAligned(costX, i, alignBits);
		}
		int badgeFrame = this.badgeFrame;
		if (badgeFrame > 0) {
			int badgeY = i - this.titleLabel.getHeight() - 4;
			RenderUtils.updateAnimation(badgeFrame + 452, titleX, badgeY);
		}
	}

	@Override
	public final void onData(int px, int py) {
		// moved stays true only while the pointer stays within 8 pixels of the press point on both
		// axes. Once it turns false, it stays false until the next press.
		int dx = px - downX;
		int dy = py - downY;
		boolean bl = moved;
		moved = (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) & bl;
		boolean bl2 = Math.abs(dx) > 6;
		ScrollView scrollView = dragHandler;
		// A drag needs a press that began left of x + 240, and overLimit must be set. While the
		// scroll view is moving, the pointer must also be left of the row's x; otherwise it needs
		// more than 6 pixels of horizontal travel.
		boolean availableScroll = (scrollView.isMoving() ? px < x : bl2) & pressedInside & overLimit;
		if (!dragging && availableScroll) {
			ScrollView scrollView2 = dragHandler;
			// Pending scroll, fling velocity and drag delta are cleared so the list stops moving
			// under the dragged unit.
			scrollView2.pendingDrag = true;
			scrollView2.scrolling = false;
			scrollView2.flingVelocity = 0.0f;
			scrollView2.dragDelta = 0;
			dragging = true;
			dragStartTime = Engine.time;
			ShooterUnit sample = (ShooterUnit) PoolableObject.obtainWith(ShooterUnit.prototype, unit);
			// A pooled copy of this row's unit is started in the same level and handed to the map
			// screen as the drag target, with mode 2.
			sample.start(unit.level, 0, 0, 1);
			int itemX = screenX - px;
			int itemY = screenY - py;
			DragAction action = DragAction.obtain(itemX, itemY);
			action.mode = 2;
			action.tileTarget = sample;
			dragEvent = action;
			MapScreen.instance.executeMove(action);
		}
		if (dragging) {
			DragAction dragAction = dragEvent;
			ScrollView scrollView3 = dragHandler;
			py -= scrollView3.scrollOffset;
			dragAction.posX = px;
			dragAction.posY = py;
		}
	}

	@Override
	public final void onIdle(int px, int py) {
		// moved starts true here, meaning the press may still count as a tap. pressedInside
		// records whether the press began left of x + 240.
		moved = true;
		dragging = false;
		downX = px;
		downY = py;
		int localX = x + 240;
		pressedInside = px < localX;
	}

	@Override
	public final void onClick(int px, int py) {
		if (!dragging) {
			// A tap fires only if the pointer never strayed more than 8 pixels and the release
			// falls inside the row. A drag always ends on the map screen, whatever the release
			// point.
			if (moved && (contains(px, py))) {
				dispatchEvent(eventId, null);
			}
		} else {
			DragAction dragAction = dragEvent;
			MapScreen.instance.endDrag(dragAction);
		}
		dragging = false;
	}
}
