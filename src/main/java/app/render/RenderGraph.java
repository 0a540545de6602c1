/*
 * Builds and runs a chain of post-processing passes over pooled offscreen framebuffers.
 * rebuildChain collects the registered passes whose dirty flag is set and lets each one report
 * through pack whether it takes part. It then calls prepare on the participants in order, so each
 * reads the previous one's output and the last gets a null output, which bindTarget maps to the
 * default framebuffer. acquireTarget matches targets by size and format and uses frameSerial
 * stamps so a pass is not handed the target it reads. bindTarget and applyViewport each cache a
 * packed size and only apply changes.
 */
package app.render;

import android.opengl.GLES20;
import androidx.fragment.app.i_2;
import app.ui.Fonts;
import app.ui2.ScrollingBackdrop;
import geom.AffineTransform;
import mojo.Activity;
import mojo.Application;
import mojo.Engine;
import mojo.GlObject;
import mojo.Graphics;
import mojo.Texture;
import mojo.VertexBuffer;
import mojo.Rect;

public final class RenderGraph {
    public static VertexBuffer quadMesh;
    public static int generation;

    public final RenderPass[] passSlots = new RenderPass[8];
    public final RenderPass[] registered = new RenderPass[8];
    public final RenderPass[] activePasses = new RenderPass[8];
    public final RenderPass[] orderedPasses = new RenderPass[8];

    public int passCount;
    public int activeMask;
    public int orderedCount;

    public RenderTarget currentTarget;
    public int depth;
    public final RenderTarget[] targetPool = new RenderTarget[8];
    public int targetCount;
    public int frameSerial;
    /**
     * lastViewport caches the GL viewport set by bindTarget, and boundViewport caches the
     * engine-side size set by applyViewport; both hold width << 16 | height.
     */
    public int lastViewport;
    public int boundViewport;

    public static final AffineTransform camera = new AffineTransform();
    public int pending;

    /**
     * Scales the shared camera transform to the current engine viewport with zero translation and
     * draws quadMesh with the texture bound; callers set Graphics.currentShader first.
     */
    public static void drawQuad(Texture texture) {
        AffineTransform xf = camera;
        xf.setScale(Engine.viewportWidth, Engine.viewportHeight);
        xf.m02 = 0;
        xf.m12 = 0;
        Graphics.bindTexture(texture);
        Graphics.setTransform(xf);
        Graphics.bindVertexBuffer(quadMesh, 0);
        Graphics.drawArrays(5, 4, 4);
    }

    public final void bindTarget(RenderTarget target) {
        int packed;
        // i_2.d holds the id of the currently bound framebuffer. 36160 is GL_FRAMEBUFFER, the
        // target an ES 2.0 context (MainActivity asks for one) accepts; GL_DRAW_FRAMEBUFFER is ES 3.
        if (target == null) {
            i_2.d = 0;
            GLES20.glBindFramebuffer(36160, 0);
            packed = (Engine.width << 16) | Engine.height;
        } else {
            i_2 framebuffer = (i_2) target.backing;
            GLES20.glBindFramebuffer(36160, i_2.d = ((GlObject) framebuffer.c).id);
            packed = (target.width << 16) | target.height;
        }
        // For example, 1280x720 packs to 1280 * 65536 + 720; an unchanged size skips glViewport.
        if (lastViewport == packed) return;
        lastViewport = packed;
        GLES20.glViewport(0, 0, packed >> 16, packed & 0xFFFF);
    }

    /**
     * Returns a w x h target of the given format whose serial differs from frameSerial. It tries
     * prev first, then any pooled match, and otherwise creates a framebuffer with a fresh texture
     * and stores it in the eight-slot pool, which nothing here ever empties. The result is stamped
     * with frameSerial, so later calls under the same serial skip it.
     */
    public final RenderTarget acquireTarget(RenderTarget prev, int w, int h, int format) {
        int serial = frameSerial;
        if (prev != null && prev.serial != serial
                && prev.width == w && prev.height == h
                && prev.format == format) {
            prev.serial = serial;
            return prev;
        }
        RenderTarget[] pool = targetPool;
        RenderTarget candidate = null;
        for (int i = 0; i < targetCount; i++) {
            RenderTarget tmp = pool[i];
            if (tmp.serial != serial
                    && tmp.width == w && tmp.height == h
                    && tmp.format == format) {
                candidate = tmp;
                break;
            }
        }
        if (candidate == null) {
            i_2 framebuffer = new i_2(5);
            int[] ids = Graphics.scratchInts;
            GLES20.glGenFramebuffers(1, ids, 0);
            GlObject fbo = (GlObject) framebuffer.c;
            fbo.id = ids[0];
            Texture texture = Graphics.createTexture(w, h, format);
            int fboId = fbo.id;
            int textureId = texture.handle.id;
            // Attach the texture, restoring the previous binding if another framebuffer was bound
            if (i_2.d == fboId) {
                GLES20.glFramebufferTexture2D(36160, 36064, 3553, textureId, 0);
                GLES20.glCheckFramebufferStatus(36160);
            } else {
                GLES20.glBindFramebuffer(36160, fboId);
                GLES20.glFramebufferTexture2D(36160, 36064, 3553, textureId, 0);
                GLES20.glCheckFramebufferStatus(36160);
                GLES20.glBindFramebuffer(36160, i_2.d);
            }
            candidate = new RenderTarget();
            candidate.width = w;
            candidate.height = h;
            candidate.format = format;
            candidate.texture = texture;
            candidate.backing = framebuffer;
            pool[targetCount++] = candidate;
        }
        candidate.serial = serial;
        return candidate;
    }

