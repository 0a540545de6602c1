/*
 * A turret that loads its definition from a data stream, turns a barrel towards targets on its
 * Arena and fires projectiles in bursts. readDatum builds a prototype registered under a hashed
 * name, and setup copies it into instances that share its patterns array. start places an
 * instance, builds the base (headTrail) and barrel (tailTrail) animators and enters the sweep
 * state. On each step, onHide runs a three-state machine: state 0 sweeps and searches, state 1
 * tracks a target and fires through updateSegments, and state 2 idles while level bit 5 is off.
 */
package game.ui;

import app.levels.SpriteAnimator;
import app.render.Figure;
import app.runtime.RuntimeBase;
import game.GameApp;
import game.RenderUtils;
import geom.AffineTransform;
import geom.Vector2;
import mojo.Base;
import mojo.DataReader;
import mojo.PoolableObject;

public final class ShooterUnit extends AbstractPanel {
    public Arena level;
    /**
     * The Arena's stats array, read by index: entry 11 selects the pattern and entry 34 scales
     * projectile speed.
     */
    public float[] levelParams;
    public short startDelay;
    public short endDelay;
    public short radius;
    public int startX;
    public int startY;
    public float maxSlope;
    public float turnRate;
    /**
     * minDelay and maxDelay hold angles in radians (read as degrees by readDatum) that bound the
     * random sweep heading.
     */
    public float minDelay;
    public float maxDelay;
    public float minAngle;
    public float maxAngle;
    public float idleTurnRate;
    public short shapeId;
    public ObjectData[] patterns;
    public ObjectData currentPattern;
    public int facing;
    public int state;
    public int phase;
    public int counter;
    /**
     * stepCount counts the bursts fired in a row and is compared against currentPattern.scale.
     * segmentIndex is the next pattern entry due in the current burst.
     */
    public int stepCount;
    public int segmentIndex;
    public final SpriteAnimator tailTrail = new SpriteAnimator();
    public float offsetX;
    public float offsetY;
    public final SpriteAnimator headTrail = new SpriteAnimator();
    /**
     * Headings are in radians in the unit's own frame. The barrel is rotated by facing times
     * heading, so units facing the other way mirror it.
     */
    public float targetHeading;
    public float heading;
    public AbstractPanel target;
    public float aimX;
    public float aimY;
    /**
     * In mode 2 this is the one projectile that updateSegments keeps. stopTrail removes it from
     * the screen.
     */
    public Actor pendingShot;
    public float targetX;
    public int nextSpawnTime;
    public int phaseStart;
    public int nextEventTime;
    public float posX;
    public float posY;
    public float unitSize;
    /**
     * The largest gap between heading and targetHeading that still allows firing. readDatum sets
     * it to unitSize / 30.
     */
    public float maxDistance;
    public final Vector2 tempPoint = new Vector2();
    /**
     * A static query buffer shared by every ShooterUnit and refilled on each findTarget call.
     */
    public static final com.android.billingclient.api.w_2 candidateList = new com.android.billingclient.api.w_2(16);

    public static final ShooterUnit prototype = new ShooterUnit();
    public int spare;
    public short kind;
    public long key;
    public short mode;
    public String label;
    public String name;
    public String description;
    public short range;

    @Override
    public final void onShow() {
    }

    // The per-step state machine: Arena.onHide steps the turrets.
    @Override
    public final void onHide() {
        // The barrel animation is advanced first on every step, whatever the state.
        this.tailTrail.advance();

        switch (this.state) {
            case 0:
                // When bit 5 is off the unit switches to idle: the heading target becomes
                // idleTurnRate and both animators get the same id before updateIdle runs.
                if (!this.level.hasActiveBit(5)) {
                    this.state = 2;
                    this.targetHeading = this.idleTurnRate;
                    this.headTrail.id = -6710887;
                    this.tailTrail.id = -6710887;
                    updateIdle();
                    return;
                } else {
                    // Sweeping may use the whole -pi to pi range, whereas tracking is held to
                    // minAngle..maxAngle.
                    turn(this.turnRate, -3.1415927F, 3.1415927F);
                    if (!this.tailTrail.isPlaying())
                        chooseFrame();

                    // A target search runs at most once every 158 ticks. start sets nextSpawnTime
                    // to 0, so the first step searches at once.
                    if (CollisionSpace.now >= this.nextSpawnTime) {
                        this.nextSpawnTime = CollisionSpace.now + 158;
                        selectPattern();

                        this.target = findTarget();
                        if (this.target != null) {
                            this.state = 1;
                            updateTracking();
                            return;
                        }
                    }
                    if (CollisionSpace.now > this.nextEventTime) {
                        // A new sweep heading is only chosen once heading has reached the previous
                        // one, and checks are spaced by randomInRange(7920, 26400) ticks.
                        this.nextEventTime = RuntimeBase.randomInRange(7920, 26400) + CollisionSpace.now;
                        if (this.heading == this.targetHeading) {
                            this.targetHeading = this.minDelay + (this.maxDelay - this.minDelay) * (RuntimeBase.nextLcgBits(16) / 65535.0F);
                        }
                    }
                    return;
                }
            case 1:
                updateTracking();
                return;
            case 2:
                updateIdle();
                return;
        }
    }

