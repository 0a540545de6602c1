/*
 * Pooled scene actor that, while its owner unit keeps attacking, periodically toggles layer bits
 * on actors matched by a mask query, with a burst effect added when shown. readDatum fills a
 * template, copyObject and setup clone it from the pool, onShow arms the first tick and inserts
 * the effect, and onHide checks the owner and does the periodic work once nextTick has passed.
 */
package game.ui;

import com.android.billingclient.api.w_2;
import game.RenderUtils;
import mojo.DataReader;
import mojo.PoolableObject;

public final class ProjectileSprite2 extends Actor
{
	public static final ProjectileSprite2 INSTANCE = new ProjectileSprite2();

	public short damage;
	public short lifetime;
	public short speedX;
	public short speedY;
	public Unit2 owner;
	public int nextTick;
	public BurstEffect effect;

	@Override public final void setup(PoolableObject w) {
		reset();
		ProjectileSprite2 w2 = (ProjectileSprite2) w;
		damage = w2.damage;
		lifetime = w2.lifetime;
		speedX = w2.speedX;
		speedY = w2.speedY;
		
		copyFrom(w2);
	}

	@Override public final PoolableObject copyObject() {
		return PoolableObject.obtainWith(INSTANCE, this);
	}

	@Override public final PoolableObject createNew() {
		return new ProjectileSprite2();
	}

	@Override public final void onUpdate() {
	}

	@Override public final void onShow() {
		owner = (Unit2) this.target;
		// The first pass runs damage ticks after showing; later passes come every lifetime ticks.
		nextTick = CollisionSpace.now + damage;
		GameScreen.setProgressBar(velocityX, speedX);
		
		BurstEffect fx = effect =
				BurstEffect.create(speedY, velocityX, velocityY, 1.0F, 48, 0, 0);
		
		GameScreen.current.insert(fx);
	}

	@Override public final void onHide() {
		boolean active = owner.isAttacking();
		int i = 0;
		if(!active) {
			effect.motion.visible = false;
			// Once the owner stops attacking, the effect is hidden and this actor leaves the
			// scene.
			GameScreen.current.remove(this);
			return;
		}
		
		int now = CollisionSpace.now;
		if(now >= nextTick) {
			nextTick = now + lifetime;
			Arena level2 = owner.arena;
			int id = level2.mapIndex == 1 ? 21 : 42;
			
			w_2 set = level2.sellSet;
			
			set.d();
			GameScreen.current.queryMask(set, id);
			
			int count = set.a;
			
			for(; i < count; i++) {
				Actor e = (Actor) ((Object[]) set.b)[i];
				int moco = e.layer;
				int f = 0xFFFF & moco;
				// toggle bits 2 and 3 of the low half when either is set
				if((moco & 0xC) != 0) {
					// Only bits 2 and 3 of the low half flip and the upper half is kept: 0x4
					// becomes 0x8, and 0xC becomes 0.
					e.layer = (moco & ~0xFFFF) | (f ^ 0xC);
				}
				e.markDirty();
			}
		}
	}

	@Override public final void readDatum(DataReader file) {
		// Both delays are read in frames and stored in ticks.
		damage = (short) RenderUtils.framesToTicksAlt(file.readByte());
		lifetime = (short) RenderUtils.framesToTicksAlt(file.readByte());
		speedX = (short) file.readShort();
		speedY = (short) file.readShort();
	}
}
