package game;

/** A clip that draws frame of the sprite batch TileBatch.batches[tag]. */
public final class Sprite extends Glyph {
    public int frame;
}
