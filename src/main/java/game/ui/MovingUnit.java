/*
 * Runs a flying unit as a state machine that onHide advances. beginApproach and resetApproach set
 * up a flight leg from (lastX, lastY) to (targetX, targetY) and choose a state. stepTowardTarget
 * moves the unit along that leg. When the approach ends, the unit either drops the units held in
 * shots or goes to firing, where fireShot spawns a projectile copied from the pool. gaugeParams
 * (indices 15 to 17) and level are read but not assigned here, so they must be set before onHide,
 * updateGauge or onUpdate run. Damage through onUpdate(float, int) drains gaugeValue, and at zero
 * the unit removes itself and everything it carries.
 */
package game.ui;

import app.levels.ProgressBar;
import app.levels.SpriteAnimator;
import app.render.Figure;
import com.android.billingclient.api.w_2;
import game.RenderUtils;
import geom.AffineTransform;
import geom.PiecewiseCurve;
import geom.Polygon;
import geom.Vector2;
import mojo.DataReader;
import mojo.Platform;
import mojo.PoolableObject;
import net.hexage.redcon.MainActivity;
import app.runtime.RuntimeBase;

// A flying unit. It flies to a target cell and there either drops the units it
// carries one by one (mode 0) or fires a shot at the cell, and it leaves by
// flying off the edge of the field.
public final class MovingUnit extends AbstractPanel {

    // Length of the blink started by setActive(true), in ticks.
    public static int blinkPeriod;

    /**
     * Template passed to PoolableObject.obtainWith by copyObject, with this instance as the source
     * whose settings setup copies.
     */
    public static final MovingUnit prototype = new MovingUnit();

    public float hitRadius;
    public short pioType;
    // Full gauge value; getHeight() reports the gauge as a percentage of it.
    public short gaugeMax;

    // Offset of the gauge bar from (posX, posY).
    public short gaugeOffsetX;
    public short gaugeOffsetY;

    // Vertical offset added to posY by getBounds() and boundsAt().
    public short heightOffset;

    // Pool slot of the projectile fired by fireShot().
    public short poolIndex;

    // Delay before the first shot, in ticks.
    public short pauseTicks;
    // Horizontal muzzle offset, mirrored by the flight direction.
    public short lagTicks;
    // Vertical muzzle offset.
    public short spawnTicks;

    // Projectile launch speed (× 30).
    public float launchSpeed;

    // Projectile gravity (× 30 × 30).
    public float gravity;

    /**
     * Looped while a shot is deferred over the unit's own arena.
     */
    public short idleSequence;
    /**
     * Played once the firing animation has stopped, when fireShot returns the unit to idle.
     */
    public short fallSequence;
    /**
     * Started with argument 1 at the moment firing begins.
     */
    public short reactSequence;

    /**
     * On destruction, startPath is played when mode is non-zero and endPath when mode is 0;
     * readDatum fills both the same way.
     */
    public final EffectDef startPath = new EffectDef();
    public final EffectDef endPath = new EffectDef();

    // Animation played after each drop, indexed by the number of units still carried.
    public short[] shotSequences;

    /**
     * Arena this unit belongs to; idle refill and deferred firing compare cell arenas against it,
     * and destruction reports carried units to it.
     */
    public Arena level;

    /**
     * An approach only moves while this unit's isCommanded() is true; its arena's pending missile
     * is cleared when the unit leaves the field.
     */
    public Unit2 pursuitTarget;

    public Unit2 lastTarget;

    // 0 idle, 1 flying, 2 leaving the field, 3 approaching, 4 dropping, 5 firing.
    public int state;

    /**
     * Current position; onHide copies it to both sprites after each state step.
     */
    public float posX;
    public float posY;

    // Displacement applied by the last stepTowardTarget().
    public float stepX;
    public float stepY;

    // +1 when flying right, -1 when flying left.
    public int direction;

    /**
     * 0 drops the carried units at the target; any other value fires a shot instead.
     */
    public int mode;

    /**
     * While true, the second sprite is positioned and drawn and the gauge stays visible.
     */
    public boolean active;

    // Set by the battle screen while its camera follows this unit; Arena restores the view.
    public boolean needsLayout;

    // Flight leg: where it started and where it is heading.
    public float lastX;
    public float lastY;
    public float targetX;
    public float targetY;

    /**
     * Current gauge, kept within 0 and gaugeParams[16]; refilled while idle and reduced by
     * onUpdate(float, int).
     */
    public float gaugeValue;

    // How far past the field edge the unit leaves.
    public float edgeOffset;

