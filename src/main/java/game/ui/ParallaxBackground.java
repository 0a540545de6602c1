/*
 * Draws a full-screen backdrop made of two scaled images with a horizontally scrolling textured
 * strip over them, plus an optional second scrolling layer. configure() must run before render():
 * it resolves the two images through a small static cache, loads the shared scroll textures once,
 * and then calls updateLayout(), which computes the image transforms and builds the strip meshes.
 * render() then only advances the scroll positions and issues draws. The scroll state, textures
 * and vertex buffers live in static objects, so every instance shares them.
 */
package game.ui;

import app.render.RenderTarget;
import geom.AffineTransform;
import geom.Matrix;
import mojo.Assets;
import mojo.Engine;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.TextureRegion;
import mojo.VertexBuffer;
import mojo.PoolableObject;
import mojo.RenderState;
import mojo.Texture;

// Scrolling two-layer parallax backdrop with a scaled background image.
public final class ParallaxBackground extends PoolableObject {
    // Asset ids requested for the two image slots.
    public static final int[] slotIds = new int[4];
    /**
     * Cache of loaded slot images, as parallel arrays of asset ids and TextureRegions with room
     * for four entries; configure() never leaves more than two entries in it, because it only
     * keeps or loads ids that match slotIds[0] or slotIds[1].
     */
    public static final com.android.billingclient.api.s slotPool;

    // Shared scrolling pattern meshes and texture targets.
    public static final HashNode loopScroller;
    /**
     * Its fields are used by position rather than by name: height holds the scroll position and
     * width the repeat span, both in 16.16 fixed point; serial holds the strip color; format holds
     * the packed viewport size of the last mesh build; backing holds the vertex buffer.
     */
    public static final RenderTarget scroller;

    static {
        com.android.billingclient.api.s pool = new com.android.billingclient.api.s();
        pool.b = new int[4];
        pool.c = new TextureRegion[4];
        slotPool = pool;
        loopScroller = new HashNode();
        scroller = new RenderTarget();
    }

    /**
     * When set, updateLayout() mirrors the back image horizontally.
     */
    public boolean flipped;
    public boolean loopEnabled;

    public TextureRegion backTexture;
    public TextureRegion frontTexture;
    public final AffineTransform frontTransform = new AffineTransform();
    public final AffineTransform backTransform = new AffineTransform();

    /**
     * Both images are drawn before the strip, so the strip lands on top of them.
     */
    public final void render() {
        Graphics.clear(0);
        frontTexture.draw(frontTransform);
        backTexture.draw(backTransform);

        // Advance the tiled scroller and wrap it at its repeat width.
        int step = (int) ((float) Engine.deltaTime
                          / 7920.0F * 393216.0F);
        // The modulo keeps the position in [0, width); the mesh must be built before this runs,
        // because a zero width would divide by zero.
        scroller.height = (scroller.height + step) % scroller.width;

        Graphics.setColor(scroller.serial);
        Graphics.bindTexture(scroller.texture);

        // The offset runs from -width up to 0. The quad is twice the repeat span wide, so shifting
        // it left by up to one span still covers the screen.
        int scrollOffset = scroller.height - scroller.width;
        int verticalOffset = 0;

        // Mark the texture matrix dirty and shift it by the scroll offset.
        RenderState.stateFlags |= 1;
        Matrix matrix = RenderState.scratchMatrix;
        // Dividing by 65536 turns the 16.16 offset into whole pixels.
        matrix.m03 = (float) scrollOffset / 65536.0F;
        matrix.m13 = (float) verticalOffset / 65536.0F;
        RenderState.activeMatrix = matrix;

        Graphics.bindVertexBuffer((VertexBuffer) scroller.backing, 0);
        Graphics.drawArrays(5, 0, 4);

        // Draw the looping overlay layer when enabled.
        if (loopEnabled) {
            // This factor is ten times the strip's, so 7920 units of deltaTime advance this layer
            // by 60 pixels. Its fields are also used by position: keyA is the position, hash the
            // span, next the texture, value the buffer and keyB the size key.
            int step2 = (int) ((float) Engine.deltaTime
                               / 7920.0F * 3.93216E06F);
            loopScroller.keyA = (loopScroller.keyA + step2) % loopScroller.hash;

            Graphics.setColor(-1);
            Graphics.bindTexture((Texture) loopScroller.next);

            int scrollOffset2 = loopScroller.keyA - loopScroller.hash;

            RenderState.stateFlags |= 1;
            matrix.m03 = (float) scrollOffset2 / 65536.0F;
            matrix.m13 = (float) verticalOffset / 65536.0F;
            RenderState.activeMatrix = matrix;

            Graphics.bindVertexBuffer((VertexBuffer) loopScroller.value, 0);
            Graphics.drawArrays(5, 0, 4);
        }
    }

