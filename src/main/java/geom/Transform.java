package geom;

/** A rectangle in 16.16 fixed point. */
public final class Transform {
    public int left, top, right, bottom;
}
