/*
 * Pooled base for scene objects, with a short-valued bounding box, parent, sibling and child
 * links, and lifecycle hooks that do nothing by default. getTextStyle caches the result of
 * createTextStyle for each CollisionSpace tick. applyLayout sets the box from the animator's
 * current frame bounds, transformed by the animator. A sortKey of Integer.MAX_VALUE means
 * unsorted.
 */
package game.ui;

import app.levels.SpriteAnimator;
import app.render.Figure;
import game.RenderUtils;
import geom.AffineTransform;
import geom.Box;
import geom.Polygon;
import mojo.PoolableObject;

public class Widget extends PoolableObject {
	public boolean visible;
	public byte	alignment;
	public int originX;
	public int originY;
	public short left;
	public short top;
	public short right;
	public short bottom;
	public int 	layer;
	public int stamp;
	public Polygon textStyle;
	public Widget	parent;
	public Widget	prev;
	public Widget	next;
	public Widget	child;
	public int sortKey = Integer.MAX_VALUE;
	/**
	 * Copies only visibility and layer; the box is zeroed, the object becomes unsorted and its
	 * listeners are removed.
	 */
	public final void copyFrom(Widget other) {
		visible = other.visible;
		layer = other.layer;
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
		sortKey = Integer.MAX_VALUE;
		removeAllListeners();
	}
	public Polygon createTextStyle() { return null; }
	public final Polygon getTextStyle() {
		// rebuilt at most once per clock tick
		if (stamp == CollisionSpace.now) return textStyle;
		// The stamp is set before createTextStyle runs, so a call from inside it returns the old
		// style instead of recursing.
		stamp = CollisionSpace.now;
		textStyle = createTextStyle();
		return textStyle;
	}
	/**
	 * The larger of box width and height: a box from 10 to 50 across and 0 to 20 down gives 40.
	 */
	public int getWidth() { return Math.max(right - left, bottom - top); }
	public void onAttach(Widget other) {}
	public final boolean isSorted() { return sortKey != Integer.MAX_VALUE; }
	public void onHide() {}
	public void onShow() {}
	public void onTick() {}
	public void onUpdate() {}
	public final void setBounds(float x0, float y0, float x1, float y1) {
		// Floats are truncated toward zero, then narrowed to short.
		left = (short)(int)x0;
		top = (short)(int)y0;
		right = (short)(int)x1;
		bottom = (short)(int)y1;
	}
	public void stop() {}
	public final void applyLayout(SpriteAnimator animator) {
		float frame = RenderUtils.ticksToFramesF(animator.currentFrame);
		AffineTransform transform = animator.getTransform();
		Figure figure = animator.sequence;
		// A frame counter past the end reuses the last frame's bounds.
		int k = Math.min((int)frame, figure.boneCount - 1);
		int[] boundsData = Figure.boundsData;
		// each frame holds packed 16-bit bound pairs at offsets 5 and 6
		int j = k * 7 + figure.vertexOffset;
		int m = boundsData[j + 5];
		int n = boundsData[j + 6];
		Box box = Figure.worldBox;
		// High halves use an arithmetic shift and low halves a short cast, so both keep their
		// sign; 0x0005FFFE gives 5 and -2.
		box.setToTransformedBounds(transform, m >> 16, (short)(m & 0xFFFF), n >> 16, (short)(n & 0xFFFF));
		left = (short)(int)box.left;
		top = (short)(int)box.top;
		right = (short)(int)box.right;
		bottom = (short)(int)box.bottom;
	}
}
