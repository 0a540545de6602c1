/*
 * Drives one pooled unit that stands on a Unit2 cell of an Arena: onHide runs once per tick,
 * advances its sprites and energy, applies damage caused by its cell, then dispatches on the
 * integer state to helpers that walk, jump, claim positions on the cell, fight units of the other
 * side or board a MovingUnit. Positions on a cell are reserved through bit masks kept on the
 * Unit2, and each of the five slots a try method claims has a matching release method, all five
 * called by releaseAllSlots. Paths between cells come from the arena's PathFinder, are compressed
 * into pathList and are walked one node at a time by advancePath and stepPath. onUpdate(float,
 * int) takes damage and starts the death sequence, onUpdate() hands visible sprites to GameScreen,
 * readDatum fills per-kind fields from a stream, setup copies them from a template, and onShow
 * resets per-instance state and needs cell and tuning already set.
 */
package game.ui;

import com.android.billingclient.api.w_2;
import app.render.Figure;
import geom.Vector2;
import mojo.DataReader;
import mojo.PoolableObject;
import ai.orders.ActionInstance;
import app.pathfinding.PathFinder;
import game.RenderUtils;
import app.levels.ParticleEffect;
import app.levels.ProgressBar;
import app.levels.SpriteAnimator;
import app.runtime.RuntimeBase;

/**
 * Per-kind fields (speeds, sequence ids, sounds, animations) are read by readDatum and copied by
 * setup; the rest is per-instance state that onShow and the state machine in onHide change.
 */
public final class Unit extends AbstractPanel {
    /**
     * Shared scratch point: the code reads the slot position from it right after cell.setOffset or
     * cell.setPoint, so a value has to be used before any other call that fills it; being static,
     * all units share it.
     */
    public static final Vector2 tempPoint = new Vector2();
    /**
     * startPatrol writes candidate patrol offsets here, one byte per candidate, and then picks one
     * at random; all units share these 16 entries.
     */
    public static final byte[] scratchBytes = new byte[16];
    /**
     * Template handed to PoolableObject.obtainWith by copyObject.
     */
    public static final Unit prototype = new Unit();
    public short idleFrame;
    /**
     * Current step of the onHide switch: 0 patrols, 1 follows a path, 2 to 9 walk to and then hold
     * one of four kinds of cell slot, 10 and 11 fight, 14 and 15 board a MovingUnit, 16 falls, 17
     * and 18 run the death effect, 19 waits for pauseTimer, 21 taunts and 22 removes the unit on
     * the next tick.
     */
    public int state;
    public float speedFactor;
    public float posX;
    public short pauseFrame;
    public float posY;
    public float gravity;
    /**
     * 1 or -1 when set by setFacing; updateAttackSlot copies cell.facing into it instead.
     */
    public int facing;
    public float accelBase;
    public float energy;
    public short chaseFrame;
    public Unit2 cell;
    public float jumpSpeedA;
    public boolean flagGuard;
    public float jumpSpeedB;
    public boolean flagLeader;
    public short hurtFrame;
    public int targetSlot;
    public float dashSpeed;
    public Unit2 nextCell;
    public short dashFrame;
    /**
     * pathCount is the number of packed nodes taken from pathList and pathIndex the node last
     * stepped to; pathTo starts pathIndex at -1 or 0 and advancePath moves it forward.
     */
    public int pathCount;
    public float decel;
    public int pathIndex;
    public short attackFrame;
    public short attackFrameAlt;
    /**
     * 0 means no movement, 1 a horizontal run toward targetX handled by updateRun, 2 a jump or
     * fall handled by updateFall; isChasing is true only for 2.
     */
    public int moveMode;
    public short recoverFrame;
    public float targetX;
    public float friction;
    public float vSpeed;
    public short strikeFrame;
    public float vAccel;
    public short slideFrame;
    /**
     * Destination cell remembered while the unit is airborne or in state 19, and used by
     * updateFall or the state 19 case once that ends.
     */
    public Unit2 queuedCell;
    public float reach;
    /**
     * slotA to slotE each hold a claimed index on the current cell or -1: slotA a bit in
     * claimedMask and buffMask, slotB a bit in mana, slotC a bit in hitEnabled, slotD a bit in
     * guardMask, slotE a 2-bit use counter in the cell's pathIndex.
     */
    public int slotA;
    public short kindId;
    public int slotB;
    public float knockback;
    public int slotC;
    public short flinchFrame;
    public int slotD;
    public short hitFrame;
    public int slotE;
    public float weight;
    public MovingUnit attackTask;
    public short stunFrame;
    public Unit2 attackCell;
    public short fallFrame;
    public ProjectileSprite effect;
    public short landFrame;
    /**
     * Grows by CollisionSpace.phase while the cell reports busy and resets to 0 otherwise;
     * tryRetreat waits until it reaches kindId.
     */
    public int idleTimer;
    public short walkFrame;
    public int pauseTimer;
    public short turnFrame;
    public int resumeState;
    public short stepFrame;
    /**
     * Tick before which energy gets no regeneration from tuning[23]; each non-lethal hit sets it
     * 1320 ticks ahead.
     */
    public int usedSlots;
    public short retreatFrame;
    public short blockFrame;
    public short runFrame;
    public short guardStepFrame;
    public short leapFrame;
    public short lungeFrame;
    public int counter;
    public short sprintFrame;
    public ActionInstance listener;
    public short tauntFrame;
    public Unit target;
    public short[] frameTable;
    /**
     * Tick of the next melee hit in state 10.
     */
    public int strikeTick;
    public EffectDef animIdle;
    /**
     * Tick before which state 10 does nothing, so the strike animation plays out; set to the
     * earlier of the animation end and strikeTick.
     */
    public int recoverTick;
    public EffectDef animWalk;
    public EffectDef animAttack;
    public EffectDef animHurt;
    public EffectDef animRun;
    public EffectDef animDeath;
    public short soundHit;
    public short soundStep;
    public short soundAttack;
    public short typeA;
    public short soundLand;
    public short typeB;
    public int side;
    public short typeC;
    /**
     * Arena this unit belongs to; when its cell lies on another arena, moveToCell sets flagLeader
     * and files the unit in that arena's missileSet instead of effectSet.
     */
    public Arena track;
    public float maxSpeed;
    /**
     * Tuning values read by index, for example 22 maximum energy, 24 melee damage and 25 strike
     * delay in ticks; case 17 replaces the array with the new track's stats.
     */
    public float[] tuning;
    /**
     * Holds the compressed path built by pathTo; stepPath reads its int array by node index.
     */
    public final w_2 pathList = new w_2(3, false);
    public final SpriteAnimator bodySprite = new SpriteAnimator();
    public final SpriteAnimator guardSprite = new SpriteAnimator();
    public final ProgressBar shadowSprite = new ProgressBar();
    public final ParticleEffect swingSprite = new ParticleEffect();
    public final ParticleEffect thrustSprite = new ParticleEffect();