    /**
     * startActor is the cell the leg ends above and the landing cell for drops; currentActor is
     * the cell that was asked for, aimed at by shots and given to dropped units as attackCell.
     */
    public Unit2 startActor;
    public Unit2 currentActor;

    /**
     * Tick of the next drop or shot; fireShot sets it to Integer.MAX_VALUE after launching, so
     * each firing launches only once.
     */
    public int nextTick;
    public int traversalTicks;
    /**
     * Set when an approach ends over the unit's own arena in firing mode; a later arrival over
     * another arena fires only if it is set, and clears it.
     */
    public boolean pendingFire;

    // Tick at which the blink started by setActive(true) ends.
    public int activeUntil;

    /**
     * Index 15 is flight speed per unit of timeStep, 16 the gauge maximum, 17 the idle refill
     * rate.
     */
    public float[] gaugeParams;

    // Units still carried, dropped from the top.
    public final w_2 shots = new w_2(4);

    /**
     * Main sprite; advanced, positioned and scaled in onHide and queued for drawing in onUpdate().
     */
    public final SpriteAnimator mover = new SpriteAnimator();

    // Second sprite drawn over the first while the unit is active.
    public final SpriteAnimator moverCopy = new SpriteAnimator();

    /**
     * Reused by createTextStyle, which appends polygons after those already counted.
     */
    public final Polygon vertexBuffer = new Polygon();

    public final ProgressBar gauge = new ProgressBar();

    @Override public PoolableObject createNew() { return new MovingUnit(); }

    /**
     * Returns early when nothing changes, so repeated calls do not restart the blink. Example:
     * blinkPeriod 30 at now 1000 gives activeUntil 1030, and onHide blinks while now ≤ 1030;
     * turning off sets 0, which ends the blink once now is positive.
     */
    public final void setActive(boolean on) {
        if (active == on) return;
        this.active = on;
        this.activeUntil = on ? CollisionSpace.now + blinkPeriod : 0;
        updateGauge();
    }

    // Starts a flight leg to the nearer horizontal edge, a little above the
    // current height; onHide removes the unit when it arrives.
    public final void resetApproach() {
        // State 2 makes onHide step along this leg and remove the unit when it arrives.
        this.state = 2;
        float targetY = this.posY;
        // 1100 is the midpoint of the 0..2200 span: posX 500 exits at -edgeOffset, posX 1500 at
        // 2200 + edgeOffset.
        float exitX = (this.posX < 1100.0f) ? (0.0f - this.edgeOffset) : (2200.0f + this.edgeOffset);
        this.lastX = this.posX;
        this.lastY = targetY;
        this.targetX = exitX;
        this.targetY = targetY - 96.0f;
        // Called while posX is still the start, so the facing compares the exit with the current
        // position.
        this.setTargetX(exitX);
    }

    // Sets the scale sign so the unit faces its flight direction; +X is right.
    public final void setTargetX(float tx) {
        // When the target equals the current x, the previous facing is kept.
        if (tx == this.posX) return;
        int dir = tx > this.posX ? 1 : -1;
        this.direction = dir;
        // scaleY is reset to 1 because the blink in onHide may have left other values.
        this.mover.scaleX = dir;
        this.mover.scaleY = 1.0f;
        this.moverCopy.scaleX = dir;
        this.moverCopy.scaleY = 1.0f;
    }

    public final void updateGauge() {
        // Example: value 30 against maximum 120 gives progress 0.25; the bar is hidden only when
        // full and inactive.
        float maximum = this.gaugeParams[16];
        float progress = this.gaugeValue / maximum;
        this.gauge.setProgress(progress, this.active);
        this.gauge.visible = this.active || gaugeValue < maximum;
    }

    // Moves one frame along the current flight leg, Y following X
    // proportionally. Returns false once the target has been reached.
    public final boolean stepTowardTarget() {
        // delta is the most the unit may move in x this step; speed 120 with timeStep 0.05 allows
        // 6.
        float delta = this.gaugeParams[15] * CollisionSpace.timeStep;
        // Example: posX 100, targetX 110, delta 4 gives x 104.
        float dx = RuntimeBase.clampFloat(targetX - posX, -delta, delta);
        float x = posX + dx;
        float startSpan = this.lastX;
        // f is the share of the leg's x distance already covered, used to interpolate y. With
        // lastX 100, targetX 110 and x 104, f is 0.4, so y is 40% of the way from lastY to
        // targetY.
        float f = Math.abs((x - startSpan) / (targetX - startSpan));
        float y = RuntimeBase.lerpFloat(this.lastY, targetY, f);
        this.stepX = x - this.posX;
        this.stepY = y - this.posY;
        this.posX = x;
        this.posY = y;
        // Within 0.01 of the target, it snaps exactly onto the target and zeroes the step, so
        // getHitArea reports no velocity and callers see false.
        if (!RuntimeBase.isNearlyEqual(x, targetX, 0.01f)) return true;
        this.stepX = 0.0f;
        this.stepY = 0.0f;
        this.posX = targetX;
        this.posY = targetY;
        return false;
    }

