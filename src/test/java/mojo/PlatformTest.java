/*
 * Checks Base.NLS against a LongHashMap installed as RuntimeBase.gameBridge and keyed by
 * RuntimeBase.hashString of the source text. It also checks Platform.loadFile against files in the
 * activity's private storage, with the digest that loadFile records per slot.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.draw.LongHashMap;
import app.runtime.RuntimeBase;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The platform glue: translations by text hash, and the private save files with their digests. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void textIsTranslatedWhenTheLanguageFileHasIt() {
        LongHashMap map = new LongHashMap(4);
        map.put(RuntimeBase.hashString("OPTIONS"), "OPTIONEN");
        RuntimeBase.gameBridge = map;
        assertEquals("OPTIONEN", Base.NLS("OPTIONS"));
        // A text whose hash is missing from the map comes back unchanged.
        assertEquals("ABOUT", Base.NLS("ABOUT"));
        assertEquals("[OPTIONEN, EXIT]", java.util.Arrays.toString(Base.NLS(new String[] {"OPTIONS", "EXIT"})));
    }

    @Test
    public void savedFileIsReadBackWithItsDigest() throws Exception {
        Platform.activity = Robolectric.buildActivity(net.hexage.redcon.MainActivity.class).get();
        // No file has been written for slot 0, so loadFile returns null.
        assertNull(Platform.loadFile(0));
        byte[] data = {1, 2, 3, 4};
        // Slot 1 is the file named "1"; mode 0 keeps it private to the app.
        try (FileOutputStream out = Platform.activity.openFileOutput("1", 0)) {
            out.write(data);
        }
        assertArrayEquals(data, Platform.loadFile(1));
        // the digest kept for slot 1 is what an unchanged save compares against
        assertArrayEquals(Platform.digest(data, 4), Platform.fileHashes.get(1));
        assertEquals(32, Platform.digest(data, 4).length);
    }
}
