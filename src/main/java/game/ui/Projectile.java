/*
 * Moves a shot along a time-based ballistic path and resolves what it hits. onShow seeds the
 * position from velocityX/velocityY and sets the animator heading. Each onHide call then
 * recomputes the position from the age (CollisionSpace.now minus sortKey), detonates once
 * lifeTicks has passed, and removes the shot when it leaves the play area. onAttach clips the last
 * step against a target's contours and deals damage, while onUpdate drains energy when the shot
 * itself is struck. Definition fields come from readDatum and setup copies them into pooled
 * instances; each removal path here leaves energy at zero.
 */
package game.ui;

import app.levels.FadingEffect;
import app.levels.SpriteAnimator;
import geom.Polygon;
import geom.Vector2;
import mojo.DataReader;
import mojo.PoolableObject;

// Projectile, trail, impact, and bullet-style presenter/runtime depending on elapsed-time kinematics.
public class Projectile extends Actor {
    /**
     * Template instance that copyObject hands to PoolableObject.obtainWith; createNew supplies the
     * fresh instances behind it.
     */
    public static final Projectile PROTOTYPE = new Projectile();
    public short padding;
    public short tailLength;
    public boolean alignRotation = true;
    public short impactFlags;
    public float energy;
    public short spin;
    /**
     * -1 means detonate spawns no follow-up sprite; any other value indexes PoolableObject.pool.
     */
    public short effectIndex = -1;
    public ReadableFrame bodySprite;
    public ReadableFrame auraSprite;
    public EffectDef startAnim;
    public EffectDef endAnim;
    public EffectDef hitAnim;
    /**
     * Current position. onShow seeds it from velocityX/velocityY and onHide recomputes it every
     * frame, while detonate and onAttach may move it to the impact point.
     */
    public float posX2;
    public float posY2;
    /**
     * Displacement of the most recent step. Subtracting it from posX2/posY2 rebuilds the previous
     * position for the swept segment in onAttach, createTextStyle and onTick.
     */
    public float moveX;
    public float moveY;
    public final SpriteAnimator motion = new SpriteAnimator();
    /**
     * Reused contour returned by createTextStyle; its arrays are reallocated only when too small,
     * so callers get the same object on every call.
     */
    public final Polygon bounds = new Polygon();

    /**
     * Reads one effect definition from the stream, then fixes its particle and sprite settings to
     * the constants given here, so those values never come from the data.
     */
    public static EffectDef readAnimation(DataReader buf) {
        EffectDef anim = new EffectDef();
        anim.readFields(buf);
        anim.setParticles(34, 1);
        anim.setSprites(48, 0);
        return anim;
    }

