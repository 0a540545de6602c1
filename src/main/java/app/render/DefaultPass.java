/*
 * Pass that draws its input texture with the engine's default shader through RenderGraph.drawQuad;
 * update sets both the chain and dirty flags, so rebuildChain picks the pass up.
 */
package app.render;

import mojo.Graphics;
import mojo.Texture;

public final class DefaultPass extends RenderPass {
    public static DefaultPass instance;

    @Override
    public void update() {
        flags &= ~(RenderPass.FLAG_CHAIN | RenderPass.FLAG_DIRTY);
        flags |= RenderPass.FLAG_CHAIN;
        markDirty();
    }

    @Override
    public void draw(Texture texture) {
        Graphics.currentShader = Graphics.defaultShader;
        RenderGraph.drawQuad(texture);
    }
}