    /**
     * Restarts the body sequence only when it is not already playing frameIndex, so calling this
     * every tick does not rewind the animation.
     */
    public final void setFrame(int frameIndex) {
        SpriteAnimator sprite = this.bodySprite;
        if (!sprite.isSequence(frameIndex)) {
            sprite.playSequence(frameIndex);
        }
    }
    /**
     * Faces right only when targetX is strictly greater than posX; an equal value faces left.
     */
    public final void setFacing(float targetX) {
        int dir = targetX > this.posX ? 1 : -1;
        this.facing = dir;
        SpriteAnimator sprite = this.bodySprite;
        sprite.scaleX = dir;
        sprite.scaleY = 1f;
    }
    /**
     * State 12 handler: as soon as the cell stops reporting busy the unit picks a new activity.
     * Otherwise the roundState stamp on the shared arena lets only the first unit per tick reach
     * the sound check, which fires when the body animation is on frame 0.
     */
    public final void updateWalk() {
        if (!cell.isBusy()) {
            idleOrMove();
            return;
        }

        if (track.roundState != CollisionSpace.now) {
            track.roundState = CollisionSpace.now;
            int frame = RenderUtils.ticksToFrames(this.bodySprite.currentFrame);
            if (frame == 0) {
                GameScreen.setProgressBar(posX, 575);
            }
        }
    }
    /**
     * State 18 handler. An airborne unit keeps falling through updateFall, which clears moveMode
     * on landing because the state is 18, so a later tick reaches the branch below.
     */
    public final void startDeathEffect() {
        if (moveMode == 2) {
            updateFall();
            return;
        }

        // Slots are given back before the state changes, because releaseAllSlots checks for state
        // 19.
        releaseAllSlots();

        state = 17;

        int frame = fallFrame;

        // Uses blockFrame instead of fallFrame while the unit's own arena has bit 0 active, the
        // same switch finishMove makes.
        if (track.hasActiveBit(0)) {
            frame = blockFrame;
        }

        setFrame(frame);
        GameScreen.setProgressBar(posX, 581);

        // Case 17 waits until this effect stops being sorted before moving the unit to the other
        // arena.
        effect = ProjectileSprite.create(123, posX, posY, facing, 34, 0);
    }
    /**
     * State 9 handler: a taunt, retreat or new fight gives back the exit slot first; a cell with
     * zero health also ends the hold and the unit patrols on.
     */
    public final void updateRecover() {
        if (tryTaunt() || tryRetreat() || tryAttackMove()) {
            releaseSlotC();
            return;
        }

        Unit2 cell = this.cell;

        if (cell.health == 0f) {
            releaseSlotC();
            startPatrol(facing);
            return;
        }

        // Cell timers advance by the tick length scaled by decel, which onShow multiplied by
        // tuning[29].
        cell.updateTimers(CollisionSpace.timeStep * decel);

        // Same once-per-tick-per-arena stamp as updateWalk, kept in endState.
        if (track.endState != CollisionSpace.now) {
            track.endState = CollisionSpace.now;

            int frame = RenderUtils.ticksToFrames(this.bodySprite.currentFrame);

            if (frame == 0) {
                GameScreen.setProgressBar(posX, 572);
            }
        }
    }
    /**
     * Shows the guard bar sprite with a raised priority while flagGuard is set; otherwise the bar
     * appears only when energy is below maximum. Example: energy 30 with tuning[22] 120 gives a
     * ratio of 0.25 and a visible bar.
     */
    public final void updateEnergyBar() {
        ProgressBar bar = shadowSprite;

        if (flagGuard) {
            bar.priority = 90;
            bar.sprite = Figure.figures[461];
        } else {
            bar.priority = -8;
            bar.sprite = Figure.figures[460];
        }

        float max = tuning[22];
        float ratio = Math.min(energy / max, 1f);

        bar.setProgress(ratio, flagGuard);
        bar.visible = flagGuard || energy < max;
    }
    /**
     * Vertical motion for moveMode 2: a positive vSpeed lowers posY, and vSpeed loses vAccel per
     * unit of time. Returns true while still in the air, false when the move or path ended on
     * landing, otherwise the result of the next path step.
     */
    public final boolean updateFall() {
        float dt = CollisionSpace.timeStep;
        float delta = vSpeed * dt;
        posY -= delta;

        // Leaving the current cell's vertical span hands the unit over to nextCell mid-flight.
        if (posY < cell.top || posY > cell.bottom) {
            moveToCell(nextCell);
        }

        vSpeed -= dt * vAccel;

        // Still rising: landing is only checked once vSpeed is zero or negative.
        if (vSpeed > 0f) {
            return true;
        }

        setFrame(pickFrame(hurtFrame, stepFrame, lungeFrame));

        // Landing height is the next cell's base minus its aim height, the same floor the release
        // methods restore.
        float targetY = nextCell.baseY - nextCell.aimHeight;

        if (posY >= targetY) {
            posY = targetY;
            bodySprite.priority = -10;

            // State 18 only needs the unit on the ground; startDeathEffect continues on a later
            // tick.
            if (state == 18) {
                moveMode = 0;
                queuedCell = null;
                return false;
            }

            // A destination queued by pathTo during the flight is pathed to now, replacing the
            // rest of the old path.
            Unit2 next = queuedCell;
            if (next != null) {
                moveMode = 0;
                queuedCell = null;
                return pathTo(next);
            }

            // Otherwise continue with the next node of the current path.
            return advancePath();
        }
        return true;
    }
    /**
     * Horizontal motion for moveMode 1: moves at most maxSpeed times the tick length toward
     * targetX. Example: a step of 3 with posX 100 and targetX 110 gives posX 103. Returns false
     * when the path ends, true while moving.
     */
    public final boolean updateRun() {
        float dt = CollisionSpace.timeStep;
        float step = dt * maxSpeed;

        float delta = targetX - posX;
        delta = RuntimeBase.clampFloat(delta, -step, step);

        short left = cell.left;
        short right = cell.right;

        posX += delta;

        // Crossing the cell's left or right edge enters nextCell and snaps posY to its floor; on
        // the last path node this ends the move.
        if (posX < left || posX > right) {
            moveToCell(nextCell);
            posY = cell.baseY - cell.aimHeight;

            if (pathIndex == pathCount - 1) {
                moveMode = 0;
                return false;
            }
        }

        // Within one step of targetX the next node is taken now, so the unit does not stall a tick
        // at each node.
        if (Math.abs(targetX - posX) <= step) {
            return advancePath();
        }

        return true;
    }
    /**
     * State 7 handler: burn on the cell drops by friction per unit of time, clamped to 0..maxBurn;
     * when the cell stops reporting moving, the guard slot is released and the unit patrols.
     */
    public final void updateSlide() {
        if (tryTaunt() || tryRetreat() || tryAttackMove()) {
            releaseSlotD();
            return;
        }

        if (!cell.isMoving()) {
            releaseSlotD();
            startPatrol(facing);
            return;
        }

        float step = CollisionSpace.timeStep * friction;

        Unit2 cell = this.cell;
        float alt = cell.burn;

        cell.setAltitude(alt, RuntimeBase.clampFloat(alt - step, 0f, cell.maxBurn));

        // The sound check runs only on arenas that draw, once per tick per arena via gameState.
        if (track.draws) {
            if (track.gameState != CollisionSpace.now) {
                track.gameState = CollisionSpace.now;

                int frame = RenderUtils.ticksToFrames(this.bodySprite.currentFrame);

                if (frame == 0) {
                    GameScreen.setProgressBar(posX, 579);
                }
            }
        }
    }
    /**
     * State 4 handler: walks to the entry slot claimed by tryBlockSlot; on arrival snaps to the
     * slot point, faces the cell centre, plays dashFrame behind the cell and enters state 5,
     * running its first tick at once.
     */
    public final void updateLunge() {
        if (tryRetreat() || tryAttackMove() || tryGuardSlot()) {
            releaseSlotB();
            return;
        }

        float dt = CollisionSpace.timeStep;
        float step = dt * maxSpeed;

        float delta = targetX - posX;
        delta = RuntimeBase.clampFloat(delta, -step, step);
        posX += delta;

        if (RuntimeBase.isNearlyEqual(posX, targetX, 0.01f)) {
            posX = targetX;
            Unit2 cell = this.cell;
            int slot = slotB;

            Vector2 point = tempPoint;
            cell.setOffset(cell.entryPositions, slot);

            state = 5;

            posX = point.x;
            posY = point.y;

            setFacing(this.cell.centerX);

            bodySprite.playSequence(dashFrame);
            bodySprite.priority = -11;

            updateSprint();
        }
    }
    /**
     * State 5 handler: heals the cell each tick by dashSpeed (already scaled by tuning[28]) times
     * a percentage bonus from the cell's stats[9]; ends when the cell is no longer visible.
     */
    public final void updateSprint() {
        if (tryTaunt() || tryRetreat() || tryAttackMove() || tryGuardSlot()) {
            releaseSlotB();
            return;
        }

        if (!cell.isVisible()) {
            releaseSlotB();
            startPatrol(facing);
            return;
        }

        Unit2 cell = this.cell;
        // Example: stats[9] of 50 gives a scale of 1.5.
        float scale = cell.stats[9] / 100f + 1f;

        cell.healUnit(CollisionSpace.timeStep * dashSpeed * scale);

        if (track.draws) {
            if (track.lastState != CollisionSpace.now) {
                track.lastState = CollisionSpace.now;

                int frame = RenderUtils.ticksToFrames(this.bodySprite.currentFrame);

                if (frame == 0) {
                    GameScreen.setProgressBar(posX, 601);
                }
            }
        }
    }
    /**
     * Claims the mount point nearest to posX on a commanded cell that is neither visible nor busy;
     * not for units on a foreign arena or already holding slotA. Returns true and starts state 2
     * when a point was free.
     */
    public final boolean trySlotAttack() {
        if (flagLeader) {
            return false;
        }

        if (slotA != -1) {
            return false;
        }

        if (!cell.isCommanded() || cell.isVisible() || cell.isBusy()) {
            return false;
        }

        Unit2 cell = this.cell;
        int x = (int) posX;
        int slot = -1;

        // each attack point takes six entries in pointsData
        if (cell.mountPoints != null && cell.isCommanded()) {
            int count = cell.mountPoints.length / 6;
            int claimed = cell.claimedMask;

            // Zero means all count points are claimed. Example: three points give a full mask of
            // 0b111; claimed 0b101 leaves only point 1.
            if (((1 << count) - 1 ^ claimed) != 0) {
                int best = Integer.MAX_VALUE;

                for (int i = 0; i < count; i++) {
                    if ((1 << i & claimed) == 0) {
                        int center = cell.centerX;
                        // A point's x is its stored offset mirrored by cell.facing around centerX;
                        // on equal distances the lower index is kept.
                        int distance = Math.abs(cell.facing * cell.mountPoints[i * 6] + center - x);

                        if (distance < best) {
                            slot = i;
                            best = distance;
                        }
                    }
                }

                cell.claimedMask |= 1 << slot;
            }
        }

        // Also reached when the cell has no mount points or all are claimed.
        if (slot == -1) {
            return false;
        }

        Vector2 point = tempPoint;
        this.cell.setPoint(slot);

        state = 2;
        slotA = slot;
        setFacing(targetX = point.x);

        int frame = pickFrame(idleFrame, walkFrame, guardStepFrame);
        setFrame(frame);

        updateAttackSlot();
        return true;
    }
    /**
     * Only for units on a foreign arena: claims the exit position nearest posX on a cell with
     * nonzero health and walks there in state 8.
     */
    public final boolean tryHurtMove() {
        if (!flagLeader) {
            return false;
        }

        if (cell.health == 0f) {
            return false;
        }

        if (slotC != -1) {
            return false;
        }

        Unit2 cell = this.cell;
        int x = (int) posX;
        byte[] data = cell.exitPositions;
        // One mask bit per byte of exitPositions; when all bits are set no slot is claimed.
        // Example: four positions give a full mask of 0b1111.
        int full = (1 << data.length) - 1;
        int mask = cell.hitEnabled;
        int slot;

        if ((full ^ mask) == 0) {
            slot = -1;
        } else {
            slot = cell.findNearestIndex(data, mask, x);
            cell.hitEnabled |= 1 << slot;
        }

        if (slot == -1) {
            return false;
        }

        Vector2 point = tempPoint;
        Unit2 current = this.cell;
        current.setOffset(current.exitPositions, slot);

        state = 8;
        slotC = slot;
        setFacing(targetX = point.x);

        int frame = pickFrame(idleFrame, walkFrame, guardStepFrame);
        setFrame(frame);

        updateGuard();
        return true;
    }
    /**
     * Same claim pattern over idlePositions and guardMask for a moving cell, leading to state 6.
     */
    public final boolean tryGuardSlot() {
        if (flagLeader) {
            return false;
        }

        if (!cell.isMoving()) {
            return false;
        }

        if (slotD != -1) {
            return false;
        }

        Unit2 cell = this.cell;
        int x = (int) posX;
        byte[] data = cell.idlePositions;
        int full = (1 << data.length) - 1;
        int mask = cell.guardMask;
        int slot;

        if ((full ^ mask) == 0) {
            slot = -1;
        } else {
            slot = cell.findNearestIndex(data, mask, x);
            cell.guardMask |= 1 << slot;
        }

        if (slot == -1) {
            return false;
        }

        Vector2 point = tempPoint;
        Unit2 current = this.cell;
        current.setOffset(current.idlePositions, slot);

        state = 6;
        slotD = slot;
        setFacing(targetX = point.x);

        int frame = pickFrame(idleFrame, walkFrame, guardStepFrame);
        setFrame(frame);

        updateBlock();
        return true;
    }
    /**
     * Same claim pattern over entryPositions and the cell's mana mask for a visible cell that is
     * not busy, leading to state 4.
     */
    public final boolean tryBlockSlot() {
        if (flagLeader) {
            return false;
        }

        if (!cell.isVisible()) {
            return false;
        }

        if (cell.isBusy()) {
            return false;
        }

        if (slotB != -1) {
            return false;
        }

        Unit2 cell = this.cell;
        int x = (int) posX;
        byte[] data = cell.entryPositions;
        int full = (1 << data.length) - 1;
        int mask = cell.mana;
        int slot;

        if ((full ^ mask) == 0) {
            slot = -1;
        } else {
            slot = cell.findNearestIndex(data, mask, x);
            cell.mana |= 1 << slot;
        }

        if (slot == -1) {
            return false;
        }

        Vector2 point = tempPoint;
        Unit2 current = this.cell;
        current.setOffset(current.entryPositions, slot);

        state = 4;
        slotB = slot;
        setFacing(targetX = point.x);

        int frame = pickFrame(idleFrame, walkFrame, guardStepFrame);
        setFrame(frame);

        updateLunge();
        return true;
    }
    /**
     * Only while GameScreen.state is 2: replaces whatever the unit was doing with the taunt state
     * 21 and returns true, which the slot handlers treat as an interruption.
     */
    public final boolean tryTaunt() {
        boolean strategic = GameScreen.state == 2;

        if (!strategic) {
            return false;
        }

        GameScreen screen = GameScreen.current;

        // A random sequence from frameTable is used when the unit's side differs from the left
        // board's map index, with the result flipped when the screen is mirrored; otherwise
        // tauntFrame plays.
        boolean isLeft = this.side != GameScreen.leftBoard.mapIndex;
        isLeft ^= screen.mirrored;

        if (isLeft) {
            int index = RuntimeBase.randomBelow(this.frameTable.length - 1);
            bodySprite.playSequence(this.frameTable[index]);
        } else {
            bodySprite.playSequenceFor(tauntFrame, 0);
        }

        state = 21;
        return true;
    }
    /**
     * Looks for an enemy on the same cell; if one exists, gives up all slots, picks a garrison
     * position and starts walking toward it in state 11, taking the first step in the same call.
     */
    public final boolean tryAttackMove() {
        target = findTarget();

        if (target == null) {
            return false;
        }

        releaseAllSlots();
        state = 11;

        Unit2 cell = this.cell;

        int x = (int) posX;
        byte[] data = cell.garrisonPositions;
        int mask = cell.pathIndex;
        int len = data.length;

        int slot = -1;
        int best = Integer.MAX_VALUE;

        // prefer the least used point (two bits per point), then the nearest one
        for (int i = 0; i < len; i++) {
            int center = cell.centerX;
            int distance = Math.abs(cell.facing * data[i] + center - x);

            // Example: point 0 at distance 40 used once scores 65576, point 1 at distance 200
            // unused scores 200, so point 1 wins; the counter dominates as long as distances are
            // below 65536.
            int flag = (mask >> (i * 2)) & 3;
            distance |= flag << 16;

            if (distance < best) {
                slot = i;
                best = distance;
            }
        }

        int index = slot * 2;
        // Increments the chosen point's 2-bit counter, wrapping 3 back to 0, and leaves the other
        // counters unchanged; releaseSlotW does the reverse.
        mask = (((mask >> index) & 3) + 1 & 3) << index | mask & ~(3 << index);

        cell.pathIndex = mask;
        slotE = slot;
        int delay = (int) tuning[25];
        // The first strike is randomised per unit to between half and all of tuning[25] ticks from
        // now.
        strikeTick = RuntimeBase.randomInRange(delay / 2, delay) + CollisionSpace.now;
        recoverTick = 0;

        Vector2 point = tempPoint;
        Unit2 current = this.cell;
        current.setOffset(current.garrisonPositions, slotE);

        moveTo(point.x);
        finishMove();

        return true;
    }
    /**
     * Reads one EffectDef from the stream and applies the same fixed particle and sprite settings
     * to each animation.
     */
    public static EffectDef readAnimation(DataReader stream) {
        EffectDef effect = new EffectDef();
        effect.readFields(stream);
        effect.setParticles(32, -10);
        effect.setSprites(16, 1);
        return effect;
    }
    /**
     * True when the state's bit is not in the fixed mask; Java masks the shift count to five bits,
     * so states above 31 would wrap.
     */
    public final boolean isNotActing() {
        int state = this.state;
        int mask = 1 << state;
        return (mask & 8101888) == 0;
    }
    /**
     * True for the unit's own cell, false when it has none or the other cell is on another arena;
     * otherwise reads the arena's connection table, stored row by row with towerCount entries per
     * row. Example: slotIndex 2 to 5 with towerCount 8 reads entry 21.
     */
    public final boolean sharesTrack(Unit2 other) {
        Unit2 cell = this.cell;

        if (cell == null) {
            return false;
        }

        if (other == cell) {
            return true;
        }

        Arena track = cell.arena;

        if (track != other.arena) {
            return false;
        }

        int index = cell.slotIndex * track.towerCount + other.slotIndex;
        return track.connectionTable[index] >= 0;
    }
    /**
     * Starts heading for a MovingUnit: stores the task and its start cell, and stops there when
     * that cell is on another arena or no path exists. On the start cell itself it clears the path
     * and walks to the task's x unless airborne.
     */
    public final void engage(MovingUnit task) {
        attackTask = task;
        attackCell = task.startActor;

        if (attackCell.arena != cell.arena) {
            return;
        }

        if (cell != attackCell) {
            if (!pathTo(attackCell)) {
                return;
            }
        } else {
            releaseAllSlots();

            pathCount = 0;
            queuedCell = null;

            if (moveMode != 2) {
                moveTo(task.posX);
            }
        }

        state = 14;
    }
    /**
     * Picks a random patrol point from slotPositions lying in the given direction from posX and
     * walks there in state 0 at patrol pace. Offsets are mirrored by cell.facing; when no point
     * qualifies the direction flips and the search repeats.
     */
    public final void startPatrol(int direction) {
        Unit2 cell = this.cell;

        int centerX = cell.centerX;
        short scale = cell.facing;

        byte[] data = cell.slotPositions;
        byte[] pool = scratchBytes;
        int count = 0;

        // collect the patrol points on the given side, or on the other side if there are none
        while (true) {
            for (int i = 0; i < data.length; i++) {
                int offset = data[i] * scale;

                // Compares sign bits: direction 1 keeps offsets of zero or more, direction -1
                // keeps negative offsets.
                if (offset >> 31 == direction >> 31) {
                    // Example: centerX 400, offset 48 and posX 420 give +1, so the point qualifies
                    // for direction 1.
                    int dir = centerX + offset - this.posX > 0f ? 1 : -1;

                    if (dir == direction) {
                        pool[count++] = (byte) offset;
                    }
                }
            }

            if (count != 0) {
                state = 0;

                int chosen = RuntimeBase.randomBelow(count - 1);
                setFacing(targetX = centerX + pool[chosen]);

                int frame = pickFrame(pauseFrame, landFrame, runFrame);
                setFrame(frame);
                return;
            }

            direction = -direction;
        }
    }
    /**
     * Steps to the node after pathIndex and returns true, or ends movement and returns false past
     * the last node. pathIndex advances only when stepPath reports the node reached, so a jump
     * keeps the index and the same node is stepped again after landing.
     */
    public final boolean advancePath() {
        int index = pathIndex + 1;

        if (index >= pathCount) {
            moveMode = 0;
            return false;
        }

        int value = pathIndex;
        boolean result = stepPath(index);

        pathIndex = value + (result ? 1 : 0);
        return true;
    }
    /**
     * Moves the unit's registration from its cell to another, or to none when cell is null.
     * Per-side counts live in 16-bit halves of garrisonCounts, so side 1 adds or removes 65536 and
     * side 0 changes the low half.
     */
    public final void moveToCell(Unit2 cell) {
        Unit2 prev = this.cell;

        if (prev == cell) {
            return;
        }

        Arena fromTrack = null;

        if (prev != null) {
            int shift = this.side * 16;
            prev.garrisonCounts -= 1 << shift;
            w_2 list = prev.garrison;
            list.f(this);
            fromTrack = prev.arena;
        }

        Arena toTrack = null;

        if (cell != null) {
            int shift = this.side * 16;
            cell.garrisonCounts += 1 << shift;
            w_2 list = cell.garrison;
            list.a(this);
            toTrack = cell.arena;
            // flagLeader marks a unit standing on an arena other than its own track.
            flagLeader = toTrack != this.track;
        } else {
            moveMode = 0;
            pathCount = 0;
            queuedCell = null;

            GameScreen screen = GameScreen.current;

            if (flagGuard) {
                flagGuard = false;
                updateEnergyBar();
                w_2 list = screen.selectedUnits;
                list.f(this);
            }
        }

        // Arena lists change only when the arena changes: own-arena units go in effectSet, others
        // in missileSet; needsRefresh is set on entry and becomes the negation of missileSet.e()
        // on leaving.
        if (toTrack != fromTrack) {
            if (fromTrack != null) {
                if (track == fromTrack) {
                    w_2 list = fromTrack.effectSet;
                    list.g(this);
                } else {
                    w_2 list = fromTrack.missileSet;
                    list.g(this);
                    boolean empty = list.e();
                    fromTrack.needsRefresh = !empty;
                }
            }

            if (toTrack != null) {
                if (track == toTrack) {
                    w_2 list = toTrack.effectSet;
                    list.a(this);
                } else {
                    toTrack.needsRefresh = true;
                    w_2 list = toTrack.missileSet;
                    list.a(this);
                }
            }
        }

        this.cell = cell;
    }
    /**
     * Chooses a unit of the other side on the same cell. Units in the excluded states are skipped;
     * the rest score 256 when neither airborne nor in the single listed state, plus 100 minus
     * their energy percent. Example: a standing unit at 40% scores 316 and beats an airborne one
     * at 10% scoring 90; ties keep the earlier unit.
     */
    public final Unit findTarget() {
        int side = this.side;
        int targetSide = side ^ 1;

        cell.garrisonOfSide(targetSide);
        w_2 list = Unit2.tempList;

        int len = list.a;

        if (len == 0) {
            return null;
        }

        Unit best = null;
        int score = -1;

        for (int i = 0; i < len; i++) {
            Object raw = list.b;
            Object[] array = (Object[]) raw;
            Unit unit = (Unit) array[i];
            int mask = 1 << unit.state;

            if ((mask & 393216) != 0) {
                continue;
            }

            boolean chasing = unit.isChasing();
            boolean inState = (mask & 524288) != 0;

            int primary = !chasing && !inState ? 1 : 0;

            int total = (int) (100f - unit.getHeight());
            int value = (primary << 8) | total;

            boolean better = value > score;

            if (better) {
                best = unit;
                score = value;
            }
        }

        return best;
    }
    public final boolean isChasing() {
        return moveMode == 2;
    }
    /**
     * Gives back the garrison point from tryAttackMove by decrementing its 2-bit counter, wrapping
     * 0 to 3; with slotE at -1 nothing changes.
     */
    public final void releaseSlotW() {
        int slot = slotE;

        if (slot != -1) {
            Unit2 cell = this.cell;
            int mask = cell.pathIndex;
            int shift = slot * 2;
            cell.pathIndex = (((mask >> shift) & 3) - 1 & 3) << shift | mask & ~(3 << shift);
            slotE = -1;
        }
    }
    /**
     * Clears the exit bit, then, even with no slot held, puts the unit back on the cell floor
     * behind the cell and detaches the thrust effect so onHide lets its model's visibility decide
     * when it hides.
     */
    public final void releaseSlotC() {
        int slot = slotC;

        if (slot != -1) {
            Unit2 cell = this.cell;
            cell.hitEnabled = ~(1 << slot) & cell.hitEnabled;
        }

        slotC = -1;
        Unit2 cell = this.cell;
        posY = cell.baseY - cell.aimHeight;

        bodySprite.priority = -10;
        thrustSprite.relative = false;
    }
    /**
     * Same for the idle slot, guardMask and the swing effect.
     */
    public final void releaseSlotD() {
        int slot = slotD;

        if (slot != -1) {
            Unit2 cell = this.cell;
            cell.guardMask = ~(1 << slot) & cell.guardMask;
        }

        slotD = -1;
        Unit2 cell = this.cell;
        posY = cell.baseY - cell.aimHeight;

        bodySprite.priority = -10;
        swingSprite.relative = false;
    }
    /**
     * Same for the entry slot and the mana mask; no particle effect belongs to this slot.
     */
    public final void releaseSlotB() {
        int slot = slotB;

        if (slot != -1) {
            Unit2 cell = this.cell;
            cell.mana = ~(1 << slot) & cell.mana;
        }

        slotB = -1;
        Unit2 cell = this.cell;
        posY = cell.baseY - cell.aimHeight;

        bodySprite.priority = -10;
    }
    /**
     * Clears the mount bit from both buffMask and claimedMask; when no mount remains the cell gets
     * flags 64 under mask 192 instead of the 128 set by updateAttackSlot, and the cell's stats and
     * arena are refreshed.
     */
    public final void releaseSlotA() {
        int slot = slotA;

        if (slot != -1) {
            Unit2 cell = this.cell;
            int keep = ~(1 << slot);
            int mask = cell.buffMask & keep;
            cell.buffMask = mask;
            cell.claimedMask = keep & cell.claimedMask;

            if (mask == 0) {
                cell.setFlags(192, 64);
            }

            cell.recalcStats();
            cell.arena.dirtyFlags |= 1;
        }

        targetSlot = -1;
        slotA = -1;
        Unit2 cell = this.cell;
        posY = cell.baseY - cell.aimHeight;

        bodySprite.priority = -10;
    }
    /**
     * Gives back each claimed slot. A unit in state 19 on its own arena also lowers stunnedCount
     * here, the same decrement onHide makes when state 19 expires.
     */
    public final void releaseAllSlots() {
        if (slotA != -1) {
            releaseSlotA();
        }

        if (slotB != -1) {
            releaseSlotB();
        }

        if (slotC != -1) {
            releaseSlotC();
        }

        if (slotD != -1) {
            releaseSlotD();
        }

        if (slotE != -1) {
            releaseSlotW();
        }

        if (state == 19) {
            if (cell != null && !flagLeader) {
                cell.stunnedCount--;
            }
        }
    }
    /**
     * Drops the remaining path; a unit in the air or in state 19 keeps its state, any other gives
     * up its slots and picks a new activity.
     */
    public final void resetMove() {
        if (moveMode == 0) {
            return;
        }

        pathCount = 0;
        pathIndex = 0;
        queuedCell = null;

        if (isChasing() || isDead()) {
            return;
        }

        releaseAllSlots();
        idleOrMove();
    }
    public final boolean isDead() {
        return state == 19;
    }
    /**
     * Routes to target and returns true when a move starts or is deferred, false only when arenas
     * differ or no path exists. While airborne or in state 19 the target is queued instead. The
     * path between two cells is cached on the arena, keyed by start slot in the low 16 bits and
     * target slot in the high bits.
     */
    public final boolean pathTo(Unit2 target) {
        queuedCell = null;

        if (isChasing() || isDead()) {
            queuedCell = target;
            return true;
        }

        Unit2 startCell = this.cell;

        if (startCell == target) {
            resetMove();
            return true;
        }

        Arena arena = startCell.arena;
        Arena targetArena = target.arena;
        int outIndex = 0;

        if (arena != targetArena) {
            return false;
        }

        int from = startCell.slotIndex;
        int to = target.slotIndex;
        int encoded = to << 16;
        int target16 = from | encoded;
        int cache = targetArena.gridSeed;

        w_2 output = this.pathList;
        w_2 cached = targetArena.scratchList;

        // A cache hit copies the arena's scratchList into pathList and skips the search; on a miss
        // the fresh result is stored back under the new key.
        if (cache == target16) {
            output.i(cached);
        } else {
            int sourceCell = startCell.cellIndex;
            int destCell = target.cellIndex;
            int half;

            // The last search argument is destCell for a one-tile target and destCell + 1 for a
            // wider one.
            if (target.widthTiles == 1) {
                half = destCell;
            } else {
                half = destCell + 1;
            }

            PathFinder finder = targetArena.rasterState;
            w_2 scratch = Arena.pathBuffer;

            boolean found = finder.findPath(scratch, sourceCell, destCell, half);

            // No path: returns false with state and slots untouched.
            if (!found) {
                return false;
            }

            // A wide start cell is also searched from its second tile, and the result with the
            // smaller a field is kept.
            if (startCell.widthTiles > 1) {
                PathFinder altFinder = targetArena.rasterState;
                w_2 altScratch = Arena.sharedList;

                altFinder.findPath(altScratch, sourceCell + 1, destCell, half);

                int len1 = scratch.a;
                int len2 = altScratch.a;

                if (len1 > len2) {
                    scratch = altScratch;
                }
            }

            int[] raw = (int[]) scratch.b;
            int len = scratch.a;

            // When scratch.a is at most 2 the result is copied as is.
            if (len <= 2) {
                output.i(scratch);
            } else {
                // keep only the nodes where the path changes cell
                output.a = 0;

                if (((int[]) output.b).length < len) {
                    output.b = new int[len];
                }

                int[] outArray = (int[]) output.b;
                int previousValue = raw[0];
                Unit2 prev = targetArena.cellAtPacked(previousValue);
                int index = 1;

                // Example: nodes n0 to n3 on cells A, A, B, B keep n1, the last node on A, and n3,
                // the final node.
                while (index < len) {
                    int val = raw[index];
                    Unit2 cur = targetArena.cellAtPacked(val);

                    if (cur != prev) {
                        outArray[outIndex] = previousValue;
                        outIndex++;
                    }

                    index++;
                    previousValue = val;
                    prev = cur;
                }

                outArray[outIndex] = previousValue;
                int total = outIndex + 1;
                output.a = total;
            }

            targetArena.gridSeed = target16;
            cached.i(output);
        }

        // Entering state 1 gives up any held slots first.
        releaseAllSlots();
        state = 1;
        pathCount = output.a;
        pathIndex = -1;

        int[] ints = (int[]) output.b;
        Unit2 next = arena.cellAtPacked(ints[1]);
        Unit2 current = this.cell;

        short spawnA = current.targetPriority;
        int endA = current.widthTiles + spawnA - 1;
        short spawnB = next.targetPriority;

        // When the current and next cells share no targetPriority span, node 0 is skipped and
        // advancePath starts at node 1; otherwise it steps to node 0.
        if (spawnA > next.widthTiles + spawnB - 1 || spawnB > endA) {
            pathIndex++;
        }

        advancePath();
        return true;
    }
    /**
     * Aims the unit at path node index: walks there when the next cell is on the same floor or the
     * spans do not overlap, otherwise starts a jump. Returns false only for a jump whose target x
     * is more than one step away.
     */
    public final boolean stepPath(int index) {
        int data = ((int[]) pathList.b)[index];
        Vector2 pos = Unit.tempPoint;

        Unit2 current = cell;
        Arena arena = current.arena;

        // A node packs the column in the low 16 bits and the row in the high bits.
        int low = data & 0xffff;
        int high = data >> 16;

        int position = high * arena.gridWidth + low;
        Unit2 next = arena.cells[position];

        int offset = arena.originX2;
        // Columns are 96 wide and x is the column centre scaled by loopFlagValue. Example: column
        // 2 gives 240 before scaling and offset.
        float x = (low * 96 + 48) * arena.loopFlagValue + offset;

        pos.x = x;

        int y = next.baseY;
        pos.y = y - next.aimHeight;

        short aStart = current.targetPriority;
        int aEnd = current.widthTiles + aStart;
        boolean result = true;
        short bStart = next.targetPriority;

        boolean overlap = aStart <= next.widthTiles + bStart - 1 && bStart <= aEnd - 1;
        boolean same = y == current.baseY;

        nextCell = next;

        if (same || !overlap) {
            moveTo(x);
            return result;
        }

        // A jump draws in front with priority 90 until updateFall sets it back to -10 on landing.
        moveMode = 2;
        bodySprite.priority = 90;

        float speed = CollisionSpace.timeStep * this.maxSpeed;

        if (!(Math.abs(x - this.posX) <= speed)) {
            result = false;
        }

        float landY = next.baseY - next.aimHeight;
        float drop = this.posY - landY;

        // A positive drop means the landing floor has a lower y; launching at sqrt(2 × accel ×
        // (drop + gravity)) makes vSpeed reach zero gravity past the landing height. Example: drop
        // 40, gravity 10 and accel 1800 give 424.3.
        if (drop > 0f) {
            int frame = pickFrame(chaseFrame, turnFrame, leapFrame);
            setFrame(frame);

            float accel = vAccel = accelBase;
            vSpeed = (float) Math.sqrt((drop + gravity) * 2f * accel);
        } else {
            int frame = pickFrame(chaseFrame, turnFrame, leapFrame);
            setFrame(frame);

            // Otherwise the fixed jump speed and deceleration read from the data are used.
            vSpeed = jumpSpeedA;
            vAccel = jumpSpeedB;
        }

        return result;
    }
    /**
     * Tries activities in priority order (retreat, fight, exit slot, guard slot, entry slot, mount
     * point) and patrols when none applies.
     */
    public final void idleOrMove() {
        if (!tryRetreat() && !tryAttackMove() && !tryHurtMove() && !tryGuardSlot() && !tryBlockSlot() && !trySlotAttack()) {
            startPatrol(facing);
        }
    }
    public final void moveTo(float targetX) {
        moveMode = 1;
        this.targetX = targetX;
        setFacing(targetX);

        int frame = pickFrame(idleFrame, walkFrame, guardStepFrame);
        setFrame(frame);
    }
    /**
     * Arguments are sequence ids for three variants of one action. Returns idle unless the cell's
     * arena has needsRefresh set; then run when the unit's own track has bit 0 active, walk
     * otherwise.
     */
    public final int pickFrame(int idle, int walk, int run) {
        if (cell == null) {
            return idle;
        }

        if (!cell.arena.needsRefresh) {
            return idle;
        }

        int flag = 0;

        if (track.hasActiveBit(flag)) {
            return run;
        }

        return walk;
    }
    /**
     * Leaves a busy cell once idleTimer reaches kindId and the unit is at least 16 from the nearer
     * cell edge.
     */
    public final boolean tryRetreat() {
        if (!cell.isBusy()) {
            return false;
        }

        if (idleTimer < kindId) {
            return false;
        }

        Unit2 cell = this.cell;

        int span = cell.widthTiles * 96;
        int center = span / 2;

        float delta = posX - cell.centerX;
        delta = Math.abs(delta);
        // Half the span minus the distance from centerX is the distance to the nearer edge.
        // Example: a two-tile cell is 192 wide; 85 from the centre leaves 11, too close, so this
        // returns false.
        delta = center - delta;

        if (delta < 16f) {
            return false;
        }

        state = 12;

        int frame = flinchFrame;

        setFrame(frame);
        updateWalk();

        return true;
    }
    /**
     * State 11 step: walks toward the garrison point and on arrival switches to state 10, faces
     * target and plays the stance once; target must be non-null, as tryAttackMove ensures before
     * calling.
     */
    public final void finishMove() {
        float dt = CollisionSpace.timeStep;
        float step = dt * maxSpeed;

        float delta = targetX - posX;
        delta = RuntimeBase.clampFloat(delta, -step, step);
        posX += delta;

        if (!RuntimeBase.isNearlyEqual(posX, targetX, 0.01f)) {
            return;
        }

        posX = targetX;
        state = 10;
        setFacing(target.posX);

        short frame = track.hasActiveBit(0) ? blockFrame : fallFrame;
        bodySprite.playSequenceFor(frame, 1);
    }
    /**
     * State 8 handler: walks to the exit slot; on arrival snaps to the slot point, plays the
     * attack sequence behind the cell, starts the thrust effect attached at that point and enters
     * state 9, running updateRecover in the same tick.
     */
    public final void updateGuard() {
        if (tryRetreat() || tryAttackMove()) {
            releaseSlotC();
            return;
        }

        float dt = CollisionSpace.timeStep;
        float step = dt * maxSpeed;

        float delta = targetX - posX;
        delta = RuntimeBase.clampFloat(delta, -step, step);
        posX += delta;

        if (!RuntimeBase.isNearlyEqual(posX, targetX, 0.01f)) {
            return;
        }

        posX = targetX;

        Vector2 point = tempPoint;
        Unit2 cell = this.cell;
        cell.setOffset(cell.exitPositions, slotC);

        state = 9;
        posX = point.x;
        posY = point.y;

        setFacing(this.cell.centerX);

        short frame = attackFrame;
        int sequence = pickFrame(frame, frame, attackFrameAlt);
        bodySprite.playSequence(sequence);
        bodySprite.priority = -11;

        ParticleEffect particles = this.thrustSprite;
        particles.relative = true;
        particles.visible = true;
        particles.x = posX;
        particles.y = posY;
        particles.scaleX = facing;
        particles.scaleY = 1f;
        particles.start(0, 0);

        updateRecover();
    }
    /**
     * State 6 handler with no interruption checks: the unit keeps walking to the idle slot, then
     * holds it in state 7 with the swing effect started.
     */
    public final void updateBlock() {
        float dt = CollisionSpace.timeStep;
        float step = dt * maxSpeed;

        float delta = targetX - posX;
        delta = RuntimeBase.clampFloat(delta, -step, step);
        posX += delta;

        if (!RuntimeBase.isNearlyEqual(posX, targetX, 0.01f)) {
            return;
        }

        posX = targetX;

        Vector2 point = tempPoint;
        Unit2 cell = this.cell;
        cell.setOffset(cell.idlePositions, slotD);

        state = 7;
        posX = point.x;
        posY = point.y;

        setFacing(this.cell.centerX);

        bodySprite.playSequence(strikeFrame);
        bodySprite.priority = -11;

        ParticleEffect particles = this.swingSprite;
        particles.relative = true;
        particles.visible = true;
        particles.x = posX;
        particles.y = posY;
        particles.scaleX = facing;
        particles.scaleY = 1f;
        particles.start(0, 0);

        updateSlide();
    }
    /**
     * State 2 handler: on arrival marks the mount point occupied in buffMask, sets cell flags 128
     * under mask 192, refreshes stats, and plays the sequence stored for this unit's arena side.
     */
    public final void updateAttackSlot() {
        if (tryRetreat() || tryAttackMove() || tryGuardSlot() || tryBlockSlot()) {
            releaseSlotA();
            return;
        }

        float dt = CollisionSpace.timeStep;
        float step = dt * maxSpeed;

        float delta = targetX - posX;
        delta = RuntimeBase.clampFloat(delta, -step, step);
        posX += delta;

        if (RuntimeBase.isNearlyEqual(posX, targetX, 0.01f)) {
            posX = targetX;

            Unit2 cell = this.cell;
            cell.buffMask = 1 << slotA | cell.buffMask;
            cell.setFlags(192, 128);
            cell.recalcStats();
            cell.arena.dirtyFlags |= 1;

            Vector2 point = tempPoint;
            this.cell.setPoint(slotA);

            cell = this.cell;
            int side = track.mapIndex;

            int base = slotA * 6;
            short[] points = cell.mountPoints;
            short lo = points[base + 2 + side];
            // Example: for slot 1 the high half comes from entry 10 + side and the low half from
            // entry 8 + side.
            int packed = points[base + 4 + side] << 16 | lo;

            // high half is the target slot, low half the sequence to play
            targetSlot = packed >> 16;
            state = 3;

            posX = point.x;
            posY = point.y;

            float dir = facing = cell.facing;
            bodySprite.scaleX = dir;
            bodySprite.scaleY = 1f;

            bodySprite.playSequence(packed & 0xffff);
            bodySprite.priority = -11;

            updateStrike();
        }
    }
    /**
     * State 3 handler: holds the mount while the cell is commanded and not visible, otherwise
     * releases it and patrols.
     */
    public final void updateStrike() {
        if (tryTaunt() || tryRetreat() || tryAttackMove() || tryGuardSlot() || tryBlockSlot()) {
            releaseSlotA();
            return;
        }

        if (cell.isCommanded() && !cell.isVisible()) {
            return;
        }

        releaseSlotA();
        startPatrol(facing);
    }
    /**
     * Applies damage of the given kind. A surviving unit gets regeneration paused and an updated
     * bar; a unit brought to zero energy enters state 22, affects its cell according to whether it
     * stands on a foreign arena, plays the chosen effect and reports to its track.
     */
    @Override
    public final void onUpdate(float damage, int kind) {
        Unit2 cell = this.cell;

        // A unit already in state 22 ignores further damage, so the death branch runs once.
        if (state == 22) {
            return;
        }

        // Flag 16 is always passed, plus the cell's stunMode bits when there is a cell.
        int mask = 16;

        if (cell != null) {
            mask |= cell.stunMode;
        }

        damage = ModifierTable.scaleByFlags(damage, kind, mask);

        float energy = this.energy;
        energy -= damage;
        energy = Math.max(energy, 0f);
        this.energy = energy;

        float epsilon = 1E-4f;
        // Energy within 1E-4 of zero counts as dead.
        if (!RuntimeBase.isNearlyEqual(energy, 0f, epsilon)) {
            this.usedSlots = CollisionSpace.now + 1320;

            if (kind == 24) {
                GameScreen.setProgressBar(posX, soundHit);
            }
            updateEnergyBar();
            return;
        }

        this.energy = 0f;
        releaseAllSlots();
        this.energy = 0f;

        shadowSprite.visible = false;

        cell = this.cell;
        if (cell != null) {
            float y = cell.baseY - cell.aimHeight;
            this.posY = y;
            SpriteAnimator sprite = this.bodySprite;
            sprite.x = this.posX;
            sprite.y = y;
            sprite.captureBounds();
        }

        EffectDef anim = animAttack;

        // Default is animAttack; kind 24, the melee hit from state 10, picks animRun or animHurt
        // by the track's bit 0.
        switch (kind) {
            case 24 -> {
                EffectDef alt = track.hasActiveBit(0) ? animRun : animHurt;
                anim = alt;
            }
            case 26 -> anim = animIdle;
            case 28 -> anim = animWalk;
            case 31 -> anim = animIdle;
            default -> {
            }
        }

        state = 22;

        // On its own arena the dying unit lowers cell burn by tuning[44], reduces frost and heals
        // the cell by the same amount, each only when that value is in range.
        if (!flagLeader) {
            cell = this.cell;
            if (cell != null) {
                float factor = tuning[44];
                if (factor != 0f) {
                    float altitude = cell.burn;
                    if (altitude > 0f) {
                        float delta = RuntimeBase.clampFloat(altitude - factor, 0f, cell.maxBurn);
                        cell.setAltitude(altitude, delta);
                    }

                    cell = this.cell;
                    float shield = cell.frost;
                    if (shield > 0f) {
                        cell.reduceFlash(shield);
                    }

                    cell = this.cell;
                    float hp = cell.health;
                    float maxHp = cell.maxHealth;

                    if (hp < maxHp) {
                        cell.healUnit(factor);
                    }
                }
            }
        }

        // On a foreign arena it instead damages the cell by tuning[43] with kind 38 and uses
        // animDeath.
        if (flagLeader) {
            cell = this.cell;
            if (cell != null) {
                float factor = tuning[43];
                if (factor != 0f) {
                    cell.onUpdate(factor, 38);
                    anim = animDeath;
                }
            }
        }

        float x = this.posX;
        float y = this.posY;
        int scale = this.facing;
        EffectDef.play(anim, x, y, scale);

        this.track.recordHit(this, kind);
    }
    @Override
    public final Arena getSprite() {
        return track;
    }
    /**
     * Energy as a percentage of tuning[22], capped at 100; findTarget prefers lower values.
     */
    @Override
    public final float getHeight() {
        float ratio = tuning[22];
        ratio = Math.min(energy / ratio, 1f);
        return ratio * 100f;
    }
    /**
     * Copies only per-kind data from another Unit; position, slots, state, track and tuning are
     * left alone.
     */
    @Override
    public final void setup(PoolableObject template) {
        Unit other = (Unit) template;
        typeA = other.typeA;
        typeB = other.typeB;
        typeC = other.typeC;
        maxSpeed = other.maxSpeed;
        idleFrame = other.idleFrame;
        speedFactor = other.speedFactor;
        pauseFrame = other.pauseFrame;
        gravity = other.gravity;
        accelBase = other.accelBase;
        chaseFrame = other.chaseFrame;
        jumpSpeedA = other.jumpSpeedA;
        jumpSpeedB = other.jumpSpeedB;
        hurtFrame = other.hurtFrame;
        dashSpeed = other.dashSpeed;
        dashFrame = other.dashFrame;
        decel = other.decel;
        attackFrame = other.attackFrame;
        attackFrameAlt = other.attackFrameAlt;
        recoverFrame = other.recoverFrame;
        friction = other.friction;
        strikeFrame = other.strikeFrame;
        slideFrame = other.slideFrame;
        reach = other.reach;
        kindId = other.kindId;
        knockback = other.knockback;
        flinchFrame = other.flinchFrame;
        hitFrame = other.hitFrame;
        weight = other.weight;
        stunFrame = other.stunFrame;
        fallFrame = other.fallFrame;
        landFrame = other.landFrame;
        walkFrame = other.walkFrame;
        turnFrame = other.turnFrame;
        stepFrame = other.stepFrame;
        retreatFrame = other.retreatFrame;
        blockFrame = other.blockFrame;
        runFrame = other.runFrame;
        guardStepFrame = other.guardStepFrame;
        leapFrame = other.leapFrame;
        lungeFrame = other.lungeFrame;
        sprintFrame = other.sprintFrame;
        tauntFrame = other.tauntFrame;
        frameTable = other.frameTable;
        animIdle = other.animIdle;
        animWalk = other.animWalk;
        animAttack = other.animAttack;
        animHurt = other.animHurt;
        animRun = other.animRun;
        animDeath = other.animDeath;
        soundHit = other.soundHit;
        soundStep = other.soundStep;
        soundAttack = other.soundAttack;
        soundLand = other.soundLand;
    }
    @Override
    public final PoolableObject copyObject() {
        return PoolableObject.obtainWith(prototype, this);
    }
    @Override
    public final PoolableObject createNew() {
        return new Unit();
    }
    @Override
    public final Vector2 getBounds() {
        // Returns the static AbstractPanel.placeholderA filled with the unit's position, so
        // callers must copy it before another call overwrites it.
        Vector2 vector = AbstractPanel.placeholderA;
        vector.x = posX;
        vector.y = posY;
        return vector;
    }
    /**
     * Draw pass: skips states in the fixed mask, and adds the guard sprite only together with the
     * energy bar.
     */
    @Override
    public final void onUpdate() {
        int excluded = 5251072;
        int mask = 1 << state;

        if ((mask & excluded) != 0) {
            return;
        }

        if (bodySprite.visible) {
            GameScreen.addSprite(bodySprite);
        }

        if (shadowSprite.visible) {
            GameScreen.addSprite(shadowSprite);

            if (guardSprite.visible) {
                GameScreen.addSprite(guardSprite);
            }
        }

        if (swingSprite.visible) {
            GameScreen.addSprite(swingSprite);
        }

        if (thrustSprite.visible) {
            GameScreen.addSprite(thrustSprite);
        }
    }
    /**
     * Resets a unit for a new life: energy starts full, all slots are free, and the unit is placed
     * at the cell centre on its floor, so cell and tuning must be set first.
     */
    @Override
    public final void onShow() {
        flagGuard = false;
        energy = this.tuning[22];
        usedSlots = 0;
        pauseTimer = -1;
        targetSlot = -1;
        slotA = -1;
        slotB = -1;
        slotC = -1;
        slotD = -1;
        slotE = -1;

        Unit2 cell = this.cell;
        float x = posX = cell.centerX;
        float y = posY = cell.baseY - cell.aimHeight;

        SpriteAnimator body = this.bodySprite;
        body.x = x;
        body.y = y;
        byte layer = (byte) 32;
        body.layer = layer;
        body.priority = -10;

        SpriteAnimator guard = this.guardSprite;
        guard.layer = layer;
        guard.priority = -9;
        // The guard sprite gets its sequence here and stays hidden until regeneration shows it.
        guard.playSequenceFor(160, 0);
        guard.visible = false;

        shadowSprite.layer = layer;
        updateEnergyBar();

        byte effectLayer = (byte) 16;
        ParticleEffect swing = this.swingSprite;
        swing.layer = effectLayer;
        swing.priority = 1;
        swing.visible = false;
        swing.setKind(slideFrame, 2);
        swing.setDuration(48, false);

        ParticleEffect thrust = this.thrustSprite;
        thrust.layer = effectLayer;
        thrust.visible = false;
        thrust.setKind(recoverFrame, 2);
        thrust.setDuration(48, false);

        startPatrol(facing);
        body.captureBounds();

        // Scales the copied values in place, so calling onShow again without setup multiplies them
        // again. Example: maxSpeed 90 with tuning[21] of 1.5 becomes 135.
        float[] tuning = this.tuning;
        dashSpeed = dashSpeed * tuning[28];
        decel *= tuning[29];
        float speedScale = tuning[21];
        maxSpeed *= speedScale;
        speedFactor *= speedScale;
    }
    /**
     * Per-tick update: a state 22 unit is unregistered and removed; otherwise sprites advance,
     * energy regenerates, cell effects apply damage, the state handler runs and the sprites are
     * placed.
     */
    @Override
    public final void onHide() {
        int currentState = state;

        // State 22 is set only by onUpdate(float, int) on lethal damage.
        if (currentState == 22) {
            moveToCell(null);
            GameScreen.current.remove(this);
            return;
        }

        boolean visible = true;

        // these states are not animated
        if ((1 << currentState & 0x102000) != 0) {
            return;
        }

        SpriteAnimator body = this.bodySprite;
        body.advance();

        ParticleEffect swing = this.swingSprite;
        if (swing.visible) {
            swing.advance(CollisionSpace.phase);
            if (!swing.relative) {
                swing.visible = swing.model.visible;
            }
        }

        ParticleEffect thrust = this.thrustSprite;
        if (thrust.visible) {
            thrust.advance(CollisionSpace.phase);
            if (!thrust.relative) {
                thrust.visible = thrust.model.visible;
            }
        }

        SpriteAnimator guard = this.guardSprite;
        guard.visible = false;

        int mode = state;
        if (mode == 0 || mode == 3) {
            float[] tuning = this.tuning;
            float max = tuning[22];
            float regen = tuning[23];
            // In states 0 and 3 energy regenerates at tuning[23] plus the cell's stats[8], with
            // tuning[23] dropped while a hit pause runs.
            float rate = (CollisionSpace.now < usedSlots ? 0f : regen) + cell.stats[8];

            if (rate != 0f) {
                float current = energy;

                if (!(current >= max)) {
                    // Per tick energy grows by phase × rate / 7920 and never passes the maximum.
                    energy = Math.min(CollisionSpace.phase * rate / 7920f + current, max);
                    updateEnergyBar();

                    // The guard sprite shows only when the total rate exceeds tuning[23].
                    if (rate > regen) {
                        guard.visible = true;
                        float x = posX;
                        float y = posY;
                        guard.x = x;
                        guard.y = y;
                        guard.advance();
                        guard.captureBounds();
                    }
                }
            }
        }

        // A busy cell damages the unit each tick by tuning[27] × knockback per unit of time with
        // kind 28.
        Unit2 busyCell = cell;
        if (busyCell != null && busyCell.isBusy()) {
            idleTimer += CollisionSpace.phase;
            float scale = this.tuning[27];
            onUpdate(CollisionSpace.timeStep * scale * knockback, 28);
        } else {
            idleTimer = 0;
        }

        // A moving cell damages it by tuning[26] × reach scaled by burn/maxBurn; for example, half
        // burn gives half that amount.
        Unit2 movingCell = cell;
        if (movingCell != null && movingCell.isMoving()) {
            float scale = this.tuning[26];
            float dt = CollisionSpace.timeStep;
            Unit2 sourceCell = cell;
            onUpdate(RuntimeBase.lerpFloat(0f, scale * reach, sourceCell.burn / sourceCell.maxBurn) * dt, 26);
        }

        switch (state) {
            case 0: {
                // State 0: if no activity applies, walks at speedFactor toward targetX and patrols
                // the other way on arrival; a unit on its own arena heals the cell at half
                // dashSpeed meanwhile.
                if (!tryTaunt() && !tryRetreat() && !tryAttackMove() && !tryHurtMove() && !tryGuardSlot() && !tryBlockSlot() && !trySlotAttack()) {
                    float step = CollisionSpace.timeStep * speedFactor;
                    float delta = RuntimeBase.clampFloat(targetX - posX, -step, step);

                    if (RuntimeBase.isNearlyEqual(posX += delta, targetX, 0.01f)) {
                        posX = targetX;
                        startPatrol(-facing);
                    }

                    if (!flagLeader) {
                        float heal = CollisionSpace.timeStep * dashSpeed * 0.5f;
                        cell.healUnit(heal);
                    }
                }
                break;
            }
            // State 1: runs or falls by moveMode; when either reports the end, or moveMode is 0,
            // picks a new activity.
            case 1: {
                int moveState = moveMode;
                boolean done = moveState == 1 ? !updateRun() : moveState == 2 ? !updateFall() : true;

                if (done) {
                    idleOrMove();
                }
                break;
            }
            case 2:
                updateAttackSlot();
                break;
            case 3:
                updateStrike();
                break;
            case 4:
                updateLunge();
                break;
            case 5:
                updateSprint();
                break;
            case 6:
                updateBlock();
                break;
            case 7:
                updateSlide();
                break;
            case 8:
                updateGuard();
                break;
            case 9:
                updateRecover();
                break;
            // State 10: melee against target, gated by recoverTick and then strikeTick.
            case 10: {
                if (!tryTaunt() && !tryRetreat()) {
                    int now = CollisionSpace.now;

                    if (now < recoverTick) {
                        break;
                    }

                    Unit foe = this.target;

                    // keep the current target while it is still valid, otherwise look for a new one
                    keepTarget: {
                        if (foe.isSorted() && foe.side != side) {
                            int foeState = foe.state;

                            if ((1 << foeState & 0x60000) == 0) {
                                Unit2 foeCell = foe.cell;

                                if (foeCell != null) {
                                    Unit2 ownCell = cell;

                                    if (foeCell == ownCell) {
                                        break keepTarget;
                                    }

                                    boolean moving = (1 << foeState & 0x4002) != 0;
                                    short ownStart = ownCell.targetPriority;
                                    int ownEnd = ownCell.widthTiles + ownStart;
                                    short foeStart = foeCell.targetPriority;
                                    boolean adjacent = ownStart == foeCell.widthTiles + foeStart || ownEnd == foeStart;
                                    boolean level = foeCell.baseY == ownCell.baseY;

                                    if (moving && adjacent && level) {
                                        break keepTarget;
                                    }
                                }
                            }
                        }

                        if ((this.target = findTarget()) == null) {
                            releaseSlotW();
                            idleOrMove();
                            break;
                        }
                    }

                    // Until strikeTick the unit only turns toward its target.
                    if (now < strikeTick) {
                        setFacing(this.target.posX);
                        break;
                    }

                    setFacing(this.target.posX);

                    short retreat = retreatFrame;
                    short sprint = sprintFrame;
                    bodySprite.playSequenceFor(this.track.hasActiveBit(0) ? (int) sprint : (int) retreat, 1);
                    GameScreen.setProgressBar(posX, soundStep);

                    float damage = this.tuning[24];
                    Unit victim = this.target;
                    // Damage doubles when the victim faces the same way as the attacker or is
                    // airborne. Example: tuning[24] of 10 deals 20 from behind.
                    float amount = victim.facing == facing || victim.isChasing() ? damage * 2f : damage;
                    this.target.onUpdate(amount, 24);

                    // The next strike is tuning[25] ticks away; recoverTick holds the state until
                    // the strike animation ends, but not beyond the next strike.
                    int next = strikeTick = (int) this.tuning[25] + now;
                    recoverTick = Math.min(now + bodySprite.endFrame, next);

                    float[] tuning = this.tuning;
                    // Killing the target refunds tuning[40] percent of maximum energy. Example: 10
                    // with maximum 200 adds 20.
                    float bonus = tuning[40];

                    if (bonus > 0f && this.target.energy == 0f) {
                        float max = tuning[22];
                        energy = Math.min(energy + bonus * max / 100f, max);
                        updateEnergyBar();
                    }
                }
                break;
            }
            case 11:
                finishMove();
                break;
            case 12:
                updateWalk();
                break;
            // State 14: approaches the MovingUnit while it is sorted, in state 0 and its shots.a
            // plus pending boarders stays below 4; otherwise the path is dropped and the unit
            // lands or picks a new activity.
            case 14: {
                if (attackTask.isSorted()) {
                    MovingUnit task = attackTask;
                    int load = task.shots.a + task.traversalTicks;

                    if (task.state == 0 && load < 4) {
                        if (pathCount > 0) {
                            int moveState = moveMode;

                            if (moveState == 1 ? updateRun() : moveState == 2 ? updateFall() : false) {
                                state = 14;
                                break;
                            }

                            moveTo(attackTask.posX);
                        }

                        if (moveMode == 2) {
                            if (updateFall()) {
                                break;
                            }

                            moveTo(attackTask.posX);
                        }

                        if (updateRun()) {
                            break;
                        }

                        // Once at the task's x, jumps with sqrt(2 × accel × drop) so vSpeed
                        // reaches zero at the task's y, leaves all cells and reserves a place by
                        // incrementing traversalTicks, which state 15 takes back.
                        float dropY = attackTask.posY;
                        float drop = posY - dropY;
                        bodySprite.priority = 90;
                        setFrame(pickFrame(chaseFrame, turnFrame, leapFrame));
                        vSpeed = (float) Math.sqrt(drop * 2f * (vAccel = accelBase));
                        attackTask.traversalTicks++;
                        moveToCell(null);
                        state = 15;
                        break;
                    }
                }

                pathCount = 0;
                pathIndex = 0;
                queuedCell = null;

                if (moveMode == 2) {
                    state = 1;
                    break;
                }

                idleOrMove();
                break;
            }
            // State 15: rises until vSpeed reaches zero, then enters state 13, is added to the
            // task's shots and switches the task's sprite to the sequence indexed by the new value
            // of shots.a.
            case 15: {
                float dt = CollisionSpace.timeStep;
                float y = posY;
                float speed = vSpeed;
                posY = y - dt * speed;

                if ((vSpeed = speed - dt * vAccel) > 0f) {
                    break;
                }

                state = 13;

                MovingUnit task = attackTask;
                task.traversalTicks--;

                w_2 riders = task.shots;
                riders.a(this);
                int count = riders.a;
                short frame = task.shotSequences[count];

                // switch the vehicle's sequence but keep its current frame
                SpriteAnimator sprite = task.mover;
                int frameIndex = RenderUtils.ticksToFrames(sprite.currentFrame);
                sprite.playSequenceFor(frame, 0);
                sprite.advanceBy(RenderUtils.framesToTicks(frameIndex));
                break;
            }
            // State 16: moves by vSpeed until posY reaches the value held in targetX, then enters
            // nextCell and paths on to attackCell or picks a new activity.
            case 16: {
                float dt = CollisionSpace.timeStep;
                float y = posY;
                float speed = vSpeed;
                float newY = posY = y - dt * speed;
                vSpeed = speed - dt * vAccel;
                float limit = targetX;

                if (newY < limit) {
                    break;
                }

                posY = limit;
                moveMode = 0;
                bodySprite.priority = -10;
                moveToCell(nextCell);

                Unit2 current = cell;
                Unit2 destination = attackCell;

                if (current != destination && pathTo(destination)) {
                    break;
                }

                idleOrMove();
                break;
            }
            // State 17: once the death effect stops being sorted, the unit switches to the other
            // arena with that arena's hero data and tuning, staying on the same cell.
            case 17: {
                if (effect.isSorted()) {
                    break;
                }

                Arena opponent = GameScreen.otherBoard(this.track);
                Unit2 previous = cell;

                moveToCell(null);
                this.track.recordHit(this, -1);
                this.track = opponent;
                side = opponent.mapIndex;
                setup(opponent.heroPrototype);

                ActionInstance listener = this.listener;
                if (listener != null) {
                    // The listener drops this unit before it joins the new arena's projectileSet
                    // and auxCount.
                    listener.unassign(this);
                }

                Arena newTrack = this.track;
                newTrack.auxCount++;
                newTrack.projectileSet.a(this);

                // Re-entering the same cell after the side changed moves its count to the new
                // side's half and re-files it in the arena lists under the new track.
                moveToCell(previous);
                this.tuning = this.track.stats;
                idleOrMove();
                break;
            }
            case 18:
                startDeathEffect();
                break;
            // State 19: waits for pauseTimer, lowers stunnedCount for a unit on its own arena,
            // then resumes resumeState and re-steps the current node, or paths to a queued cell,
            // or picks a new activity.
            case 19: {
                if (CollisionSpace.now < pauseTimer) {
                    break;
                }

                if (!flagLeader) {
                    cell.stunnedCount--;
                }

                int resume = this.resumeState;

                if (resume != -1) {
                    state = resume;
                    int count = pathCount;

                    if (count > 0) {
                        int index = pathIndex;

                        if (index < count) {
                            stepPath(index);
                        }
                    }
                    break;
                }

                Unit2 queued = queuedCell;

                if (queued != null) {
                    state = 0;
                    queuedCell = null;

                    if (!pathTo(queued)) {
                        idleOrMove();
                    }
                    break;
                }

                idleOrMove();
                break;
            }
            case 21: {
                if (!body.isPlaying()) {
                    int length = this.frameTable.length;
                    int index = RuntimeBase.randomBelow(length - 1);
                    short frame = this.frameTable[index];
                    // State 21: when the current sequence ends a random one from frameTable plays,
                    // taking the next entry instead when the pick is already playing.
                    body.playSequence(body.isSequence(frame) ? (int) this.frameTable[(index + 1) % length] : (int) frame);
                }
                break;
            }
            default:
                break;
        }

        // The body is hidden outside the cell's inner bounds; the negated comparisons also hide it
        // when posX is NaN.
        Unit2 current = cell;
        if (current != null) {
            float x = posX;

            if (!(x >= current.innerLeft) || !(x <= current.innerRight)) {
                visible = false;
            }
        }

        body.visible = visible;
        float x = posX;
        float y = posY;
        body.x = x;
        body.y = y;
        body.captureBounds();

        float barX = posX;
        // The bar sits typeC from the unit's position on y.
        float barY = posY + typeC;
        ProgressBar bar = this.shadowSprite;
        bar.x = barX;
        bar.y = barY;
        bar.updateBounds();
    }
    /**
     * Field order must match the stream layout exactly; speeds are multiplied by 30 and
     * accelerations by 900 on read, and the six animations come last.
     */
    @Override
    public final void readDatum(DataReader stream) {
        typeA = (short) stream.readInt();
        typeB = (short) stream.readInt();
        typeC = (short) stream.readInt();
        maxSpeed = stream.readFloat() * 30f;
        idleFrame = (short) stream.readInt();
        speedFactor = stream.readFloat() * 30f;
        pauseFrame = (short) stream.readInt();
        gravity = stream.readFloat();
        accelBase = stream.readFloat() * 30f * 30f;
        chaseFrame = (short) stream.readInt();
        jumpSpeedA = stream.readFloat();
        jumpSpeedB = stream.readFloat() * 30f * 30f;
        hurtFrame = (short) stream.readInt();
        dashSpeed = stream.readFloat();
        dashFrame = (short) stream.readInt();
        decel = stream.readFloat();
        attackFrame = (short) stream.readInt();
        attackFrameAlt = (short) stream.readInt();
        recoverFrame = (short) stream.readInt();
        friction = stream.readFloat();
        strikeFrame = (short) stream.readInt();
        slideFrame = (short) stream.readInt();
        reach = stream.readFloat();
        // kindId is read as a float and converted with RenderUtils.toTicks, because tryRetreat
        // compares it with idleTimer.
        kindId = (short) RenderUtils.toTicks(stream.readFloat());
        knockback = stream.readFloat();
        flinchFrame = (short) stream.readInt();
        hitFrame = (short) stream.readInt();
        weight = stream.readFloat();
        stunFrame = (short) stream.readInt();
        fallFrame = (short) stream.readInt();
        landFrame = (short) stream.readInt();
        walkFrame = (short) stream.readInt();
        turnFrame = (short) stream.readInt();
        stepFrame = (short) stream.readInt();
        retreatFrame = (short) stream.readInt();
        blockFrame = (short) stream.readInt();
        runFrame = (short) stream.readInt();
        guardStepFrame = (short) stream.readInt();
        leapFrame = (short) stream.readInt();
        lungeFrame = (short) stream.readInt();
        sprintFrame = (short) stream.readInt();
        tauntFrame = (short) stream.readInt();
        frameTable = stream.readShortArray();
        soundHit = (short) stream.readInt();
        soundStep = (short) stream.readInt();
        soundAttack = (short) stream.readInt();
        soundLand = (short) stream.readInt();
        animIdle = readAnimation(stream);
        animWalk = readAnimation(stream);
        animAttack = readAnimation(stream);
        animHurt = readAnimation(stream);
        animRun = readAnimation(stream);
        animDeath = readAnimation(stream);
    }
}
