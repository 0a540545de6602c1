/*
 * A list row for an item type that counts how many of the world's modifier slots hold that type,
 * and that lets the type be dragged out of the list. onIdle records the start point and whether a
 * drag may begin. onData starts a DragAction, hands it to MapScreen and stops the parent
 * ScrollView from scrolling. onClick either ends the drag or, for a press that stayed within 8
 * pixels, dispatches the row's event.
 */
package game.ui;

import app.text.TextLabel;
import app.ui.ScrollView;
import mojo.Drawable;
import mojo.PoolableObject;
import mojo.Canvas;
import mojo.Rect;
import mojo.Engine;
import game.RenderUtils;

public final class SliderWidget extends ToggleControl {
	public DragAction dragHandle;
	public NameItem item;
	public ScrollView screenRef;
	public TextLabel iconPanel;
	public TextLabel thumbPanel;
	public TextLabel trackPanel;
	public int activeCount;
	public int anchorX;
	public int anchorY;
	public int dragStartX;
	public int dragStartY;
	public int pressTime;
	public int trackY;
	public boolean dragging;
	public boolean inRange;
	public boolean pressed;
	public ItemType valueSource;
	@Override
	public final void setSelected(boolean selected) {
		if (selected) {
			Arena world = MapScreen.instance.world;
			NameItem entry = item;
			ItemType[] slots = world.modifierSlots;
			// Slots are compared by identity with the pooled definition at refIndex, and empty
			// slots are skipped; deselecting keeps the previous count.
			PoolableObject definition = PoolableObject.pool[entry.refIndex];
			int j = 0;
			for (int k = 0; k < slots.length; k++) {
				ItemType slot = slots[k];
				if ((slot) != null && (slot == definition)) j++;
			}
			activeCount = j;
		}
	}
	@Override
	public final void getPreferredSize(Rect size, int w, int h) {
		size.x = w;
		size.y = trackY;
	}
	@Override
	public final void onChange() {
		int j = y;
		anchorX = (x + 56);
		anchorY = (j + height / 2);
		// The parent must be a ScrollView, or the cast throws.
		screenRef = ((ScrollView)parent);
	}
	@Override
	public final void paint() {
		int i = x;
		int j = y + offsetY;
		int k;
		if (dragging) {
			// The flash fades over 20 frames after the drag starts: 5 frames in gives 15, and at
			// 20 or more nothing is drawn.
			k = 20 - RenderUtils.ticksToFrames(Engine.time - pressTime);
			if (k > 0) Canvas.fillRect(Drawable.applyColor(255, k, 1), i, j, width, height);
		}
		if (activeCount > 0) Canvas.fillRect(48, i, j, width, height);
		k = i + 120;
		j += 12;
		iconPanel.drawAligned(k, j, 4);
		int l = j + iconPanel.getHeight();
		thumbPanel.drawAligned(k, l + 2, 4);
		// The item is drawn at the anchor only while no drag is in progress.
		if (!dragging) valueSource.draw(anchorX, anchorY + offsetY);
	}
	@Override
	public final void onData(int curX, int curY) {
		boolean startDrag = false;
		int m = curX - dragStartX;
		int n = curY - dragStartY;
		// Once the pointer moves more than 8 pixels on either axis, pressed stays false until the
		// next onIdle, so the release no longer counts as a click.
		pressed = ((pressed) && (Math.abs(m) <= 8) && (Math.abs(n) <= 8));
		// While the list is moving, a drag starts only when the pointer goes left of the row;
		// otherwise it needs a horizontal move of more than 6 pixels, and both cases need inRange.
		if (screenRef.isMoving()) {
			startDrag = curX < x;
		} else {
			startDrag = Math.abs(m) > 6;
		}
		startDrag = (startDrag) & (inRange);
		if ((!dragging) && (startDrag)) {
			screenRef.pendingDrag = true;
			screenRef.scrolling = false;
			screenRef.flingVelocity = 0.0F;
			screenRef.dragDelta = 0;

			dragging = true;
			pressTime = Engine.time;
			// Offset from the pointer to the anchor: with the anchor at (56, 40) and the pointer
			// at (30, 45), it is (26, -5).
			int i1 = anchorX - curX;
			int i2 = anchorY - curY;
			ItemType itemType = valueSource;
			DragAction action = DragAction.obtain(i1, i2);
			action.mode = 3;
			action.itemTarget = itemType;
			dragHandle = action;

			MapScreen.instance.executeMove(dragHandle);
		}
		if (dragging) {
			DragAction drag = dragHandle;
			// The drag position uses y with the list's scroll offset removed.
			int i3 = curY - screenRef.scrollOffset;
			drag.posX = (curX);
			drag.posY = (i3);
		}
	}
	@Override
	public final void onIdle(int curX, int curY) {
		pressed = true;
		dragging = false;
		dragStartX = curX;
		dragStartY = curY;


		// A drag may start only within the left 120 pixels and only when the type holds no slot;
		// with x 0, curX 119 qualifies and 120 does not.
		inRange = ((curX < x + 120) & (activeCount == 0));
	}
	@Override
	public final void onClick(int curX, int curY) {
		// A drag ends through MapScreen instead of clicking, and dragging is cleared in both
		// cases.
		if (dragging) MapScreen.instance.endDrag(dragHandle);
		else if ((pressed) && (contains(curX, curY))) dispatchEvent(eventId, null);
		dragging = false;
	}
}
