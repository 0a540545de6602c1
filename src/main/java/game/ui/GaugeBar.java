/*
 * A gauge bar drawn as one quad in buffers shared by all SpriteDrawer instances. setFill stores
 * the offset and width and writes the quad's four vertices: the size is the fill width by the
 * widget height, and the UVs cover the same rect of the texture region, shifted right by the
 * offset. The quad slot is reserved on the first non-empty fill and kept after that. setTexture
 * has to run before that first fill, because the UVs read the region. drawBlinking draws a white
 * copy of the quad for a short time after a change.
 */
package game.ui;

import app.levels.SpriteDrawer;
import app.ui.Widget;
import game.RenderUtils;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.VertexBuffer;
import mojo.Texture;
import mojo.TextureRegion;

// A bar drawn as one textured quad showing part of its texture.
public final class GaugeBar extends Widget {
    public TextureRegion texture;
    public final SpriteDrawer quad;
    public int lastChangeTime;
    public float fraction;
    public float fillHeight;

    public GaugeBar() {
        SpriteDrawer quad = new SpriteDrawer();
        // -1 means no slot reserved yet; setFill reserves one on its first non-empty fill.
        quad.imageId = -1;
        this.quad = quad;
    }

    @Override
    public final void paint() {
        int dx = this.x;
        int dy = this.y;
        this.quad.drawSprite(dx, dy, -1);
    }

    public final void setTexture(int imageId) {
        this.texture = TextureRegion.tileSet.getTile(imageId);
    }

    // Draws the bar and, shortly after a larger change, a white flash over it.
    public final void drawBlinking() {
        int x = this.x;
        int y = this.y;
        this.quad.drawSprite(x, y, -1);
        int now = CollisionSpace.now;
        // The white copy is drawn while at most 2 frames have passed since lastChangeTime.
        if (RenderUtils.ticksToFrames(now - this.lastChangeTime) <= 2) {
            this.quad.drawSprite(x, y, 0xFFFFFF);
        }
    }

    public final void setFill(float runtimeX, float percent) {
        // Unchanged values return early, so nothing is uploaded and the flash isn't restarted.
        if (this.fraction == runtimeX && this.fillHeight == percent) return;
        // Only a width change of more than 1 restarts the flash: 100 to 99.5 doesn't, 100 to 98
        // does.
        this.lastChangeTime = Math.abs(this.fillHeight - percent) > 1.0F ? CollisionSpace.now : this.lastChangeTime;
        this.fraction = runtimeX;
        this.fillHeight = percent;
        TextureRegion tex = this.texture;
        float height = this.height;
        SpriteDrawer quad = this.quad;

        // An empty bar keeps its quad slot but is not drawn.
        quad.disabled = percent <= 0.0F || height <= 0.0F;
        if (!quad.disabled) {
            if (quad.imageId == -1) {
                // Reserve a quad in the shared buffers, doubling them when full.
                if (SpriteDrawer.vertexCount == SpriteDrawer.indexCount) {
                    int newCap = Math.max(256, SpriteDrawer.vertexCount * 2);
                    GeometryData data = SpriteDrawer.sharedData;
                    if (data == null) {
                        data = new GeometryData();
                        SpriteDrawer.sharedData = data;
                        data.allocate(newCap * 4, 8338);
                    } else {
                        data.resize(newCap * 4);
                        // The old mesh is released and a larger one created, then the vc*4
                        // vertices already written are uploaded again.
                        SpriteDrawer.sharedMesh.release();
                    }
                    VertexBuffer mesh = SpriteDrawer.sharedMesh = Graphics.createVertexBuffer(newCap * 4, 8338, false);
                    int vc = SpriteDrawer.vertexCount;
                    if (vc > 0) mesh.upload(SpriteDrawer.sharedData, 0, 0, vc * 4);
                    SpriteDrawer.indexCount = newCap;
                }
                // imageId keeps the quad's first vertex, slot times 4: the fourth slot (slot 3)
                // gives 12.
                quad.imageId = SpriteDrawer.vertexCount++ * 4;
            }
            // Geometry takes the bar size, UVs take the matching rect of the source texture.
            float u = runtimeX + tex.x;
            float v = 0.0F + tex.y;
            Texture texture = tex.texture;
            float uvRight = u + percent;
            float uvBottom = v + height;
            quad.texture = texture;
            int vertex = quad.imageId / 4;
            float texWidth = texture.width;
            float texHeight = texture.height;
            int offset = vertex * 4;
            SpriteDrawer.sharedData.setQuad(offset, 0.0F, 0.0F, percent, height,
                    u / texWidth, v / texHeight, uvRight / texWidth, uvBottom / texHeight, -1);
            // Only this quad's 4 vertices are uploaded.
            SpriteDrawer.sharedMesh.upload(SpriteDrawer.sharedData, offset, offset, 4);
        }
    }
}
