/*
 * Draws 4 vertices from a shared static mesh, starting at vertex imageId, with the given color and
 * this drawer's texture. image and slot are written into m03 and m13 of RenderState's scratch
 * matrix, which then becomes the active matrix. Nothing is drawn while disabled or when imageId is
 * -1.
 */
package app.levels;

import mojo.GeometryData;
import mojo.Graphics;
import mojo.VertexBuffer;
import mojo.RenderState;
import mojo.Texture;

public final class SpriteDrawer {
    public Texture texture;
    public int imageId;
    public boolean disabled;

    public final void drawSprite(int image, int slot, int flags) {
        if (disabled) {
            return;
        }
        if (this.imageId == -1) {
            return;
        }
        RenderState.stateFlags |= 1;
        var activeMatrix = RenderState.scratchMatrix;
        activeMatrix.m03 = image;
        activeMatrix.m13 = slot;
        RenderState.activeMatrix = activeMatrix;
        Graphics.setColor(flags);
        Graphics.bindTexture(texture);
        Graphics.bindVertexBuffer(sharedMesh, 0);
        Graphics.drawArrays(5, this.imageId, 4);
    }

    // Shared render state
    public static GeometryData sharedData;
    public static VertexBuffer sharedMesh;
    public static int indexCount;
    public static int vertexCount;
}