    /**
     * If asset0 equals asset1, the first loop keeps the entry for slot 0 only. The second loop
     * then finds that id already among the kept entries, so it is neither loaded twice nor stored
     * twice.
     */
    public final void configure(
            int asset0, int tint0, int pixelsPerSecond, int asset1,
            boolean flip, int tint1, boolean animated) {
        slotIds[0] = asset0;
        slotIds[1] = asset1;

        // Keep loaded slot images that are still requested; dispose the rest.
        int keptMask = 0;
        int count = 0;
        // Cached entries that are still wanted are moved down to the front of both arrays in their
        // old order; any others are disposed.
        for (int i = 0; i < slotPool.a; i++) {
            int assetId = ((int[]) slotPool.b)[i];
            TextureRegion image = ((TextureRegion[]) slotPool.c)[i];

            int slot = -1;
            for (int j = 0; j < 2; j++) {
                if (slotIds[j] == assetId) {
                    slot = j;
                    break;
                }
            }
            if (slot == -1) {
                image.dispose();
            } else {
                // Records which slot the kept entry satisfies, so the next loop loads only the
                // slots that are still missing.
                keptMask |= 1 << slot;
                ((int[]) slotPool.b)[count] = assetId;
                ((TextureRegion[]) slotPool.c)[count] = image;
                count++;
            }
        }

        for (int slot = 0; slot < 2; slot++) {
            if ((keptMask & 1 << slot) != 0) {
                continue;
            }
            int assetId = slotIds[slot];

            int index = -1;
            for (int j = 0; j < count; j++) {
                if (((int[]) slotPool.b)[j] == assetId) {
                    index = j;
                    break;
                }
            }
            // Loads only ids that are absent; after this loop both requested ids are cached, so
            // the two lookups below always find a texture.
            if (index == -1) {
                TextureRegion image = Assets.load(assetId);
                ((int[]) slotPool.b)[count] = assetId;
                ((TextureRegion[]) slotPool.c)[count] = image;
                count++;
            }
        }
        // Stores the new number of live entries; anything beyond it is ignored by later lookups.
        slotPool.a = count;

        // Bind the slot images and their tint colors.
        frontTexture = null;
        for (int n = 0; n < slotPool.a; n++) {
            if (((int[]) slotPool.b)[n] == asset0) {
                frontTexture = ((TextureRegion[]) slotPool.c)[n];
                break;
            }
        }

        backTexture = null;
        for (int n = 0; n < slotPool.a; n++) {
            if (((int[]) slotPool.b)[n] == asset1) {
                backTexture = ((TextureRegion[]) slotPool.c)[n];
                break;
            }
        }

        // OR-ing in 0xFF000000 forces full alpha whatever the tint's top byte holds.
        frontTexture.color = tint0 | 0xFF000000;
        flipped = flip;
        backTexture.color = tint1 | 0xFF000000;

        // Load the shared scrolling texture target.
        if (scroller.texture == null) {
            // The scroller is static, so its texture is loaded once and shared by every instance.
            // It repeats (10497), since the strip's U runs from 0 to repeatCount.
            scroller.texture = Assets.load(1035).texture;
            scroller.texture.setDefaultFilter();
            scroller.texture.setWrapMode(10497);
        }

        // The strip color is taken straight from pixelsPerSecond and is applied by
        // Graphics.setColor in render().
        scroller.serial = pixelsPerSecond;
        loopEnabled = animated;

        // The overlay texture is loaded the first time an animated configuration is requested and
        // is then reused by every instance.
        if (animated && loopScroller.next == null) {
            Texture loopTexture = Assets.load(1054).texture;
            loopScroller.next = loopTexture;
            loopTexture.setDefaultFilter();
            ((Texture) loopScroller.next).setWrapMode(10497);
        }

        updateLayout();
    }

