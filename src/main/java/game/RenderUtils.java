/*
 * Static drawing helpers: a lazily made sprite shared by all callers, a wrapper that sets a render
 * flag around one draw, animation timing and matrix loading. Time runs in ticks at 7920 per second
 * and animation at 30 frames per second, so one frame is 264 ticks, and the conversion helpers
 * move between the two.
 */
package game;

import app.draw.CharBuilder;
import app.draw.GridSprite;
import app.render.Figure;
import app.render.TileBatch;
import app.render.TileSet;

import geom.AffineTransform;
import geom.Matrix;

import mojo.Engine;
import mojo.RenderState;
import mojo.TextureRegion;

public abstract class RenderUtils {

    /**
     * Created on the first acquireFrame call and reused after that; one instance is shared by
     * every caller.
     */
    public static GridSprite canvas;
    /** Draws at half brightness (program "dim"); made at loading step 5. */
    public static RenderState dimEffect;
    public static final CharBuilder tileCache = new CharBuilder(64);

    public static final AffineTransform defaultPaint;
    public static final AffineTransform shadePaint;

    public static final Matrix identityMatrix;

    public static final Matrix scratchMatrix;

    static {
        AffineTransform paint = new AffineTransform();
        defaultPaint = paint;
        new AffineTransform();
        new AffineTransform();
        shadePaint = new AffineTransform();
        identityMatrix = new Matrix();
        scratchMatrix = new Matrix();
    }

    public static void drawWithAlpha(TextureRegion renderContext, AffineTransform paint) {
        // Turns the flag on only for scaled paints, and restores the previous state afterwards.
        boolean previous = RenderState.applyFlag(paint.m00 != 1.0f);
        renderContext.draw(paint);
        RenderState.applyFlag(previous);
    }

    public static void updateAnimation(int spriteSet, int x, int y) {
        Figure sprite                     = Figure.figures[spriteSet];
        // The loop lasts actionId + 1 frames. For example, actionId 29 gives 30 frames, or
        // 7920 ticks.
        int frameCount                    = framesToTicks(sprite.actionId + 1);
        // Engine.time wraps within the loop length and then becomes a fractional frame; for
        // example, 7919 ticks of 7920 is frame 29.996.
        sprite.drawAt(ticksToFramesF(Engine.time % frameCount), x, y);
    }

    public static GridSprite acquireFrame(int x, int y) {
        // The frame comes from tile 0 of the shared tile set and is set only once.
        if (canvas == null) {
            TextureRegion renderContext = TextureRegion.tileSet.getTile(0);
            canvas = new GridSprite();
            canvas.setFrame(renderContext);
        }
        GridSprite sprite = canvas;
        // Each call resizes the same sprite, so a result kept from an earlier call changes too.
        sprite.width = -1;
        sprite.setSize(x, y);
        return canvas;
    }

    /**
     * Fills by array length: 9 sets the upper 3x3 block, 12 the top three rows of four, and 16
     * every cell. Any other length leaves the matrix unchanged, and entries outside the filled
     * block keep their values.
     */
    public static void setMatrix(Matrix matrix, float[] values) {
        int length = values.length;
        if (length != 9) {
            if (length != 12) {
                if (length != 16) {
                    return;
                }
                matrix.m00 = values[0];
                matrix.m01 = values[1];
                matrix.m02 = values[2];
                matrix.m03 = values[3];
                matrix.m10 = values[4];
                matrix.m11 = values[5];
                matrix.m12 = values[6];
                matrix.m13 = values[7];
                matrix.m20 = values[8];
                matrix.m21 = values[9];
                matrix.m22 = values[10];
                matrix.m23 = values[11];
                matrix.m30 = values[12];
                matrix.m31 = values[13];
                matrix.m32 = values[14];
                matrix.m33 = values[15];
                return;
            }
            matrix.m00 = values[0];
            matrix.m01 = values[1];
            matrix.m02 = values[2];
            matrix.m03 = values[3];
            matrix.m10 = values[4];
            matrix.m11 = values[5];
            matrix.m12 = values[6];
            matrix.m13 = values[7];
            matrix.m20 = values[8];
            matrix.m21 = values[9];
            matrix.m22 = values[10];
            matrix.m23 = values[11];
            return;
        }
        matrix.m00 = values[0];
        matrix.m01 = values[1];
        matrix.m02 = values[2];
        matrix.m10 = values[3];
        matrix.m11 = values[4];
        matrix.m12 = values[5];
        matrix.m20 = values[6];
        matrix.m21 = values[7];
        matrix.m22 = values[8];
    }

    /**
     * Finds the atlas page of the batch's first cell and adds its bit to the load mask while
     * keeping pages already marked; for example, page 3 ORs in 8.
     */
    public static void setFlag(int resourceId) {
        int n = TileBatch.batches[resourceId].cellKey(0);
        TileSet atlas = TileBatch.atlas;
        int used = atlas.loadedMask;
        atlas.setLoadMask(1 << atlas.pageOf[n] | used);
    }

    /** Seconds to ticks, 7920 to a second. */
    public static int toTicks(float seconds) {
        // Truncates toward zero; for example, 0.5 seconds gives 3960 ticks.
        return (int) (seconds * 7920.0f);
    }

    public static int ticksToFrames(int i) {
        // Integer division truncates, so 263 ticks give 0 frames and 264 give 1; i * 30 must fit
        // in an int.
        return (i * 30) / 7920;
    }

    public static float ticksToFramesF(int i) {
        return (i * 30.0f) / 7920.0f;
    }

    public static int framesToTicks(int i) {
        // 30 frames give 7920 ticks; i * 7920 must fit in an int, so i stays within 271,146.
        return (i * 7920) / 30;
    }

    public static int framesToTicksAlt(int i) {
        return (i * 7920) / 30;
    }
}
