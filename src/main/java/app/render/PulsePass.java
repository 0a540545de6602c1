/*
 * Singleton pass that renders its input through the shared SharpenPass state and feeds it a
 * time-varying jitter. obtain creates the instance with default parameters and invalidates the
 * graph when the mode changes. prepare picks the SharpenPass program for that mode before the base
 * class assigns targets. draw fills both parameter vectors and flags which ones the shader must
 * upload.
 */
package app.render;

import geom.Vector4;
import mojo.Engine;
import mojo.Graphics;
import mojo.Texture;

public final class PulsePass extends RenderPass {
    public static PulsePass instance;

    public float strength;
    public float radius;
    public float scale;
    public int elapsed;

    @Override
    public void update() {
        flags &= ~(RenderPass.FLAG_CHAIN | RenderPass.FLAG_DIRTY);
        flags |= RenderPass.FLAG_CHAIN;
        markDirty();
    }

    /**
     * Calling with the mode already held leaves the graph alone; a different mode goes through
     * invalidate, which can force the chain to be rebuilt so prepare reselects the program.
     */
    public static PulsePass obtain(int mode) {
        if (instance == null) {
            instance = new PulsePass();
            instance.scale = 1.0f;
            instance.strength = 0.4f;
            instance.radius = 0.3f;
            instance.scale = 1.0f;
        }
        if (instance.mode != mode) {
            instance.mode = mode;
            instance.invalidate();
        }
        return instance;
    }

    @Override
    public void prepare(RenderTarget source, boolean hasNext) {
        if (SharpenPass.instance == null) SharpenPass.instance = new SharpenPass();
        SharpenPass.instance.shader = SharpenPass.instance.selectProgram(mode);
        super.prepare(source, hasNext);
    }

    @Override
    public void draw(Texture texture) {
        elapsed += Engine.deltaTime;
        // Phase runs from 0 to just under 1 and repeats every 63360 units of elapsed time; elapsed
        // 15840 gives phase 0.25 and jitter sin(π/2) = 1.
        float phase = (elapsed % 63360) / 63360.0f;
        float jitter = (float) Math.sin(phase * (float) (Math.PI * 2));

        if (SharpenPass.instance == null) SharpenPass.instance = new SharpenPass();
        SharpenPass sharp = SharpenPass.instance;
        float w = texture.width;
        float h = texture.height;
        int prevFlags = sharp.flags;
        // Only flag the sharpen parameters as changed when they differ
        Vector4 cas = sharp.casParams;
        int changed;
        if (cas.x == strength && cas.y == 0.0f && cas.z == w && cas.w == h) {
            changed = 0;
        } else {
            cas.x = strength;
            cas.y = 0.0f;
            cas.z = w;
            cas.w = h;
            changed = 64;
        }
        // OR-ing keeps any bits already pending on the shared state.
        int updated = sharp.flags = changed | prevFlags;
        Vector4 dither = sharp.ditherParams;
        dither.x = jitter;
        dither.y = radius;
        dither.z = w / scale;
        dither.w = h / scale;
        // ditherParams follow the jitter and are rewritten on every call, so bit 128 is raised on
        // every draw.
        sharp.flags = updated | 128;
        Graphics.currentShader = sharp;
        RenderGraph.drawQuad(texture);
    }
}
