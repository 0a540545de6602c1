/*
 * Draws a figure-based progress indicator. setProgress gives frame 0 for zero progress, otherwise
 * 1 + (percent - 1) / 11, so 0.5 becomes 50 and then frame 5. update draws that frame, plus part
 * 11 when highlighted. updateBounds sets a 20x6 box centred on the position.
 */
package app.levels;

import app.render.Figure;

public final class ProgressBar extends SceneObject {
    public Figure sprite;

    public int frame;
    public boolean highlighted;

    public final void setProgress(float progress, boolean highlighted) {
        this.highlighted = highlighted;
        int frac = (int)(progress * 100);
        int step = ((frac - 1) / 11) + 1;
        frame = frac == 0 ? 0 : step;
    }

    public final void updateBounds() {
        float cx = x;
        float cy = y;
        left = cx - 10;
        top = cy - 3;
        right = cx + 10;
        bottom = cy + 3;
    }

    @Override public final void update() {
        var paint = getTransform();
        sprite.drawPart(frame, paint, -1);
        if (highlighted) {
            sprite.drawPart(11, paint, -1);
        }
    }
}
