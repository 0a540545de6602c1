/*
 * Runs one projectile from spawn to removal. readDatum fills a definition, and setup copies it
 * into a pooled instance through copyObject and the prototype. onShow resolves the two units,
 * takes the sprite's world-box width as speed, starts a panned looping sound and aims the body and
 * nose sprites. onUpdate queues the sprites each frame. onHide keeps advancing and updating the
 * second unit while the owner attacks, and otherwise rolls the hit chance and removes the shot.
 * speed has to be set in onShow before setTrajectory divides by it.
 */
package game.ui;

import game.RenderUtils;
import game.SoundEffect;
import app.levels.ParticleEffect;
import app.levels.SpriteAnimator;
import mojo.DataReader;
import mojo.PoolableObject;
import mojo.SoundInstance;
import app.render.Figure;
import app.runtime.RuntimeBase;

/**
* Transient projectile update object
*/
public final class ArrowShot extends Actor {
    public ReadableFrame data;
    public short spriteId;
    public short soundId;
    public short trailId;
    public short beamId;
    /** hit chance 0..99 */
    public short hitChance;
    /**
     * Amount added to the source unit's burn on a successful hit roll; the result is clamped to
     * [0, maxBurn].
     */
    public short spread;

    /**
     * Template handed to obtainWith by copyObject when a pooled copy is made.
     */
    public static final ArrowShot prototype = new ArrowShot();
    public Unit2 owner;
    public Unit2 target2;
    public 
    BurstEffect beam;
    /**
     * Width of the sprite's world box, set in onShow; setTrajectory divides by it.
     */
    public float speed;
    public final SpriteAnimator bodyPath = new SpriteAnimator();
    public final SpriteAnimator nosePath = new SpriteAnimator();
    public final SpriteAnimator trailPath = new SpriteAnimator();
    public SoundInstance loop;

    {
        // -1 marks an absent trail or beam. readDatum overwrites these only when the matching flag
        // bit is set, and every later use tests for -1 first.
        trailId = beamId = -1;
    }

    /** picks a variant of the sound and starts it looping, panned by the x position */
    public static SoundInstance startLoopingSound(float yv, int snd) {
        // Returns null when the effect has no packed variant range or the chosen variant already
        // has three or more instances, so callers must check for null before stopping the sound.
        SoundEffect effect = (SoundEffect)PoolableObject.pool[snd];
        int info = effect.packedRange;
        SoundInstance s;
        if (info != 0) {
            // low 16 bits: first variant, top byte: number of variants
            short[] weights = SoundEffect.cumulative;
            int first = 0xffff & info;
            int count = info >> 24;
            // Picks the first variant whose cumulative bound exceeds the roll and falls back to
            // the last one. With bounds 10, 30, 60 and a roll of 25, pick 0 fails (25 ≥ 10) and
            // pick 1 is taken (25 < 30). A single variant is taken at once because last is 0.
            int roll = RuntimeBase.randomBelow(effect.totalWeight - 1);
            int pick = 0;
            while (true) {
                int last = count - 1;
                if (pick >= last) {
                    pick = last;
                    break;
                }
                if (roll < weights[first + pick]) {
                    break;
                }
                pick++;
            }
            SoundInstance variant = SoundEffect.sounds[first + pick];
            if (variant.getInstanceCount() < 3) {
                s = variant.createInstance();
                s.setPriority(4);
            } else {
                s = null;
            }
        } else {
            s = null;
        }
        if (s == null) return null;

        GameScreen b = GameScreen.current;
        float pan = (int)yv;
        // Centres the pan on x = 1100 at half strength: x = 0 gives -0.5 and x = 2200 gives +0.5.
        // The clamp only bites below -1100 or above 3300.
        pan = (pan - 1100.0f) * 0.5f / 1100.0f;
        pan = RuntimeBase.clampFloat(pan, -1.0f, +1.0f);
        s.dispose();
        s.setLooping(true);
        s.setPanning(pan);
        s.play(-20.0f, 396);
        return s;
    }

