/*
 * A two-state button that draws one texture region per state and flips checked on a handled event,
 * on the Enter key, or on a click inside it while dirty is set. Each flip dispatches event 1 when
 * the button becomes checked and 0 when it becomes unchecked.
 */
package app.ui;

import mojo.TextureRegion;
import mojo.Rect;

public final class ToggleButton extends Widget {
    public boolean checked;
    public TextureRegion uncheckedChild;
    public TextureRegion checkedChild;

    @Override
    public final void getPreferredSize(Rect result, int wspec, int hspec) {
        // Size always comes from the checked image, whichever state is shown.
        TextureRegion c = checkedChild;
        result.x = c.width;
        result.y = c.height;
    }

    @Override
    public final void handleEvent(final int type, final Object data, final Object data_2) {
        final boolean temp = checked;
        if (temp != !temp) {
            checked = !temp;
            // The event id is taken from the previous state: true gives 0 and false gives 1.
            dispatchEvent(temp ? 0 : 1, null);
        }
    }

    @Override
    public final void onKey(int key) {
        if (key == 13) {
            final boolean temp = checked;
            if (temp != !temp) {
                checked = !temp;
                dispatchEvent(temp ? 0 : 1, null);
            }
        }
    }

    @Override
    public final void paint() {
        final int ax = x, ay = y + offsetY;
        (checked ? checkedChild : uncheckedChild).drawAligned(ax, ay, 0);
    }

    @Override
    public final void onClick(int x, int y) {
        // Only a press that onIdle has armed is counted; clearing dirty stops a second click from
        // toggling again.
        if (dirty) {
            dirty = false;
            if (contains(x, y)) {
                final boolean temp = checked;
                if (temp != !temp) {
                    checked = !temp;
                    dispatchEvent(temp ? 0 : 1, null);
                }
            }
        }
    }
}
