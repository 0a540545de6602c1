package ai.orders;

import com.android.billingclient.api.ObjectList;

import game.BufferUtils;
import game.ui.ActiveUnit;
import game.ui.Level;
import game.ui.MovingUnit;
import game.ui.Unit;

import mojo.DataReader;
import mojo.PoolableObject;

/**
 * Drives one task through its phases using parsed order rules. Copies share the rule array; all
 * other state starts empty.
 */
public final class OrderController extends PoolableObject {
    private static final int TYPE_SCORE_SLOTS = 32;

    /**
     * Shared by all controllers and indexed by tower type, cleared up to the connection count, so
     * both must stay below TYPE_SCORE_SLOTS.
     */
    public static final int[] typeScores = new int[TYPE_SCORE_SLOTS];

    public OrderRule[] rules;
    public Level world;
    public Level scene;
    public ActiveUnit focusUnit;
    public int phase;
    public int timer;
    public MovingUnit currentTask;
    public int failCount;
    public OrderRule activeRule;
    public final ObjectList pendingList = new ObjectList(2, false);

    /**
     * Fills Selector.tempList with exactly count qualifying units, or leaves it empty when fewer
     * qualify. The scratch buffers are shared, so read the result before the next selection.
     */
    public static void selectUnits(Level level, ActiveUnit target, int minHeight, int count) {
        ObjectList outList = Selector.tempList;
        outList.clear();
        ObjectList pool = level.effectSet;
        int size = pool.size;
        if (size < count) {
            return;
        }
        int[] buffer = BufferUtils.ensureIntBuffer(size);
        Unit[] candidates = Level.projectileBuffer;
        int picked = 0;
        int buffered = 0;
        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) ((Object[]) pool.items)[i];
            // A counter of 9999 marks a unit already claimed by updateTask, so it is not picked
            // again.
            if (unit.counter < 9999) {
                int height = (int) unit.getHeight();
                if (height >= minHeight && unit.isNotActing() && unit.sharesTrack(target)) {
                    // Higher units first, then by connection to the target.
                    buffer[buffered] = 100 - height << 8 | level.connectionFlag(unit.cell, target);
                    candidates[buffered] = unit;
                    buffered++;
                }
            }
        }
        if (buffered < count) {
            return;
        }
        int[] sorted = BufferUtils.sorter.sortIndices(buffer, buffered);
        // buffered is at least count here, so exactly count units are taken.
        int limit = Math.min(buffered, count);
        for (; picked < limit; picked++) {
            outList.add(candidates[sorted[picked]]);
        }
    }

    @Override
    public final PoolableObject copyObject() {
        OrderController copy = new OrderController();
        copy.rules = rules;
        return copy;
    }

    /**
     * Returns the first rule in stream order whose minTime bit is in mask, that is repeatable when
     * the scene has several connections, needs no more than the current effect count, and whose
     * conditions all hold; null if none. findRule(1) accepts only minTime 0.
     */
    public final OrderRule findRule(int mask) {
        int effectCount = world.effectSet.size;
        int index = 0;
        int multiple = scene.connectionCount > 1 ? 1 : 0;

        for (; index < rules.length; ++index) {
            OrderRule rule = rules[index];
            if ((1 << rule.minTime & mask) != 0 && (multiple == 0 || rule.repeatable)
                    && rule.maxTime <= effectCount && Selector.allSatisfied(world, rule.conditions)) {
                return rule;
            }
        }

        return null;
    }

    /**
     * With picked set and more than one connection, only towers of the best-scoring type are
     * candidates and moving ones are skipped. Returns null when no score is above zero.
     */
    public final ActiveUnit pickFocusUnit(boolean picked) {
        Level level = scene;
        ObjectList list = level.towerSet;
        int index = 0;

        if (picked) {
            int connectionCount = level.connectionCount;
            if (connectionCount > 1) {
                for (int i = 0; i < connectionCount; ++i) {
                    typeScores[i] = 0;
                }

                // Packed per type: slot total (bits 24+), alive count (bits 16+), best spawn/heading score (low byte).
                int towerCount = level.towerCount;
                for (int i = 0; i < towerCount; ++i) {
                    ActiveUnit activeUnit = level.towers[i];
                    short type = activeUnit.paletteB;
                    int alive = !activeUnit.isDead() ? 1 : 0;
                    int slotValue = activeUnit.getSlotValue(activeUnit.cellY);
                    int spawn = activeUnit.spawnTimer << 4;
                    int heading = 16 - activeUnit.targetHeading | spawn;
                    int previous = typeScores[type];
                    // Example: slot value 3, alive, spawnTimer 2, targetHeading 10 gives 3<<24 |
                    // 1<<16 | 38.
                    typeScores[type] = Math.max(previous & 0xff, heading)
                            | ((previous >> 24) + slotValue << 24 | (previous >> 16) + alive << 16);
                }

                // Slot total dominates, then alive count; if every score is zero, type 0 is kept.
                int bestType = 0;
                int bestTypeScore = 0;
                for (int i = 0; i < connectionCount; ++i) {
                    int score = typeScores[i];
                    if (score > bestTypeScore) {
                        bestType = i;
                        bestTypeScore = score;
                    }
                }

                Level current = scene;
                ObjectList filtered = Selector.tempList;
                filtered.clear();
                ActiveUnit[] towers = current.towers;
                int count = current.towerCount;
                for (int j = 0; j < count; ++j) {
                    ActiveUnit unitAt = towers[j];
                    if (unitAt.paletteB == bestType) {
                        filtered.add(unitAt);
                    }
                }

                list = Selector.tempList;
            }
        }

        int weight = activeRule.weight;
        int size = list.size;
        ActiveUnit best = null;
        int bestScore = 0;

        for (; index < size; ++index) {
            ActiveUnit activeUnit = (ActiveUnit) ((Object[]) list.items)[index];
            if (!activeUnit.isMoving() || !picked) {
                // (spawnTimer + width) << 4 ORed with 16 - targetHeading; a nonzero rule weight
                // puts auraCount above both.
                int score = activeUnit.spawnTimer + activeUnit.width << 4 | 16 - activeUnit.targetHeading;
                int auraScore = activeUnit.auraCount << 8 | score;
                if (weight != 0) {
                    score = auraScore;
                }

                if (score > bestScore) {
                    best = activeUnit;
                    bestScore = score;
                }
            }
        }

        return best;
    }

    /**
     * Requires a current task. With approachTime 0 it gathers units (phase 3), otherwise it picks
     * a tower to approach (phase 4); an invalid task resets to phase 0.
     */
    public final void updateTask() {
        boolean valid = currentTask.isValid();
        int index = 0;
        if (!valid) {
            phase = 0;
            currentTask = null;
            return;
        }

        if (!focusUnit.isCommanded()) {
            return;
        }

        if (currentTask.approachTime == 0) {
            OrderRule rule = findRule(1);

            if (rule == null) {
                // Gives up after 26 straight misses; failCount resets whenever a rule matches.
                // Units already gathered still start the approach.
                if (++failCount > 25) {
                    if (!currentTask.members.isEmpty()) {
                        MovingUnit task = currentTask;
                        task.beginApproach(task.startActor);
                        phase = 4;
                    } else {
                        currentTask.resetApproach();
                        phase = 0;
                        currentTask = null;
                    }
                }
                return;
            }

            activeRule = rule;
            failCount = 0;
            // maxTime is the unit count and cooldownTime the minimum height for selectUnits.
            short count = rule.maxTime;
            short minHeight = rule.cooldownTime;
            ActiveUnit start = currentTask.startActor;
            selectUnits(world, start, minHeight, count);

            ObjectList selected = Selector.tempList;
            int size = selected.size;
            if (size >= count) {
                ObjectList pending = pendingList;
                pending.clear();
                for (; index < size; ++index) {
                    Unit current = (Unit) ((Object[]) selected.items)[index];
                    ActionInstance listener = current.listener;
                    if (listener != null) {
                        // Detach from the previous action first so its owner's count drops; the
                        // 9999 counter then keeps the unit out of later selections.
                        listener.unassign(current);
                    }

                    current.counter = 9999;
                    pending.add(current);
                    current.engage(currentTask);
                }

                phase = 3;
            }
        } else {
            OrderRule rule2 = findRule(-1);
            if (rule2 == null) {
                if (++failCount > 25) {
                    currentTask.resetApproach();
                    phase = 0;
                    currentTask = null;
                }
                return;
            }

            // A matching rule with minTime 0 ends the task.
            if (rule2.minTime == 0) {
                currentTask.resetApproach();
                phase = 0;
                currentTask = null;
                return;
            }

            activeRule = rule2;
            failCount = 0;
            ActiveUnit target = pickFocusUnit(false);
            // With no target the phase stays as is and the next call retries.
            if (target != null) {
                phase = 4;
                currentTask.beginApproach(target);
            }
        }
    }

    @Override
    public final void readDatum(DataReader input) {
        rules = new OrderRule[input.readCount()];

        for (int i = 0; i < rules.length; ++i) {
            OrderRule rule = new OrderRule();
            rule.repeatable = true;
            rule.minTime = (short) input.readInt();
            int flags = input.readBits(2) << 1;
            if ((flags >> 1 & 1) != 0) {
                rule.repeatable = input.readBoolean();
            }

            if ((flags >> 2 & 1) != 0) {
                rule.maxTime = (short) input.readInt();
                if (input.readBit()) {
                    rule.cooldownTime = (short) input.readInt();
                }
            }

            rule.conditions = Selector.readChildren(input);
            rule.weight = input.readInt();
            rules[i] = rule;
        }
    }
}