    @Override
    public final PoolableObject copyObject() {
        return obtainWith(prototype, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new ArrowShot();
    }

    /** points the sprite from (x, y) towards (x_max, y_max), stretched by the horizontal distance */
    public final void setTrajectory(SpriteAnimator spr, float x, float y, float x_max, float y_max) {
        float dir_x = x_max - x;
        // Stretch is the horizontal distance measured in sprite widths, minus one: a distance of
        // 300 with speed 100 gives 2. The vertical distance only affects the angle.
        float scale_x = java.lang.Math.abs(dir_x) / speed - 1.0f;
        float dir_y = y_max - y;
        float angle = (float)java.lang.Math.atan2(dir_y, dir_x);

        spr.scaleX = scale_x;
        spr.scaleY = 1.0f;
        spr.setRotation(angle);
        spr.x = x;
        spr.y = y;
        // Bounds are captured only after scale, rotation and position are all set.
        spr.captureBounds();
    };


    @Override
    public final void readDatum(DataReader in) {
        data = new ReadableFrame();
        data.readDatum(in);

        // Four presence bits shifted up by one, so input bit 0 gates trailId, bit 1 beamId, bit 2
        // hitChance and bit 3 spread. Input 0b0101 becomes 0b1010 and reads trailId and hitChance.
        // The reads below follow a fixed stream order.
        int flags = in.readBits(4);
        flags <<= 1;
        soundId = (short)in.readShort(); 
        RenderUtils.framesToTicksAlt(in.readByte());
        spriteId = (short)in.readShort(); 
        if (((flags >> 1) & 1) != 0)
            trailId = (short)in.readShort();
        if (((flags >> 2) & 1) != 0)
            beamId = (short)in.readShort();
        if (((flags >> 3) & 1) != 0)
            hitChance = (short)in.readByte();
        if (((flags >> 4) & 1) != 0)
            spread = (short)in.readByte();
    }

    @Override
    public final void onShow() {
        // owner comes from target and target2 from source; onHide casts source again for the hit
        // roll.
        owner = (Unit2)target;
        target2 = (Unit2)source;
        applyState(bodyPath, spriteId);
        applyState(nosePath, spriteId);
        {
            // loadBounds fills the shared Figure.worldBox, which the next line reads.
            Figure.figures[spriteId].loadBounds();
            this.speed = Figure.worldBox.right - Figure.worldBox.left;
        }
        // The arena's loop flag value becomes the trail's horizontal scale and is also passed to
        // BurstEffect.create.
        int type = owner.arena.loopFlagValue;
        if (trailId != -1) {
            applyState(trailPath, trailId);
            trailPath.scaleX = type;
            trailPath.scaleY = 1.0f;
        }
        if (beamId != -1) {
            beam = BurstEffect.create(beamId, accelX, accelY, type, 48, 0, 0);
            GameScreen.current.insert(beam);
        }
        loop = startLoopingSound(velocityX, soundId);
        // Both sprites aim along a horizontal line to x = 1100, so their angle is 0 or π and only
        // the stretch varies.
        setTrajectory(bodyPath, velocityX, velocityY, 1100f, velocityY);
        setTrajectory(nosePath, accelX, accelY, 1100f, accelY);
        if (trailId != -1) {
            trailPath.x = velocityX;
            trailPath.y = velocityY;
            trailPath.captureBounds();
        }
        if (beamId != -1) {
            ParticleEffect p = beam.motion;
            p.x = accelX;
            p.y = accelY;
            p.updateBounds();
        }
    }

    @Override
    public final void stop() {
        // loop is null whenever startLoopingSound declined to create an instance.
        if (loop != null) {
            loop.stop(-30.0f, 792);
        }
    }

    @Override
    public final void onUpdate() {
        GameScreen.addSprite(bodyPath);
        GameScreen.addSprite(nosePath);
        if (trailId != -1) GameScreen.addSprite(trailPath);
    }

    @Override
    public final void setup(PoolableObject from) {
        // Definition fields are copied, and data is shared by reference with the source object.
        reset();
        ArrowShot a = (ArrowShot)from;
        data = a.data;
        soundId = a.soundId;
        spriteId = a.spriteId;
        trailId = a.trailId;
        beamId = a.beamId;
        hitChance = a.hitChance;
        spread = a.spread;
        copyFrom(a);
    }

    @Override
    public final void onHide() {
        // Once the owner stops attacking, the beam motion is made non-relative and a roll below
        // hitChance raises the source unit's burn by spread. The shot then removes itself from the
        // current screen.
        if (!owner.isAttacking()) {
            if (beamId != -1)
                beam.motion.relative = false;
            int chance = hitChance;
            int v = RuntimeBase.randomBelow(99);
            if (v < chance) {
                Unit2 u = (Unit2)source;
                float s = spread;
                float alt = u.burn;
                float v2 = RuntimeBase.clampFloat(alt + s, 0.0f, u.maxBurn);
                u.setAltitude(alt, v2);
            }
            GameScreen.current.remove(this);
        }
        else {
            bodyPath.advance();
            nosePath.advance();
            trailPath.advance();
            // Step per tick is timeStep × speedScale × gain; for example 0.02 × 1 × 2 gives 0.04.
            // It is passed to target2 with the definition flags.
            float dt = CollisionSpace.timeStep * speedScale;
            dt *= data.gain;
            target2.onUpdate(dt, data.flags);
            target2.timer = CollisionSpace.now;
        }
    }
}
