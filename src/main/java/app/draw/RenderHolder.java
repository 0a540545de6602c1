/*
 * Draws the renderer's four vertices with color -1 and no texture, scaled by w and h and moved to
 * x, y through one shared transform.
 */
package app.draw;

import geom.AffineTransform;

import mojo.Graphics;
import mojo.VertexBuffer;

public final class RenderHolder {
    /**
     * Reused by every draw call, which overwrites its scale and translation each time.
     */
    public static final AffineTransform SHARED_CACHE = new AffineTransform();
    public VertexBuffer renderer;

    /**
     * Draws the unit-square mesh stretched over the rectangle.
     */
    public void draw(float x, float y, float w, float h) {
        AffineTransform t = SHARED_CACHE;
        t.setScale(w, h);
        t.m02 = x;
        t.m12 = y;
        Graphics.setColor(-1);
        Graphics.bindTexture(null);
        Graphics.setTransform(t);
        Graphics.bindIndexBuffer(null);
        Graphics.bindVertexBuffer(renderer, 0);
        Graphics.drawArrays(5, 0, 4);
    }
}
