/*
 * Pooled widget that runs one particle effect from start to finish. create takes an instance from
 * pool5 and sets the effect's position, depth, unit scale, layers and kind. onShow then starts it
 * with the duration stored by create, and onUpdate hands it to GameScreen for drawing. onHide
 * advances it and in the end removes the widget. recycle releases the effect before the base class
 * recycles the widget.
 */
package game.ui;

public final class BurstEffect extends Widget {
    public static final BurstEffect pool5 = new BurstEffect();
    public int layer2;
    public final app.levels.ParticleEffect motion = new app.levels.ParticleEffect();

    public static BurstEffect create(int id, float x, float y, float z, int layer, int layer2, int duration) {
        BurstEffect burst = (BurstEffect) pool5.obtain();
        // The field named layer2 holds the duration argument, which onShow passes to motion.start;
        // the layer2 argument goes to motion.layer instead.
        burst.layer2 = duration;
        app.levels.ParticleEffect motion = burst.motion;
        motion.layer = layer2;
        motion.type = (byte) layer;
        motion.scaleX = 1.0F;
        motion.setRotation(0.0F);
        motion.depth = z;
        motion.scaleY = 1.0F;
        motion.x = x;
        motion.y = y;
        motion.relative = true;
        motion.setKind(id, 2);
        motion.setDuration(64, false);
        return burst;
    }

    @Override
    public final void setup(mojo.PoolableObject source) {
        copyFrom((BurstEffect) source);
    }

    @Override
    public final mojo.PoolableObject copyObject() {
        return mojo.PoolableObject.obtainWith(pool5, this);
    }

    @Override
    public final mojo.PoolableObject createNew() {
        return new BurstEffect();
    }

    @Override
    public final void recycle() {
        motion.release(false);
        super.recycle();
    }

    @Override
    public final void onUpdate() {
        GameScreen.addSprite(motion);
    }

    @Override
    public final void onShow() {
        motion.start(CollisionSpace.phase, layer2);
        motion.updateBounds();
    }

    @Override
    public final void onHide() {
        app.levels.ParticleEffect motion = this.motion;
        motion.updateBounds();
        boolean advanced = motion.advance(CollisionSpace.phase);
        boolean relative = motion.relative;
        // Once advance returns false or the effect is not relative, relative is cleared, so every
        // later frame takes this branch. The widget is removed only when the model is also
        // invisible, so a visible model keeps it alive.
        if (!advanced || !relative) {
            motion.relative = false;
            if (!motion.model.visible) {
                GameScreen.current.remove(this);
            }
        }
    }
}
