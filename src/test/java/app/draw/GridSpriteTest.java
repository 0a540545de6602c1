package app.draw;

import static org.junit.Assert.assertEquals;

import mojo.GeometryData;
import mojo.Graphics;
import mojo.Texture;
import mojo.TextureRegion;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A nine-slice frame: its 16 vertices go through GeometryData into a buffer and are drawn. */
@RunWith(RobolectricTestRunner.class)
public class GridSpriteTest {
    static float at(GeometryData g, int vertex, int word) {
        return Float.intBitsToFloat(g.data[vertex * g.stride + word]);
    }

    @Test
    public void bordersStayEightPixelsWhenStretched() {
        Graphics.init(800, 480);
        TextureRegion frame = new TextureRegion(new Texture(256, 128, 0));
        frame.x = 16;
        frame.y = 32;
        frame.width = 32;
        frame.height = 32;
        GridSprite sprite = new GridSprite();
        sprite.setFrame(frame);
        sprite.setSize(100, 50);
        GeometryData g = GridSprite.gridGeometry;
        // Format 8338: x, y, colour, u, v. Vertex 5 is the inner top-left corner, 10 the inner
        // bottom-right one, 15 the outer bottom-right one.
        assertEquals(8, at(g, 5, 0), 0);
        assertEquals(8, at(g, 5, 1), 0);
        assertEquals(24 / 256f, at(g, 5, 3), 1e-6);
        assertEquals(40 / 128f, at(g, 5, 4), 1e-6);
        assertEquals(92, at(g, 10, 0), 0);
        assertEquals(42, at(g, 10, 1), 0);
        assertEquals(40 / 256f, at(g, 10, 3), 1e-6);
        assertEquals(100, at(g, 15, 0), 0);
        assertEquals(50, at(g, 15, 1), 0);
        assertEquals(48 / 256f, at(g, 15, 3), 1e-6);
        assertEquals(64 / 128f, at(g, 15, 4), 1e-6);
        assertEquals(16, sprite.gridBuffer.capacity);
        assertEquals(24, GridSprite.indexBuffer.capacity);
        sprite.drawAligned(10, 20, 0x10);
    }
}