    /**
     * Resolves the end of the shot's life. It returns false, leaving the shot alive, only on the
     * miss branch. Otherwise it applies damage, plays hitAnim, optionally spawns the effect sprite
     * and removes itself, returning true so onHide stops processing this frame.
     */
    public boolean detonate() {
        GameScreen env;
        if (this.source instanceof Unit2) {
            Unit2 owner;
            // With stateFlags bit 2 set the shot counts as a miss. The first call sets bit 8 and
            // drops a copy of the screen's missEffect at accelX/accelY; later calls only return
            // false, so the overlay appears once.
            if ((this.stateFlags & 2) != 0) {
                if ((this.stateFlags & 8) == 0) {
                    this.stateFlags |= 8;
                    env = GameScreen.current;
                    float cx = this.accelX;
                    float cy = this.accelY;
                    FadingEffect tpl = env.missEffect;
                    FadingEffect overlay = (FadingEffect)tpl.obtain();
                    overlay.fallSpeed = tpl.fallSpeed;
                    overlay.sprite.alignment = 64;
                    overlay.sprite.left = tpl.sprite.left;
                    overlay.sprite.right = tpl.sprite.right;
                    overlay.sprite.canvas = tpl.sprite.canvas;
                    overlay.fadeStart = CollisionSpace.now + 3960;
                    // Subtracting half the canvas width centres the overlay horizontally on the
                    // impact x.
                    overlay.sprite.x = cx - overlay.sprite.canvas.getWidth() / 2;
                    overlay.sprite.y = cy;
                    overlay.sprite.updateBounds();
                    env.insert(overlay);
                }
                return false;
            }
            // Hit branch: the position snaps to accelX/accelY before the effects, so hitAnim and
            // the follow-up sprite appear at the impact point; auraSprite, when present, is also
            // applied to neighbours through hitNeighbors.
            owner = (Unit2)this.source;
            this.posX2 = this.accelX;
            this.posY2 = this.accelY;
            owner.applyHit(this.bodySprite, this.speedScale);
            if (this.auraSprite != null) {
                owner.hitNeighbors(this.auraSprite, this.speedScale);
            }
        }
        this.applyAnim(this.hitAnim);
        if (this.effectIndex != -1) {
            ShotSprite sprite = (ShotSprite)PoolableObject.pool[this.effectIndex].copyObject();
            sprite.owner = this.getSprite();
            sprite.posX = this.posX2;
            sprite.posY = this.posY2;
            // The spawned sprite takes the upper 16 bits of this shot's layer and keeps its own
            // lower 16; for example 0x00030010 and 0x00070002 give 0x00030002.
            sprite.layer = (this.layer >> 16 & 0xFFFF) << 16 | sprite.layer & 0xFFFF;
            GameScreen.current.insert(sprite);
        }
        // Zero energy makes onUpdate return early, so a shot already removed ignores further hits.
        this.energy = 0.0f;
        GameScreen.current.remove(this);
        return true;
    }

    public void showEndAnim() {
        this.applyAnim(this.endAnim);
    }

    public final void applyAnim(EffectDef anim) {
        // This is the only place the playback direction for startAnim, endAnim and hitAnim is
        // chosen.
        float dir = this.posX2 < 1100.0f ? 1.0f : -1.0f;
        EffectDef.play(anim, this.posX2, this.posY2, dir);
    }

    @Override
    public void setup(PoolableObject other) {
        // reset runs first so nothing from the pooled instance's previous use survives. The
        // definition fields are then shared by reference with other, and copyFrom finishes with
        // the base-class fields.
        this.reset();
        Projectile o = (Projectile)other;
        this.padding = o.padding;
        this.tailLength = o.tailLength;
        this.alignRotation = o.alignRotation;
        this.impactFlags = o.impactFlags;
        this.energy = o.energy;
        this.spin = o.spin;
        this.effectIndex = o.effectIndex;
        this.bodySprite = o.bodySprite;
        this.auraSprite = o.auraSprite;
        this.startAnim = o.startAnim;
        this.endAnim = o.endAnim;
        this.hitAnim = o.hitAnim;
        this.copyFrom(o);
    }

    @Override
    public PoolableObject copyObject() {
        return PoolableObject.obtainWith(PROTOTYPE, this);
    }

    @Override
    public PoolableObject createNew() {
        return new Projectile();
    }

    @Override
    public final int getWidth() {
        // posX scaled by CollisionSpace.timeStep gives the same per-step length that
        // createTextStyle adds to tailLength for padded shots.
        return (int)(CollisionSpace.timeStep * this.posX);
    }