    /**
     * Sets the approach leg and state 3; onHide then moves the unit and decides what happens on
     * arrival.
     */
    public final void beginApproach(Unit2 cell) {
        this.currentActor = cell;
        // Stop above the first occupied cell of the column, if any.
        Arena level = cell.arena;
        // targetPriority is used as the column and targetRank as the number of rows to scan, in a
        // row-major grid of gridWidth cells per row.
        short column = cell.targetPriority;
        short rows = cell.targetRank;
        // Rows are scanned from 0 to rows - 1, and the first non-null cell wins; if every slot is
        // null, the given cell is kept.
        for (int row = 0; row < rows; row++) {
            int startIndex = level.gridWidth * row + column;
            Unit2 occupant = level.cells[startIndex];
            if (occupant != null) {
                cell = occupant;
                break;
            }
        }
        Unit2 startCell = cell;
        this.startActor = startCell;
        float x = startCell.centerX;
        // Example: baseY 600 and heightTiles 2 give 600 - 192 - 20 = 388.
        float y = startCell.baseY - startCell.heightTiles * (int) 96 - (int) 20;
        // The leg starts from wherever the unit is now, so a new approach can interrupt another.
        this.lastX = posX;
        this.lastY = posY;
        this.targetX = x;
        this.targetY = y;
        this.setTargetX(x);
        this.state = 3;
    }

    // Launches a projectile from the muzzle at the current target cell, once
    // nextTick has passed; returns to idle when the firing animation ends.
    public final void fireShot() {
        if (CollisionSpace.now >= this.nextTick) {
            this.nextTick = Integer.MAX_VALUE;

            // Example: posX 500, lagTicks 20, direction -1 gives a muzzle x of 480.
            float tubeX = this.posX + this.direction * lagTicks;

            float shotY = this.posY + spawnTicks;

            Unit2 target = this.currentActor;
            float faceY = target.baseY - target.aimHeight;

            // Solve 0.5*gravity*t^2 + launchSpeed*t - (faceY - shotY) = 0 for t.
            float accel = this.gravity;
            float speed = this.launchSpeed;
            float half = 0.5f * accel;
            // Positive root of the quadratic. With gravity 900 (half 450), launchSpeed 300 and a
            // drop of 300: sqrt(90000 + 540000) ≈ 793.7, so t ≈ (−300 + 793.7) / 900 ≈ 0.549.
            float t = (-speed + (float) Math.sqrt(speed * speed - 4.0f * half * -(faceY - shotY))) / (half * 2.0f);
            // The flight time is scaled by 7920 into ticks; 0.549 becomes about 4345.
            int duration = Math.round(Math.max(t, t) * 7920.0f);

            // The projectile carries launch data in fields whose names differ from their use:
            // start point in velocityX/velocityY, end point in accelX/accelY, launch speed in posX
            // and scaleY, gravity in posY, and flight time in lifeTicks.
            Actor sh = (Actor) PoolableObject.pool[poolIndex].copyObject();
            sh.target = this;
            sh.source = currentActor;
            sh.velocityX = tubeX;
            sh.velocityY = shotY;
            sh.accelX = tubeX;
            sh.accelY = faceY;
            float launch = this.launchSpeed;
            sh.posX = launch;
            sh.scaleX = 0.0f * launch;
            sh.scaleY = 1.0f * launch;
            sh.posY = accel;
            sh.lifeTicks = duration;
            GameScreen.current.insert(sh);
        }
        // Firing (state 5) lasts until the mover's current animation stops, whether or not the
        // shot has launched yet.
        if (this.mover.isPlaying()) return;
        this.state = 0;
        this.mover.playSequenceFor(this.fallSequence, 0);
    }