    public final void updateIdle() {
        // When bit 5 is on again, the animator ids are reset to -1 and resetSpeed returns the unit
        // to sweeping.
        if (this.level.hasActiveBit(5)) {
            this.headTrail.id = -1;
            this.tailTrail.id = -1;
            resetSpeed();
            return;
        }

        // Idle turning runs at twice turnRate towards idleTurnRate.
        turn(this.turnRate * 2.0F, -3.1415927F, 3.1415927F);

        if (!this.tailTrail.isPlaying()) {
            // Once the barrel animation ends, it is held on the first tag's sequence with a range
            // of 0 to 0.
            this.tailTrail.selectSequence(this.currentPattern.tags[0]);
            this.tailTrail.setRange(0, 0, 0);
        }
    }

    public final void updateTracking() {
        // stopTrail runs before the switch to idle, so an active firing phase and its kept shot
        // are cancelled.
        if (this.level.hasActiveBit(5) == false) {
            stopTrail();

            this.state = 2;
            this.targetHeading = this.idleTurnRate;
            this.headTrail.id = -6710887;
            this.tailTrail.id = -6710887;
            updateIdle();
            return;
        }

        if (this.target != null) {
            // The target is dropped when isSorted is false, when its layer shares no bit with this
            // map's mask (133 when mapIndex is 1, else 266), or when its near edge (left when
            // facing is positive, right otherwise) is more than radius away horizontally.
            if (!(((Widget) this.target).isSorted())) {
                this.target = null;
            } else {
                int layerMask = this.level.mapIndex == 1 ? 133 : 266;
                if ((layerMask & (((Widget) this.target).layer & 0xFFFF)) == 0) {
                    this.target = null;
                } else if (Math.abs((this.facing > 0 ? ((Widget) this.target).left : ((Widget) this.target).right) - this.posX) > this.radius) {
                    this.target = null;
                } else {
                    Vector2 aim = getAimPoint(this.target);
                    if (aim == null) {
                        this.target = null;
                    } else {
                        this.aimX = aim.x;
                        this.aimY = aim.y;
                        // The x offset is multiplied by facing so targetHeading is in the unit's
                        // own frame, which matches the mirrored barrel rotation.
                        this.targetHeading = (float) Math.atan2(this.aimY - this.posY, (aim.x - this.posX) * this.facing);
                        if (this.pendingShot != null) {
                            // The kept mode 2 shot follows the current target.
                            this.pendingShot.source = this.target;
                        }
                    }

                    // turn still runs in a step where the aim point is lost, so the barrel keeps
                    // moving towards the last targetHeading.
                    turn(this.unitSize, this.minAngle, this.maxAngle);
                }
            }
        }

        // A burst in progress takes priority. A false result means the phase has ended, and
        // control falls through to retargeting.
        if (this.phase == 1 && updateSegments())
            return;

        if (this.target == null) {
            // The pattern is reselected before the search because getAimPoint reads currentPattern
            // through solveIntercept.
            selectPattern();

            this.target = findTarget();
            if (this.target == null) {
                stopTrail();
                // No candidate was found, so resetSpeed sends the unit back to sweeping in state
                // 0.
                resetSpeed();
                return;
            }
        }

        if (canShoot()) {
            // Starts a firing phase. stepCount is reset and the barrel animation cleared before
            // the first updateSegments call.
            this.phase = 1;
            this.stepCount = 0;
            this.tailTrail.clear();
            updateSegments();
            return;
        }

        if (!this.tailTrail.isPlaying())
            chooseFrame();
    }

