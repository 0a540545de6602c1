package mojo;

/** A rectangle: position and size. */
public class Rect {
    public int x, y, width, height;
}
