package game;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 over the bytes fed to it (64-byte blocks, 32-byte result). */
public final class Digest {
    private final MessageDigest sha;

    public Digest() {
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void reset() {
        sha.reset();
    }

    /** Feeds data[0, length). */
    public void update(byte[] data, int length) {
        sha.update(data, 0, length);
    }

    /** Writes the 32-byte result at out[offset] and starts over. */
    public void finish(byte[] out, int offset) {
        System.arraycopy(sha.digest(), 0, out, offset, 32);
    }
}
