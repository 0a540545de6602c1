/*
 * Pass that resamples its input to the engine size through ResamplePass. pack drops it from the
 * chain when the input already matches Engine.width and Engine.height. In mode 0, execute draws
 * twice: first into an intermediate target with the engine width and the source height, then into
 * the output. Mode 1 draws once.
 */
package app.render;

import mojo.Engine;
import mojo.Graphics;

public final class SplitPass extends RenderPass {
    public static SplitPass instance;

    public ResamplePass resampler;
    public RenderTarget intermediate;

    @Override
    public void update() {
        flags &= ~(RenderPass.FLAG_CHAIN | RenderPass.FLAG_DIRTY);
        flags |= RenderPass.FLAG_CHAIN;
        markDirty();
    }

    @Override
    public void prepare(RenderTarget source, boolean hasNext) {
        if (ResamplePass.instance == null) ResamplePass.instance = new ResamplePass(0);
        resampler = ResamplePass.instance;
        resampler.shader = resampler.selectProgram(mode);

        input = source;

        int srcH = source.height;
        int w = Engine.width;
        int h = Engine.height;
        int fmt = source.format;
        intermediate = null;

        if (mode == 0) {
            // A 640x360 source with a 1280x720 engine gives a 1280x360 intermediate and a 1280x720
            // output; the intermediate is stamped first, so the output cannot reuse it.
            intermediate = owner.acquireTarget(null, w, srcH, fmt);
        }
        if (hasNext) {
            output = owner.acquireTarget(output, w, h, fmt);
        } else {
            output = null;
        }
    }

    @Override
    public int pack(int w, int h) {
        int engW = Engine.width;
        int engH = Engine.height;
        return engW == w && engH == h ? 0 : (w << 16) | h;
    }

    @Override
    public void invalidate() {
        if (lastFrame == RenderGraph.generation) {
            owner.activeMask = -1;
        }
    }

    @Override
    public void execute() {
        Graphics.currentShader = resampler;
        if (mode == 1) {
            resampler.setParams(0, 1, input.width, input.height);
            owner.bindTarget(output);
            RenderGraph.drawQuad(input.texture);
        } else {
            // Each setParams raises bit 64, so every quad is drawn with its own vector uploaded.
            resampler.setParams(1, 0, input.width, input.height);
            owner.bindTarget(intermediate);
            RenderGraph.drawQuad(input.texture);

            resampler.setParams(0, 1, intermediate.width, intermediate.height);
            owner.bindTarget(output);
            RenderGraph.drawQuad(intermediate.texture);
        }
    }
}
