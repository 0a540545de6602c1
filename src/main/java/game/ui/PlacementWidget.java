/*
 * Shows one placeable unit group as a list entry. setSelected counts matching towers in the world
 * and builds the count and cost/status texts, paint draws them beside a preview unit, and the
 * pointer callbacks turn a sideways press into a drag onto the map. onIdle records the press,
 * onData follows the pointer and may start the drag through MapScreen, and onClick either
 * dispatches the entry's event or ends the drag. onData relies on the scroller and preview anchor
 * that onChange sets.
 */
package game.ui;

import app.draw.CharBuilder;
import app.runtime.RuntimeBase;
import app.screen.StringTable;
import app.text.TextLabel;
import app.ui.ScrollView;
import game.RenderUtils;
import mojo.Base;
import mojo.Canvas;
import mojo.Engine;
import mojo.PoolableObject;
import mojo.Drawable;
import mojo.Rect;

/**
 * List entry showing a unit's placement availability in a plan
 */
public final class PlacementWidget extends ToggleControl
{
	/** {@link TextLabel} showing the unit's cost and availability status */
	public TextLabel statusLabel;
	/** {@link TextLabel} showing the placed count */
	public TextLabel countLabel;
	public int lastStatus;
	/**
	 * Packed as placed << 16 | limit count, so the count text is rebuilt only when either changes;
	 * 3 placed of 5 packs to 196613.
	 */
	public int lastCount;
	public Unit2 previewUnit;
	public int previewX;
	public int previewY;
	public ScrollView scroller;
	public int pressX;
	public int pressY;
	public boolean tapping;
	public boolean dragging;
	/**
	 * Set on press, so only presses within 240 px of the entry's left edge may start a drag.
	 */
	public boolean dragAllowed;
	public int dragStart;
	/** Flag indicating if the rules are flagged, which switches the count and status display */
	public boolean flagged;
	public int badgeIcon;
	public DragAction marker;
	/** Number of placed units of this group, -1 until first computed */
	public int placed;
	public boolean showCount;
	/** Flag indicating if the unit can still be placed */
	public boolean available;
	/** {@link SpawnGroup} representing the unit */
	public SpawnGroup unit;
	public int anchorY;
	public TextLabel titleLabel;
	
	/**
	 * Recounts the placed units if needed, and determines the appropriate UI state for the unit's
	 * current availability status
	 */
	@Override public final void setSelected(boolean revalidate)
	{
		SearchState rulz = MapScreen.instance.rules;
		flagged = rulz.isFlagged();
		short projectile = -1;
		
		// placed is -1 until first counted; a recount matches towers in the world on both typeId2
		// and index2.
		if (revalidate || placed == -1) {
			Arena level = MapScreen.instance.world;
			SpawnGroup lup = unit;
			
			Unit2[] activeBeans = level.towers;
			int weatherEventCount = level.towerCount;
			for (SpawnGroup evt = lup.parent; evt != null; evt = evt.next) {
				short matchId = evt.typeId2;
				if (projectile != matchId) {
					for (int i = 0; i < weatherEventCount; i++) {
						short unitType = activeBeans[i].dataIndex;
					}
					projectile = matchId;
				}
			}
			
			lup = unit;
			int count, matched = 0; 
			count = level.towerCount;
			for(int i = 0; i < count; i++) {
				Unit2 wumbo = level.towers[i];
				if(wumbo.dataIndex == lup.typeId2 && wumbo.level == lup.index2) {
					matched++;
				}
			}
			placed = matched;
		}
		
		final CharBuilder text = RenderUtils.tileCache;
		int teamMask = RuntimeBase.readBit(rulz.costIndex);
		// The cost is stored xor-masked, and xoring delay with seed recovers it.
		int rank = unit.delay ^ unit.seed;
		int activeCount = unit.countAll(rulz);
		int spawnCount = unit.spawnCount(rulz);
		int total = RuntimeBase.readBitField(rulz.bitsBase, 6, unit.stateBits);
		// Remaining places, clamped so that placing beyond the total gives 0 rather than a
		// negative count.
		int max = Math.max(total - placed, 0);
		
		boolean allowed = unit.matches(rulz); 
		boolean clear = activeCount < spawnCount, afford = rank <= teamMask;
		
		int c; 
		// Flagged rules show only the count, compared against countAll, and return before the
		// status label is touched; paint skips that label in this mode.
		if (flagged) {
			showCount = true;
			available = allowed && placed < activeCount;
			countLabel.setColor(available ? 0xaaaaaaaa : 0xaaaa0000);
			if (lastCount != (c = placed << 16 | activeCount) ) {
				lastCount = c;
				text.length = 0;
				text.appendString(Base.NLS("Placed"));
				text.appendString(" ");
				text.appendInt(placed);
				text.appendString("/");
				text.appendInt(activeCount);
				countLabel.setChars(text.buffer, text.length, 0);
			}
			return;
		}
		
		// (placed | total) is zero only when both are zero.
		showCount = (placed | total) != 0;
		available = max > 0;
		countLabel.setColor(available ? 0xaaaaaaaa : 0xaaaa0000);
		
		c = placed << 16 | total;
		if (showCount && lastCount != c) {
			lastCount = c;
			text.length = 0;
			text.appendString(Base.NLS("Placed"));
			text.appendString(" ");
			text.appendInt(placed);
			text.appendString("/");
			text.appendInt(total);
			countLabel.setChars(text.buffer, text.length, 0);
		}
		
		ListItem old = unit.prev;
		boolean alt = old != null && RuntimeBase.readBitField(rulz.bitsBase, 6, old.stateBits) > 0;
		
		// Status defaults to string 7 with a neutral colour; allowed units get string 10 when
		// there is a previous item, or 8 or 9 by clear, and take the affordability colour only
		// when alt or clear holds. Example: no previous item, allowed, 1 of 2 spawned, cost 50
		// against 40 gives string 8 in the unaffordable colour.
		int limit = 7;
		c = 0x80808080;
		if(old != null) {
			if (allowed && alt) {
				c = afford ? 0xff00ff00 : 0xffff0000;
			}
			if(allowed) {
				limit = 10;
			}
		}
		else {
			if (allowed && clear) {
				c = afford ? 0xff00ff00 : 0xffff0000;
			}
			if (allowed) 
				limit = clear ? 8 : 9;
		}
		
		statusLabel.setColor(c);
		// The status text is rebuilt only when the string index changes.
		if (lastStatus != limit) {
			lastStatus = limit;
			text.length = 0;
			text.appendChar('$');
			text.appendInt(rank);
			text.appendChar('\n');
			text.appendString(StringTable.getString(limit, 0));
			statusLabel.setChars(text.buffer, text.length, 2);
		}
	}

