/*
 * Runs a task-level order loop for one focus unit. readDatum decodes OrderRule entries, and
 * findRule picks the first one that fits. updateTask then either gathers a squad for currentTask
 * or sends it toward a tower chosen by pickFocusUnit. selectUnits and pickFocusUnit write into the
 * shared Selector.tempList, so a caller must read that list before anything refills it. failCount
 * counts consecutive calls with no matching rule, and phase records the last step: 0 dropped, 3
 * squad engaged, 4 approaching.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import game.BufferUtils;
import game.ui.Unit2;
import game.ui.Arena;
import game.ui.MovingUnit;
import game.ui.Unit;

import mojo.DataReader;
import mojo.PoolableObject;

public final class OrderController extends PoolableObject {
    private static final int TYPE_SCORE_SLOTS = 32;

    /**
     * Scratch totals used only by pickFocusUnit and shared by every controller. Indexes there run
     * to connectionCount and to each tower's paletteB, so both must stay below TYPE_SCORE_SLOTS.
     */
    public static final int[] typeScores = new int[TYPE_SCORE_SLOTS];

    public OrderRule[] rules;
    public Arena world;
    public Arena scene;
    public Unit2 focusUnit;
    public int phase;
    public int timer;
    public MovingUnit currentTask;
    public int failCount;
    public OrderRule activeRule;
    /**
     * Receives the units engaged by updateTask and is refilled each time a squad is formed.
     */
    public final w_2 pendingList = new w_2(2, false);

    /**
     * Passes the first count sorted candidates from level.effectSet to Selector.tempList, or none
     * when fewer than count qualify. A unit qualifies when its counter is below 9999 (updateTask
     * sets 9999 on units it engages), its height is at least minHeight, isNotActing holds and it
     * sharesTrack with target.
     */
    public static void selectUnits(Arena level, Unit2 target, int minHeight, int count) {
        w_2 outList = Selector.tempList;
        outList.d();
        w_2 pool = level.effectSet;
        int size = pool.a;
        if (size < count) {
            return;
        }
        int[] buffer = BufferUtils.ensureIntBuffer(size);
        Unit[] candidates = Arena.projectileBuffer;
        int picked = 0;
        int buffered = 0;
        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) ((Object[]) pool.b)[i];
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
        // buffered is at least count here, so the limit equals count.
        int limit = Math.min(buffered, count);
        for (; picked < limit; picked++) {
            outList.a(candidates[sorted[picked]]);
        }
    }

    @Override
    public final PoolableObject copyObject() {
        // The copy shares the rules array; world, scene, the task and the counters start at their
        // defaults.
        OrderController copy = new OrderController();
        copy.rules = rules;
        return copy;
    }

    /**
     * Returns the first rule, in array order, that meets all of these: its minTime bit is in mask,
     * its maxTime does not exceed effectCount, and all its conditions hold in world. When scene
     * has more than one connection, the rule must also be repeatable. updateTask passes 1 to
     * accept only minTime 0, and -1 to accept any; for example, minTime 3 with mask 1 gives (8 &
     * 1) == 0 and is skipped.
     */
    public final OrderRule findRule(int mask) {
        int effectCount = world.effectSet.a;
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
     * Returns the highest-scoring tower, or null when none scores above zero; ties keep the
     * earlier tower. It reads activeRule.weight, so activeRule must be set first.
     */
    public final Unit2 pickFocusUnit(boolean picked) {
        Arena level = scene;
        w_2 list = level.towerSet;
        int index = 0;

        // With picked set and more than one connection, candidates narrow to towers of the single
        // best paletteB type; otherwise scene.towerSet is scored as it is.
        if (picked) {
            int connectionCount = level.connectionCount;
            if (connectionCount > 1) {
                for (int i = 0; i < connectionCount; ++i) {
                    typeScores[i] = 0;
                }

                // Packed per type: slot total (bits 24+), alive count (bits 16+), best spawn/heading score (low byte).
                int towerCount = level.towerCount;
                for (int i = 0; i < towerCount; ++i) {
                    Unit2 activeUnit = level.towers[i];
                    short type = activeUnit.paletteB;
                    int alive = !activeUnit.isDead() ? 1 : 0;
                    int slotValue = activeUnit.getSlotValue(activeUnit.side);
                    int spawn = activeUnit.targetPriority << 4;
                    int heading = 16 - activeUnit.targetRank | spawn;
                    int previous = typeScores[type];
                    // Example: a live tower of type 2 with slot value 3, targetPriority 1 and
                    // targetRank 4 has heading 12 | 16 = 28, so an empty entry becomes (3 << 24) |
                    // (1 << 16) | 28.
                    typeScores[type] = Math.max(previous & 0xff, heading)
                            | ((previous >> 24) + slotValue << 24 | (previous >> 16 & 0xff) + alive << 16);
                }

                // Comparing the packed ints ranks types by slot total, then alive count, then best
                // heading; type 0 wins when every entry is zero.
                int bestType = 0;
                int bestTypeScore = 0;
                for (int i = 0; i < connectionCount; ++i) {
                    int score = typeScores[i];
                    if (score > bestTypeScore) {
                        bestType = i;
                        bestTypeScore = score;
                    }
                }

                Arena current = scene;
                w_2 filtered = Selector.tempList;
                filtered.d();
                Unit2[] towers = current.towers;
                int count = current.towerCount;
                for (int j = 0; j < count; ++j) {
                    Unit2 unitAt = towers[j];
                    if (unitAt.paletteB == bestType) {
                        filtered.a(unitAt);
                    }
                }

                // The filtered towers are in Selector.tempList, so the rest of the method scores
                // only those.
                list = Selector.tempList;
            }
        }

        int weight = activeRule.weight;
        int size = list.a;
        Unit2 best = null;
        int bestScore = 0;

        for (; index < size; ++index) {
            Unit2 activeUnit = (Unit2) ((Object[]) list.b)[index];
            // Moving towers are skipped only when picked is true.
            if (!activeUnit.isMoving() || !picked) {
                // Example: targetPriority 2, widthTiles 1 and targetRank 5 score (3 << 4) | 11 =
                // 59; with a nonzero weight and neighborCount 2 the score becomes 512 | 59 = 571.
                int score = activeUnit.targetPriority + activeUnit.widthTiles << 4 | 16 - activeUnit.targetRank;
                int auraScore = activeUnit.neighborCount << 8 | score;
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
     * Advances currentTask by one step and needs currentTask and focusUnit set. A task that fails
     * isSorted is dropped, and nothing happens while focusUnit is not commanded. State 0 looks for
     * a squad-forming rule and any other state for an approach rule. Both paths give up once
     * failCount passes 25, on the 26th miss in a row.
     */
    public final void updateTask() {
        boolean valid = currentTask.isSorted();
        int index = 0;
        if (!valid) {
            phase = 0;
            currentTask = null;
            return;
        }

        if (!focusUnit.isCommanded()) {
            return;
        }

        if (currentTask.state == 0) {
            OrderRule rule = findRule(1);

            if (rule == null) {
                if (++failCount > 25) {
                    // With shots.e() false the task still approaches its startActor; otherwise it
                    // is reset and dropped.
                    if (!currentTask.shots.e()) {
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
            // In this call maxTime serves as the squad size and cooldownTime as the minimum
            // height.
            short count = rule.maxTime;
            short minHeight = rule.cooldownTime;
            Unit2 start = currentTask.startActor;
            selectUnits(world, start, minHeight, count);

            w_2 selected = Selector.tempList;
            int size = selected.a;
            // When too few units qualify, activeRule and failCount have already changed but phase
            // stays, and the next call retries.
            if (size >= count) {
                w_2 pending = pendingList;
                pending.d();
                for (; index < size; ++index) {
                    Unit current = (Unit) ((Object[]) selected.b)[index];
                    ActionInstance listener = current.listener;
                    if (listener != null) {
                        listener.unassign(current);
                    }

                    // 9999 keeps these units out of later selectUnits calls, which accept only
                    // counters below 9999; any ActionInstance link was cleared just before.
                    current.counter = 9999;
                    pending.a(current);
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

            // A matching rule with minTime 0 ends the task instead of starting an approach.
            if (rule2.minTime == 0) {
                currentTask.resetApproach();
                phase = 0;
                currentTask = null;
                return;
            }

            activeRule = rule2;
            failCount = 0;
            // pickFocusUnit(false) scores all of scene.towerSet, moving towers included; a null
            // result leaves phase unchanged.
            Unit2 target = pickFocusUnit(false);
            if (target != null) {
                phase = 4;
                currentTask.beginApproach(target);
            }
        }
    }

    @Override
    public final void readDatum(DataReader input) {
        rules = new OrderRule[input.readBitMask()];

        for (int i = 0; i < rules.length; ++i) {
            OrderRule rule = new OrderRule();
            rule.repeatable = true;
            rule.minTime = (short) input.readInt();
            // The shift puts the first presence bit at position 1 and the second at position 2. A
            // two-bit value of 2 leaves repeatable true and reads maxTime.
            int flags = input.readBits(2) << 1;
            if ((flags >> 1 & 1) != 0) {
                rule.repeatable = input.readBoolean();
            }

            if ((flags >> 2 & 1) != 0) {
                rule.maxTime = (short) input.readInt();
                // cooldownTime is present only behind its own bit, and only when maxTime is
                // present.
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