    /**
     * Fires the current burst and returns whether the firing phase goes on. When the barrel
     * animation is not playing, a new burst starts: phaseStart is reset, canShoot is required once
     * stepCount reaches currentPattern.scale or the target is gone, and the pattern's kind
     * sequence and sound start. After that, each entry fires when its due time has passed.
     */
    public final boolean updateSegments() {
        int now = CollisionSpace.now;
        if (!this.tailTrail.isPlaying()) {
            selectPattern();
            this.phaseStart = now;

            // start leaves stepCount at Integer.MAX_VALUE, so any burst that was not preceded by a
            // reset must also pass canShoot.
            if (this.target == null || this.stepCount >= this.currentPattern.scale) {
                if (!canShoot()) {
                    stopTrail();
                    return false;
                }

                this.stepCount = 0;
            }

            this.stepCount += 1;
            this.segmentIndex = 0;
            this.tailTrail.selectSequence(this.currentPattern.kind);
            this.tailTrail.setRange(0, this.currentPattern.sheetId, 1);
            // The pattern's angle field is passed on as a sound id, and -1 means no sound.
            short soundId = this.currentPattern.angle;
            if (soundId != -1)
                GameScreen.setProgressBar(this.startX, soundId);
        }


        if (this.mode == 2) {
            // Mode 2 only keeps firing while heading stays within maxDistance of targetHeading. It
            // spawns nothing new while pendingShot is set.
            if (this.target == null || Math.abs(RuntimeBase.angleBetween(this.heading, this.targetHeading)) > this.maxDistance) {
                stopTrail();
                return false;
            }

            if (this.pendingShot != null)
                return true;

        }

        // Each entry is 7 shorts: template pool index, due time after phaseStart, speed, base
        // angle, spread, then the spawn offset x and y in the barrel's frame.
        short[] entries = this.currentPattern.entries;
        int elap = this.currentPattern.count;
        int elapsed = now - this.phaseStart;

        // One noise value is drawn per call and scales each entry's spread, so entries fired in
        // the same step share the same offset.
        float noise = RuntimeBase.nextLcgBits(16) / 32767.0F - 1.0F;

        int i = this.segmentIndex;
        // segmentIndex carries over between steps, so each entry fires once per burst. The loop
        // stops at the first entry not yet due, which means entries must be ordered by due time.
        // For example, due times 0 and 10 with 5 ticks elapsed fire only the first entry.
        for (; i < elap; i++) {
            int base = i * 7;
            if (elapsed < entries[base + 1])
                break;

            this.segmentIndex += 1;

            entries = this.currentPattern.entries;
            short phase = entries[base];
            PoolableObject template = (Actor) PoolableObject.pool[phase];

            short localX = entries[base + 5];
            short localY = entries[base + 6];
            // Speed is in 1/256 units times 30, and angles are in 1/256 degrees. An entry of 256
            // gives a speed of 30, and 11520 gives 45 degrees, about 0.785 radians.
            float speed = entries[base + 2] * 30 / 256.0F;
            float baseAngle = entries[base + 3] * 0.017453292F / 256.0F;
            float spread = entries[base + 4] * 0.017453292F / 256.0F;
            // The spawn offset and the direction are mapped into world space by the barrel's
            // current transform, so they follow its rotation and mirroring.
            AffineTransform affineTransform = this.tailTrail.getTransform();
            float a = affineTransform.m00 * localX + affineTransform.m01 * localY + affineTransform.m02;
            float b = affineTransform.m10 * localX + affineTransform.m11 * localY + affineTransform.m12;
            float startY = this.aimX;
            float startX = this.aimY;
            Vector2 direction = AbstractPanel.placeholderB;
            Actor projectile = (Actor) template.copyObject();
            int remTime = Integer.MAX_VALUE;

            // Mode 0: lifetime from the horizontal distance to the far screen edge
            if (this.mode == 0) {
                float cosAngle = (float) Math.cos(baseAngle + noise * spread);
                float sinAngle = (float) Math.sin(baseAngle + noise * spread);
                direction.x = cosAngle * affineTransform.m00 + sinAngle * affineTransform.m01;
                direction.y = cosAngle * affineTransform.m10 + sinAngle * affineTransform.m11;
                // The edge sits at screenWidth / 2 + 32, mirrored about 2200 when facing is not
                // positive. With screenWidth 1280 and a spawn at x 300 the distance is 372, and a
                // horizontal speed of 30 gives 372 * 7920 / 30 = 98208. Near-vertical shots keep
                // Integer.MAX_VALUE.
                float x = GameScreen.screenWidth / 2 + 32.0F;
                if (this.facing <= 0)
                    x = 2200.0F - x;

                x = Math.abs(x - a);
                float horizontalSpeed = Math.abs(direction.x * speed);
                if (horizontalSpeed > 0.01F)
                    remTime = (int) (x * 7920.0F / horizontalSpeed);


            // Mode 1: lifetime from the distance to the aim point
            } else if (this.mode == 1) {
                float cosAngle = (float) Math.cos(baseAngle + noise * spread);
                float sinAngle = (float) Math.sin(baseAngle + noise * spread);
                direction.x = cosAngle * affineTransform.m00 + sinAngle * affineTransform.m01;
                direction.y = cosAngle * affineTransform.m10 + sinAngle * affineTransform.m11;
                float reach = Math.abs(this.targetX - this.posX);
                float dx = a - startY;

                float dy = b - startX;
                // The lifetime covers the larger of the distance to the aim point and the reach to
                // targetX less 96.
                reach = Math.max((float) Math.sqrt(dy * dy + dx * dx), reach - 96.0F);
                remTime = (int) (reach * 7920.0F / speed);

            // Mode 2: aim straight at the target and keep the shot as pending
            } else if (this.mode == 2) {
                direction.x = startY - a;
                direction.y = startX - b;
                direction.normalize();
                // Only the last projectile spawned in a mode 2 step is kept as pendingShot.
                this.pendingShot = projectile;
            }
            // velocityX/Y receive the spawn point, accelX/Y the aim point, scaleX/Y the
            // speed-scaled direction, posX the speed and posY (gravity) 0, as Projectile reads them.
            projectile.target = this;
            projectile.source = this.target;
            projectile.velocityX = a;
            projectile.velocityY = b;
            projectile.accelX = startY;
            projectile.accelY = startX;
            projectile.posX = speed;
            projectile.scaleX = speed * direction.x;
            projectile.scaleY = speed * direction.y;
            projectile.speedScale = this.levelParams[34];
            projectile.posY = 0.0F;
            projectile.lifeTicks = remTime;
            // Layer 64 goes in the low bits, and the same map mask that findTarget uses goes in
            // the high 16 bits.
            projectile.layer = 64 | ((this.level.mapIndex == 1 ? 133 : 266) << 16);
            GameScreen.current.insert(projectile);
        }

        return true;
    }

