/*
 * Pooled widget that carries a particle effect: it starts the effect on show, advances it by the
 * shared phase in each step's onHide pass, queues it for drawing on update, and releases it when
 * recycled.
 */
package game.ui;

import app.levels.ParticleEffect;
import mojo.PoolableObject;

public final class Obstacle extends Widget {

    public static final Obstacle PROTOTYPE = new Obstacle();

    public final ParticleEffect animation = new ParticleEffect();

    @Override
    public final void setup(PoolableObject other) {
        copyFrom((Obstacle) other);
    }

    @Override
    public final PoolableObject copyObject() {
        return PoolableObject.obtainWith(PROTOTYPE, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new Obstacle();
    }

    @Override
    public final void recycle() {
        animation.release(false);
        super.recycle();
    }

    @Override
    public final void onUpdate() {
        GameScreen.addSprite(animation);
    }

    @Override
    public final void onShow() {
        int clock = CollisionSpace.phase;
        ParticleEffect animation = this.animation;
        animation.start(clock, 0);

        // These kinds start pre-advanced
        if (animation.kind == 53 | animation.kind == 51) {
            // Effect kinds 53 and 51 are advanced 30 times by 264, 7920 in all, before their first
            // frame.
            for (int i = 0; i < 30; ++i) {
                animation.advance(264);
            }
        }
    }

    @Override
    public final void onHide() {
        animation.advance(CollisionSpace.phase);
    }

    @Override
    public final void onTick() {
        // All four bounds are zeroed during insert, after onShow and before visible is read.
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }
}