    /**
     * Called when the shot touches a target widget. It sweeps the segment from the previous
     * position to the current one and clips it at the first crossing of any target contour. It
     * then deals speedScale times the body gain to the target, plays endAnim and removes the shot.
     */
    @Override
    public final void onAttach(Widget projected) {
        AbstractPanel target = (AbstractPanel)projected;
        float startX = this.posX2 - this.moveX;
        float startY = this.posY2 - this.moveY;
        float endX = this.posX2;
        float endY = this.posY2;
        float hit = 1.0f;
        // clip the last movement step against the target's polygon outlines
        Polygon poly = target.getTextStyle();
        // Each counts entry packs the vertex count in its top 8 bits and the vertex offset in its
        // low 24. Vertices start four floats after the offset, past the min/max box that
        // createTextStyle also writes first. With no contours, hit stays 1 and the position is
        // left unchanged.
        if (poly.count != 0) {
            hit = Float.MAX_VALUE;
            for (int c = 0; c < poly.count; ++c) {
                float hit2;
                int cc = poly.counts[c];
                int n2 = cc >> 24 & 0xFF;
                int o2 = cc & 0xFFFFFF;
                // A start point already inside a contour gives hit 0, pulling the shot back to
                // where the step began.
                if (Polygon.containsPoint(poly.vertices, o2 + 4, n2, startX, startY)) {
                    hit2 = 0.0f;
                } else {
                    float px = poly.vertices[o2 + 4];
                    float py = poly.vertices[o2 + 5];
                    hit2 = Float.MAX_VALUE;
                    for (int i = 1; i < n2; ++i) {
                        float x2 = poly.vertices[o2 + 6];
                        float y2 = poly.vertices[o2 + 7];
                        o2 += 2;
                        float u1 = endX - startX;
                        float v1 = endY - startY;
                        float u2 = x2 - px;
                        float v2 = y2 - py;
                        float ax = startX - px;
                        float ay = startY - py;
                        // Segment intersection: edgeT is the parameter along the movement (0 at
                        // the start, 1 at the end) and s the parameter along the edge, and both
                        // must lie in [0, 1]. Near-parallel edges, with |denom| under 0.001, never
                        // count as crossings.
                        float denom = u1 * v2 - v1 * u2;
                        float t = Float.MAX_VALUE;
                        if (!(Math.abs(denom) < 0.001f)) {
                            float edgeT = (u2 * ay - v2 * ax) / denom;
                            if (!(edgeT < 0.0f | edgeT > 1.0f)) {
                                float s = (u1 * ay - v1 * ax) / denom;
                                if (!(s < 0.0f | s > 1.0f)) {
                                    t = edgeT;
                                }
                            }
                        }
                        hit2 = Math.min(t, hit2);
                        px = x2;
                        py = y2;
                    }
                }
                hit = Math.min(hit2, hit);
            }
        }
        // If no edge was crossed, hit stays at Float.MAX_VALUE and nothing moves. Example: start x
        // 100, end x 140 and hit 0.25 give posX2 110.
        if (hit < 1.0f) {
            this.posX2 = startX + (this.posX2 - startX) * hit;
            this.posY2 = startY + (this.posY2 - startY) * hit;
        }
        ReadableFrame s = this.bodySprite;
        target.onUpdate(this.speedScale * s.gain, s.flags);
        this.applyAnim(this.endAnim);
        this.energy = 0.0f;
        GameScreen.current.remove(this);
    }

    @Override
    public final void onUpdate() {
        GameScreen.addSprite(this.motion);
    }

    @Override
    public void onShow() {
        // Energy is scaled by stat 35 of the owning sprite, visibility follows the low 16 layer
        // bits, and timer -1 clears the same-tick record that onUpdate checks.
        this.energy *= this.getSprite().stats[35];
        this.visible = (this.layer & 65535) != 0;
        this.timer = -1;
        this.posX2 = this.velocityX;
        this.posY2 = this.velocityY;
        // Seeds the previous-step displacement with one timeStep of launch velocity, so the swept
        // segment used by onAttach and the bounds builders already has length on the first frame.
        this.moveX = CollisionSpace.timeStep * this.scaleX;
        this.moveY = CollisionSpace.timeStep * this.scaleY;
        this.motion.type = 34;
        this.motion.x = this.posX2;
        this.motion.y = this.posY2;
        // With alignRotation off the animator keeps the identity rotation (cosine 1, sine 0), and
        // onHide never changes it either.
        if (this.alignRotation) {
            this.motion.setRotation((float)Math.atan2(this.scaleY, this.scaleX));
        } else {
            this.motion.cosine = 1.0f;
            this.motion.sine = 0.0f;
        }
        this.motion.playSequenceFor(this.spin, 0);
        this.motion.captureBounds();
        this.applyAnim(this.startAnim);
    }

