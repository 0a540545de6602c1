/*
 * Pooled panel that hits projectiles entering its radius and cycles through four states driven by
 * charge. Each step's onHide recharges charge toward matrix[12] at matrix[14] per timeStep while
 * the owner has bit 6 active, then runs the state machine: 0 catches projectiles until charge
 * falls below matrix[13], 3 fades out, 1 waits hidden for charge to recover, and 2 fades back in.
 * Hits drain charge through onUpdate(float, int), and getHeight reports charge as a percentage
 * between matrix[13] and matrix[12].
 */
package game.ui;

import app.levels.SceneObject;
import app.levels.SpriteAnimator;
import app.runtime.RuntimeBase;
import com.android.billingclient.api.w_2;
import mojo.DataReader;
import mojo.Drawable;
import mojo.PoolableObject;

public final class Turret extends AbstractPanel {

    public static final w_2 queryResult = new w_2(16);
    public static final Turret PROTOTYPE;
    public short idleFrame;
    public short hitFrame;
    public int state;
    public Arena owner;
    public int damage;
    public float range;
    public float charge;
    public int stateStart;
    /**
     * Elements 12, 13 and 14 hold the charge cap, the threshold for staying active and the
     * recharge rate.
     */
    public float[] matrix;
    public float radius;
    public short frameWidth;
    public short frameHeight;
    public float speed;
    public final EffectDef muzzleFlash = new EffectDef();
    public final EffectDef impactFlash = new EffectDef();
    public final SpriteAnimator sprite = new SpriteAnimator();

    static {
        PROTOTYPE = new Turret();
    }

    // Sets the sprite's alpha and scale for a timed transition; false once it has finished
    public final boolean animateFade(float fromScale, float toScale, int fromAlpha, int toAlpha, int duration) {
        // elapsed is capped at duration, so the last call lands on the end values; with duration
        // 1056, 528 after stateStart gives fraction 0.5 for both lerps.
        int elapsed = Math.min(CollisionSpace.now - stateStart, duration);
        float scale = RuntimeBase.lerpFloat(fromScale, toScale, (float) elapsed / duration);
        int packed = Drawable.replicateAlpha(RuntimeBase.lerpInt(fromAlpha, toAlpha, elapsed, duration));
        SceneObject target = sprite;
        target.id = packed;
        target.scaleX = damage * scale;
        target.scaleY = scale;
        return elapsed < duration;
    }

    @Override
    public final void setup(PoolableObject other) {
        Turret src = (Turret) other;
        radius = src.radius;
        frameWidth = src.frameWidth;
        frameHeight = src.frameHeight;
        speed = src.speed;
        idleFrame = src.idleFrame;
        hitFrame = src.hitFrame;
        muzzleFlash.copyFrom(src.muzzleFlash);
        impactFlash.copyFrom(src.impactFlash);
        copyFrom(src);
    }

