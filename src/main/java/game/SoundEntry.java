/*
 * An asset id and a volume, which stays 0 unless the data sets one.
 */
package game;

public final class SoundEntry {
    public short soundId;
    public float volume;
}
