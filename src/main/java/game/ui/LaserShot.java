/*
 * Keeps a beam sprite stretched from a shooter unit's muzzle to its target on every tick.
 * readDatum reads a sound, a beam sprite and optional trail and hit sprites, and setup copies them
 * into a pooled instance. onShow resolves the tower, takes the beam sprite's width as range,
 * starts a looping sound and places the sprites through updateBeam. onHide advances the
 * animations, recomputes the geometry and, while the source is sorted, passes it a gain-scaled
 * step. range must be set before updateBeam runs, because the beam length is divided by it.
 */
package game.ui;

import game.RenderUtils;
import geom.AffineTransform;
import geom.Vector2;
import app.levels.SpriteAnimator;
import mojo.DataReader;
import mojo.PoolableObject;
import mojo.SoundInstance;
import app.render.Figure;

public final class LaserShot extends Actor {
    public static final LaserShot laserPrototype = new LaserShot();

    public ReadableFrame data;
    public SoundInstance laserSound;
    public ShooterUnit tower;
    public float range;
    public final SpriteAnimator beamPath;
    public short spriteId;
    public final SpriteAnimator targetPath;
    public final SpriteAnimator trailPath;
    public short trailId;
    public short hitId;
    public short soundId;

    {
        beamPath = new SpriteAnimator();
        trailId = -1;
        hitId = -1;
        trailPath = new SpriteAnimator();
        targetPath = new SpriteAnimator();
    }

    @Override
    public final PoolableObject copyObject() {
        return obtainWith(laserPrototype, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new LaserShot();
    }

    /**
     * Reads the muzzle offset from entries 5 and 6 of the tower's current pattern and maps it into
     * world space through the tail trail's affine transform. It then places the beam, trail and
     * impact sprites between that point and the source's bounds position.
     */
    public final void updateBeam() {
        short[] points = tower.currentPattern.entries;
        float p_x = points[5];
        float p_y = points[6];

        AffineTransform t = tower.tailTrail.getTransform();

        // transform the muzzle point into world coordinates
        float x = t.m00 * p_x;
        // Standard affine mapping: x' = m00·px + m01·py + m02, with the same form for y'.
        x += t.m01 * p_y;
        x += t.m02;
        float y = t.m10 * p_x;
        y += t.m11 * p_y;
        y += t.m12;

        // placeholderB is a shared static vector, so the muzzle position it holds lasts only until
        // something else writes it.
        Vector2 laserMuzzle = AbstractPanel.placeholderB;
        laserMuzzle.x = x;
        laserMuzzle.y = y;
        Vector2 targetPos = source.getBounds();
        float x_target = targetPos.x;
        float y_target = targetPos.y;

        // beam sprite, stretched from the muzzle to the target
        {
            float dx = x_target - x;
            float dy = y_target - y;
            // Stretch is the muzzle-to-target distance in beam widths: dx 120 and dy 160 give 200,
            // and with range 100 the sprite is drawn at twice its width.
            float scale_x = (float)java.lang.Math.sqrt(dx * dx + dy * dy);
            scale_x /= range;

            float angle = (float)java.lang.Math.atan2(dy, dx);
            SpriteAnimator a = beamPath;
            a.scaleX = scale_x;
            a.scaleY = 1.0f;
            a.setRotation(angle);
            a.x = x;
            a.y = y;
            a.captureBounds();
        }

        // trail sprite at the muzzle
        if (trailId != -1) {
            SpriteAnimator a = trailPath;
            a.x = x;
            a.y = y;
            a.captureBounds();
        }

        // impact sprite
        if (hitId != -1) {
            SpriteAnimator a = targetPath;
            a.x = x_target;
            a.y = y_target;
            a.captureBounds();
        }
    }

    @Override
    public final void readDatum(DataReader in) {
        this.data = new ReadableFrame();
        data.readDatum(in);

        soundId = (short)in.readShort(); 
        RenderUtils.framesToTicksAlt(in.readByte());
        this.spriteId = (short)in.readShort(); 
        // Each optional sprite id follows its own presence bit; an absent one keeps -1 and is
        // never drawn.
        if (in.readBit()) {
            this.trailId = (short)in.readShort();
        }
        if (in.readBit()) {
            this.hitId = (short)in.readShort();
        }
    }

    @Override
    public final void onUpdate() {
        GameScreen.addSprite(beamPath);
        if (trailId != -1) GameScreen.addSprite(trailPath);
        if (hitId != -1) GameScreen.addSprite(targetPath);
    }

    @Override
    public final void stop() {
        if (laserSound != null) {
            laserSound.stop(-30.0f, 792);
        }
    }

    @Override
    public final void setup(PoolableObject from) {
        // Copies the definition ids, sharing data by reference; tower and range are filled later
        // in onShow.
        reset();
        LaserShot l = (LaserShot)from;
        data = l.data;
        soundId = l.soundId;
        spriteId = l.spriteId;
        trailId = l.trailId;
        hitId = l.hitId;
        copyFrom(l);
    }

    @Override
    public final void onShow() {
        this.tower = (ShooterUnit)target;

        // beam path
        applyState(beamPath, spriteId);
        {
            // loadBounds fills the shared Figure.worldBox read on the next line.
            Figure.figures[spriteId].loadBounds();
            this.range = Figure.worldBox.right - Figure.worldBox.left;
        }

        if (trailId != -1) applyState(trailPath, trailId);
        if (hitId != -1) applyState(targetPath, hitId);
        // Reuses the projectile's sound helper, panned by velocityX; it may return null, which
        // stop checks.
        laserSound = ArrowShot.startLoopingSound(velocityX, soundId);
        updateBeam();
    }

    @Override
    public final void onHide() {
        // Animations advance before updateBeam, so the sprites follow the tower and target as they
        // move.
        beamPath.advance();
        trailPath.advance();
        targetPath.advance();
        updateBeam();

        AbstractPanel src = source;
        // The source only gets its step when it is non-null and sorted; the beam still redraws
        // either way.
        if (src != null && src.isSorted()) {
            float dt = CollisionSpace.timeStep * speedScale;
            dt *= data.gain;
            src.onUpdate(dt, data.flags);
            src.timer = CollisionSpace.now;
        }
    }
}
