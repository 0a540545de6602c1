package app.text;

import static org.junit.Assert.assertEquals;

import app.render.TileSet;
import java.nio.ByteBuffer;
import mojo.DataReader;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Texture;
import mojo.TextureRegion;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bitmap font read from its record: measuring, wrapping and laying out a label. */
@RunWith(RobolectricTestRunner.class)
public class FontLayoutTest {
    FontLayout font;

    /** Uppercase A-Z, each glyph 5 wide and 8 high; a space advances 4. */
    @Before
    public void readFont() {
        Graphics.init(800, 480);
        TileSet tiles = new TileSet();
        tiles.pageOf = new short[26];
        tiles.cellData = new short[26 * 4];
        for (int i = 0; i < 26; i++) {
            tiles.cellData[i * 4] = (short) (i * 5);
            tiles.cellData[i * 4 + 2] = 5;
            tiles.cellData[i * 4 + 3] = 8;
        }
        tiles.textures = new TextureRegion[] {new TextureRegion(new Texture(256, 64, 0))};
        Font.cachedFont = tiles;
        ByteBuffer b = ByteBuffer.allocate(200);
        b.put((byte) 0).putShort((short) 0); // mode 0, no extra characters
        b.putShort((short) 10).putShort((short) 2); // ascent, lineGap
        b.put((byte) 0).put((byte) 4).put((byte) 0).put((byte) 3); // letterSpacing, space, wordSpacing, leading
        b.putShort((short) 6).putShort((short) 26); // empty line, glyph count
        for (int i = 0; i < 26; i++) b.putShort((short) 0).putShort((short) i);
        DataReader r = new DataReader(java.util.Arrays.copyOf(b.array(), b.position()));
        r.bitWords = new int[] {8}; // bits(7): uppercase only
        font = new FontLayout();
        font.readDatum(r);
    }

    @Test
    public void measuresAndWraps() {
        assertEquals(19, font.measureString("AB C"));
        // Lowercase falls back to the uppercase glyphs.
        assertEquals(10, font.measureString("ab"));
        assertEquals("AB\nCD\nEF", font.wrapText(12, "AB CD EF"));
    }

    @Test
    public void anOverWideFirstWordStandsAlone() {
        assertEquals("ABCDEF\nG H", font.wrapText(14, "ABCDEF G H"));
    }

    @Test
    public void aSpaceBeforeANewlineIsDropped() {
        assertEquals("AB\nCD", font.wrapText(40, "AB \nCD"));
    }

    @Test
    public void laysOutCentredLines() {
        TextMesh label = (TextMesh) font.createState();
        label.setText(0x10, "AB\nABCD");
        assertEquals(20, label.width);
        // Two lines: the second baseline is one lineHeight (10 + 2 + 3) below the first.
        assertEquals(25, label.height);
        assertEquals(36, label.vertexCount);
        GeometryData g = FontLayout.sharedGeometry;
        // The short first line is centred: its first glyph starts at (20 - 10) / 2.
        assertEquals(5, Float.intBitsToFloat(g.data[0]), 0);
        assertEquals(10, Float.intBitsToFloat(g.data[4 * g.stride]), 0);
        label.drawAligned(100, 100, 0x30);
    }

    @Test
    public void trimmingToTheGlyphsKeepsTheirSize() {
        TextMesh label = (TextMesh) font.createState();
        // 0x80 trims the label to the drawn glyphs: two glyphs 5 wide and 8 high.
        label.setText(0x80, "AB");
        assertEquals(10, label.width);
        assertEquals(8, label.height);
        assertEquals(0, Float.intBitsToFloat(FontLayout.sharedGeometry.data[1]), 0);
    }
}
