package app.draw;

import geom.AffineTransform;

import mojo.VertexBuffer;

public final class RenderHolder {
    /**
     * A single static transform shared by every RenderHolder user.
     */
    public static final AffineTransform SHARED_CACHE = new AffineTransform();
    public VertexBuffer renderer;

}
