/*
 * Panel with a header and a row of modifier slots, 66 px apart, plus a press, move and release
 * state machine. The states are 0 (nothing pressed), 1 (pressed on the header area), 2 (pressed on
 * a filled slot) and 3 (dragging an item out of its slot). onIdle picks the state from where the
 * press lands. onData starts or updates a drag. onClick acts on release according to the state.
 * layout must run before any of these, because they all use the slot origin and header bounds it
 * computes.
 */
package game.ui;

import app.runtime.RuntimeBase;
import game.GameApp;
import geom.AffineTransform;
import mojo.Engine;
import app.screen.StringTable;

public final class InventoryPanel extends app.ui.Widget {
    public DragAction dragAction;
    public app.levels.SpriteAnimator frame;
    public int offsetX, offsetY, dragOriginX, dragOriginY, pressX, pressY, slotIndex;
    public ItemType pressedItem;
    public app.text.TextLabel header, currentLabel, expandedLabel, collapsedLabel;
    public Arena screen;
    public boolean expanded, compact;
    public int state, slotsStartX, slotsStartY, panelWidth;
    public app.render.Figure font;

    @Override
    public final void screenChanged() {
        layout();
    }

    public final void layout() {
        offsetX = app.ui.Fonts.margin;
        // Compact layout is used only when the feature flag is on and the engine height is below
        // 740.
        compact = app.ui.Fonts.featureEnabled && Engine.height < 740;
        // Although named a width, this value is compared with pointerY, so it bounds the header
        // hit area vertically.
        panelWidth = header.sourceFont.lineHeight() + 76;
        if (!compact) {
            slotsStartX = offsetX + 5;
            slotsStartY = offsetY + 80;
        } else {
            // In compact mode the slots move to the right of the collapsed label and to the top
            // row, beside the header area.
            slotsStartX = offsetX + 50 + collapsedLabel.getWidth() + 33;
            slotsStartY = 9;
        }

    }

    @Override
    public final void paint() {
        int left = x + offsetX;
        int textX = left + 10;
        int top = y;
        frame.drawAt(left + 30, top + 42);
        frame.advance();
        currentLabel.drawAligned(left + 56, top + 66, 9);
        if (!compact) {
            top += 72;
            float headerX = textX;
            header.drawAligned(headerX, top, 5);
            float lineY = header.getHeight() + 4 + top;
            left += 310;
            mojo.Canvas.drawLine(-14737633, headerX, lineY, left, lineY);
        } else {
            top += 72;
            if (!expanded) {
                header.drawAligned(textX, top, 5);
            }
        }

        ItemType[] modifierSlots = screen.modifierSlots;
        AffineTransform transform = game.RenderUtils.shadePaint;
        transform.setScale(0.8F, 0.8F);
        // Slot centres are 33 px in from the slot origin, half of the 66 px pitch.
        int slotX = slotsStartX + 33;
        int slotY = slotsStartY + 33;

        for (int i = 0; i < modifierSlots.length; ++i) {
            ItemType item = modifierSlots[i];
            if (item == null) {
                transform.m02 = slotX;
                transform.m12 = slotY;
                // An empty slot shows the placeholder figure at the same 0.8 scale that
                // ItemType.draw uses.
                font.sampleTransform(0.0F, transform, -1);
            } else {
                item.draw(slotX, slotY);
            }

            slotX += 66;
        }
    }

    @Override
    public final void onIdle(int pointerX, int pointerY) {
        state = 0;
        pressX = pointerX;
        pressY = pointerY;
        // A press in the header area (left of the slots when compact, within 310 px otherwise)
        // takes precedence over slot hits.
        if (pointerX < (compact ? slotsStartX : offsetX + 310) && pointerY < panelWidth) {
            state = 1;
        } else {
            // slotIndex also stores the slot centre in dragOriginX/dragOriginY, and onData relies
            // on that when it starts a drag.
            int index = slotIndex(pointerX, pointerY);
            slotIndex = index;
            if (index != -1) {
                pressedItem = screen.modifierSlots[index];
                if (pressedItem != null) {
                    state = 2;
                }
            }

        }
    }

    @Override
    public final void onData(int pointerX, int pointerY) {
        int currentState = state;
        if (currentState != 2) {
            if (currentState == 3) {
                dragAction.posX = pointerX;
                dragAction.posY = pointerY;
            }
        } else if (expanded && Math.max(Math.abs(pointerX - pressX), Math.abs(pointerY - pressY)) > 6) {
            // Moved far enough: start dragging the pressed item.
            state = 3;
            screen.removeModifier(pressedItem);
            MapScreen.instance.highlightUnit(pressedItem);
            // The offset is slot centre minus pointer, so the item is first drawn at its slot
            // centre and then follows the pointer. With centre (105,113) and pointer (120,100) the
            // offset is (−15,13), and a pointer at (150,100) draws the item at (135,113).
            DragAction action = DragAction.obtain(dragOriginX - pointerX, dragOriginY - pointerY);
            action.mode = 3;
            action.itemTarget = pressedItem;
            dragAction = action;
            action.targetIndex = slotIndex;
            action.posX = pointerX;
            action.posY = pointerY;
            MapScreen.instance.executeMove(action);
        }

    }

    @Override
    public final void onClick(int pointerX, int pointerY) {
        int currentState = state;
        if (currentState == 1) {
            if (pointerX < (compact ? slotsStartX : offsetX + 310) && pointerY < panelWidth) {
                dispatchEvent(eventId, Boolean.TRUE);
            }

        } else if (currentState == 2) {
            // A tooltip appears only if the release lands on the slot that was pressed.
            if (slotIndex(pointerX, pointerY) == slotIndex && !GameApp.hasOption2) {
                MapScreen mapScreen = MapScreen.instance;
                ItemType item = pressedItem;
                mapScreen.showTooltip(pointerX, pointerY, item.name, item.description);
            }

        } else if (currentState == 3) {
            slotIndex = -1;
            MapScreen.instance.endDrag(dragAction);
        } else if (currentState == 0 && expanded && slotIndex != -1 && slotIndex(pointerX, pointerY) == slotIndex) {
            MapScreen.instance.showTooltip(pointerX, pointerY, null, StringTable.getString(11, 0));
        }

    }

    public final int slotIndex(int pointerX, int pointerY) {
        int centerY = slotsStartY + 33;
        // Hits count within 66 px above or below the slot centre.
        if (Math.abs(pointerY - centerY) > 66) {
            return -1;
        } else {
            int startX = slotsStartX;
            if (pointerX >= startX - 66 && pointerX <= startX + 330) {
                // The clamp limits indices to 0–3. x from startX−66 up to startX maps to slot 0,
                // and x from startX+264 up to startX+330 maps to slot 3. For example, startX+140
                // gives 140/66 = 2, whose centre is startX+165.
                int index = RuntimeBase.clampInt(pointerX - startX, 0, 263) / 66;
                dragOriginX = startX + index * 66 + 33;
                dragOriginY = centerY;
                return index;
            } else {
                return -1;
            }
        }
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        frame.playSequenceFor(437, 0);
        app.text.TextLabel label;
        if (expanded) {
            label = expandedLabel;
        } else {
            label = collapsedLabel;
        }

        // paint draws whichever label is chosen here beside the animated frame.
        currentLabel = label;
    }
}