    /**
     * The bit mask of dirty passes is compared with activeMask, so nothing is redone while the
     * same passes stay dirty. invalidate sets activeMask to -1, which no mask built from at most
     * eight passes can equal, so the next call rebuilds.
     */
    public final void rebuildChain() {
        int count = passCount;
        int mask = 0;
        int activeCount = 0;
        RenderPass[] arr = activePasses;
        for (int i = 0; i < count; i++) {
            RenderPass pass = registered[i];
            if ((pass.flags & RenderPass.FLAG_DIRTY) != 0) {
                mask |= (1 << i);
                arr[activeCount++] = pass;
            }
        }
        if (activeMask == mask) return;
        activeMask = mask;
        count = activeCount;
        // With no dirty passes, drawing goes straight to the default framebuffer and the engine
        // viewport returns to the screen size.
        if (count == 0) {
            currentTarget = null;
            applyViewport();
            return;
        }

        frameSerial++;
        RenderPass first = arr[0];
        int size = Application.instance.getSurfaceKey();
        currentTarget = first.owner.acquireTarget(currentTarget,
                size >> 16,
                size & 0xFFFF,
                depth);
        applyViewport();

        int packed = (currentTarget.width << 16) | currentTarget.height;
        int prepareMask = 0;

        // A pass returns 0 to sit out, or a packed size that the following passes receive;
        // SplitPass returns 0 when the size already matches the engine size.
        for (int i = 0; i < count; i++) {
            int result = arr[i].pack(packed >> 16, packed & 0xFFFF);
            if (result != 0) {
                prepareMask |= (1 << i);
                packed = result;
            }
        }
        orderedCount = 0;
        RenderTarget source = currentTarget;
        for (int i = 0; i < count; i++) {
            if ((prepareMask & (1 << i)) != 0) {
                // True when any later pass takes part: for prepareMask 0b101 at i = 0, -1 << 1
                // keeps bit 2, so hasNext is true; at i = 2 no higher bit remains, so that pass
                // draws to the screen.
                boolean hasNext = (prepareMask & (-1 << (i + 1))) != 0;
                RenderPass pass = arr[i];
                // A new serial on the source keeps acquireTarget from returning it as this pass's
                // output, while targets stamped earlier become reusable, so two same-sized passes
                // alternate between two pooled targets.
                source.serial = ++frameSerial;
                pass.prepare(source, hasNext);
                orderedPasses[orderedCount++] = pass;
                source = pass.output;
            }
        }
    }

    /**
     * Pushes the current target's size, or the screen size when there is none, into the engine
     * viewport, font metrics, backdrop layout and activity window size, and does nothing when the
     * packed size equals boundViewport.
     */
    public final void applyViewport() {
        int packed = currentTarget == null
                ? (Engine.width << 16) | Engine.height
                : (currentTarget.width << 16) | currentTarget.height;
        if (boundViewport == packed) return;
        boundViewport = packed;
        Application engine = Application.instance;
        int w = packed >> 16;
        int h = packed & 0xFFFF;
        Engine.viewportWidth = w;
        Engine.viewportHeight = h;
        Engine.refreshViewport();
        Rect vp = Engine.viewport;
        vp.x = 0;
        vp.y = 0;
        vp.width = w;
        vp.height = h;
        Fonts font = Fonts.instance;
        if (font != null) {
            Fonts.refreshMetrics();
            ScrollingBackdrop bd = (ScrollingBackdrop) font.backdrop;
            if (bd != null) bd.layoutBackdrop();
        }
        Activity activity = engine.activity;
        if (activity != null) {
            int newSize = (Engine.viewportWidth << 16) | Engine.viewportHeight;
            if (activity.windowSize != newSize) {
                activity.windowSize = newSize;
                activity.updateSize();
            }
        }
    }
}