    /**
     * Copies only configuration read by readDatum; runtime fields such as state, position and
     * gauge are not copied here. shotSequences is assigned by reference, so copies share one
     * array.
     */
    @Override public void setup(PoolableObject src) {
        MovingUnit p = (MovingUnit) src;

        this.hitRadius = p.hitRadius;
        this.pioType = p.pioType;
        this.gaugeMax = p.gaugeMax;
        this.gaugeOffsetX = p.gaugeOffsetX;
        this.gaugeOffsetY = p.gaugeOffsetY;
        this.heightOffset = p.heightOffset;
        this.poolIndex = p.poolIndex;
        this.pauseTicks = p.pauseTicks;
        this.lagTicks = p.lagTicks;
        this.spawnTicks = p.spawnTicks;
        this.launchSpeed = p.launchSpeed;
        this.gravity = p.gravity;
        this.idleSequence = p.idleSequence;
        this.fallSequence = p.fallSequence;
        this.reactSequence = p.reactSequence;
        this.startPath.copyFrom(p.startPath);
        this.shotSequences = p.shotSequences;
        this.endPath.copyFrom(p.endPath);

        copyFrom(p);
    }

    /**
     * Each copy is obtained from the pool using the prototype and filled by setup from this
     * instance.
     */
    @Override public PoolableObject copyObject() { return PoolableObject.obtainWith(prototype, this); }

    @Override public void readDatum(DataReader in) {
        // The airship is collidable (shots and gun scans find it); copies take visible from here.
        visible = true;
        // Field order here must match the data layout exactly; every read shifts the ones after
        // it.
        hitRadius = in.readInt();
        pioType = (short) in.readInt();
        gaugeMax = (short) in.readInt();
        gaugeOffsetX = (short) in.readInt();
        gaugeOffsetY = (short) in.readInt();
        // heightOffset and the pause are each stored as a single byte, while the neighbouring
        // fields are stored as ints.
        heightOffset = (short) in.readByte();
        poolIndex = (short) in.readInt();

        pauseTicks = (short) RenderUtils.framesToTicksAlt(in.readByte());

        lagTicks = (short) in.readInt();
        spawnTicks = (short) in.readInt();
        // Stored per frame at 30 frames per second.
        launchSpeed = in.readFloat() * 30.0f;
        // Example: 2.0 per frame becomes 60, and a gravity of 0.5 per frame squared becomes 450.
        gravity = in.readFloat() * 30.0f * 30.0f;
        idleSequence = (short) in.readInt();
        fallSequence = (short) in.readInt();
        reactSequence = (short) in.readInt();
        // Both paths get the same particle and sprite settings after reading, with shotSequences
        // stored between them.
        EffectDef p = this.startPath;
        p.readFields(in);
        p.setParticles(34, 1);
        p.setSprites(48, 0);
        this.shotSequences = in.readShortArray();
        p = this.endPath;
        p.readFields(in);
        p.setParticles(34, 1);
        p.setSprites(48, 0);
    }

