/*
 * Shared state for moving objects: position, velocity, acceleration, scale, a source and a target
 * panel, flag bits and life ticks, plus a helper that starts a sequence on a sprite animator.
 */
package game.ui;

import app.levels.SpriteAnimator;

public abstract class Actor extends AbstractPanel {
	public float velocityX;
	public float velocityY;
	public float accelX;
	public float accelY;
	public float posX;
	public float posY;
	public float scaleX;
	public float scaleY;
	public AbstractPanel source;
	public AbstractPanel target;
	public int stateFlags;
	public int frameIndex;
	public int lifeTicks = Integer.MAX_VALUE;
	public int maxLifeTicks = Integer.MAX_VALUE;
	public float speedScale = 1.0F;
	public static void applyState(SpriteAnimator animator, int sequence) {
		animator.type = 34;
		animator.depth = 1;
		animator.layer = 1;
		animator.playSequenceFor(sequence, 0);
	}
	/**
	 * Leaves velocity, acceleration, scale and frameIndex as they were, and getSprite needs target
	 * to be set again first.
	 */
	public final void reset() {
		target = null;
		source = null;
		stateFlags = 0;
		posX = 0.0F;
		posY = 0.0F;
		lifeTicks = Integer.MAX_VALUE;
		maxLifeTicks = Integer.MAX_VALUE;
		speedScale = 1.0F;
	}
	public void markDirty() { stateFlags |= 2; }
	@Override
	public final Arena getSprite() { return target.getSprite(); }
}
