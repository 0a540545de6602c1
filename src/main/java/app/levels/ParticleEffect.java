package app.levels;

import app.runtime.RuntimeBase;
import app.sprite.SpriteData;

import game.RenderUtils;

/**
 * A particle effect placed in the scene: kind is the effect (asset 4110 entry), layer its blend
 * mode; it runs for duration ticks from start (looping if asked) while advance is called, and
 * relative effects follow their owner's position.
 */
public final class ParticleEffect extends SceneObject {
	/** The running emitter: visible while it still has particles out. */
	public static final class Emitter {
		public SpriteData data;
		public boolean visible;
	}

	public boolean relative;
	public int kind = -1;
	public final Emitter model = new Emitter();
	public int elapsed, duration;
	public boolean looping;
	private boolean released;

	public final void setKind( int id, int mode ) {
		kind = id;
		model.data = RuntimeBase.spriteData[id];
		layer = mode;
	}

	/** Frames of running time (0: until released). */
	public final void setDuration( int frames, boolean loop ) {
		duration = RenderUtils.framesToTicks( frames );
		looping = loop;
	}

	public final void start( int from, int unused ) {
		elapsed = from;
		released = false;
		model.visible = true;
	}

	/** False once a non-looping effect has run its duration. */
	public final boolean advance( int ticks ) {
		elapsed += ticks;
		if( duration <= 0 && !released ) return true;
		if( looping && duration > 0 ) {
			elapsed %= duration;
			return true;
		}
		if( elapsed < duration ) return true;
		// Once emission has stopped and the run is over, the last particles are gone.
		if( !relative ) model.visible = false;
		return false;
	}

	public final void release( boolean hide ) {
		if( hide ) model.visible = false;
		elapsed = duration;
		released = true;
	}

	/** The effect's tile size around its position. */
	public final void updateBounds() {
		float hw = model.data == null ? 16 : model.data.tileWidth * Math.abs( scaleX ) / 2;
		float hh = model.data == null ? 16 : model.data.tileHeight * Math.abs( scaleY ) / 2;
		left = x - hw;
		right = x + hw;
		top = y - hh;
		bottom = y + hh;
	}

	@Override
	public final void update() {
	}
}