    /**
     * Moves heading towards targetHeading by at most timeStep * rate per call, clamps it to
     * lo..hi, then rotates the barrel. A rate of 0, or a heading already equal to the target,
     * changes nothing, not even the rotation, and a gap under 0.0001 snaps. For example, rate 2
     * with timeStep 0.05 caps each step at 0.1, so a remaining 0.3 takes three calls.
     */
    public final void turn(float rate, float lo, float hi) {
        if (rate == 0.0F)
            return;

        if (this.heading == this.targetHeading)
            return;

        float delta = RuntimeBase.angleBetween(this.heading, this.targetHeading);
        if (Math.abs(delta) < 0.0001F) {
            this.heading = this.targetHeading;
        } else {
            float cap = CollisionSpace.timeStep * rate;
            delta = RuntimeBase.clampFloat(delta, -cap, cap);
            this.heading = RuntimeBase.clampFloat(this.heading + delta, lo, hi);
        }

        this.tailTrail.setRotation(this.facing * this.heading);
    }

    /**
     * Ends a firing phase once. If the barrel is not yet past its sequence's actionId, the
     * pattern's kind sequence is replayed from the current frame up to that point. A kept mode 2
     * shot is removed.
     */
    public final void stopTrail() {
        if (this.phase == 0)
            return;

        this.phase = 0;

        int frame = RenderUtils.ticksToFrames(this.tailTrail.currentFrame);
        short lastFrame = this.tailTrail.sequence.actionId;
        if (frame < lastFrame) {
            this.tailTrail.selectSequence(this.currentPattern.kind);
            this.tailTrail.setRange(frame, lastFrame, 1);
        }

        if (this.pendingShot != null) {
            GameScreen.current.remove(this.pendingShot);
            this.pendingShot = null;
        }

    }

