package game;

/**
 * HMAC over digest: the key xored into innerPad/outerPad (64 bytes each). The inner pad is already
 * fed when data arrives through digest; finish completes the MAC and feeds the inner pad again.
 */
public final class Hmac {
    public Digest digest;
    public byte[] output;
    public byte[] innerPad, outerPad;

    /** Writes the 32-byte MAC of the data fed so far at out[offset]. */
    public void finish(byte[] out, int offset) {
        Digest d = digest;
        d.finish(output, 0);
        d.update(outerPad, 64);
        d.update(output, 32);
        d.finish(out, offset);
        d.update(innerPad, 64);
    }
}
