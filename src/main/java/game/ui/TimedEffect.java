package game.ui;

import app.levels.SpriteAnimator;
import app.runtime.RuntimeBase;
import com.android.billingclient.api.w_2;

/**
 * Effectively a thin wrapper for {@link SpriteAnimator}
 * instances, drawn while its actors are alive and then faded out
 */
public final class TimedEffect extends Widget
{
	public final SpriteAnimator timer = new SpriteAnimator();
	public final com.android.billingclient.api.w_2 pending = new com.android.billingclient.api.w_2(2, false);
	/** Last tick an actor was pending; Unit2 refreshes it on each new shot. */
	public int timestamp;

	/**
	 * Conjoins the {@link SpriteAnimator} to the {@link GameScreen}
	 * to be displayed in the scene
	 */
	@Override public final void onUpdate() {
		GameScreen.addSprite(timer);
	}

	/**
	 * Drops finished actors, then fades the sprite out once none remain,
	 * removing itself when fully faded
	 */
	@Override public final void onHide()
	{
		w_2 list = this.pending;
		int count = list.a;
		
		for(int i = count - 1; i >= 0; i--) {
			Actor spr = (Actor)((Object[])list.b)[i];
			if(!spr.isSorted()) {
				list.g(spr);
			}
		}
		
		final int now = CollisionSpace.now;
		// count was taken before finished actors were dropped, so any actor pending at the start
		// of this call postpones the fade.
		if(count > 0) {
			timestamp = now;
		}
		
		// The fade starts 1056 ticks after the last refresh and lasts 4224 ticks, after which the
		// effect is removed.
		int duration = Math.max(now - timestamp - 1056 , 0);
		
		if(duration >= 4224) {
			GameScreen.current.remove(this);
			return;
		}
		
		int alpha = RuntimeBase.lerpInt(255, 0, duration, 4224) << 24;
		SpriteAnimator t = timer;
		// Only the top byte of id is replaced by the alpha; the low 24 bits are kept.
		t.id = alpha | t.id & 0x00ffffff;
	}
}