    /**
     * Firing needs four things: a target, at least currentPattern.duration ticks since phaseStart,
     * a heading within maxDistance of targetHeading, and, outside mode 1, the target within range
     * of posX, posY. The range test compares squares, so range 100 allows a squared distance up to
     * 10000.
     */
    public final boolean canShoot() {
        if (this.target == null)
            return false;

        if (CollisionSpace.now - this.phaseStart < this.currentPattern.duration)
            return false;

        if (Math.abs(RuntimeBase.angleBetween(this.heading, this.targetHeading)) > this.maxDistance)
            return false;

        if (this.mode != 1) {
            Vector2 targetPos = this.target.getBounds();
            float dx = this.posX - targetPos.x;
            float dy = this.posY - targetPos.y;
            float cap = this.range * this.range;
            if (dx * dx + dy * dy > cap)
                return false;
        }

        return true;
    }

    /**
     * Picks the point to aim at by mode and reuses tempPoint, so the next call overwrites the
     * result. Mode 2 leads the target by maxDistance / unitSize, which is 1/30 for values loaded
     * by readDatum. Modes 0 and 1 solve an intercept capped at 1 and 10; mode 1 uses
     * boundsAt(targetX) once the target is past targetX. Any other mode aims at the raw position.
     * Callers drop a target when the result is null.
     */
    public final Vector2 getAimPoint(AbstractPanel panel) {
        Vector2 bounds = panel.getBounds();
        Vector2 hitArea = panel.getHitArea();
        float baseX = bounds.x;
        float baseY = bounds.y;
        float velX = hitArea.x;
        float velY = hitArea.y;
        Vector2 pt = this.tempPoint;

        if (this.mode == 2) {
            float t = this.maxDistance / this.unitSize;
            pt.x = baseX + t * velX;
            pt.y = baseY + t * velY;
            return pt;
        }
        if (this.mode == 0) {
            return solveIntercept(pt, baseX, baseY, velX, velY, 1.0F);
        }
        if (this.mode == 1) {
            float refDist = Math.abs(this.targetX - this.posX);
            float relX = baseX - this.posX;
            if (relX * this.facing > refDist) {
                return panel.boundsAt(this.targetX);
            }
            return solveIntercept(pt, baseX, baseY, velX, velY, 10.0F);
        }
        return bounds;
    }

    /**
     * Solves |d + v t| = s t for target offset d, velocity v and the first entry's speed s, that
     * is (v.v - s^2) t^2 + 2 (v.d) t + d.d = 0. It takes the smaller root unless that root is not
     * positive. For example, d = (100, 0), v = 0 and s = 30 give roots -3.33 and 3.33, so t =
     * 3.33.
     */
    public final Vector2 solveIntercept(Vector2 out, float basePosX, float basePosY, float velX, float velY, float maxTime) {
        short[] entry = this.currentPattern.entries;
        float speed = entry[2] * 30 / 256.0F;
        float spawnDelay = entry[5];

        float dx = basePosX - this.posX;
        float dy = basePosY - this.posY;

        float A = velX * velX + velY * velY - speed * speed;
        float B = 2.0F * (velX * dx + velY * dy);
        float C = dx * dx + dy * dy;

        // No solution falls back to time zero
        float interceptTime;
        // When A is near zero, only the linear case -C / B remains.
        if (Math.abs(A) < 1.0E-6) {
            if (Math.abs(B) < 1.0E-6) {
                interceptTime = 0.0F;
            } else {
                interceptTime = -C / B;
            }
        } else {
            float disc = B * B - 4.0F * A * C;
            if (disc < 0) {
                interceptTime = 0.0F;
            } else {
                float sqrtDisc = (float) Math.sqrt(disc);
                float t1 = (-B + sqrtDisc) / (2.0F * A);
                float t2 = (-B - sqrtDisc) / (2.0F * A);
                interceptTime = Math.min(t1, t2);
                if (interceptTime <= 0) interceptTime = Math.max(t1, t2);
            }
        }

        // The first entry's x offset divided by speed is taken off the time, and a result outside
        // 0..maxTime returns null. In the example above with an offset of 10, 3.33 - 0.33 = 3.0,
        // which mode 0 (cap 1) rejects and mode 1 (cap 10) accepts.
        float walkTime = interceptTime - (spawnDelay / speed);
        if (walkTime < 0 || walkTime > maxTime) return null;

        // The point is moved further along the target's velocity by the same maxDistance /
        // unitSize lead that mode 2 uses.
        float travelDist = this.maxDistance / this.unitSize;
        out.x = basePosX + velX * (walkTime + travelDist);
        out.y = basePosY + velY * (walkTime + travelDist);
        return out;
    }

