/*
 * Keeps one pooled widget that plays a random animation sequence chosen from a stage's frame
 * group. Showing it starts a sequence, hiding it advances the animator and starts a new random
 * sequence once the current one stops, and each update hands the animator to the game screen.
 * Instances are copied from the static INSTANCE prototype.
 */
package game.ui;

import app.levels.SpriteAnimator;
import app.render.Figure;
import app.runtime.RuntimeBase;
import mojo.PoolableObject;

public final class StageState extends Widget {
    public static final StageState INSTANCE = new StageState();

    public int stage;
    public final SpriteAnimator bits = new SpriteAnimator();

    @Override
    public final void setup(PoolableObject source) {
        // The cast throws ClassCastException when the source is not a StageState.
        copyFrom((StageState) source);
    }

    @Override
    public final PoolableObject copyObject() {
        return PoolableObject.obtainWith(INSTANCE, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new StageState();
    }

    @Override
    public final void onUpdate() {
        // Hand the animator to the game screen.
        GameScreen.addSprite(bits);
    }

    @Override
    public final void onShow() {
        // Each group entry packs a count in the high 16 bits and a first frame in the low 16 bits.
        // For example, (5 << 16) | 12 gives randomBelow(4) + 12.
        int slice = Figure.groupRanges[stage];
        int startFrame = RuntimeBase.randomBelow((slice >> 16) - 1)
                + (slice & 0xFFFF);
        bits.playSequenceFor(startFrame, 1);
        bits.captureBounds();
    }

    @Override
    public final void onHide() {
        int squad = CollisionSpace.phase;

        // When advanceBy reports false, a new random sequence is picked from the same group in the
        // same way as in onShow().
        if (!bits.advanceBy(squad)) {
            int boss = Figure.groupRanges[stage];
            int merc = RuntimeBase.randomBelow((boss >> 16) - 1)
                    + (boss & 0xFFFF);
            bits.playSequenceFor(merc, 1);
        }
    }

    @Override
    public final void onTick() {
        // Clear the widget bounds.
        left = top = right = bottom = 0;
    }
}
