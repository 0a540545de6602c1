/*
 * Offscreen target record: size, format, texture, framebuffer object and usage serial.
 */
package app.render;

import mojo.Texture;

public final class RenderTarget {
    public int serial;
    public int width;
    public int height;
    public Texture texture;
    public int format;
    public Object backing;
}
