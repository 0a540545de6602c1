/*
 * Feeds DataReader bytes made by DataOutputStream, opened through Platform.openReader over an
 * AssetFile, and reads them back in the order they were written, ending with every byte consumed.
 * The flag bits are read last, from the int block loaded first. A second test resolves an object
 * reference against the reader's objects table.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataReaderTest {
    private static DataReader open(byte[] bytes) {
        AssetFile file = new AssetFile("t");
        file.data = bytes;
        return Platform.openReader(file);
    }

    @Test
    public void readsBigEndianValuesStringsAndThePresenceBitBlock() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);              // bit block: one word
        out.writeInt(0b1101);
        out.writeInt(0x12345678);
        out.writeShort(-2);
        out.writeShort(65534);
        out.writeUTF("héllo");
        out.writeByte(0x82);           // compact 300 = 2 << 7 | 44
        out.writeByte(44);
        out.writeByte(2);              // short array of 2
        out.writeShort(7);
        out.writeShort(-7);
        out.writeFloat(1.5f);
        DataReader r = open(bytes.toByteArray());
        // The bit block is loaded by hand before the other values: readIntArray takes the count
        // byte 1 and then the int 0b1101, which the readBit calls below draw on after the stream
        // is spent.
        r.bitPosition = 0;
        r.bitWords = r.readIntArray();
        assertEquals(0x12345678, r.readInt());
        assertEquals(-2, r.readShort());
        // 65534 and -2 are the same two bytes 0xFFFE: readShort gives -2, readUnsignedShort gives
        // 65534.
        assertEquals(65534, r.readUnsignedShort());
        assertEquals("héllo", r.readString());
        assertEquals(300, r.readBitMask());
        assertArrayEquals(new short[] {7, -7}, r.readShortArray());
        assertEquals(1.5f, r.readFloat(), 0f);
        assertEquals(r.limit, r.position);
        // flag k is bit k of the block: 1, 0, then 1, 1 read two at a time
        assertTrue(r.readBit());
        assertFalse(r.readBit());
        // Bits 2 and 3 of 0b1101 are both 1, so the two bits read together give 3.
        assertEquals(3, r.readBits(2));
    }

    @Test
    public void anObjectReferenceIndexesTheTableBeingRead() {
        DataReader r = open(new byte[] {0, 1});
        PoolableObject a = new PoolableObject(), b = new PoolableObject();
        r.objects = new PoolableObject[] {a, b};
        assertSame(b, r.readObject());
    }
}
