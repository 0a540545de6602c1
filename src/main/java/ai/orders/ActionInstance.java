/*
 * Tracks one action that a Unit2 owner can run, and the units working on it. init copies limits
 * from an ActionTemplate. tryRun gates starting or continuing on the template's selectors and
 * caches a success for the cooldown. isBlocked tests the owner's live state against the action
 * kind. Units are linked through their listener and counter fields, and each link or release moves
 * an 8-bit count that adjustCount keeps inside the owner's lastHitTime.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import game.ui.Unit2;
import game.ui.CollisionSpace;
import game.ui.Arena;
import game.ui.Unit;

import app.runtime.RuntimeBase;

import mojo.PoolableObject;

public final class ActionInstance extends PoolableObject {
    /**
     * Pool handle for this type: SquadController.buildActions obtains instances through it, and
     * copyObject passes it to obtainWith.
     */
    public static final ActionInstance idleInstance = new ActionInstance();

    public Unit2 unit;
    public Arena world;
    public ActionTemplate rule;
    public int priority;
    /**
     * Percent chance from 0 to 100, set by init; isBlocked adds 50 to it when bit 9 of
     * world.fullMask is set.
     */
    public int threshold;
    public int maxTargets;
    public int kind;
    /**
     * Bit offset, 0 or 8, of this action's count byte in unit.lastHitTime; kinds 6 to 8 use 8 and
     * share one byte, and all other kinds share the other byte.
     */
    public int shift;
    public boolean running;
    /**
     * While now is below this, tryRun returns true without checking selectors; init sets -1 and
     * stop sets 0.
     */
    public int validUntil;
    public w_2 assigned;

    @Override
    public final PoolableObject copyObject() {
        return PoolableObject.obtainWith(idleInstance, this);
    }

    @Override
    public final PoolableObject createNew() {
        return new ActionInstance();
    }

    // Adds to the 8-bit count of assigned units kept at this action's shift in the unit's packed field.
    public final void adjustCount(int value) {
        int shift = this.shift;
        Unit2 owner = unit;
        int packed = owner.lastHitTime;
        // Worked example: packed 0x0302, shift 8 and value 1 clear to 0x0002, then (3 + 1) << 8
        // gives 0x0402. The sum is not masked before it is shifted back, so callers must keep the
        // count within 0 to 255.
        owner.lastHitTime = packed & ~(255 << shift) | (0xff & packed >> shift) + value << shift;
    }

    /**
     * Otherwise applies each selector of effects (when running) or preconditions (when not) to the
     * owner and fails on the first mismatch; a null list passes. Only a full pass restarts the
     * window: cooldown 500 at now 100 keeps returning true until now reaches 600.
     */
    public final boolean tryRun(int now) {
        if (now < validUntil) {
            return true;
        }
        Unit2 owner = unit;
        Selector[] selectors;
        if (running) {
            selectors = rule.effects;
        } else {
            selectors = rule.preconditions;
        }
        if (selectors != null) {
            for (int i = 0; i < selectors.length; ++i) {
                Selector selector = selectors[i];
                selector.apply(owner);
                if (!selector.isMatch()) {
                    return false;
                }
            }
        }

        validUntil = now + rule.cooldown;
        return true;
    }

    /**
     * maxTargets comes from template.priority and priority from template.maxCount, so the names
     * cross over here.
     */
    public final void init(Arena level, Unit2 what, ActionTemplate template) {
        world = level;
        unit = what;
        rule = template;
        if (assigned == null) {
            assigned = new w_2(2, false);
        }
        short kind = template.kind;
        this.kind = kind;
        priority = template.maxCount;
        short limit = template.priority;
        maxTargets = limit;
        // 0x1c0 covers bits 6, 7 and 8, so kind 7 gives shift 8 and kind 2 gives 0.
        shift = (1 << kind & 0x1c0) != 0 ? 8 : 0;
        if (kind != 1) {
            if (kind != 2) {
                if (kind == 3) {
                    maxTargets = Math.min(limit, what.idlePositions.length);
                }
            } else {
                maxTargets = Math.min(limit, what.entryPositions.length);
            }
        } else {
            short[] points = what.mountPoints;
            // Kind 1 caps targets by mount points of six shorts each: 18 entries with a limit of 5
            // give 3.
            maxTargets = Math.min(limit, points == null ? 0 : points.length / 6);
        }
        // Example: a slot count of 6 gives (6 - 4) * 15 = 30; counts of 4 or less clamp to 0, and
        // 11 or more to 100.
        threshold = RuntimeBase.clampInt((level.slotEntry.count - 4) * 15, 0, 100);
        running = false;
        // -1 makes the next tryRun evaluate the preconditions for any now of -1 or more.
        validUntil = -1;
        assigned.d();
    }

    /**
     * Returns true only when no condition sets bit kind in the combined mask; assignJobs stops or
     * skips the action when it returns false. Bit 5 is never set, and idle alone covers kinds 0 to
     * 4 and 6 to 8.
     */
    public final boolean isBlocked() {
        boolean commanded = unit.isCommanded();
        boolean busy = unit.isBusy();
        boolean moving = unit.isMoving();
        Unit2 owner = unit;
        boolean seenNow = owner.lastSeenTime == CollisionSpace.now;
        boolean visible = owner.isVisible();
        boolean dead = unit.isDead();
        int ownSlot = unit.getSlotValue(unit.side) > 0 ? 1 : 0;
        int otherSlot = unit.getSlotValue(unit.side ^ 1) > 0 ? 1 : 0;
        int minScale = unit.stunnedCount > 0 ? 1 : 40;
        int scaled = unit.cooldownScale >= minScale ? 1 : 0;
        int chance = threshold + ((world.fullMask & 0x200) != 0 ? 50 : 0);
        // ready needs cooldownScale of at least 40, or at least 1 once stunnedCount is positive,
        // plus a random draw below chance.
        int ready = scaled & (RuntimeBase.randomBelow(99) < chance ? 1 : 0);
        int kind = this.kind;
        // Example: kind 4 gets bit 4 from the 16 term whenever the other side's slot value is 0,
        // and returns false; kind 6 passes when idle is false and the own-side slot value is
        // positive.
        boolean idle = (kind != 2 || priority <= 100) & seenNow | busy;
        // Each condition sets the bits of the kinds it rules out.
        return (((idle ? 448 : 0) | ((!visible ? 4 : 0) | (commanded ? 0 : 2) | (otherSlot != 0 ? 15 : 16) | (moving ? 7 : 8)
                | (idle ? 31 : 0) | (ready == 0 ? 0 : 15) | (dead ? 128 : 0) | (ownSlot == 0 ? 64 : 128) | (moving ? 256 : 0))
                | (ready != 0 ? 384 : 0)) & 1 << kind) == 0;
    }

    /**
     * Reverses one link: clears the unit's listener and counter, passes it to assigned.g and
     * lowers the owner's count byte by one.
     */
    public final void unassign(Unit unit) {
        unit.listener = null;
        unit.counter = 0;
        assigned.g(unit);
        adjustCount(-1);
    }

    /**
     * The count is read before assigned.d() runs and is subtracted in one adjustCount call. Each
     * unit the loop visits has its link cleared. validUntil 0 makes the next tryRun recheck the
     * selectors.
     */
    public final void stop() {
        running = false;
        validUntil = 0;

        int length = assigned.a;
        adjustCount(-length);

        for (int i = 0; i < length; ++i) {
            Unit current = (Unit) ((Object[]) assigned.b)[i];
            current.listener = null;
            current.counter = 0;
        }

        assigned.d();
    }
}