    /**
     * The mover animation advances before the state step, so isPlaying checks in fireShot see this
     * frame's progress.
     */
    @Override public void onHide() {
        SpriteAnimator mover = this.mover;
        mover.advance();

        switch (this.state) {
            // idle: the gauge refills while the unit is over its own arena
            case 0: {
                // Refill only happens when startActor's arena is this unit's level; a rate of 0
                // turns it off and a full gauge skips it.
                if (this.startActor.arena == this.level) {
                    float[] params = this.gaugeParams;
                    float maximum = params[16];
                    float rate = params[17];
                    if (rate != 0.0f) {
                        float value = this.gaugeValue;
                        if (!(value >= maximum)) {
                            // Example: phase 3960 and rate 10 add 5, capped at the maximum.
                            this.gaugeValue = Math.min(CollisionSpace.phase * rate / 7920.0f + value, maximum);
                            updateGauge();
                        }
                    }
                }
                break;
            }
            case 1:
                if (!this.stepTowardTarget()) {
                    this.state = 0;
                }
                break;
            // leaving the field: removed on arrival
            case 2:
                if (!this.stepTowardTarget()) {
                    this.state = 0;
                    // Returning here skips the sprite positioning below, since the unit has
                    // already been removed from the screen.
                    GameScreen.current.remove(this);
                    this.pursuitTarget.arena.clearPendingMissile();
                    return;
                }
                break;
            // approaching the target cell
            case 3: {
                // Until arrival, the unit holds still while pursuitTarget is not commanded or
                // while GameScreen.state is 2. Otherwise it steps, and falls through only on the
                // step that reaches the target.
                if (posX != targetX) {
                    Unit2 pt = this.pursuitTarget;
                    if (!pt.isCommanded()) {
                        break;
                    }
                    if (GameScreen.state == 2 || this.stepTowardTarget()) {
                        break;
                    }
                }

                int now = CollisionSpace.now;
                // Dropping starts with nextTick set to now, so the first drop is due on the next
                // state-4 pass.
                if (mode == 0) {
                    if (this.shots.e()) {
                        this.state = 0;
                    } else {
                        this.state = 4;
                        this.nextTick = now;
                    }
                } else if (this.currentActor.arena == this.level) {
                    this.pendingFire = true;
                    short idle = this.idleSequence;
                    if (!mover.isSequence(idle)) {
                        mover.playSequenceFor(idle, 0);
                    }
                    this.state = 0;
                } else if (!this.pendingFire) {
                    this.state = 0;
                } else {
                    this.state = 5;
                    this.pendingFire = false;
                    this.nextTick = now + this.pauseTicks;
                    // nextTick is set to now + pauseTicks just before this call, so the shot
                    // launches at once only when pauseTicks is 0; otherwise state 5 keeps calling
                    // fireShot until it is due.
                    mover.playSequenceFor(this.reactSequence, 1);
                    this.fireShot();
                }
                break;
            }
            // dropping the carried units, one every 5280 ticks
            case 4: {
                int now = CollisionSpace.now;
                if (now >= this.nextTick) {
                    this.nextTick = now + 5280;
                    w_2 shots = this.shots;
                    // Pops the top entry by hand: shots.a is the count, and the freed slot is
                    // nulled.
                    int size = shots.a;
                    Object popped = null;
                    if (size != 0) {
                        int top = size - 1;
                        shots.a = top;
                        Object[] items = (Object[]) shots.b;
                        popped = items[top];
                        items[top] = null;
                    }
                    Unit unit = (Unit) popped;
                    float x = this.posX;
                    float y = this.posY;
                    Unit2 landing = this.startActor;
                    Unit2 home = this.currentActor;
                    // The dropped unit starts at the carrier's position with vSpeed 0 and
                    // acceleration accelBase. Its targetX field is given the landing cell's aim
                    // height, and its nextCell is the landing cell.
                    unit.state = 16;
                    unit.posX = x;
                    unit.posY = y;
                    SpriteAnimator sprite = unit.bodySprite;
                    sprite.x = x;
                    sprite.y = y;
                    sprite.captureBounds();
                    unit.moveMode = 2;
                    unit.nextCell = landing;
                    unit.vSpeed = 0.0f;
                    unit.vAccel = unit.accelBase;
                    unit.targetX = landing.baseY - landing.aimHeight;
                    sprite.priority = 90;
                    unit.setFrame(unit.pickFrame(unit.chaseFrame, unit.turnFrame, unit.leapFrame));
                    unit.attackCell = home;
                    // The animation is picked by the count left after the pop: with 3 carried, the
                    // first drop plays shotSequences[2]. The mover's frame is rounded to whole
                    // frames and carried over, so the new sequence continues from the same point.
                    short sequence = this.shotSequences[shots.a];
                    int frame = RenderUtils.ticksToFrames(mover.currentFrame);
                    mover.playSequenceFor(sequence, 0);
                    mover.advanceBy(RenderUtils.framesToTicks(frame));
                    if (shots.e()) {
                        this.state = 0;
                    }
                }
                break;
            }
            case 5:
                this.fireShot();
                break;
        }

        // Sprites are placed after the state step, so they show this frame's position; the copy is
        // only updated while active.
        float px = this.posX, py = this.posY;
        mover.x = px;
        mover.y = py;
        mover.captureBounds();
        this.applyLayout(mover);
        SpriteAnimator moverCopy = this.moverCopy;
        if (this.active) {
            moverCopy.x = this.posX;
            moverCopy.y = this.posY;
            moverCopy.captureBounds();
        }

        // While blinking, scale both sprites by the curve in pool slot 6.
        int remaining = this.activeUntil - CollisionSpace.now;

        if (remaining >= 0) {
            // Example: blinkPeriod 30 and remaining 10 give 20 elapsed ticks, converted to frames
            // and clamped to the curve's knot range.
            int elapsed = blinkPeriod - remaining;
            PiecewiseCurve curve = (PiecewiseCurve) PoolableObject.pool[6];
            float t = Math.min(Math.max(RenderUtils.ticksToFramesF(elapsed), curve.firstKnot), curve.lastKnot);
            // The cached midIndex is used as a search hint and stored back for the next frame.
            int segment = curve.findSegment((int) t, curve.midIndex);
            curve.midIndex = segment;
            short[] knots = curve.knots;
            short start = knots[segment];
            // frac is the position inside the segment; knots 0 and 10 with t = 4 give 0.4.
            float frac = (t - start) / (knots[segment + 1] - start);
            float[] out = PiecewiseCurve.scratch;
            // degree chooses how the stride values for this segment are written into the shared
            // scratch array; degree 0 is handed to curve.interpolate.
            switch (curve.degree) {
                case 0:
                    curve.interpolate(frac, segment);
                    break;
                // The third point's index is clamped to the last knot so the final segment does
                // not read past the coefficients.
                case 1: {
                    int last = (knots.length - 1) * curve.stride;
                    int index = segment * curve.stride;
                    for (int i = 0; i < curve.stride; i++, index++) {
                        int stride = curve.stride;
                        float[] values = curve.coefficients;
                        float p0 = values[index];
                        float p1 = values[index + stride];
                        float p2 = values[Math.min(last, stride * 2 + index)];
                        float frac2 = frac * frac;
                        out[i] = ((frac - 1.0f) * (p2 - p1) + p1) * frac2 + (1.0f - frac2) * ((p1 - p0) * frac + p0);
                    }
                    break;
                }
                // Uses the previous and next knots' values, clamped at both ends of the array.
                case 2: {
                    int last = (knots.length - 1) * curve.stride;
                    int index = segment * curve.stride;
                    for (int i = 0; i < curve.stride; i++, index++) {
                        int stride = curve.stride;
                        float[] values = curve.coefficients;
                        float p0 = values[index];
                        float p1 = values[index + stride];
                        float prev = values[Math.max(0, index - stride)];
                        float c = curve.coefficients[Math.min(last, curve.stride * 2 + index)] - p1 - prev + p0;
                        float frac2 = frac * frac;
                        out[i] = (p1 - prev) * frac + ((prev - p0 - c) * frac2 + c * frac * frac2) + p0;
                    }
                    break;
                }
                // Holds the segment's starting value with no blending.
                case 3: {
                    int index = curve.stride * segment;
                    for (int i = 0; i < curve.stride; i++, index++) {
                        out[i] = curve.coefficients[index];
                    }
                    break;
                }
                // Cosine easing: blend is 0 at frac 0, 0.5 at frac 0.5 and 1 at frac 1.
                case 4: {
                    int index = curve.stride * segment;
                    float blend = (1.0f - (float) Math.cos(frac * 3.1415927f)) * 0.5f;
                    for (int i = 0; i < curve.stride; i++, index++) {
                        float[] values = curve.coefficients;
                        float p0 = values[index];
                        out[i] = (values[curve.stride + index] - p0) * blend + p0;
                    }
                    break;
                }
            }
            // out[0] is the horizontal scale, flipped by direction; out[1] is the vertical scale.
            float scaleX = this.direction * out[0];
            float scaleY = out[1];
            // Scales about a point 83 above posY: scaleY 1 leaves y at posY, and scaleY 0.5 gives
            // posY - 41.5.
            float ay2 = this.posY + -83.0f - -83.0f * scaleY;
            mover.scaleX = scaleX;
            mover.scaleY = scaleY;
            float ax2 = mover.x = this.posX;
            mover.y = ay2;
            moverCopy.scaleX = scaleX;
            moverCopy.scaleY = scaleY;
            moverCopy.x = ax2;
            moverCopy.y = ay2;
        }
    }