    /**
     * levelParams[11] is truncated to an int and clamped to the last pattern, so any larger value
     * picks the final pattern.
     */
    public final void selectPattern() {
        int index = Math.min((int) this.levelParams[11], this.patterns.length - 1);
        this.currentPattern = this.patterns[index];
    }

    /**
     * Returns to sweeping in state 0. It picks a random sweep heading within minDelay..maxDelay
     * and schedules the next heading check 7920 to 26400 ticks ahead.
     */
    public final void resetSpeed() {
        this.state = 0;

        if (!this.tailTrail.isPlaying())
            chooseFrame();

        this.targetHeading = this.minDelay + (this.maxDelay - this.minDelay) * (RuntimeBase.nextLcgBits(16) / 65535.0F);
        this.nextEventTime = RuntimeBase.randomInRange(7920, 26400) + CollisionSpace.now;
    }

    /**
     * Plays one of the pattern's tag sequences, picked by randomBelow(tags.length - 1). tags[0] is
     * also the sequence that updateIdle holds.
     */
    public final void chooseFrame() {
        short[] tags = this.currentPattern.tags;
        int index = RuntimeBase.randomBelow(tags.length - 1);
        this.tailTrail.playSequenceFor(tags[index], 1);
    }

    /**
     * Queries a box around posX, posY that reaches radius to each side and radius (mode 2) or 2 *
     * radius up and down. It returns the candidate whose near edge is horizontally closest. A
     * candidate must be within radius horizontally, within maxSlope of targetX when it is past
     * targetX, and have an aim point whose angle lies in minAngle..maxAngle.
     */
    public final AbstractPanel findTarget() {
        int layerMask = this.level.mapIndex == 1 ? 133 : 266;

        boolean canMove = this.mode == 2;
        int halfHeight = (canMove ? this.radius : this.radius * 2);
        candidateList.d();
        int centerX = (int) this.posX;
        int centerY = (int) this.posY;
        GameScreen.current.queryRect(candidateList, layerMask, centerX - this.radius, centerY - halfHeight, centerX + this.radius, centerY + halfHeight);

        AbstractPanel bestPanel = null;
        int candCount = candidateList.a;
        if (candCount != 0) {
            float absDx = Math.abs(this.targetX - this.posX);
            float dirMax = this.radius;
            float bestDist = Float.MAX_VALUE;

            for (int i = 0; i < candCount; i++) {
                AbstractPanel candidate = (AbstractPanel)((Object[]) candidateList.b)[i];
                float edge = (this.facing > 0 ? candidate.left : candidate.right);
                float delta = this.facing * (edge - this.posX);
                float absDelta = Math.abs(delta);
                if (!(absDelta > dirMax) && (!(delta > absDx) || !(candidate.distanceTo(this.targetX) > this.maxSlope))) {
                    Vector2 aimPoint = getAimPoint(candidate);
                    if (aimPoint != null) {
                        float angle = (float) Math.atan2(aimPoint.y - this.posY, this.facing * (aimPoint.x - this.posX));

                        if (!(angle < this.minAngle) && !(angle > this.maxAngle)) {
                            if (absDelta < bestDist) {
                                bestPanel = candidate;
                                bestDist = absDelta;
                            }
                        }
                    }
                }
            }
        }
        return bestPanel;
    }

    @Override
    public final void stop() {
    }

