/*
 * Animated scrolling backdrop with sprite items that are triggered again at random times.
 * readDatum loads the palette, speed, bands and items. layoutBackdrop must run before advance: it
 * scales the texture and items to the screen, sets the static scrollLimit and uploads a shared
 * wide quad. advance then moves the scroll offset and starts or steps each item's animation every
 * frame.
 */
package app.ui2;

import app.levels.SceneObject;
import app.render.Figure;
import app.runtime.RuntimeBase;
import game.RenderUtils;
import geom.AffineTransform;
import mojo.DataReader;
import mojo.Engine;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.TextureRegion;
import mojo.PoolableObject;
import mojo.Texture;
import mojo.VertexBuffer;

public final class ScrollingBackdrop extends PoolableObject
{
    public int[] bands;
    public static VertexBuffer backdropMesh;
    public int speed;
    public int scrollOffset;
    public WaveSprite[] items;
    public short[] palette;
    public Texture scratchBuffer;
    public TextureRegion texture;
    public int counter;
    /** The band material in use, picked at random from bands by each screen start. */
    public int spare;
    public static int scrollLimit;
    public final AffineTransform transform;

    public ScrollingBackdrop() {
        this.transform = new AffineTransform();
    }

    @Override
    public void readDatum(DataReader reader) {
        this.palette = reader.readShortArray();
        this.speed = reader.readInt() * 30;
        this.bands = reader.readIntArray();
        int itemCount;
        int flags;
        this.items = new WaveSprite[itemCount = reader.readShort()];
        for (int i = 0; i < itemCount; ++i) {
            WaveSprite item = new WaveSprite();
            // Two flag bits shifted up by one: a read value of 3 gives flags 6, so both jitterA
            // and jitterB follow; a value of 1 gives only jitterA.
            flags = reader.readBits(2) << 1;
            item.posX = (short) reader.readShort();
            item.posY = (short) reader.readShort();
            if ((flags >> 1 & 0x1) != 0x0) {
                item.jitterA = (short) RenderUtils.framesToTicksAlt(reader.readShort());
            }
            if ((flags >> 2 & 0x1) != 0x0) {
                item.jitterB = (short) RenderUtils.framesToTicksAlt(reader.readShort());
            }
            item.frames = reader.readShortArray();
            this.items[i] = item;
        }
    }

    public void layoutBackdrop() {
        int screenW = Engine.width;
        int screenH = Engine.height;
        int texW = this.texture.width;
        int texH = this.texture.height;
        float scaleX = (float) screenW / texW;
        float scaleY = (float) screenH / texH;
        // The larger scale covers the whole screen. A 1024x1024 texture on a 1280x720 screen takes
        // 1.25, renders 1280 high and gets a letterbox of (720 - 1280) / 2 = -280, which centres
        // it vertically.
        float fillScale = Math.max(scaleX, scaleY);
        int letterbox = (screenH - (int) (fillScale * texH)) / 2;
        AffineTransform tf = this.transform;
        tf.setScale(fillScale, fillScale);
        tf.m02 = 0;
        tf.m12 = letterbox;
        int halfRenderW = (int) (fillScale * texW) / 2;
        int halfRenderH = screenH / 2;
        for (int i = 0; i < this.items.length; ++i) {
            WaveSprite item = this.items[i];
            // Item positions are offsets from the middle of the rendered width and of the screen
            // height, scaled like the texture.
            float worldX = fillScale * item.posX + halfRenderW;
            float worldY = fillScale * item.posY + halfRenderH;
            SceneObject animator = item.animator;
            animator.scaleX = fillScale;
            animator.scaleY = fillScale;
            animator.x = worldX;
            animator.y = worldY;
        }
        GeometryData mesh = new GeometryData();
        mesh.allocate(4, 8338);
        // bandH equals screenH. On a 1280x720 screen, numStrips = (1280 + 719) / 720 = 2, the quad
        // is 2 * 2 * 720 = 2880 wide, and scrollLimit is 1440 << 16.
        int bandH = 256 * screenH / 256;
        int numStrips = (screenW + bandH - 1) / bandH;
        mesh.setQuad(
                0, 0.0f, 0.0f, 2 * numStrips * bandH, (float) screenH,
                0.0f, 0.0f, 2 * numStrips,
                1.0f, -1);
        scrollLimit = numStrips * bandH << 16;
        // The vertex buffer is static and created once; later layouts only upload the new quad
        // into it.
        if (backdropMesh == null) {
            backdropMesh = Graphics.createVertexBuffer(4, 8338, false);
        }
        backdropMesh.upload(mesh, 0, 0, 0x4);
        mesh.destroy();
    }

    public void advance() {
        // The offset advances by deltaTime / 7920 * speed and wraps at scrollLimit, which
        // layoutBackdrop must have set to a non-zero value.
        int delta = (int) (Engine.deltaTime / 7920.0f * ((float) this.speed));
        this.scrollOffset = (this.scrollOffset + delta) % scrollLimit;
        int idx = 0;
        while (idx < this.items.length) {
            final WaveSprite item = this.items[idx];
            final int now = Engine.time;
            // Once an item's time is up, a random frame plays for the figure's actionId + 1 frames
            // in ticks plus jitter between jitterA - jitterB and jitterA + jitterB; with jitterA
            // 30 and jitterB 10, that adds 20 to 40 ticks.
            if (now >= item.nextTime) {
                int pickIdx = RuntimeBase.randomBelow(item.frames.length - 1);
                short frameId = item.frames[pickIdx];
                int durationTicks = RenderUtils.framesToTicks(Figure.figures[frameId].actionId + 1) +
                        RuntimeBase.randomInRange(item.jitterA - item.jitterB,
                                item.jitterA + item.jitterB);
                item.nextTime = now + durationTicks;
                item.active = true;
                item.animator.playSequenceFor(frameId, 1);
            }
            else {
                // Between triggers, the animator steps by the engine's delta time.
                item.animator.advanceBy(Engine.deltaTime);
            }
            ++idx;
        }
    }
}
