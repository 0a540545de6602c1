/*
 * Flies a projectile along a ballistic arc from a start point to an aim point, turning its
 * velocity toward a look-ahead point on that arc at a limited rate. It then detonates, or, when
 * the aim point is within half a screen width, homes on it directly. The `state` field drives each
 * tick in `onHide`: 1 waits out the launch delay, 2 follows the arc, 3 homes directly and 4 waits
 * until the sprite leaves a fixed region before removing the missile. `onShow` must run first,
 * since it sets the state, the arc velocity and the optional trail that `moveStep` keeps aligned
 * with the sprite.
 */
package game.ui;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import app.levels.SpriteAnimator;
import app.runtime.RuntimeBase;
import game.RenderUtils;
import geom.Vector2;
import mojo.DataReader;
import mojo.PoolableObject;

public class HomingMissile
  extends Projectile
{
  public static final HomingMissile PROTOTYPE = new HomingMissile();

  public short launchDelay;
  /**
   * Maximum turn in radians per unit of `CollisionSpace.timeStep`; `steerToward` multiplies the
   * two, so PI with a step of 0.1 allows about 0.314 radians per tick.
   */
  public float turnLimit = (float) PI;
  public short acceleration;
  /**
   * Launch angle in degrees; only a positive value is used, and -1 or 0 makes `computeVelocity`
   * launch along the current velocity.
   */
  public short heading = -1;
  public short wobbleAmplitude;
  public float wobbleRate;
  /**
   * Effect id for the trail, or -1 for no trail.
   */
  public short trailEffect = -1;

  /**
   * 1 launching, 2 on the arc, 3 direct homing, 4 detonated.
   */
  public int state;
  public int startTime;
  public float dirX;
  public float dirY;
  public float flightTime;
  /**
   * Set to the launching source in `onShow`, so `advanceWaypoint` can tell which end of the
   * current leg the missile started from.
   */
  public AbstractPanel previousTarget;
  public BurstEffect trail;

  @SuppressWarnings("unqualified-field-access")
  @Override
  public void markDirty()
  {
    // The new leg's start and aim points must be in place before the distance test and
    // `computeVelocity` read them.
    advanceWaypoint();
    float halfW = GameScreen.screenWidth / 2;
    float dist = abs(this.accelX - this.posX2);
    // For example, with a screen 800 wide, an aim point 300 units away horizontally is under 400,
    // so the missile skips the arc and homes directly.
    if (dist < halfW)
      {
        this.state = 3;
        return;
      }
    this.state = 2;
    computeVelocity();
  }

  @SuppressWarnings("unqualified-field-access")
  public final void computeVelocity()
  {
    // Solves the arc from `velocityX/Y` (start) to `accelX/Y` (aim), treating `posY` as the
    // constant vertical acceleration that `onHide` and `boundsAt` also add as 0.5 * posY * t * t.
    float launchAngle;
    if (this.heading > 0)
      launchAngle = -this.heading * 0.017453292f;
    else
      launchAngle = (float) atan2(this.scaleY, this.scaleX);
    float dx = this.accelX - this.velocityX;
    float dyDown = this.accelY - this.velocityY;
    float dir = (this.accelX > this.velocityX) ? 1.0f : -1.0f;
    float horiz = abs(dx);
    // The vertical offset is negated before it is passed to the solver, which receives the
    // horizontal distance and the absolute launch angle.
    float vert = -dyDown;
    float speed = RuntimeBase.solveForDistance(horiz, vert, abs(launchAngle), this.posY);
    this.dirX = dir * speed * (float) cos(launchAngle);
    this.dirY = speed * (float) sin(launchAngle);
    // For example, a horizontal span of 300 at a horizontal speed of 150 gives a flight time of 2,
    // which `onHide` and `boundsAt` scale by the covered fraction.
    this.flightTime = horiz / abs(this.dirX);
  }

  // Each leg swaps which of the target and the previous target is the start and which is the end.
  public final void advanceWaypoint()
  {
    Unit2 target = (Unit2) this.target;
    Unit2 near;
    Unit2 far;
    if (this.source == this.previousTarget)
      {
        far = (Unit2) this.previousTarget;
        near = target;
      }
    else
      {
        near = (Unit2) this.previousTarget;
        far = target;
      }
    // The aim point comes back through the shared `AbstractPanel.placeholderA`, so it is copied at
    // once, before any other call can overwrite it.
    Unit2.randomAimPoint(near, target.activeWeapon);
    float px = AbstractPanel.placeholderA.x;
    float py = AbstractPanel.placeholderA.y;

    float sx = far.centerX;
    float sy = far.baseY;
    // From here on `velocityX/Y` hold the leg's start point and `accelX/Y` its aim point, not a
    // velocity or an acceleration.
    this.source = near;
    this.velocityX = sx;
    this.velocityY = sy;
    this.accelX = px;
    this.accelY = py;
  }

  @SuppressWarnings("unqualified-field-access")
  public final void steerToward(float tx, float ty)
  {
    float dx = tx - this.posX2;
    float dy = ty - this.posY2;
    // The current heading comes from the velocity (`scaleX`, `scaleY`), and the signed difference
    // is clamped so that each tick turns at most `timeStep * turnLimit`.
    float wantAngle = (float) atan2(dy, dx);
    float curAngle = (float) atan2(this.scaleY, this.scaleX);
    float delta = RuntimeBase.angleBetween(curAngle, wantAngle);
    float maxTurn = CollisionSpace.timeStep * this.turnLimit;
    delta = RuntimeBase.clampFloat(delta, -maxTurn, maxTurn);
    curAngle += delta;
    float c = (float) cos(curAngle);
    float s = (float) sin(curAngle);
    // The velocity is rebuilt with magnitude `posX`, so steering changes direction but never
    // speed; the sprite is rotated by the same cosine and sine.
    this.scaleX = c * this.posX;
    this.scaleY = s * this.posX;
    this.motion.cosine = c;
    this.motion.sine = s;
  }

  @SuppressWarnings("unqualified-field-access")
  public final void moveStep()
  {
    float dt = CollisionSpace.timeStep;
    float dx = this.scaleX * dt;
    float dy = this.scaleY * dt;
    // Integrates position by velocity times the time step and keeps the step in `moveX/moveY`,
    // then mirrors the position onto the sprite.
    float newX = this.posX2 += dx;
    float newY = this.posY2 += dy;
    this.moveX = dx;
    this.moveY = dy;
    this.motion.x = newX;
    this.motion.y = newY;
    this.motion.captureBounds();
    if (this.visible) onTick();
    BurstEffect t = this.trail;
    // The trail copies the sprite's rotation and position each step so it stays attached to the
    // missile.
    if (t != null)
      {
        SpriteAnimator m = this.motion;
        t.motion.cosine = m.cosine;
        t.motion.sine = m.sine;
        t.motion.x = m.x;
        t.motion.y = m.y;
        t.motion.updateBounds();
      }
  }

  @SuppressWarnings("unqualified-field-access")
  @Override
  public void setup(PoolableObject other)
  {
    // Copies only the configuration read by `readDatum`; per-flight fields such as `state` and
    // `trail` are set later by `onShow`.
    HomingMissile oob = (HomingMissile) other;
    this.launchDelay = oob.launchDelay;
    this.turnLimit = oob.turnLimit;
    this.acceleration = oob.acceleration;
    this.heading = oob.heading;
    this.wobbleAmplitude = oob.wobbleAmplitude;
    this.wobbleRate = oob.wobbleRate;
    this.trailEffect = oob.trailEffect;
    super.setup(other);
  }

  @Override
  public PoolableObject copyObject()
  {
    // Takes a pooled instance configured from this one, using `PROTOTYPE` as the pool's template.
    return obtainWith(PROTOTYPE, this);
  }

  @Override
  public PoolableObject createNew()
  {
    return new HomingMissile();
  }

  @SuppressWarnings("unqualified-field-access")
  @Override
  public void onShow()
  {
    super.onShow();
    this.state = 1;
    // Recording the launcher here lets `advanceWaypoint` alternate the legs between the target and
    // this unit.
    this.previousTarget = this.source;
    computeVelocity();
    // The random offset shifts `startTime`, which sets the wobble phase, so missiles launched on
    // the same tick do not wobble in step.
    this.startTime = CollisionSpace.now + RuntimeBase.randomBelow(4224);
    if (this.trailEffect != -1)
      {
        // The trail starts rotated to the launch heading and placed at the missile's position.
        float a = (float) atan2(this.scaleY, this.scaleX);
        this.trail = BurstEffect.create(this.trailEffect, this.posX2, this.posY2, 1.0f, 48, 0, 0);
        this.trail.motion.setRotation(a);
        this.trail.motion.setDuration(-1, true);
        GameScreen.current.insert(this.trail);
      }
  }

  @SuppressWarnings("unqualified-field-access")
  @Override
  public void onHide()
  {
    SpriteAnimator m = this.motion;
    m.advance();
    switch (this.state)
    {
      case 1:
        // Moves to the arc once `launchDelay` has passed since `sortKey`.
        if (CollisionSpace.now - this.sortKey >= this.launchDelay) this.state = 2;
        break;
      case 2:
        // `dx` is the horizontal distance covered from the start and the second value is the whole
        // span; for a start x of 100, an aim x of 500 and a current x of 300, the fraction `tt` is
        // 200 / 400 = 0.5.
        float dx = abs(this.posX2 - this.velocityX);
        float dyTotal = abs(this.accelX - this.velocityX);
        if (dx >= dyTotal)
          {
            this.state = 4;
            detonate();
            break;
          }
        float tt = dx / dyTotal;
        // The look-ahead distance is blended from `acceleration` toward 264 as `tt` runs from 0 to
        // 1, then scaled by the missile's speed `posX`.
        float spd = RuntimeBase.lerpFloat(this.acceleration, 264.0f, tt) / 7920.0f;
        // look ahead along the ballistic arc
        float time = (dx + this.posX * spd) * this.flightTime / dyTotal;
        float x = (this.dirX * time) + this.velocityX;
        float y = (this.dirY * time) + this.velocityY;
        y += 0.5f * this.posY * time * time;
        if (this.wobbleRate > 0.0f)
          {
            float phase = RenderUtils.ticksToFramesF(CollisionSpace.now - this.startTime);
            // The wobble shrinks linearly to zero at the aim point and follows a sine of elapsed
            // frames times `wobbleRate`.
            float amp = RuntimeBase.lerpFloat(this.wobbleAmplitude, 0.0f, tt) * (float) sin(phase * this.wobbleRate);
            float tmpX = this.dirX;
            // The arc's tangent at the look-ahead time is (dirX, dirY + posY * time); (-tmpY,
            // tmpX) scaled by `len` is the unit normal.
            float tmpY = this.dirY + this.posY * time;
            float len = 1.0f / (float) sqrt((tmpX * tmpX) + (tmpY * tmpY));
            // offset perpendicular to the arc direction
            x += -tmpY * len * amp;
            y += tmpX * len * amp;
          }
        steerToward(x, y);
        break;
      case 3:
        float ddx = this.posX2 - this.accelX;
        float ddy = this.posY2 - this.accelY;
        // Squared distances are compared to avoid a square root; detonation happens within 16
        // units, which is 256 squared.
        float dist = ddx * ddx + ddy * ddy;
        if (dist < 16.0f * 16.0f)
          {
            this.state = 4;
            detonate();
            break;
          }
        steerToward(this.accelX, this.accelY);
        break;
      case 4:
        // Once detonated, the missile stays until its sprite no longer overlaps the region from x
        // 0 to 2200 above y 0, then it clears `energy` and leaves the screen.
        if (!m.intersects(0.0f, -Float.MAX_VALUE, 2200.0f, 0.0f))
          {
            this.energy = 0.0f;
            GameScreen.current.remove(this);
            return;
          }
        break;
      default:
    }
    // Movement happens only while `isSorted()` holds, after the state logic has updated the
    // velocity.
    if (isSorted()) moveStep();
  }

  @Override
  public final void stop()
  {
    // Only the trail's `relative` flag is cleared; the missile's own state is left unchanged.
    if (this.trail != null) this.trail.motion.relative = false;
  }

  @Override
  public void readDatum(DataReader r)
  {
    super.readDatum(r);
    // `impactFlags` is fixed to 128 for every missile, whatever the base data held.
    this.impactFlags = 128;
    // Reads a 7-bit presence mask shifted left one place, so bits 1 to 7 select the optional
    // fields in the order below; for example, a mask of 0b101 becomes 0b1010 and reads only
    // `launchDelay` and `acceleration`.
    int hw = r.readBits(7) << 1;
    if (((hw >> 1) & 1) != 0) this.launchDelay = (short) RenderUtils.framesToTicksAlt(r.readShort());
    // The raw value is multiplied by 30 and converted from degrees to radians, so 6 gives 180
    // degrees, or PI.
    if (((hw >> 2) & 1) != 0) this.turnLimit = r.readShort() * 30 * 0.017453292f;
    if (((hw >> 3) & 1) != 0) this.acceleration = (short) RenderUtils.framesToTicksAlt(r.readShort());
    if (((hw >> 4) & 1) != 0) this.heading = (short) r.readShort();
    if (((hw >> 5) & 1) != 0) this.wobbleAmplitude = (short) r.readByte();
    if (((hw >> 6) & 1) != 0) this.wobbleRate = r.readByte() * 0.017453292f;
    if (((hw >> 7) & 1) != 0) this.trailEffect = (short) r.readShort();
  }

  @Override
  public final Vector2 boundsAt(float x)
  {
    // Gives the point on the planned arc above horizontal position `x`, only while on the arc and
    // moving horizontally, in the shared `placeholderA` that the next call overwrites.
    if (abs(this.scaleX) < 1e-06f) return null;
    if (this.state != 2) return null;
    float dx = abs(x - this.velocityX);
    float dyTotal = abs(this.accelX - this.velocityX);
    float tt = dx / dyTotal;
    float currentTime = tt * this.flightTime;
    float curY = this.velocityY + (this.dirY * currentTime);
    curY += 0.5f * this.posY * currentTime * currentTime;
    float x1 = this.velocityX + (this.dirX * currentTime);
    AbstractPanel.placeholderA.x = x1;
    AbstractPanel.placeholderA.y = curY;
    return AbstractPanel.placeholderA;
  }

  @SuppressWarnings("unqualified-field-access")
  @Override
  public final Vector2 getHitArea()
  {
    // Returns the current velocity in the shared `placeholderB`.
    AbstractPanel.placeholderB.x = this.scaleX;
    AbstractPanel.placeholderB.y = this.scaleY;
    return AbstractPanel.placeholderB;
  }

  @SuppressWarnings("unqualified-field-access")
  @Override
  public final float distanceTo(float x)
  {
    // Returns the time needed to reach `x` at the current horizontal speed; for example, from x
    // 100 to 300 at speed 50 it returns 4, and a point behind or a near-zero speed gives
    // `Float.MAX_VALUE`.
    if (abs(this.scaleX) < 1e-06f) return Float.MAX_VALUE;
    float dx = x - this.posX2;
    float t = dx / this.scaleX;
    if (t < 0.0f) return Float.MAX_VALUE;
    return t;
  }
}