    @Override
    public final PoolableObject copyObject() {
        return PoolableObject.obtainWith(PROTOTYPE, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new Turret();
    }

    @Override
    public final void onUpdate() {
        SceneObject spr = sprite;
        if (spr.visible) {
            GameScreen.addSprite(spr);
        }
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
        float[] matrix = this.matrix;
        float tx = matrix[12];
        float ty = matrix[13];
        float tz = matrix[14];

        boolean isActive = owner.hasActiveBit(6);
        if (isActive) {
            float val = charge;
            // Recharge only below the cap: charge 10, rate 5, timeStep 0.5 and cap 11 give
            // min(12.5, 11) = 11.
            if (val < tx) {
                charge = Math.min(CollisionSpace.timeStep * tz + val, tx);
            }
        }

        int ph = CollisionSpace.phase;
        SpriteAnimator animator = sprite;
        if (!animator.advanceBy(ph)) {
            animator.playSequenceFor(idleFrame, 1);
        }

        int now = CollisionSpace.now;
        switch (state) {
            case 0:
                if (isActive) {
                    // Query mask 17 when the owner's mapIndex is 1, otherwise 34.
                    int mask = owner.mapIndex == 1 ? 17 : 34;

                    float x = animator.x;
                    float y = animator.y;
                    float queryRadius = radius;
                    w_2 results = queryResult;
                    results.d();
                    // The square of side 2 * radius around the sprite is queried; the circle test
                    // below narrows it.
                    GameScreen.current.queryRect(results, mask, (int) (x - queryRadius), (int) (y - queryRadius),
                            (int) (x + queryRadius), (int) (queryRadius + y));
                    int count = results.a;
                    if (count != 0) {
                        float newDistance = radius * radius;

                        for (int j = 0; j < count; j++) {
                            Projectile projectile = (Projectile) ((Object[]) results.b)[j];

                            float px = projectile.posX2;
                            float py = projectile.posY2;
                            // With radius 50 the limit is 2500: a projectile now 40 away (1600)
                            // whose position before its last move was 60 away (3600) is hit; one
                            // already inside before that move is not.
                            float lastX = px - projectile.moveX;
                            float lastY = py - projectile.moveY;
                            float dx = x - px;
                            float dy = y - py;
                            float dx2 = x - lastX;
                            float dy2 = y - lastY;

                            // Hit when the projectile has just entered the radius
                            if (dy * dy + dx * dx < newDistance && dy2 * dy2 + dx2 * dx2 >= newDistance) {
                                // The projectile gets its own energy with id 39, and the turret's
                                // charge drains by the gain and flags of the projectile's body
                                // sprite.
                                projectile.onUpdate(projectile.energy, 39);

                                ReadableFrame readableFrame = projectile.bodySprite;
                                int flags = readableFrame.flags;
                                onUpdate(readableFrame.gain, flags);
                                animator.playSequenceFor(hitFrame, 1);

                                float f = damage * range;
                                EffectDef.play(muzzleFlash, px, py, f);
                            }
                        }
                    }

                    // Falling below matrix[13] after this step's hits starts the fade-out and
                    // plays impactFlash at the sprite.
                    if (charge < ty) {
                        state = 3;
                        stateStart = now;
                        float sx = animator.x;
                        float sy = animator.y;
                        float amount = damage * range;
                        EffectDef.play(impactFlash, sx, sy, amount);
                    }
                } else {
                    state = 3;
                    stateStart = now;
                }
                break;
            case 1:
                // Stays hidden until the owner is active and charge is back at or above
                // matrix[13].
                if (isActive && charge >= ty) {
                    state = 2;
                    stateStart = now;
                    animator.visible = true;
                }
                break;
            case 2:
                // Fades in over 2112 from 60% scale and alpha 0 to full range and alpha 255, then
                // resumes catching.
                if (!animateFade(range * 0.6f, range, 0, 255, 2112)) {
                    state = 0;
                }
                break;
            case 3:
                // Fades out over 1056 to 90% scale and alpha 0, then hides.
                if (!animateFade(range, range * 0.9f, 255, 0, 1056)) {
                    state = 1;
                    animator.visible = false;
                }
                break;
        }
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void readDatum(DataReader reader) {
        // Read in a fixed order that must match the data, with frameHeight from a single byte;
        // both effects get the same fixed particle and sprite settings.
        radius = reader.readShort();
        frameWidth = (short) reader.readShort();
        frameHeight = (short) reader.readByte();
        speed = reader.readFloat();
        idleFrame = (short) reader.readShort();
        hitFrame = (short) reader.readShort();

        EffectDef flash = muzzleFlash;
        flash.readFields(reader);
        flash.setParticles(1, 2);
        flash.setSprites(48, 0);

        EffectDef impactFlash = this.impactFlash;
        impactFlash.readFields(reader);
        impactFlash.setParticles(1, 2);
        impactFlash.setSprites(48, 0);
    }

    @Override
    public final void onUpdate(float amount, int elementId) {
        float newAmount = ModifierTable.scaleByFlags(amount, elementId, 2);
        // Subtracts the amount as scaled by ModifierTable, never taking charge below 0.
        charge = Math.max(charge - newAmount, 0.0f);
    }

    @Override
    public final Arena getSprite() {
        return owner;
    }

    @Override
    public final float getHeight() {
        float[] matrix = this.matrix;
        float start = matrix[12];
        float end = matrix[13];
        // Cap 100, threshold 20 and charge 60 give (60 - 20) * 100 / 80 = 50; state 1 always
        // reports 0.
        float height = (charge - end) * 100.0f / (start - end);
        return state == 1 ? 0.0f : height;
    }
}