    /**
     * Per-frame update: advances the animation, handles expiry, recomputes the ballistic position
     * from age, refreshes bounds and removes the shot once it leaves the play area.
     */
    @Override
    public void onHide() {
        int age2;
        int nextFlags;
        SpriteAnimator anim = this.motion;
        anim.advance();
        int age = CollisionSpace.now - this.sortKey;
        // If detonate returns false (a miss), the shot keeps flying past lifeTicks and detonate is
        // called again on every later frame.
        if (age >= this.lifeTicks && this.detonate()) {
            return;
        }
        // With stateFlags bit 4 set, reaching maxLifeTicks clears the bit once and shifts sortKey
        // by lifeTicks minus twice maxLifeTicks, keeping age equal to now minus sortKey. Example:
        // lifeTicks 100 and maxLifeTicks 60 give age2 -20, so sortKey rises by 20 and age drops
        // from 60 to 40.
        if ((this.stateFlags & 4) != 0 && age >= this.maxLifeTicks) {
            nextFlags = this.stateFlags & -5;
            age2 = this.lifeTicks - this.maxLifeTicks * 2;
            this.stateFlags = nextFlags;
            this.sortKey -= age2;
            age += age2;
        }
        // Position is start plus velocity times t plus half of posY times t squared, with t = age
        // / 7920. Example: age 3960 gives t 0.5, so x is velocityX + 0.5*scaleX and y is velocityY
        // + 0.5*scaleY + 0.125*posY.
        float seconds = (float)age / 7920.0f;
        float cx = this.velocityX + this.scaleX * seconds;
        float cy = this.velocityY + this.scaleY * seconds + 0.5f * this.posY * seconds * seconds;
        this.moveX = cx - this.posX2;
        this.moveY = cy - this.posY2;
        this.posX2 = cx;
        this.posY2 = cy;
        anim.x = this.posX2;
        anim.y = this.posY2;
        // Only shots with positive posY re-aim to their direction of travel; the others keep the
        // heading set in onShow.
        if (this.alignRotation && this.posY > 0.0f) {
            anim.setRotation((float)Math.atan2(this.moveY, this.moveX));
        }
        anim.captureBounds();
        if (this.visible) {
            this.onTick();
        }
        // When posY is 0 the region stops 32 above GameScreen.topCameraY; otherwise that side is
        // unbounded. The shot is removed once its animator bounds no longer meet the region
        // spanning x 0 to 2200.
        float topBound = this.posY == 0.0f ? GameScreen.topCameraY - 32.0f : -Float.MAX_VALUE;
        if (!anim.intersects(0.0f, topBound, 2200.0f, 0.0f)) {
            this.energy = 0.0f;
            GameScreen.current.remove(this);
        }
    }

