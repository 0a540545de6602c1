/*
 * A HomingMissile that flies in two phases, driven by onHide each tick. In state 1 it steers
 * toward (startY, targetY) until posY2 falls to targetY, and enterRunPhase then switches it to
 * state 2 on a fixed heading. In state 2 it detonates once posY2 reaches accelY and places the
 * units held in activeSprites around the source's slot positions. showEndAnim removes those units
 * from the game screen. laneOffset comes from setup or, optionally, from the data stream.
 */
package game.ui;

import app.levels.SceneObject;
import app.levels.SpriteAnimator;
import com.android.billingclient.api.w_2;
import mojo.DataReader;
import mojo.PoolableObject;

public final class Runner extends HomingMissile {
	public static final Runner instance = new Runner();
	public short laneOffset;
	public float startY;
	public float targetY;
	public final w_2 activeSprites;
	public Runner() { activeSprites = new w_2(2, false); }
	@Override
	public final void markDirty() {
		// Does not call super, so no flag bit is set here, and a runner already in state 2 drops
		// back to state 1 with startY 1100.
		advanceWaypoint();
		if (state == 2) {
			startY = 1100.0F;
			state = 1;
		}
	}
	@Override
	public final boolean detonate() {
		int i = 0;
		// Units are placed only when the base detonation returns true, but activeSprites.d() runs
		// in either case.
		boolean n = super.detonate();
		w_2 sprites = activeSprites;
		if (n) {
			Unit2 owner = (Unit2)source;
			int k = sprites.a;
			for (i = 0; i < k; i++) {
				Unit unit = (Unit)((Object[])sprites.b)[i];
				// spread units alternately around the middle of the frame data
				unit.posX = (owner.centerX + owner.slotPositions[(owner.slotPositions.length + ((i & 0x1) == 0 ? i : -i)) / 2]);
				unit.posY = (owner.baseY - owner.aimHeight);
				SpriteAnimator body = unit.bodySprite;
				body.x = unit.posX;
				body.y = unit.posY;
				body.captureBounds();


				// The body sprite is moved and its bounds captured before the unit joins the
				// owner's cell.
				unit.moveToCell(owner);
				unit.idleOrMove();
			}
		}
		sprites.d();
		return n;
	}
	@Override
	public final void showEndAnim() {
		w_2 sprites = activeSprites;
		int i = sprites.a;
		Unit unit;
		for (int k = 0; k < i; k++) {
			unit = (Unit)((Object[])sprites.b)[k];
			// Each unit is recorded on its track with -1 before it leaves the game screen, and all
			// of this happens before the base end animation.
			unit.track.recordHit(unit, -1);
			GameScreen.current.remove(unit);
		}
		sprites.d();
		super.showEndAnim();
	}
	public final void enterRunPhase() {
		// posX2 takes accelX, posY2 takes targetY, and the heading becomes cosine 0, sine 1.
		state = 2;
		posX2 = accelX;
		posY2 = targetY;
		scaleX = 0.0F;
		scaleY = posX;

		SceneObject sceneMotion = motion;
		sceneMotion.cosine = 0.0F;
		sceneMotion.sine = 1.0F;
		// The trail restarts at the new heading; a pod without a trail has none.
		if (trail != null) trail.motion.start(0, 0);
	}
	@Override
	public final void setup(PoolableObject other) {
		// Copies the field that only Runner has, then defers to the base setup.
		laneOffset = ((Runner)other).laneOffset;
		super.setup(other);
	}
	@Override
	public final PoolableObject copyObject() { return PoolableObject.obtainWith(instance, this); }
	@Override
	public final PoolableObject createNew() { return new Runner(); }
	@Override
	public final void onShow() {
		super.onShow();
		EffectDef effect = hitAnim;
		if (effect != null) effect.setParticles(2, 20);

		// Clears bit value 2, the bit Actor.markDirty sets.
		stateFlags &= -3;
		state = 1;
		startY = velocityX;
		// Negative, so state 1 ends above the screen: screenHeight 800 and laneOffset 50 give
		// -850, and enterRunPhase runs once posY2 is at most -850.
		targetY = (-GameScreen.screenHeight - laneOffset);
		activeSprites.d();
	}
	@Override
	public final void onHide() {
		motion.advance();
		switch (state) {
		case 1:
			steerToward(startY, targetY);
			if (posY2 > targetY) break;
			enterRunPhase();

			break;
		case 2:
			if (posY2 < accelY) break;
			detonate();
		}
		// Steps only while sortKey is not Integer.MAX_VALUE.
		if (isSorted()) moveStep();
	}
	@Override
	public final void readDatum(DataReader reader) {
		super.readDatum(reader);
		// laneOffset is read only when the preceding bit is set, and otherwise the current value
		// stays.
		if (reader.readBit()) laneOffset = ((short)reader.readShort());
	}
}