    /**
     * Reads a definition in a fixed field order that the data must match. The first string is
     * hashed, and the unit is registered in GameApp.stringTable under that key. Six shorts are
     * degrees turned into radians, and the short before shapeId is read and not stored.
     * maxDistance and idleTurnRate are derived here rather than read.
     */
    @Override
    public final void readDatum(DataReader in) {
        String str = in.readString();
        this.kind = (short) in.objectIndex;
        long key = RuntimeBase.hashString((String) str);
        GameApp.stringTable.put(key, this);
        this.key = key;
        this.mode = (short) in.readByte();

        this.name = Base.NLS((String) in.readString());
        // label is the localized name on a single line, with newlines replaced by spaces.
        this.label = this.name.replace('\n', ' ');
        this.description = Base.NLS((String) in.readString());
        this.startDelay = (short) in.readByte();
        this.endDelay = (short) in.readByte();
        this.radius = (short) in.readShort();
        this.range = (short) in.readShort();
        this.maxSlope = in.readFloat();
        this.turnRate = RuntimeBase.degreesToRadians(in.readShort());
        this.minDelay = RuntimeBase.degreesToRadians(in.readShort());
        this.maxDelay = RuntimeBase.degreesToRadians(in.readShort());
        this.unitSize = RuntimeBase.degreesToRadians(in.readShort());
        this.minAngle = RuntimeBase.degreesToRadians(in.readShort());
        this.maxAngle = RuntimeBase.degreesToRadians(in.readShort());
        in.readShort();
        this.shapeId = (short) in.readShort();
        this.maxDistance = this.unitSize / 30.0F;
        this.idleTurnRate = RuntimeBase.degreesToRadians(30.0F);
        // The first pattern is read with itself as the base, and every later pattern is read with
        // the first one as its base.
        this.patterns = new ObjectData[in.readShort()];

        ObjectData def = new ObjectData();
        ObjectData tmp = def;
        tmp.readFrom(in, tmp);
        this.patterns[0] = def;

        for (int i = 1; i < this.patterns.length; i++) {
            ObjectData next = new ObjectData();
            next.readFrom(in, def);
            this.patterns[i] = next;
        }

    }

    /**
     * Returns the arena that start was given.
     */
    @Override
    public final Arena getSprite() {
        return this.level;
    }

    @Override
    public final PoolableObject createNew() {
        return new ShooterUnit();
    }

    /**
     * Copies the definition fields from a prototype. The patterns array is shared by reference, so
     * all instances use the same ObjectData objects.
     */
    @Override
    public final void setup(PoolableObject proto) {
        ShooterUnit src = (ShooterUnit) proto;
        this.kind = src.kind;
        this.key = src.key;
        this.mode = src.mode;
        this.name = src.name;
        this.label = src.label;
        this.description = src.description;
        this.startDelay = src.startDelay;
        this.endDelay = src.endDelay;
        this.radius = src.radius;
        this.range = src.range;
        this.maxSlope = src.maxSlope;
        this.turnRate = src.turnRate;
        this.minDelay = src.minDelay;
        this.maxDelay = src.maxDelay;
        this.unitSize = src.unitSize;
        this.minAngle = src.minAngle;
        this.maxAngle = src.maxAngle;
        this.idleTurnRate = src.idleTurnRate;
        this.shapeId = src.shapeId;
        this.maxDistance = src.maxDistance;
        this.patterns = src.patterns;
        copyFrom(src);
    }

    // Draws the gun at a point, as the shop preview does: the base there, the barrel at its mount.
    public final void draw(int x, int y) {
        this.headTrail.drawFixed(x, y, -1);
        this.tailTrail.drawFixed(x + this.offsetX, y + this.offsetY, -1);
    }

    // The draw pass: Arena.onUpdate asks the turrets for their sprites.
    @Override
    public final void onUpdate() {
        // The base is submitted before the barrel on each draw pass.
        GameScreen.addSprite(this.headTrail);
        GameScreen.addSprite(this.tailTrail);
    }

    @Override
    public final PoolableObject copyObject() {
        return obtainWith(prototype, this);
    }

