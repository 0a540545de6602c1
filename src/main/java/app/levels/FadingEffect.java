package app.levels;

import game.ui.CollisionSpace;
import game.ui.GameScreen;
import game.ui.Widget;

import mojo.PoolableObject;

/**
 * A floating battle label such as "MISS": it rises by fallSpeed pixels a second and, from
 * fadeStart on, fades out over half a second and then removes itself.
 */
public final class FadingEffect extends Widget {
	public int fallSpeed;
	public int fadeStart;
	public final LayoutPanel sprite = new LayoutPanel();

	@Override
	public final PoolableObject createNew() {
		return new FadingEffect();
	}

	@Override
	public final void onHide() {
		LayoutPanel s = sprite;
		s.y -= fallSpeed * CollisionSpace.phase / 7920f;
		int left = CollisionSpace.now - fadeStart;
		if( left > 3960 ) {
			GameScreen.current.remove( this );
			return;
		}
		int alpha = left <= 0 ? 255 : 255 - left * 255 / 3960;
		s.id = alpha << 24 | s.id & 0xFFFFFF;
		s.updateBounds();
	}

	@Override
	public final void onUpdate() {
		GameScreen.addSprite( sprite );
	}
}
