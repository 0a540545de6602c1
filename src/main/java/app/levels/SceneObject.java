package app.levels;

import geom.AffineTransform;

import mojo.Base;

/**
 * A drawable node of the battle and menu scenes: position, scale, rotation (cosine/sine), tint
 * colour, draw layer and priority, and the screen bounds captured for picking. update() draws it.
 */
public abstract class SceneObject extends Base {
	public float x, y;
	public float scaleX = 1, scaleY = 1;
	public float cosine = 1, sine;
	public float left, top, right, bottom;
	/** Tint colour (ARGB). */
	public int id = -1;
	public int layer;
	public int priority;
	/** Draw group (1, 16, 34, 48). */
	public int type;
	/** Depth or x direction (+1/-1) of an effect. */
	public float depth;
	public boolean visible = true;
	public final AffineTransform transform = new AffineTransform();

	public abstract void update();

	public final void setRotation( float radians ) {
		cosine = (float)Math.cos( radians );
		sine = (float)Math.sin( radians );
	}

	/** Whether the bounds overlap the rectangle x0,y0 - x1,y1. */
	public final boolean intersects( float x0, float y0, float x1, float y1 ) {
		return left <= x1 && right >= x0 && top <= y1 && bottom >= y0;
	}

	public final AffineTransform getTransform() {
		AffineTransform t = transform;
		t.setScaleRotation( scaleX, scaleY, cosine, sine );
		t.m02 = x;
		t.m12 = y;
		return t;
	}
}