    /**
     * Returns early until configure() has set a front image. The scroll meshes are rebuilt only
     * when the packed width/height key differs from the one last built.
     */
    public final void updateLayout() {
        if (frontTexture == null) {
            return;
        }

        // Compute background scale and offsets.
        int screenWidth = Engine.width;
        int screenHeight = Engine.height;
        float halfWidth = (float) (screenWidth / 2);
        float imageWidth = (float) frontTexture.width;
        float imageHeight = (float) frontTexture.height;
        float height = (float) screenHeight;
        // The cover scale fills both the left half-width and the full height. For a 1280×720
        // screen and a 400×600 image: max(640/400, 720/600) = 1.6.
        float scale = Math.max(halfWidth / imageWidth, height / imageHeight);
        // Right-aligns the front image to the screen's centre line and bottom-aligns it. In the
        // example, x = 640 − 640 = 0 and y = 720 − 960 = −240.
        float xOffset = halfWidth - imageWidth * scale + 0.0F;
        float yOffset = height - imageHeight * scale;

        // Set the front horizontal background transform.
        frontTransform.setScale(scale, scale);
        frontTransform.m02 = xOffset;
        frontTransform.m12 = yOffset;

        // Derive the flipped back image transform from the same scale.
        float mirrorX = flipped ? imageWidth * scale : 0.0F;
        // With a negative x scale the image extends leftward from its origin, so adding imageWidth
        // × scale to the origin keeps the mirrored image covering the same span right of centre.
        float mirrorScale = flipped ? -scale : scale;

        backTransform.setScale(mirrorScale, scale);
        backTransform.m02 = (float) (screenWidth / 2) + mirrorX;
        backTransform.m12 = yOffset;

        // Rebuild the scroller quad only when the viewport size changes.
        int key = screenHeight << 16 | screenWidth;
        // The key packs height into the high 16 bits and width into the low bits.
        if (scroller.format != key) {
            scroller.format = key;

            GeometryData geometry = new GeometryData();
            geometry.allocate(4, 8338);

            int textureWidth = scroller.texture.width;
            int textureHeight = scroller.texture.height;
            int height2 = screenHeight * 2 / 3;
            int width = textureWidth * height2 / textureHeight;
            // Example: a 1280×720 screen and a 256×128 texture give a strip height of 480, a tile
            // width of 960, repeats = ceil(1280/960) = 2 and a span of 1920 << 16.
            int repeats = (screenWidth + width - 1) / width;
            scroller.width = repeats * width << 16;
            // Doubling the repeats makes the quad 3840 pixels wide with U running from 0 to 4, so
            // one full span of scrolling never uncovers the screen.
            int repeatCount = repeats * 2;

            geometry.setQuad(0, 0.0F, 0.0F, width * repeatCount, height2,
                             0.0F, 0.0F, repeatCount, 1.0F, -1);

            if (scroller.backing == null) {
                scroller.backing = Graphics.createVertexBuffer(4, 8338, false);
            }
            ((VertexBuffer) scroller.backing).upload(geometry, 0, 0, 4);
            geometry.destroy();
        }

        // Rebuild the looping overlay mesh only when the viewport size changes.
        if (loopEnabled) {
            int width4 = Engine.width;
            int height2 = Engine.height;
            int key2 = height2 << 16 | width4;
            if (loopScroller.keyB != key2) {
                loopScroller.keyB = key2;

                GeometryData geometry2 = new GeometryData();
                geometry2.allocate(4, 8338);

                Texture loopTexture = (Texture) loopScroller.next;
                // The overlay uses the full screen height rather than two-thirds of it; the span
                // and the doubling work as they do for the strip.
                int width3 = loopTexture.width * height2 / loopTexture.height;
                int repeats2 = (width4 + width3 - 1) / width3;
                loopScroller.hash = repeats2 * width3 << 16;
                int repeatCount2 = repeats2 * 2;

                geometry2.setQuad(0, 0.0F, 0.0F, width3 * repeatCount2, height2,
                                  0.0F, 0.0F, repeatCount2, 1.0F, -1);

                if (loopScroller.value == null) {
                    loopScroller.value = Graphics.createVertexBuffer(4, 8338, false);
                }
                ((VertexBuffer) loopScroller.value).upload(geometry2, 0, 0, 4);
                geometry2.destroy();
            }
        }
    }
}
