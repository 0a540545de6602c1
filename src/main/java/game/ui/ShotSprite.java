/*
 * Pooled scene object for a shot, with a square bounding box around posX, posY, that removes
 * itself range ticks after its sortKey time. readDatum fills a template including its frame, setup
 * clones it, and onAttach forwards the frame's gain and flags to the parent panel.
 */
package game.ui;

import game.RenderUtils;
import geom.Polygon;
import geom.Vector2;
import mojo.DataReader;
import mojo.PoolableObject;

public final class ShotSprite extends AbstractPanel
{
	public static final ShotSprite INSTANCE = new ShotSprite();

	public float posX, posY;
	public short damage, range;
	public ReadableFrame source;
	public Arena owner;

	@Override public final void setup(PoolableObject w) {
		ShotSprite w2 = (ShotSprite) w;
		damage = w2.damage;
		range = w2.range;
		// The frame is shared by reference between the template and its copies.
		source = w2.source;
		
		copyFrom(w2);
	}

	@Override public final PoolableObject copyObject() {
		return PoolableObject.obtainWith(INSTANCE, this);
	}

	@Override public final PoolableObject createNew() {
		return new ShotSprite();
	}

	@Override public final int getWidth() {
		return damage * 2;
	}

	@Override public final void onAttach(Widget parent) {
		AbstractPanel s = (AbstractPanel) parent;
		ReadableFrame frame = this.source;
		int flags = frame.flags;
		s.onUpdate(frame.gain, flags);
	}

	@Override public final void onUpdate() {
	}

	@Override public final void onShow() {
		visible = true;
	}

	@Override public final void onHide() {
		if (CollisionSpace.now - sortKey >= range) {
			GameScreen.current.remove(this);
		}
	}

	@Override public final Polygon createTextStyle() {
		return null;
	}

	@Override public final void readDatum(DataReader file) {
		damage = (short) file.readShort();
		// The range is read in frames and stored in ticks.
		range = (short) RenderUtils.framesToTicksAlt(file.readShort());
		
		this.source = new ReadableFrame();
		source.readDatum(file);
	}
	
	@Override public final void onTick() {
		// A half side of damage times the square root of one half gives the square inscribed in a
		// circle of radius damage: damage 10 gives a box 14.14 wide.
		float bw = damage * 0.7071F;
		float x = posX;
		float y = posY;
		
		setBounds(x - bw, y - bw, x + bw, y + bw);
	}

	@Override public final void onUpdate(float div, int rootFlags0) {
	}

	@Override public final Arena getSprite() {
		return owner;
	}

	@Override public final Vector2 getBounds() {
		// Returns a shared static vector that the next call overwrites.
		Vector2 r = AbstractPanel.placeholderA;
		r.x = this.posX;
		r.y = this.posY;

		return r;
	}

	@Override public final Vector2 boundsAt(float dT) {
		return null;
	}

	@Override public final Vector2 getHitArea() {
		Vector2 r = AbstractPanel.placeholderB;
		r.x = 0.0F;
		r.y = 0.0F;

		return r;
	}

	@Override public final float distanceTo(float x) {
		return Float.MAX_VALUE;
	}
}
