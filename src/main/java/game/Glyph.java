package game;

import geom.AffineTransform;

/** What a timeline clip places: position, scale, rotation, skew, colour, additive flag, tag, group. */
public class Glyph {
    public static final AffineTransform scratchTransform = new AffineTransform();
    public float x, y;
    public float scaleX = 1f, scaleY = 1f, rotation, skew;
    public int color = -1;
    /** Nonzero draws the clip additive. */
    public int alpha;
    public int tag, groupId;
}