    /**
     * Builds one closed polygon per bone of the current animation frame and appends it to
     * vertexBuffer. The buffer is not reset here, so it keeps what was there before.
     */
    @Override
    public Polygon createTextStyle() {
        SpriteAnimator anim = mover;
        float i = RenderUtils.ticksToFramesF(anim.currentFrame);
        AffineTransform m0 = anim.getTransform();

        Figure sequence = anim.sequence;
        // The top byte of linkInfo is the bone count; with 0 bones the buffer is returned
        // unchanged.
        int bc = sequence.linkInfo >> 24;
        Polygon out = vertexBuffer;
        if (bc != 0) {
            float f = RuntimeBase.clampFloat(i, 0.0f, sequence.boneCount);

            short[] vv = Figure.vertexPositions;
            int[] pointIndices = Figure.segmentIds;
            int firstPointIndex = sequence.linkInfo & 0xffffff;
            int extraInfo = sequence.extraInfo;

            int vertexCount = extraInfo >> 24 & 0xff;

            int frame = Math.min((int) f, sequence.boneCount - 1);
            // The packed entry holds a key index in bits 24–31, a start frame i0 in bits 12–23 and
            // an end frame in bits 0–11. Example: i0 4, end 8 and f 6 give ti 0.5.
            int ii = Figure.boundsData[frame * 7 + sequence.vertexOffset + 4];
            int i0 = ii >> 12 & 0xfff;
            float ti = (f - i0) / ((ii & 0xfff) - i0);

            int stride = bc * 6;
            // b0 is the start of this key's transforms, 6 floats per bone; b1 is the next key's.
            int b0 = (ii >> 24 & 0xff) * stride + (extraInfo & 0xffffff) * 6;
            int b1 = b0 + stride;

            int count = out.count;
            int needed = count + bc;
            int[] counts = out.counts;
            // Grows counts to hold bc more entries, keeping the ones already recorded.
            if (counts == null || counts.length < needed) {
                int[] newCounts = new int[needed];
                if (count > 0) {
                    MainActivity activity = Platform.activity;
                    System.arraycopy(counts, 0, newCounts, 0, count);
                }
                out.counts = newCounts;
            }

            // Each count word packs the point count (closing point included) in its top byte and
            // the start offset in its low 24 bits. The end is start + 4 + 2 × points; a word with
            // 5 points starting at 20 ends at 34.
            int s0;
            if (out.count > 0) {
                int lastCount = out.counts[out.count - 1];
                s0 = (lastCount >> 24 & 0xff) * 2 + ((lastCount & 0xffffff) + 4);
            } else {
                s0 = 0;
            }

            // Upper bound on the space needed: 2 floats per point, plus 4 bounds floats and 2
            // closing floats per bone.
            int s1 = bc * 2 + (vertexCount * 2 + bc * 4) + s0;
            float[] vertices = out.vertices;
            if (vertices == null || vertices.length < s1) {
                float[] newVertices = new float[s1];
                if (s0 > 0) {
                    MainActivity activity = Platform.activity;
                    System.arraycopy(vertices, 0, newVertices, 0, s0);
                }
                out.vertices = newVertices;
            }

            for (int k = 0; k < bc; k++) {
                float[] data = Figure.linkData;
                int offset = k * 6;
                AffineTransform m = Figure.scratchMat;
                // The bone's transform is interpolated between the two keys by ti and combined
                // with the sprite transform m0.
                Figure.interpolateTransform(m, ti, data, b0 + offset, b1 + offset, m0);

                // The segmentIds entry packs the bone's point count in its top byte and its offset
                // into vertexPositions in its low 24 bits.
                int lo = pointIndices[firstPointIndex + k];
                int kPCnt = (lo >> 24) & 0xff;
                int pi = lo & 0xffffff;

                float[] goodVertices = out.vertices;
                // Each polygon starts after the previous one: 4 bounds floats,
                // then its points, then the first point repeated.
                int dst;
                // dst is recomputed from the last recorded polygon, so points written for a
                // skipped polygon are overwritten by the next bone.
                if (out.count > 0) {
                    int lastCount = out.counts[out.count - 1];
                    dst = (lastCount >> 24 & 0xff) * 2 + ((lastCount & 0xffffff) + 4);
                } else {
                    dst = 0;
                }
                int first = dst + 4;

                float a = m.m00, b = m.m01, tx = m.m02;
                float c = m.m10, d = m.m11, ty = m.m12;

                int write = first;
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                for (int pi_ = 0; pi_ < kPCnt; pi_++) {
                    float px = vv[pi], py = vv[pi + 1];
                    pi += 2;
                    float vx = b * py + a * px + tx;
                    float vy = py * d + px * c + ty;
                    goodVertices[write] = vx;
                    goodVertices[write + 1] = vy;
                    write += 2;
                    minX = Math.min(minX, vx);
                    minY = Math.min(minY, vy);
                    maxX = Math.max(maxX, vx);
                    maxY = Math.max(maxY, vy);
                }

                // Zero-extent polygons are skipped.
                boolean endDead = minY == maxY | minX == maxX;
                if (!endDead) {
                    // Stores the count plus the repeated first point, then the bounds, then closes
                    // the ring by copying the first point's x and y.
                    out.counts[out.count++] = kPCnt + 1 << 24 | dst;
                    goodVertices[dst] = minX;
                    goodVertices[dst + 1] = minY;
                    goodVertices[dst + 2] = maxX;
                    goodVertices[dst + 3] = maxY;
                    goodVertices[write] = goodVertices[first];
                    goodVertices[write + 1] = goodVertices[dst + 5];
                }
            }
        }
        return out;
    }