    /**
     * Places the unit on an arena at startX, startY, with facing used as the horizontal scale, and
     * resets all aiming and firing state. The base plays shapeId at the start point, and the
     * barrel sits at a mount offset taken from the shape, mirrored by facing; posX, posY is that
     * barrel point. Must run before onHide, since it sets level, levelParams and currentPattern.
     */
    public final void start(Arena level, int startX, int startY, int facing) {
        this.startX = startX;
        this.startY = startY;
        this.level = level;
        this.facing = facing;
        this.levelParams = level.stats;

        SpriteAnimator head = this.headTrail;
        head.id = -1;
        head.priority = 2;
        head.type = 1;
        head.scaleX = facing;
        head.scaleY = 1.0F;
        head.x = startX;
        head.y = startY;
        head.playSequence(this.shapeId);
        head.captureBounds();
        this.currentPattern = this.patterns[0];

        SpriteAnimator tail = this.tailTrail;
        tail.id = -1;
        tail.type = head.type;
        tail.priority = 1;
        tail.scaleX = facing;
        tail.scaleY = 1.0F;
        tail.cosine = 1.0F;
        tail.sine = 0.0F;

        // Tail mount offset, taken from the shape's first frame
        Figure part = Figure.figures[this.shapeId];
        AffineTransform identity = AffineTransform.IDENTITY;
        // linkInfo packs the track count in its top 8 bits and extraInfo the track base in its low
        // 24, at 6 floats per track. Key field 4 packs the track key, first frame and last frame.
        int trackCount = part.linkInfo >> 24;
        AffineTransform mount;
        if (trackCount <= 0) {
            mount = identity;
        } else {
            // The frame starts at 0 and is clamped to 0..boneCount, so the first key is sampled
            // and interpolated at frame 0's place within it.
            float frame = RuntimeBase.clampFloat(0.0F, 0.0F, part.boneCount);
            int keyIndex = Math.min((int) frame, part.boneCount - 1);
            int keyData = Figure.boundsData[keyIndex * 7 + part.vertexOffset + 4];
            int firstFrame = keyData >> 12 & 0xfff;
            int trackBase = (part.extraInfo & 0xffffff) * 6;
            int stride = trackCount * 6;
            int from = (keyData >> 24 & 0xff) * stride + trackBase;
            mount = Figure.scratchMat;
            Figure.interpolateTransform(mount, (frame - firstFrame) / ((keyData & 0xfff) - firstFrame), Figure.linkData, from, from + stride, identity);
        }
        // Only the mount's translation is used, and its x is mirrored by facing.
        this.offsetX = mount.m02 * facing;
        this.offsetY = mount.m12;
        this.posX = startX + this.offsetX;
        this.posY = startY + this.offsetY;
        tail.x = this.posX;
        tail.y = this.posY;
        // The barrel starts tilted to -30 degrees.
        this.heading = RuntimeBase.degreesToRadians(-30.0F);
        tail.setRotation(facing * this.heading);
        chooseFrame();
        tail.captureBounds();
        // targetX is a line range units ahead of the barrel, used by findTarget, by getAimPoint in
        // mode 1 and by mode 1 lifetimes.
        this.targetX = this.posX + facing * this.range;
        this.aimX = 0.0F;
        this.aimY = 0.0F;
        this.targetHeading = 0.0F;
        this.target = null;
        this.phase = 0;
        this.nextSpawnTime = 0;
        this.pendingShot = null;
        // With stepCount at Integer.MAX_VALUE, a burst started before any reset has to pass
        // canShoot first.
        this.stepCount = 2147483647;
        this.phaseStart = 0;

        float headFrame = RenderUtils.ticksToFramesF(head.currentFrame);
        AffineTransform headXf = head.getTransform();
        // transformBounds writes into the shared Figure.worldBox, so the base box is copied to
        // locals before the barrel's call overwrites it. The unit's bounds are the union of both
        // boxes.
        head.sequence.transformBounds(headFrame, headXf);
        float left = Figure.worldBox.left;
        float top = Figure.worldBox.top;
        float right = Figure.worldBox.right;
        float bottom = Figure.worldBox.bottom;

        float tailFrame = RenderUtils.ticksToFramesF(tail.currentFrame);
        AffineTransform tailXf = tail.getTransform();
        tail.sequence.transformBounds(tailFrame, tailXf);
        setBounds(
                Math.min(left, Figure.worldBox.left),
                Math.min(top, Figure.worldBox.top),
                Math.max(right, Figure.worldBox.right),
                Math.max(bottom, Figure.worldBox.bottom)
        );
        // Ends in state 0 by way of resetSpeed.
        resetSpeed();
    }

    /**
     * Draws at x, y like draw does, but with the barrel drawn before the base.
     */
    public final void moveTrails(int x, int y) {
        float centerX = x + this.offsetX;
        float centerY = y + this.offsetY;
        this.tailTrail.drawFixed(centerX, centerY, -1);
        this.headTrail.drawFixed(x, y, -1);
    }
}
