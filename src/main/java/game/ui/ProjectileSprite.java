/*
 * Pooled widget that plays one figure's animation sequence once. create configures a pooled
 * animator's position, depth, unit scale and layers, starts the figure's sequence and inserts the
 * widget into the current screen. onUpdate captures bounds and submits the animator for drawing.
 * onHide advances it and removes the widget when advanceBy returns false.
 */
package game.ui;

import mojo.PoolableObject;

public final class ProjectileSprite extends Widget {
    public static final ProjectileSprite pool3 = new ProjectileSprite();
    public final app.levels.SpriteAnimator drawState = new app.levels.SpriteAnimator();

    public static ProjectileSprite create(int id, float x, float y, float z, int layer, int layer2) {
        ProjectileSprite sprite = (ProjectileSprite) pool3.obtain();
        app.levels.SpriteAnimator animator = sprite.drawState;
        animator.layer = layer2;
        animator.type = (byte) layer;
        animator.x = x;
        animator.y = y;
        animator.scaleX = 1.0f;
        animator.setRotation(0.0f);
        animator.depth = z;
        animator.scaleY = 1.0f;
        short part = app.render.Figure.figures[id].partIndex;
        // A partIndex of 0 falls back to part 1.
        animator.playSequenceFor(id, part != 0 ? part : 1);
        GameScreen.current.insert(sprite);
        return sprite;
    }

    @Override
    public final void setup(PoolableObject source) {
        copyFrom((ProjectileSprite) source);
    }

    @Override
    public final PoolableObject copyObject() {
        return PoolableObject.obtainWith(pool3, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new ProjectileSprite();
    }

    @Override
    public final void onUpdate() {
        app.levels.SpriteAnimator animator = drawState;
        animator.captureBounds();
        GameScreen.addSprite(animator);
    }

    @Override
    public final void onShow() {}

    @Override
    public final void onHide() {
        if (!drawState.advanceBy(CollisionSpace.phase)) {
            GameScreen.current.remove(this);
        }
    }
}