    @Override
    public void onTick() {
        // Re-applies the layout from the mover without advancing its animation.
        applyLayout(this.mover);
    }

    @Override
    public void onShow() {}

    @Override
    public void stop() {}

    /**
     * Queues the mover if visible; the active copy is set to the mover's frame rounded to whole
     * frames, and the gauge is placed at its offset from the unit.
     */
    @Override
    public void onUpdate() {
        SpriteAnimator mover = this.mover;
        if (mover.visible) {
            GameScreen.addSprite(mover);
        }

        if (this.active) {
            int ref = RenderUtils.ticksToFrames(mover.currentFrame);
            this.moverCopy.currentFrame = RenderUtils.framesToTicks(ref);
            GameScreen.addSprite(this.moverCopy);
        }
        if (this.gauge.visible) {
            this.gauge.x = this.posX + this.gaugeOffsetX;
            this.gauge.y = this.posY + this.gaugeOffsetY;
            this.gauge.updateBounds();
            GameScreen.addSprite(this.gauge);
        }
    }

    @Override
    public void onUpdate(float amount, int modifierIndex) {
        // A gauge already at zero ignores further damage, so destruction runs only once.
        if (this.gaugeValue == 0.0f) return;

        // Only a multiplier whose bit is in mask 256 (bit 8) applies; multipliers[8] = 1.5 turns
        // 10 into 15.
        float next = ModifierTable.scaleByFlags(amount, modifierIndex, 256);

        float floored = Math.max(this.gaugeValue - next, 0.0f);
        this.gaugeValue = floored;
        // Values within 0.0001 of zero count as destroyed, so float leftovers cannot leave the
        // unit alive.
        if (!RuntimeBase.isNearlyEqual(floored, 0.0f, 0.0001f)) {
            updateGauge();
            return;
        }

        // Destroyed: the units still carried go down with it.
        this.gaugeValue = 0.0f;
        EffectDef.play(this.mode == 0 ? endPath : startPath, this.posX, this.posY, this.direction);

        w_2 shots = this.shots;
        int stackN = shots.a;
        // Every carried unit, index 0 up to count − 1, is reported with -1 and removed; shots
        // itself is not emptied.
        for (int dstIndex = 0; dstIndex < stackN; dstIndex++) {
            Unit p = (Unit) ((Object[]) shots.b)[dstIndex];
            this.level.recordHit(p, -1);
            GameScreen.current.remove(p);
        }

        this.level.clearPendingMissile();
        GameScreen.current.remove(this);
    }

