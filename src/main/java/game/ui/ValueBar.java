/*
 * Draws a bar at the object's position on each update: the canvas region tinted with the id
 * colour, then, only for a positive fillWidth, the barShape fill in the same colour.
 */
package game.ui;

import app.levels.PieRenderer;
import app.levels.SceneObject;
import mojo.TextureRegion;

public final class ValueBar extends SceneObject {

    // static config
    public static TextureRegion canvas;
    public static PieRenderer barShape;

    public float fillWidth;

    @Override
    public final void update() {
        int xi = (int) x;
        int yi = (int) y;
        canvas.color = id;
        canvas.drawAligned(xi, yi, 48);
        if (fillWidth > 0) {
            barShape.currentColor = id;
            barShape.draw(1.0F, fillWidth, (int) x, (int) y);
        }
    }
}