	/**
	 * Takes the offered width and a fixed height
	 */
	@Override public final void getPreferredSize(Rect size, int w, int h) {
		size.x = w;
		size.y = anchorY;
	}

	@Override public final void onChange() {
		scroller = (ScrollView) parent;
		previewX = x + 104;
		previewY = y + height - 8;
	}

	/**
	 * Renders the {@link ActiveUnit} at the left and availability info and count on the right 
	 */
	@Override public final void paint()
	{
		short rx = x;
		short ry = this.y;
		int offset = offsetY;
		int y = ry + offset;
	
		if(dragging) {
			// The flash fades over 20 frames from the drag start: after 5 frames rw is 15, and
			// after 20 nothing is filled.
			int rw = 20 - RenderUtils.ticksToFrames(Engine.time - dragStart);
			
			if(rw > 0) 
				Canvas.fillRect(Drawable.applyColor(0xff, rw, 1), rx, y, width, height);
		}
		else if(available) {
			previewUnit.setPosition(previewX, previewY + offset);
		}
		else {
			Canvas.pushEffect(RenderUtils.dimEffect);
			previewUnit.setPosition(previewX, previewY + offsetY);
			
			Canvas.popEffect();
		}
		
		if (unit.flagB) 
			RenderUtils.updateAnimation(450, rx, y);
		
		// The text column starts 240 px in and is vertically centred; the shadow pass sits 2 px
		// right and 2 px below it.
		final int VP = rx + 240, HP = height / 2 + y, baseline = HP + 10;
		
		// shadow first, then the text itself
		titleLabel.setColor(0xff1e1811);
		float shadowY = HP + 12;
		titleLabel.drawAligned(rx + 242, shadowY, 8);
		
		titleLabel.setColor(-1);
		titleLabel.drawAligned(VP, baseline, 8);
		
		if (showCount) {
			countLabel.drawAligned(VP, shadowY, 4);
		}
		
		if(!flagged) {
			statusLabel.drawAligned(rx + width - 16, baseline, 34);
		}
		
		int icon = badgeIcon;
		if (icon > 0) {
			icon += 452;
			RenderUtils.updateAnimation(icon, VP, baseline - titleLabel.getHeight() - 4);
		}
	}

	/**
	 * Tracks the pointer, starting a drag of the unit onto the map once it leaves the entry
	 */
	@Override public final void onData(int x, int y) {
		int dx = x - pressX;
		int dy = y - pressY;
		boolean wasTapping = tapping;
		// Once the pointer strays more than 8 px on either axis, tapping stays false until the
		// next press.
		tapping = (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) & wasTapping;
		
		final boolean drag = Math.abs(dx) > 6;
		
		// While the list is scrolling, a drag starts only once the pointer passes the entry's left
		// edge; otherwise a horizontal move over 6 px is enough.
		boolean start = (scroller.isMoving() ? x < this.x : drag) & dragAllowed & available;
		if(!dragging && start) {
			// Stops the scroller's motion and hands the gesture to the drag, so the list stays
			// still under it.
			scroller.pendingDrag = true;
			scroller.scrolling = false;
			scroller.flingVelocity = 0.0F;
			scroller.dragDelta = 0;
			dragging = true;
			dragStart = Engine.time;

			Arena level = MapScreen.instance.world;
			SpawnGroup lup = unit;
			short projectile = lup.typeId2;
			Unit2 wumbo = (Unit2) PoolableObject.pool[projectile].copyObject();
			
			wumbo.initialize(level, lup.index2, 0, 0, 1);
			// The offset keeps the new unit at the preview's distance from the pointer.
			DragAction moco = DragAction.obtain(previewX - x, previewY - y);
			moco.mode = 1;
			moco.unitTarget = wumbo;
			marker = moco;
			MapScreen.instance.executeMove(moco);
		}
		
		if(dragging) {
			DragAction moco = marker;
			// The marker y is shifted by the scroll offset.
			int markerY = y - scroller.scrollOffset;
			moco.posX = x;
			moco.posY = markerY;
		}
	}

	@Override public final void onIdle(int x, int y) {
		tapping = true;
		dragging = false;
		pressX = x;
		pressY = y;
		dragAllowed = x < this.x + 240;
	}

	/**
	 * A release inside the entry while still tapping dispatches eventId; a release after dragging
	 * hands the marker to MapScreen.endDrag.
	 */
	@Override public final void onClick(int rx, int ry) {
		if(!dragging) {
			if (tapping && contains(rx, ry)) 
				dispatchEvent(eventId, null);
		}
		else {
			MapScreen.instance.endDrag(marker);
		}
		
		dragging = false;
	}
}