    @Override public Arena                 getSprite()    { return level; }
    /**
     * Example: gaugeValue 50 with gaugeMax 200 gives 25.
     */
    @Override public float                 getHeight()   { return gaugeValue * 100.0f / gaugeMax; }

    @Override
    public Vector2 getBounds() {
        // placeholderA is shared with boundsAt, so the returned vector is overwritten by the next
        // call to either method.
        Vector2 r = placeholderA;
        r.x = this.posX; r.y = this.posY + this.heightOffset;
        return r;
    }

    @Override
    public Vector2 boundsAt(float tx) {
        // Only valid while approaching, for an x ahead of the unit. With posX 500 and targetX 800,
        // tx 600 is returned but tx 400 or 500 gives null.
        if (this.state != 3) return null;
        if ((tx > this.posX) != (this.targetX > this.posX)) return null;
        Vector2 r = placeholderA;
        r.x = tx; r.y = this.posY + this.heightOffset;
        return r;
    }

    // Velocity from the last per-frame displacement.
    @Override
    public Vector2 getHitArea() {
        Vector2 r = placeholderB;
        float dx = this.stepX, dy = this.stepY;
        // A squared step under 1e-6 is reported as no velocity. Otherwise, a step of 3 with
        // timeStep 0.1 gives 30.
        if (dy * dy + dx * dx < 1e-06f) {
            r.x = 0.0f; r.y = 0.0f;
            return r;
        }
        float timeStep = CollisionSpace.timeStep;
        r.x = dx / timeStep; r.y = dy / timeStep;
        return r;
    }

    // Time until the leading edge of the sprite reaches x while approaching,
    // or Float.MAX_VALUE if it never will.
    @Override
    public float distanceTo(float x) {
        // Example: moving right at speed 100 with the right edge at 400, x 600 gives 2; an x
        // already behind the edge gives a negative time, so Float.MAX_VALUE.
        if (this.state != 3) return Float.MAX_VALUE;
        float speed = this.gaugeParams[15];
        float targetX = this.targetX;
        float posX = this.posX;
        float velocity = !(targetX > posX) ? -speed : speed;
        SpriteAnimator anim = this.mover;
        float edge = targetX > posX ? anim.right : anim.left;
        float time = (x - edge) / velocity;
        return !(time < 0.0f) ? time : Float.MAX_VALUE;
    }
}
