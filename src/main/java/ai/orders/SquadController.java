/*
 * Assigns free units to per-tower actions. readDatum decodes ActionTemplate rules. buildActions
 * creates pooled ActionInstances per tower and matching rule, after zeroing each tower's count
 * bytes. applyBonus recomputes each tower's cooldownScale from nearby projectiles, which isBlocked
 * and findBestTarget later test. assignJobs ranks the actions and moves units onto them, and
 * findBestTarget separately picks a reachable tower for a single unit. The static buffers are
 * scratch space reused on every call.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import game.BufferUtils;
import game.ui.Unit2;
import game.ui.CollisionSpace;
import game.ui.GameScreen;
import game.ui.Arena;
import game.ui.ModifierTable;
import game.ui.Projectile;
import game.ui.ReadableFrame;
import game.ui.Unit;

import app.runtime.RuntimeBase;

import mojo.DataReader;
import mojo.PoolableObject;
import mojo.Platform;

import net.hexage.redcon.MainActivity;

public final class SquadController extends PoolableObject {
    /**
     * Scratch for the ranked actions in assignJobs; it must hold at least actionCount entries.
     */
    public static ActionInstance[] actionBuffer;
    public static Unit2[] unitBuffer;
    /**
     * Scratch for unit candidates in assignJobs; it must hold as many entries as the unit list
     * passed in.
     */
    public static Unit[] targetBuffer;

    public ActionTemplate[] rules;
    public Arena world;
    public int limit;
    /**
     * Number of actions written by the last buildActions call.
     */
    public int activeCount;
    public ActionInstance[] actionList;
    public int actionCount;
    public ActionInstance[] secondActions;
    public int bonusRange;
    public int tickCounter;
    public Arena worldCopy;
    /**
     * Percent added to the random chance in findBestTarget, plus 50 when bit 9 of world.fullMask
     * is set.
     */
    public int rangeBonus;
    public ActionTemplate fallbackRule;
    public ActionInstance[] thirdActions;

    /**
     * Resets every tower's cooldownScale to 0. Unless scene has active bit 6, it then adds each
     * close projectile's scaled gain to its source tower. Projectiles come from
     * GameScreen.current.queryMask into Selector.tempList, with range 5 on map 1 and 10 elsewhere.
     */
    public static void applyBonus(Arena scene) {
        w_2 tempList = Selector.tempList;
        int range = scene.mapIndex == 1 ? 5 : 10;
        tempList.d();
        GameScreen.current.queryMask(tempList, range);

        int towerCount = scene.towerCount;
        int index = 0;
        for (int i = 0; i < towerCount; ++i) {
            scene.towers[i].cooldownScale = 0.0F;
        }

        if (scene.hasActiveBit(6)) {
            return;
        }

        // Example: with bit 5 set and two enemies, two projectiles worth 30 each add 30 in total.
        float factor = scene.hasActiveBit(5) && scene.enemyCount > 1 ? 0.5F : 1.0F;
        int size = tempList.a;
        for (; index < size; ++index) {
            Projectile projectile = (Projectile) ((Object[]) tempList.b)[index];
            // The negated comparison keeps projectiles within 2.1333334 of accelX, and also any
            // whose distance is NaN.
            if (!(projectile.distanceTo(projectile.accelX) > 2.1333334F)) {
                // The source must be a Unit2, or the cast throws.
                Unit2 source = (Unit2) projectile.source;
                ReadableFrame frame = projectile.bodySprite;
                // 0x10 is always added to the source's stunMode before scaling.
                int mask = source.stunMode | 0x10;
                int flags = frame.flags;
                source.cooldownScale = ModifierTable.scaleByFlags(frame.gain, flags, mask) * factor + source.cooldownScale;
            }
        }
    }

    /**
     * Works in two passes: it first prunes running actions and ranks the survivors, then walks
     * them from the highest key and tops each one up with units. An action gains only units whose
     * counter is below its priority, and each gain sets the counter to that priority. So a unit
     * moves only to an action of strictly higher priority than the one holding it.
     */
    public static void assignJobs(Arena scene, w_2 units, ActionInstance[] actions, int actionCount) {
        if (units.a == 0) {
            return;
        }

        ActionInstance[] temp = actionBuffer;
        int[] consumeOrder = BufferUtils.ensureIntBuffer(actionCount);
        int now = CollisionSpace.now;
        int unitIndex = 0;
        int actionIndex = 0;
        int ranked = 0;

        // Rank the actions that can still run by priority and by how close their nearest free unit is.
        while (true) {
            int closest = 255;
            if (actionIndex >= actionCount) {
                break;
            }
            ActionInstance action = actions[actionIndex];
            int priority = action.priority;
            check: {
                // Units that fail isSorted or are dead are released one at a time, walking from
                // the end of the list.
                if (action.running) {
                    short side = action.unit.side;
                    int assignedCount = action.assigned.a;
                    for (int i = assignedCount - 1; i >= 0; i--) {
                        Unit unit = (Unit) ((Object[]) action.assigned.b)[i];
                        if (!unit.isSorted() || unit.isDead()) {
                            unit.listener = null;
                            unit.counter = 0;
                            assignedCount--;
                            action.assigned.h(i);
                            action.adjustCount(-1);
                        }
                    }
                    if (assignedCount > 0) {
                        if (!action.isBlocked()) {
                            action.stop();
                            break check;
                        }
                        if (!action.tryRun(now)) {
                            action.stop();
                            break check;
                        }
                    } else {
                        // A running action that lost all its units is stopped here but is still
                        // ranked below, with no isBlocked check.
                        action.stop();
                    }
                } else if (!action.isBlocked()) {
                    break check;
                }
                Unit2 owner = action.unit;
                ActionTemplate rule = action.rule;
                int actionPriority = action.priority;
                short minHeight = rule.minValue;
                int size = units.a;
                // closest stays 255 when no unit qualifies; unitIndex is reset after each action.
                for (; unitIndex < size; unitIndex++) {
                    Unit unit = (Unit) ((Object[]) units.b)[unitIndex];
                    if (unit.isNotActing() && (!(unit.getHeight() < minHeight) && unit.counter < actionPriority
                            && unit.sharesTrack(owner))) {
                        closest = Math.min(scene.connectionFlag(unit.cell, owner), closest);
                    }
                }
                temp[ranked] = action;
                // Example: priority 3 with the nearest qualifying unit at flag 2 gives (3 << 8) |
                // 253 = 1021, so priority dominates and nearer units break ties.
                consumeOrder[ranked] = priority << 8 | 255 - closest;
                ranked++;
            }
            actionIndex++;
            unitIndex = 0;
        }

        int[] sorted = BufferUtils.sorter.sortIndices(consumeOrder, ranked);
        // Holds the smallest counter among free units in the last search; the walk stops once it
        // reaches an action's priority. It starts at 0, and it becomes Integer.MAX_VALUE after a
        // search that finds no free unit below its priority, which ends the walk at the next
        // action.
        int lowestCounter = 0;
        for (int i = ranked - 1; i >= 0; i--) {
            ActionInstance action = temp[sorted[i]];
            if (lowestCounter >= action.priority) {
                break;
            }
            if (action.running || action.tryRun(now)) {
                int maxTargets = action.maxTargets;
                int missing = maxTargets - action.assigned.a;
                if (missing > 0) {
                    Unit2 owner = action.unit;
                    int shift = action.shift;
                    // own is this action's count byte in lastHitTime, shared by the owner's other
                    // actions with the same shift.
                    int own = owner.lastHitTime >> shift & 0xff;
                    if (own > 0) {
                        // Take back units near the owner that are held by another of its actions.
                        int priority = action.priority;
                        owner.garrisonOfSide(owner.side);
                        w_2 nearby = Unit2.tempList;
                        int size = nearby.a;
                        for (int j = 0; j < size && missing > 0; j++) {
                            Unit unit = (Unit) ((Object[]) nearby.b)[j];
                            // A unit already on this action has a counter equal to its priority,
                            // so this test skips it. Only units held by the owner's lower-priority
                            // actions are taken back.
                            if (unit.isNotActing() && unit.counter < priority) {
                                ActionInstance listener = unit.listener;
                                if (listener != null && listener.unit == owner) {
                                    missing--;
                                    if (listener != null) {
                                        listener.unassign(unit);
                                    }
                                    if (!action.running) {
                                        action.running = true;
                                    }
                                    unit.listener = action;
                                    unit.counter = action.priority;
                                    action.assigned.a(unit);
                                    action.adjustCount(1);
                                }
                            }
                        }
                    }
                    // own was read before the take-back, so it still counts the units just moved
                    // here. Example: maxTargets 4, own 1 and stunnedCount 3 give 4 - 1 - 1 = 2.
                    int wanted = maxTargets - own - owner.stunnedCount / 2;
                    if (wanted > 0) {
                        int size = units.a;
                        ActionTemplate rule = action.rule;
                        int priority = action.priority;
                        short minHeight = rule.minValue;
                        Unit[] candidates = targetBuffer;
                        int[] keys = BufferUtils.ensureIntBuffer(size);
                        lowestCounter = Integer.MAX_VALUE;
                        int found = 0;
                        for (int j = 0; j < size; j++) {
                            Unit unit = (Unit) ((Object[]) units.b)[j];
                            if (unit.isNotActing()) {
                                int counter = unit.counter;
                                if (counter < priority) {
                                    // lowestCounter is updated before the height and track
                                    // filters, so it covers every free unit below the priority.
                                    lowestCounter = Math.min(lowestCounter, counter);
                                    if (!(unit.getHeight() < minHeight) && unit.sharesTrack(owner)) {
                                        Unit2 cell = unit.cell;
                                        // Units in state 3 at a kind 7 cell are skipped while the
                                        // reserve test is positive, except for action kinds 3 and
                                        // 4 (mask 0x18).
                                        if (cell.kind == 7 && unit.state == 3) {
                                            int remaining = cell.totalEnergy - cell.supply;
                                            if (scene.reserveLeft - (scene.reserveRight - remaining) > 0.0F && (1 << action.kind & 0x18) == 0) {
                                                continue;
                                            }
                                        }
                                        int state = unit.state;
                                        // The key orders by connection flag first, then counter,
                                        // then state: flag 2, counter 1 and state 3 give (2 << 24)
                                        // | (1 << 8) | 3.
                                        keys[found] = scene.connectionFlag(cell, owner) << 24 | counter << 8 | state;
                                        candidates[found] = unit;
                                        found++;
                                    }
                                }
                            }
                        }
                        if (found != 0) {
                            int[] order = BufferUtils.sorter.sortIndices(keys, found);
                            // take is bounded by wanted, by missing after the take-back, and by
                            // the number of candidates found.
                            int take = Math.min(Math.min(wanted, missing), found);
                            for (int j = 0; j < take; j++) {
                                Unit unit = candidates[order[j]];
                                // The unit is sent toward the owner before its old action releases
                                // it.
                                unit.pathTo(owner);
                                ActionInstance listener = unit.listener;
                                if (listener != null) {
                                    listener.unassign(unit);
                                }
                                if (!action.running) {
                                    action.running = true;
                                }
                                unit.listener = action;
                                unit.counter = action.priority;
                                action.assigned.a(unit);
                                action.adjustCount(1);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final PoolableObject copyObject() {
        // The copy shares the rules array; every other field starts at its default.
        SquadController copy = new SquadController();
        copy.rules = rules;
        return copy;
    }

    /**
     * Creates one ActionInstance per tower and rule, in tower order then rule order, when the
     * rule's kind bit is in requiredFlags and its type list matches. Each is initialised with this
     * controller's world, not scene. The array grows by doubling, so buffer must not be empty.
     * Callers must keep the returned array, which may differ from buffer.
     */
    public final ActionInstance[] buildActions(Arena scene, int requiredFlags, ActionInstance[] buffer) {
        Unit2[] units = scene.towers;
        int towerCount = scene.towerCount;
        ActionInstance[] actions = buffer;
        int index = 0;

        for (int i = 0; i < towerCount; ++i) {
            Unit2 unit = units[i];
            // Zeroing lastHitTime restarts the count bytes, because the new instances have no
            // units.
            unit.lastHitTime = 0;
            for (int j = 0; j < rules.length; ++j) {
                ActionTemplate template = rules[j];

                int mask = 1 << template.kind;
                if ((mask & requiredFlags) != 0) {
                    int[] types = template.unitTypes;
                    // A null unitTypes list matches every tower.
                    if (types != null) {
                        byte currentType = unit.kind;
                        short currentTypeB = unit.dataIndex;
                        int k = 0;

                        // Each entry packs a type (low 16 bits) and a type id (high bits); zero matches any.
                        boolean matched = false;
                        for (; k < types.length; ++k) {
                            int entry = types[k];
                            int low = 0xffff & entry;
                            int high = entry >> 16;
                            // Example: entry (5 << 16) | 2 matches kind 2 with dataIndex 5, while
                            // entry 2 alone matches kind 2 with any dataIndex.
                            if ((low == 0 || low == currentType) && (high == 0 || high == currentTypeB)) {
                                matched = true;
                                break;
                            }
                        }

                        if (!matched) {
                            continue;
                        }
                    }

                    ActionInstance action0 = (ActionInstance) ActionInstance.idleInstance.obtain();
                    action0.init(world, unit, template);

                    int nextIndex = index + 1;
                    if (actions.length == index) {
                        ActionInstance[] copy = new ActionInstance[index * 2];
                        MainActivity activity = Platform.activity;
                        System.arraycopy(actions, 0, copy, 0, index);
                        actions = copy;
                    }

                    actions[index] = action0;
                    index = nextIndex;
                }
            }
        }

        activeCount = index;
        return actions;
    }

    /**
     * Scores each tower that connectionTable marks reachable from unit.cell, and returns the best
     * or null. Towers are skipped if they are moving or busy, were seen this tick, have a positive
     * enemy-side slot value, or pass the random cooldown check.
     */
    public final Unit2 findBestTarget(Unit unit) {
        Arena level = world;
        Unit2[] towers = level.towers;
        int count = level.towerCount;
        Unit2 origin = unit.cell;
        int side = unit.side;
        int enemySide = side ^ 1;

        Unit2 bestResult = null;
        int bestScore = 0;
        for (int i = 0; i < count; ++i) {
            Unit2 tower = towers[i];

            Arena current = world;
            int connectionIndex = origin.slotIndex * current.towerCount + tower.slotIndex;
            if (current.connectionTable[connectionIndex] >= 0) {
                boolean blocked = tower.isBusy();
                boolean moving = tower.isMoving();
                int cooldownActive = tower.lastSeenTime == CollisionSpace.now ? 1 : 0;
                int hasEnemies = tower.getSlotValue(enemySide) > 0 ? 1 : 0;
                float scale = tower.cooldownScale;
                int cooldownScaleHigh = scale >= 30.0F ? 1 : 0;
                int chance = rangeBonus + ((world.fullMask & 0x200) != 0 ? 50 : 0);
                // The random draw can pass only for towers with cooldownScale of 30 or more.
                int meetsCooldown = (RuntimeBase.randomBelow(99) < chance ? 1 : 0) & cooldownScaleHigh;

                if (!moving && !blocked && hasEnemies == 0 && cooldownActive == 0 && meetsCooldown == 0) {
                    boolean commanded = tower.isCommanded();
                    boolean visible = tower.isVisible();
                    int hasCommand = unit.slotA != -1 ? 1 : 0;
                    short[] points = tower.mountPoints;
                    // isDiff is 1 when buffMask differs from a full mask of one bit per six mount
                    // points; 12 points give mask 3, so buffMask 3 yields 0.
                    int isDiff = points == null || ((1 << points.length / 6) - 1 ^ tower.buffMask) == 0 ? 0 : 1;
                    // shouldScore is set when the unit has a slotA other than -1, or when the
                    // tower is commanded, not visible and isDiff holds.
                    int shouldScore = hasCommand == 0 && (!commanded || isDiff == 0 || visible) ? 0 : 1;
                    int primary = tower.kind == 1 && commanded ? 1 : 0;
                    int distance = world.connectionFlag(origin, tower);
                    int ownCount = tower.getSlotValue(side);
                    // The origin tower counts as holding no own units, so it always gets the 4096
                    // bonus.
                    if (tower == origin) {
                        ownCount = 0;
                    }

                    // Flags outrank distance: primary 32768, shouldScore 16384, not visible 8192,
                    // fewer than 3 own units 4096, with 100 - distance in the low bits. Example:
                    // distance 4, not visible and 1 own unit give 96 | 8192 | 4096 = 12384; ties
                    // keep the earlier tower.
                    int score = 100 - distance | ((!visible ? 8192 : 0) | ((primary != 0 ? 32768 : 0) | (shouldScore != 0 ? 16384 : 0))
                            | (ownCount < 3 ? 4096 : 0));
                    if (score > bestScore) {
                        bestScore = score;
                        bestResult = tower;
                    }
                }
            }
        }
        return bestResult;
    }

    @Override
    public final void readDatum(DataReader input) {
        rules = new ActionTemplate[input.readBitMask()];

        for (int index = 0; index < rules.length; ++index) {
            ActionTemplate template = new ActionTemplate();
            int unitTypeCount = input.readBitMask();
            if (unitTypeCount > 0) {
                template.unitTypes = new int[unitTypeCount];

                // Each entry has two presence bits: the lower gates the type and the next gates
                // the id. Example: bits 0b0110 for two entries give the first entry only an id and
                // the second only a type.
                int typeFlags = input.readBits(unitTypeCount * 2) << 1;
                for (int i = 0; i < unitTypeCount; ++i) {
                    int entry;
                    if ((typeFlags >> 1 & 1) != 0) {
                        entry = input.readInt();
                    } else {
                        entry = 0;
                    }
                    // Shifting by two moves this entry's id bit to bit 0 and the next entry's type
                    // bit to bit 1.
                    typeFlags >>= 2;
                    if ((typeFlags & 1) != 0) {
                        entry |= input.readBitMask() << 16;
                    }
                    template.unitTypes[i] = entry;
                }
            }

            template.kind = (short) input.readInt();
            // maxCount becomes ActionInstance.priority, the rank used by assignJobs.
            template.maxCount = (short) input.readBitMask();

            int flags = input.readBits(2) << 1;
            if ((flags >> 1 & 1) != 0) {
                // Stored as the read value times 7920, in the same units that tryRun adds to now.
                template.cooldown = input.readBitMask() * 7920;
            }

            if ((flags >> 2 & 1) != 0) {
                // priority becomes ActionInstance.maxTargets, and minValue the minimum unit height
                // in assignJobs.
                template.priority = (short) input.readInt();
                if (input.readBit()) {
                    template.minValue = (short) input.readInt();
                }
            }

            // Bit 0 gates the preconditions and bit 1 a separate effects list.
            int selectorFlags = input.readBits(2) << 1;
            if ((selectorFlags >> 1 & 1) != 0) {
                template.preconditions = Selector.readChildren(input);
            }

            // Effects default to the preconditions unless given separately.
            template.effects = template.preconditions;
            if ((selectorFlags >> 2 & 1) != 0) {
                template.effects = Selector.readChildren(input);
            }

            rules[index] = template;
        }
    }
}
