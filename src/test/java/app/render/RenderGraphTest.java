/*
 * Builds a RenderGraph over a 320x200 screen. A minimal Application feeds it the render size
 * through getSurfaceKey. Passes are registered by hand and the chain is rebuilt. The first case
 * checks that a pulse pass draws into a pooled target that feeds the final copy, which has a null
 * output and restores the default shader. The second checks that SplitPass drops out when the
 * render size equals the screen, and comes back with screen-width targets when the render size is
 * halved.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import mojo.Application;
import mojo.Engine;
import mojo.Graphics;
import mojo.PoolableObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The post-process chain: passes get pooled targets, the last one draws to the screen. */
@RunWith(RobolectricTestRunner.class)
public class RenderGraphTest {
    /**
     * Width sits in the high 16 bits and height in the low, e.g. 320 << 16 | 200;
     * App.getSurfaceKey hands it to the graph.
     */
    static int renderSize;

    static class App extends Application {
        public boolean advanceLoading() { return true; }
        public PoolableObject createObjectForType(int type) { return null; }
        public boolean hasFlag(int flag) { return false; }
        public void setFlag(int flag, boolean on) { }
        public void saveLocal() { }
        public void playStartupSound() { }
        public int getSurfaceKey() { return renderSize; }
    }

    RenderGraph graph;

    @Before
    public void start() {
        Engine.width = 320;
        Engine.height = 200;
        new App();
        Graphics.init(320, 200);
        RenderGraph.quadMesh = Graphics.createVertexBuffer(8, 8338, false);
        graph = new RenderGraph();
    }

    /**
     * Registers the way the graph expects: each pass gets its owner and an update before it takes
     * the next slot in registered, counted by passCount.
     */
    void register(RenderPass... passes) {
        for (RenderPass p : passes) {
            p.owner = graph;
            p.update();
            graph.registered[graph.passCount++] = p;
        }
    }

    @Test
    public void sharpenThenCopyToTheScreen() {
        renderSize = 320 << 16 | 200;
        PulsePass pulse = PulsePass.obtain(0);
        DefaultPass copy = new DefaultPass();
        register(pulse, copy);
        graph.rebuildChain();
        assertEquals(2, graph.orderedCount);
        assertSame(graph.currentTarget, pulse.input);
        assertNotSame(pulse.input, pulse.output);
        assertSame(pulse.output, copy.input);
        assertNull(copy.output);
        assertEquals(2, graph.targetCount);
        for (int i = 0; i < graph.orderedCount; i++) graph.orderedPasses[i].execute();
        SharpenPass sharp = SharpenPass.instance;
        assertEquals(0.4f, sharp.casParams.x, 0);
        assertEquals(320, sharp.casParams.z, 0);
        // The uniforms went up with the draw, and the copy restored the default shader.
        assertEquals(0, sharp.flags);
        assertSame(Graphics.defaultShader, Graphics.currentShader);
    }

    @Test
    public void theScaleStepDropsOutWhenTheSizesMatch() {
        renderSize = 320 << 16 | 200;
        SplitPass split = new SplitPass();
        DefaultPass copy = new DefaultPass();
        register(split, copy);
        graph.rebuildChain();
        assertEquals(1, graph.orderedCount);
        assertSame(copy, graph.orderedPasses[0]);

        // A smaller render size brings it back, scaling up through a target of screen width.
        renderSize = 160 << 16 | 100;
        graph.activeMask = -1;
        graph.rebuildChain();
        assertEquals(2, graph.orderedCount);
        // A 160x100 render is first widened to the screen width of 320 while keeping its height of
        // 100, then the output fills the full 320x200.
        assertEquals(320, split.intermediate.width);
        assertEquals(100, split.intermediate.height);
        assertEquals(320, split.output.width);
        assertEquals(200, split.output.height);
        split.execute();
        assertEquals(1, split.resampler.params.y, 0);
    }
}
