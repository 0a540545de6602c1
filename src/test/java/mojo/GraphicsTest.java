package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.render.TileBatch;
import app.render.TileSet;
import geom.AffineTransform;
import geom.Box;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transforms: the affine maths, and the matrix a draw goes through. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
    /** Where the last draw puts the pixel (x, y), in clip coordinates. */
    static float[] clip(float x, float y) {
        float[] m = Graphics.mvp;
        return new float[] {m[0] * x + m[4] * y + m[12], m[1] * x + m[5] * y + m[13]};
    }

    @Test
    public void affineTransformsCompose() {
        AffineTransform translate = new AffineTransform();
        translate.m02 = 5;
        AffineTransform scale = new AffineTransform();
        scale.setScale(2, 3);
        AffineTransform both = new AffineTransform();
        both.multiply(translate, scale);
        assertEquals(2 * 7 + 5, both.m00 * 7 + both.m01 * 1 + both.m02, 0);
        assertEquals(3, both.m10 * 7 + both.m11 * 1 + both.m12, 0);
        // A quarter turn of the rectangle (0,0)-(4,2), moved to x 10, spans x 8..10 and y 0..4.
        AffineTransform turn = new AffineTransform();
        turn.setScaleRotation(1, 1, 0, 1);
        turn.m02 = 10;
        Box box = new Box();
        box.setToTransformedBounds(turn, 0, 0, 4, 2);
        assertEquals(8, box.left, 0);
        assertEquals(0, box.top, 0);
        assertEquals(10, box.right, 0);
        assertEquals(4, box.bottom, 0);
    }

    @Test
    public void aTileIsDrawnAtItsPixelPosition() {
        Graphics.init(200, 100);
        TileSet atlas = new TileSet();
        atlas.pageOf = new short[] {0};
        atlas.textures = new TextureRegion[] {new TextureRegion(new Texture(64, 64, 0))};
        TileBatch.atlas = atlas;
        TileBatch.quadMesh = Graphics.createVertexBuffer(4, 8338, false);
        TileBatch batch = new TileBatch();
        batch.cells = new short[] {0, 0, 0, 0, 0, 0};
        batch.layer = -1;
        AffineTransform half = new AffineTransform();
        half.setScale(0.5f, 0.5f);
        Graphics.setTransform(half);
        batch.drawAt(50, 25);
        // The cell's own pixel (20, 10) is scaled by the transform, then moved to (50, 25).
        float[] p = clip(20, 10);
        assertEquals((50 + 10) / 100f - 1, p[0], 1e-6);
        assertEquals(1 - (25 + 5) / 50f, p[1], 1e-6);
        // The model matrix serves one draw only.
        assertSame(RenderState.IDENTITY, RenderState.activeMatrix);
    }
}
