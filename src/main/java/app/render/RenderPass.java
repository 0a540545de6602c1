/*
 * Base for passes in a RenderGraph chain. prepare records the input and, unless the pass is last,
 * acquires an output of the same size and format. execute binds that output and hands the input
 * texture to draw.
 */
package app.render;

import mojo.Base;
import mojo.Texture;

public abstract class RenderPass extends Base {
    public static final int FLAG_CHAIN = 1;
    public static final int FLAG_DIRTY = 2;

    public int flags;
    public int mode;
    public RenderGraph owner;
    public RenderTarget input;
    public RenderTarget output;
    /**
     * Starts at -1; invalidate only forces a rebuild when this equals RenderGraph.generation.
     */
    public int lastFrame = -1;

    public abstract void update();

    public void prepare(RenderTarget source, boolean hasNext) {
        input = source;
        if (!hasNext) {
            output = null;
        } else {
            output = owner.acquireTarget(output, source.width, source.height, source.format);
        }
    }

    /**
     * Any positive size packs to a nonzero value, so passes that keep this default always take
     * part in the chain.
     */
    public int pack(int width, int height) {
        return (width << 16) | height;
    }

    public void invalidate() {
        if (lastFrame == RenderGraph.generation) {
            owner.activeMask = -1;
        }
    }

    public void draw(Texture texture) {
    }

    public void execute() {
        owner.bindTarget(output);
        draw(input.texture);
    }

    @Override
    public final void dispose() {
    }

    public final void markDirty() {
        flags &= ~FLAG_DIRTY;
        flags |= FLAG_DIRTY;
    }
}
