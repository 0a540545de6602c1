/*
 * Lays out a label with DefaultMetricFont, which measures text through the platform, then checks
 * its line and span records. A form feed followed by a digit switches colour mid-line, and two
 * newlines in a row give an empty row. The label's width and height are then compared with the
 * measured runs.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import mojo.DefaultMetricFont;
import mojo.Graphics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A platform-drawn label: lines and colour spans are found, then drawn into one image. */
@RunWith(RobolectricTestRunner.class)
public class MetricFontTest {
    @Test
    public void splitsLinesAndColourSpans() {
        Graphics.init(800, 480);
        DefaultMetricFont font = new DefaultMetricFont();
        font.lineSpacing = 20;
        font.topOffset = font.bottomOffset = font.advance = 100;
        font.spanRecords = new int[4];
        font.lineRecords = new int[4];
        LineState label = (LineState) font.createState();
        label.colors = new int[] {-1, 0xFFFF0000};
        // The characters are a, b, \f, 1, c, d, \n, \n, e, f, so "cd" starts at index 4 and "ef"
        // at index 8, as in the measureChars calls below.
        char[] text = "ab\f1cd\n\nef".toCharArray();
        label.layoutText(text, text.length, 0x10);
        // Three lines: "ab" + "cd" in two spans, an empty one, "ef".
        assertEquals(3, font.recordCount);
        assertEquals(3, font.spanCount);
        assertEquals(2, font.spanRecords[3]);
        assertEquals(0, font.spanRecords[7]);
        assertEquals(1, font.lineRecords[4 + 3]); // "cd" takes colour 1
        int ab = font.measureChars(text, 0, 2), cd = font.measureChars(text, 4, 2);
        assertEquals(ab + cd, font.spanRecords[2]);
        assertEquals(Math.max(ab + cd, font.measureChars(text, 8, 2)), label.width);
        // Height adds the advances of two rows with text and one empty row, each kind with its own
        // advance.
        assertEquals(font.rowAdvance * 2 + font.emptyRowAdvance, label.height);
        assertTrue(font.rowAdvance > 0);
        assertNotNull(label.image);
        label.drawAligned(10, 10, 0);
    }
}
