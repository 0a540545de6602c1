package mojo;

import java.nio.charset.StandardCharsets;

/**
 * Big-endian reader over one data asset. Optional fields are announced by flag bits kept in a
 * separate block of int words (bitWords), which a file loads with readIntArray and consumes with
 * readBit/readBits; bit k of a word is the k-th flag.
 */
public final class DataReader {
    public static final float[] EMPTY_FLOATS = new float[0];

    public byte[] data;
    public int position;
    public int limit;
    public int bitPosition;
    public int[] bitWords;
    /** The object table being read, for references by index; objectIndex is the record read now. */
    public PoolableObject[] objects;
    public ReadContext context;
    public int objectIndex;

    public DataReader(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public void skip(int n) {
        position += n;
    }

    public int readByte() {
        return data[position++];
    }

    public int readUnsignedByte() {
        return data[position++] & 255;
    }

    public boolean readBoolean() {
        return data[position++] != 0;
    }

    public int readShort() {
        byte[] d = data;
        int p = position;
        position = p + 2;
        return (short) (d[p] << 8 | d[p + 1] & 255);
    }

    public int readUnsignedShort() {
        return readShort() & 65535;
    }

    public int readInt() {
        byte[] d = data;
        int p = position;
        position = p + 4;
        return d[p] << 24 | (d[p + 1] & 255) << 16 | (d[p + 2] & 255) << 8 | d[p + 3] & 255;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    /** 7 bits per byte, high groups first; a set top bit means another byte follows. */
    public int readBitMask() {
        int value = 0;
        int b;
        do {
            b = data[position++];
            value = value << 7 | b & 127;
        } while (b < 0);
        return value;
    }

    /** Unsigned short byte length, then UTF-8 bytes. */
    public String readString() {
        int n = readUnsignedShort();
        String s = new String(data, position, n, StandardCharsets.UTF_8);
        position += n;
        return s;
    }

    /** The next flag bit of the bit block. */
    public boolean readBit() {
        int p = bitPosition++;
        return (bitWords[p >> 5] >>> (p & 31) & 1) != 0;
    }

    /** The next n flag bits (at most 32 are kept), the first in bit 0. */
    public int readBits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            if (readBit() && i < 32) {
                v |= 1 << i;
            }
        }
        return v;
    }

    public void readShorts(short[] dst, int off, int n) {
        for (int i = 0; i < n; i++) {
            dst[off + i] = (short) readShort();
        }
    }

    public byte[] readByteArray() {
        int n = readBitMask();
        byte[] a = new byte[n];
        System.arraycopy(data, position, a, 0, n);
        position += n;
        return a;
    }

    public short[] readShortArray() {
        short[] a = new short[readBitMask()];
        readShorts(a, 0, a.length);
        return a;
    }

    public int[] readIntArray() {
        int[] a = new int[readBitMask()];
        for (int i = 0; i < a.length; i++) {
            a[i] = readInt();
        }
        return a;
    }

    public float[] readFloatArray() {
        int n = readBitMask();
        if (n == 0) {
            return EMPTY_FLOATS;
        }
        float[] a = new float[n];
        for (int i = 0; i < n; i++) {
            a[i] = readFloat();
        }
        return a;
    }

    public String[] readStringArray() {
        String[] a = new String[readBitMask()];
        for (int i = 0; i < a.length; i++) {
            a[i] = readString();
        }
        return a;
    }

    /**
     * A reference: with bit 15 clear, an index into objects; with it set, an object of type
     * ref&0x7FFF whose data follows here.
     */
    public PoolableObject readObject() {
        int ref = readUnsignedShort();
        if ((ref & 32768) == 0) {
            return objects[ref];
        }
        PoolableObject o = Application.instance.createObjectForType(ref & 32767);
        o.readDatum(this);
        return o;
    }
}