    /**
     * Builds a single-contour collision shape in the packed layout that onAttach reads: a
     * four-float min/max box, then the vertices. The tail point is the previous position moved
     * back a further tailLength along the heading.
     */
    @Override
    public final Polygon createTextStyle() {
        float cx = this.motion.cosine;
        float cy = this.motion.sine;
        if (this.padding == 0) {
            float x1 = this.posX2 - this.moveX - this.tailLength * cx;
            float y1 = this.posY2 - this.moveY - (float)this.tailLength * cy;
            if (this.bounds.counts == null || this.bounds.counts.length < 1) {
                this.bounds.counts = new int[1];
            }
            int[] counts = this.bounds.counts;
            if (this.bounds.vertices == null || this.bounds.vertices.length < 8) {
                this.bounds.vertices = new float[8];
            }
            float[] vertices = this.bounds.vertices;
            int offset = 0;
            this.bounds.count = 1;
            // 2 << 24 means two vertices at offset 0, so an unpadded shot collides as a bare
            // segment from tail to head.
            counts[offset] = 33554432;
            int offset2 = 0;
            vertices[offset2] = Math.min(x1, this.posX2);
            vertices[++offset2] = Math.min(y1, this.posY2);
            vertices[++offset2] = Math.max(x1, this.posX2);
            vertices[++offset2] = Math.max(y1, this.posY2);
            vertices[++offset2] = x1;
            vertices[++offset2] = y1;
            vertices[++offset2] = this.posX2;
            vertices[++offset2] = this.posY2;
        } else {
            // Padded shots become a rectangle. (sx, sy) is the heading turned a quarter turn, and
            // the near corner is shifted back by padding along it. hw sets the length along the
            // heading and hh, twice padding, the width.
            float sx = -cy;
            float sy = cx;
            float hw = (float)this.tailLength + CollisionSpace.timeStep * this.posX;
            float hh = this.padding * 2;
            float x1 = this.posX2 - this.moveX - this.tailLength * cx - this.padding * sx;
            float y1 = this.posY2 - this.moveY - this.tailLength * cy - (float)this.padding * sy;
            if (this.bounds.counts == null || this.bounds.counts.length < 1) {
                this.bounds.counts = new int[1];
            }
            int[] counts = this.bounds.counts;
            if (this.bounds.vertices == null || this.bounds.vertices.length < 14) {
                this.bounds.vertices = new float[14];
            }
            float[] vertices = this.bounds.vertices;
            int offset = 0;
            this.bounds.count = 1;
            // 5 << 24 means five vertices at offset 0: the four corners plus the first corner
            // repeated to close the outline.
            counts[offset] = 83886080;
            float x2 = x1 + hw * cx;
            float y2 = y1 + hw * cy;
            float x3 = x2 + hh * sx;
            float y3 = y2 + hh * sy;
            float x4 = x1 + hh * sx;
            float y4 = y1 + hh * sy;
            int offset2 = 0;
            vertices[offset2] = Math.min(Math.min(Math.min(x1, x2), x3), x4);
            vertices[++offset2] = Math.min(Math.min(Math.min(y1, y2), y3), y4);
            vertices[++offset2] = Math.max(Math.max(Math.max(x1, x2), x3), x4);
            vertices[++offset2] = Math.max(Math.max(Math.max(y1, y2), y3), y4);
            vertices[++offset2] = x1;
            vertices[++offset2] = y1;
            vertices[++offset2] = x2;
            vertices[++offset2] = y2;
            vertices[++offset2] = x3;
            vertices[++offset2] = y3;
            vertices[++offset2] = x4;
            vertices[++offset2] = y4;
            vertices[++offset2] = x1;
            vertices[++offset2] = y1;
        }
        return this.bounds;
    }

    @Override
    public void readDatum(DataReader buf) {
        // The four header bits are shifted left once, so bits 1 to 4 of f2 flag padding,
        // tailLength, alignRotation and effectIndex in that order. Reads must follow the stream
        // order exactly. Absent optional fields keep their current values, and auraSprite,
        // startAnim, endAnim and hitAnim each follow their own presence bit.
        int f2 = buf.readBits(4) << 1;
        if ((f2 >> 1 & 1) != 0) {
            this.padding = (short)buf.readShort();
        }
        if ((f2 >> 2 & 1) != 0) {
            this.tailLength = (short)buf.readShort();
        }
        if ((f2 >> 3 & 1) != 0) {
            this.alignRotation = buf.readBoolean();
        }
        // impactFlags is not read from the stream; every definition starts with 64.
        this.impactFlags = 64;
        this.energy = buf.readShort();
        this.spin = (short)buf.readShort();
        if ((f2 >> 4 & 1) != 0) {
            this.effectIndex = (short)buf.readShort();
        }
        this.bodySprite = new ReadableFrame();
        this.bodySprite.readDatum(buf);
        if (buf.readBit()) {
            this.auraSprite = new ReadableFrame();
            this.auraSprite.readDatum(buf);
        }
        if (buf.readBit()) {
            this.startAnim = Projectile.readAnimation(buf);
        }
        if (buf.readBit()) {
            this.endAnim = Projectile.readAnimation(buf);
        }
        if (buf.readBit()) {
            this.hitAnim = Projectile.readAnimation(buf);
        }
    }

