package game;

/** One track of a TimelineData: the next clipCount clips, drawn offset by offsetX/offsetY. */
public final class Kerning {
    public int clipCount;
    public float offsetX, offsetY;
}
