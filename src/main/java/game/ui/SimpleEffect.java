/*
 * Pooled widget around one sprite animator. No factory fills it here. Each update advances the
 * animation and submits it for drawing, or removes the widget once advanceBy returns false; the
 * frame on which it finishes is not drawn.
 */
package game.ui;

import mojo.PoolableObject;

public final class SimpleEffect extends Widget {
    public static final SimpleEffect pool4 = new SimpleEffect();
    public final app.levels.SpriteAnimator drawState = new app.levels.SpriteAnimator();

    @Override
    public final void setup(PoolableObject source) {
        copyFrom((SimpleEffect) source);
    }

    @Override
    public final PoolableObject copyObject() {
        return PoolableObject.obtainWith(pool4, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new SimpleEffect();
    }

    @Override
    public final void onUpdate() {
        // Advancing comes before drawing, so the frame submitted is always the one after this
        // step.
        if (!drawState.advanceBy(CollisionSpace.phase)) {
            GameScreen.current.remove(this);
        } else {
            app.levels.SpriteAnimator animator = drawState;
            animator.captureBounds();
            GameScreen.addSprite(animator);
        }
    }

    @Override
    public final void onHide() {}
}
