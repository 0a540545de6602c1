/*
 * Shared widget group that draws whatever is being dragged. obtain resets the single instance with
 * a grab offset, mode 0 and no targets. The caller then picks a mode, sets the matching target and
 * keeps posX/posY on the pointer, and paint places that target at the pointer plus the offset.
 */
package game.ui;

import app.ui.WidgetGroup;

public final class DragAction extends WidgetGroup {
    public static DragAction instance;
    public int offsetX;
    public int offsetY2;
    public int posX;
    public int posY;
    public ShooterUnit tileTarget;
    public Unit2 unitTarget;
    public int targetIndex;
    public ItemType itemTarget;
    public int mode;

    public static DragAction obtain(int x, int y) {
        if (instance == null) {
            instance = new DragAction();
        }

        instance.unitTarget = null;
        instance.tileTarget = null;
        instance.itemTarget = null;
        instance.offsetX = x;
        instance.offsetY2 = y;
        // −1 means the drag did not start from a slot.
        instance.targetIndex = -1;
        instance.mode = 0;
        return instance;
    }

    @Override
    public final void paint() {
        // Mode 0 draws nothing, mode 1 moves the unit, mode 2 moves the shooter's trails and mode
        // 3 draws the item.
        switch (mode) {
            case 1:
                unitTarget.setPosition(posX + offsetX, posY + offsetY2);
                break;
            case 2:
                tileTarget.moveTrails(posX + offsetX, posY + offsetY2);
                break;
            case 3:
                itemTarget.draw(posX + offsetX, posY + offsetY2);
        }
    }
}