    /**
     * Sets the axis-aligned box of the swept tail-to-head segment, widened by padding on every
     * side for padded shots.
     */
    @Override
    public final void onTick() {
        float cx = this.motion.cosine;
        float cy = this.motion.sine;
        if (this.padding == 0) {
            float x1 = this.posX2 - this.moveX - (float)this.tailLength * cx;
            float y1 = this.posY2 - this.moveY - (float)this.tailLength * cy;
            this.setBounds(Math.min(x1, this.posX2), Math.min(y1, this.posY2), Math.max(x1, this.posX2), Math.max(y1, this.posY2));
        } else {
            float x1 = this.posX2 - this.moveX - (float)this.tailLength * cx;
            float y1 = this.posY2 - this.moveY - (float)this.tailLength * cy;
            float minX = Math.min(x1, this.posX2);
            float minY = Math.min(y1, this.posY2);
            float maxX = Math.max(x1, this.posX2);
            float maxY = Math.max(y1, this.posY2);
            this.setBounds(minX - (float)this.padding, minY - (float)this.padding, maxX + (float)this.padding, maxY + (float)this.padding);
        }
    }

    /**
     * Absorbs an incoming hit. The damage from ModifierTable.scaleByFlags is subtracted from
     * energy and clamped at 0; at 0 the shot plays endAnim and is removed. A shot whose energy is
     * already 0 or below ignores the hit.
     */
    @Override
    public final void onUpdate(float scale, int flags) {
        float dmg;
        if (this.energy <= 0.0f) {
            return;
        }
        int oldFlags = this.impactFlags;
        // A second hit within the same CollisionSpace.now tick adds flag 512 to the flags used for
        // scaling.
        if (CollisionSpace.now == this.timer) {
            oldFlags |= 512;
        }
        this.timer = CollisionSpace.now;
        this.energy = Math.max(this.energy - (dmg = ModifierTable.scaleByFlags(scale, flags, oldFlags)), 0.0f);
        if (this.energy == 0.0f) {
            this.showEndAnim();
            GameScreen.current.remove(this);
        }
    }

    /**
     * Returns the shared AbstractPanel.placeholderA filled with the current position; the next
     * call here or in boundsAt overwrites it, so callers must read it straight away.
     */
    @Override
    public final Vector2 getBounds() {
        Vector2 p = AbstractPanel.placeholderA;
        p.x = this.posX2;
        p.y = this.posY2;
        return p;
    }

    /**
     * Predicts the position when the shot reaches targetX, using onHide's formula with t advanced
     * by dt. It returns null for near-zero horizontal speed or a target behind the shot. Example:
     * posX2 500, targetX 800 and scaleX 600 give dt 0.5.
     */
    @Override
    public Vector2 boundsAt(float targetX) {
        if (Math.abs(this.scaleX) < 1.0E-6f) {
            return null;
        }
        float dt = (targetX - this.posX2) / this.scaleX;
        if (dt < 0.0f) {
            return null;
        }
        float seconds = (float)(CollisionSpace.now - this.sortKey) / 7920.0f + dt;
        float cx = this.velocityX + this.scaleX * seconds;
        float cy = this.velocityY + this.scaleY * seconds + this.posY * 0.5f * seconds * seconds;
        Vector2 p = AbstractPanel.placeholderA;
        p.x = cx;
        p.y = cy;
        return p;
    }

    /**
     * Returns the current velocity in the shared placeholderB: horizontal speed is constant, and
     * vertical speed grows by posY per unit of t.
     */
    @Override
    public Vector2 getHitArea() {
        Vector2 p = AbstractPanel.placeholderB;
        float seconds = (float)(CollisionSpace.now - this.sortKey) / 7920.0f;
        p.x = this.scaleX;
        p.y = this.scaleY + this.posY * seconds;
        return p;
    }

    /**
     * Uses the same dt as boundsAt, with Float.MAX_VALUE in place of null when targetX cannot be
     * reached.
     */
    @Override
    public float distanceTo(float targetX) {
        if (Math.abs(this.scaleX) < 1.0E-6f) {
            return Float.MAX_VALUE;
        }
        float dt = (targetX - this.posX2) / this.scaleX;
        if (dt < 0.0f) {
            return Float.MAX_VALUE;
        }
        return dt;
    }
}
