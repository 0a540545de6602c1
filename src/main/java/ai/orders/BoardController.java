/*
 * Runs one board's automated decisions: attachBoard binds a board and its opposite board to five
 * helper objects and builds their buffers, and onHide then runs their passes in a fixed order on
 * every call. One pass runs on every call: it retargets squad members. The other passes run only
 * when CollisionSpace.now has reached their stored tick. These cover supply balancing over a
 * priority queue, squad action upkeep, tower order deployment against the opponent, and two
 * optional modules, a timed special ability and a phased sequencer. Several passes share the
 * static Selector.defaultState, Selector.tempList and BufferUtils buffers, so each pass finishes
 * with them before the next pass begins.
 */
package ai.orders;

import com.android.billingclient.api.w_2;

import game.ui.Actor;
import game.ui.Arena;
import game.ui.CollisionSpace;
import game.ui.GameScreen;
import game.ui.MovingUnit;
import game.ui.Projectile;
import game.ui.SpriteDef;
import game.ui.Unit;
import game.ui.Unit2;
import mojo.PoolableObject;
import app.runtime.RuntimeBase;
import game.BufferUtils;

/**
 * Every field is set by attachBoard, which must run before onHide because onHide reads the helpers
 * without null checks.
 */
public final class BoardController extends Actor {

   /**
    * Both flags are read from the board's upgrade bits 15 and 8 in attachBoard and gate the last
    * two passes of onHide.
    */
   public boolean hasTimerModule;
   public boolean hasSequencerModule;
   public Arena board;
   public Arena boardInfo;
   /**
    * The five helpers are taken from PoolableObject pools on the first attachBoard, when targeter
    * is still null, and are reused on later attachments.
    */
   public SquadController targeter;
   public VertexBuffer priorityQueue;
   public OrderGroup deployer;
   public SpecialAbility specialAbility;
   public OrderController stateMachine;

   /**
    * Each timed pass advances its own tick by a fixed step from the old tick rather than from now,
    * so calling this more often does not run a pass more often, and a late caller catches up one
    * step per call.
    */
   @Override
   public final void onHide() {
      // The shared selector states point at this board and its opposite before any selector below
      // is applied.
      Selector.defaultState = board;
      Selector.altState = boardInfo;
      VertexBuffer queue = priorityQueue;
      int queueNow = CollisionSpace.now;
      int queueTick = queue.nextTick;
      // attachBoard sets nextTick to 0, so the first call runs this pass. If that first call sees
      // now = 500, nextTick becomes 7128 and the pass waits until now reaches 7128.
      if(queueNow >= queueTick) {
         queueTick += 7128;
         queue.nextTick = queueTick;
         Unit2[] units = queue.units;
         int unitCount = queue.unitCount;
         int[] scores = BufferUtils.ensureIntBuffer(unitCount);
         Arena queueBoard = queue.board;
         // supplyGain starts as stat 39 minus bonusPool; positive unit supplies are then added to
         // it and negative ones are added to supplyCost as magnitudes.
         float supplyGain = queueBoard.stats[39] - queueBoard.bonusPool;
         int now = CollisionSpace.now;
         float supplyCost = 0.0F;
         int heavyCount = 0;

         for(int index = 0; index < unitCount; ++index) {
            Unit2 unit = units[index];
            int flags = unit.flags;
            int typeBit = 1 << unit.kind;
            short supply = unit.supply;
            // A unit with flag 512 counts as attacking only while now is still before its
            // disabledUntil.
            boolean attacking = (flags & 512) != 0 && now < unit.disabledUntil;
            int activeMask;
            // activeMask is all ones for an active unit and zero for one with flag 32 or
            // attacking; ANDing with it zeroes that unit's supply and score without another
            // branch.
            if((flags & 32) == 0 && !attacking) {
               activeMask = -1;
            } else {
               activeMask = 0;
            }

            // Flag 8 swaps in totalEnergy for the balance sums only; the heavy score below and the
            // later loops still read unit.supply.
            if((flags & 8) != 0) {
               supply = unit.totalEnergy;
            }

            // For example, an active unit with supply -30 leaves supplyGain unchanged and adds 30
            // to supplyCost, while supply 20 adds 20 to supplyGain.
            float value = supply & activeMask;
            supplyGain += Math.max(value, 0.0F);
            supplyCost -= Math.min(value, 0.0F);
            int score;
            // The mask 0xfc00 selects kinds 10 to 15. Only active units of these kinds advance
            // heavyCount, so the first three active ones score 100 minus supply and later ones 25
            // minus supply; supply 20 gives 80 or 5.
            if((typeBit & '\ufc00') != 0) {
               heavyCount += activeMask & 1;
               score = (heavyCount <= 3 ? 100 : 25) - unit.supply;
            } else if((typeBit & 104) != 0) {
               score = 50;
            } else if((typeBit & 256) != 0) {
               MovingUnit missile = queue.board.activeMissile;
               if(missile != null && missile.state == 0) {
                  score = 100;
               } else {
                  score = 10;
               }
            } else {
               score = 10;
            }

            // Inactive units always store a score of 0.
            scores[index] = activeMask & score;
         }

         int[] order = BufferUtils.sorter.sortIndices(scores, unitCount);
         // A positive balance means costs exceed gains. For example, gain 50 and cost 80 give
         // balance 30.
         float balance = supplyCost - supplyGain;
         int index;

         // The units are walked in the order sortIndices returns. Each active consumer visited
         // adds its negative supply, so with balance 30 and supplies -20 then -15 the balance goes
         // to 10, then -5, and the loop stops after two units. Visited units get
         // setProgressMode(supply >= 0).
         for(index = 0; index < unitCount && balance > 0.0F; ++index) {
            Unit2 unit = units[order[index]];
            int flags = unit.flags;
            boolean attacking = (flags & 512) != 0 && now < unit.disabledUntil;
            int activeMask = (flags & 32) == 0 && !attacking ? -1 : 0;
            short supply = unit.supply;
            balance += (float) Math.min(activeMask & supply, 0);
            unit.setProgressMode(supply >= 0);
         }

         // The remaining units, starting where the first loop stopped, get a progress mode from
         // their active state alone.
         for(; index < unitCount; ++index) {
            Unit2 unit = units[order[index]];
            int flags = unit.flags;
            boolean attacking = (flags & 512) != 0 && now < unit.disabledUntil;
            unit.setProgressMode((flags & 32) == 0 && !attacking);
         }
      }

      // The retargeting below runs on every call, not on a tick.
      SquadController squad = this.targeter;
      w_2 effects = squad.world.effectSet;
      int effectCount = effects.a;

      for(int i = 0; i < effectCount; ++i) {
         Unit member = (Unit) ((Object[]) effects.b)[i];
         // Members reserved by the ability or sequencer passes carry counter 9999, so this check
         // leaves them alone.
         if(member.counter < 9999 && member.isNotActing()) {
            Unit2 cell = member.cell;
            if(cell != null) {
               boolean urgent;
               // A member with counter 0 is urgent when its cell is busy, moving or acted on this
               // very tick; any other counter value means it already holds a priority and is not
               // urgent.
               if(member.counter == 0) {
                  boolean busy = cell.isBusy();
                  boolean moving = cell.isMoving();
                  boolean actedNow = cell.lastActionTick == CollisionSpace.now;
                  urgent = busy || moving || actedNow;
               } else {
                  urgent = false;
               }

               // The non-short-circuit | always evaluates getHeight. A member is retargeted when
               // urgent or when its height is at most 20.
               if(urgent | member.getHeight() <= 20.0F) {
                  Unit2 newTarget = squad.findBestTarget(member);
                  if(newTarget != null) {
                     // The old action must release the member first, or the member would stay
                     // counted in that action's assigned load.
                     ActionInstance previous = member.listener;
                     if(previous != null) {
                        previous.unassign(member);
                     }

                     // The fresh pooled action uses fallbackRule. Copying its priority into
                     // counter makes the member non-urgent on later calls.
                     ActionInstance action = (ActionInstance) ActionInstance.idleInstance.obtain();
                     action.init(squad.world, newTarget, squad.fallbackRule);
                     member.listener = action;
                     member.counter = action.priority;
                     action.assigned.a(member);
                     action.adjustCount(1);
                     member.pathTo(newTarget);
                     // thirdActions has 22 slots from attachBoard and this store indexes it by
                     // bonusRange directly, so the live entries must fit in those slots.
                     squad.thirdActions[squad.bonusRange++] = action;
                  }
               }
            }
         }
      }

      int squadNow = CollisionSpace.now;
      int squadTick = squad.tickCounter;
      if(squadNow >= squadTick) {
         squadTick += 7920;
         squad.tickCounter = squadTick;
         // The mirror board gets the bonus only when its needsRefresh is set.
         SquadController.applyBonus(squad.world);
         Arena mirror = squad.worldCopy;
         if(mirror.needsRefresh) {
            SquadController.applyBonus(mirror);
         }

         // The walk runs backward because a removal copies the last live entry into slot i. For
         // example, with bonusRange 5, removing slot 2 moves entry 4 there, and entry 4 was
         // already visited.
         for(int i = squad.bonusRange - 1; i >= 0; --i) {
            ActionInstance action = squad.thirdActions[i];
            // The member checked is the one stored first in the action's assigned set.
            Unit member = (Unit) ((Object[]) action.assigned.b)[0];
            if(member != null && member.isSorted() && member.side == squad.world.mapIndex) {
               Unit2 current = action.unit;
               // The action is kept while the member is in state 1 or 14, or while its height is
               // below 95 for a kind-1 target and below 34 for other targets. Otherwise it falls
               // through to removal.
               if((1 << member.state & 16386) != 0 || !(member.getHeight() >= (current.kind == 1 ? 95 : 34))) {
                  if(member.isNotActing()) {
                     Unit2 newTarget = squad.findBestTarget(member);
                     if(action.unit != newTarget && newTarget != null) {
                        // move the assigned load from the old target to the new one
                        int load = action.assigned.a;
                        action.adjustCount(-load);
                        action.unit = newTarget;
                        action.adjustCount(load);
                        member.pathTo(newTarget);
                     }
                  }
                  // continue skips the stop, recycle and swap-remove that follow.
                  continue;
               }
            }

            action.stop();
            action.recycle();
            ActionInstance[] actions = squad.thirdActions;
            actions[i] = actions[--squad.bonusRange];
         }

         Arena world = squad.world;
         // Jobs are then reassigned for the own world's effect set and the copy's missile set,
         // each against its own action list and count.
         SquadController.assignJobs(world, world.effectSet, squad.actionList, squad.limit);
         Arena copy = squad.worldCopy;
         SquadController.assignJobs(copy, copy.missileSet, squad.secondActions, squad.actionCount);
      }

      // attachBoard sets nextTick to -1, so this deployment pass runs on the first call after
      // attaching.
      OrderGroup deploy = this.deployer;
      int deployNow = CollisionSpace.now;
      int deployTick = deploy.nextTick;
      if(deployNow >= deployTick) {
         deployTick += 7920;
         deploy.nextTick = deployTick;
         if(deploy.board.hasActiveBit(3)) {
            Arena charged = deploy.board;
            // The negated comparison also passes a NaN charge. The charge is cleared before
            // tryFire, so only one shot comes from a single full charge.
            if(!(charged.baseCharge < 1.0F) && Selector.allSatisfied(charged, deploy.gateSelectors)) {
               Arena target = deploy.board;
               target.baseCharge = 0.0F;
               target.baseTower.tryFire();
            }
         }

         if(deploy.board.hasActiveBit(4)) {
            Arena charged = deploy.board;
            if(!(charged.goldCharge < 1.0F)) {
               w_2 enemyEffects = deploy.opponent.effectSet;
               if(charged.needsRefresh || !enemyEffects.e()) {
                  deploy.board.assignHeroTarget();
               }
            }
         }

         // The two per-slot counters, seven slots each, start from zero on every deployment pass.
         for(int side = 0; side < 7; ++side) {
            deploy.sideCountA[side] = 0;
            deploy.sideCountB[side] = 0;
         }

         Arena enemy = deploy.opponent;
         Unit2[] enemyTowers = enemy.towers;
         int enemyCount = enemy.towerCount;

         for(int i = 0; i < enemyCount; ++i) {
            Unit2 tower = enemyTowers[i];
            int area = tower.widthTiles * tower.heightTiles;
            // Each enemy tower gets a cap on orders aimed at it: a footprint of at most 2 tiles
            // gives area + 1, larger footprints give 255, plus 1 when height is at least 50. For
            // example, a 1x2 tower at height 60 gets 4.
            tower.upgradeLevel = (short) ((tower.getHeight() < 50.0F ? 0 : 1) + (area <= 2 ? area + 1 : 255));
         }

         // cellCounts holds rows of 7 slots indexed by an enemy tower's slotIndex; the array has
         // 224 bytes, so 32 rows. Only the first towerCount rows are cleared here.
         int cellTotal = enemyCount * 7;

         for(int i = 0; i < cellTotal; ++i) {
            deploy.cellCounts[i] = 0;
         }

         w_2 hits = Selector.tempList;
         // Mask 5 is queried for the board with mapIndex 0 and mask 10 for the other board; each
         // projectile found then counts against its source tower's row and its frameIndex column.
         int mask = deploy.board.mapIndex == 0 ? 5 : 10;
         hits.d();
         GameScreen.current.queryMask(hits, mask);
         int hitCount = hits.a;

         for(int i = 0; i < hitCount; ++i) {
            Projectile projectile = (Projectile) ((Object[]) hits.b)[i];
            Unit2 source = (Unit2) projectile.source;
            int frame = projectile.frameIndex;
            deploy.cellCounts[source.slotIndex * 7 + frame]++;
         }

         // For example, threatTotal 10 gives a starting budget of 14.
         deploy.budget = (int) (deploy.board.threatTotal * 1.5F) - 1;
         boolean enemyEffectsEmpty = deploy.opponent.effectSet.e();
         Arena opponent = deploy.opponent;
         int moverIndex = 0;
         boolean allMoving;

         // The scan ends with allMoving true when every opponent tower is moving, which includes
         // the case of no towers.
         while(true) {
            if(moverIndex >= opponent.towerCount) {
               allMoving = true;
               break;
            }

            if(!opponent.towers[moverIndex].isMoving()) {
               allMoving = false;
               break;
            }

            ++moverIndex;
         }

         boolean hasEnemies = !enemyEffectsEmpty && !allMoving;
         Arena own = deploy.board;
         Unit2[] ownTowers = own.towers;
         int ownCount = own.towerCount;
         int idleCount = 0;
         int reservedCost = 0;
         int commandedCount = 0;

         for(int i = 0; i < ownCount; ++i) {
            Unit2 tower = ownTowers[i];
            if(tower.hasWeapon() && tower.isCommanded()) {
               // A commanded weapon tower keeps wasAlive only if it was already set, enemies
               // remain, and its progress exceeds its stored mode.
               boolean alive = tower.wasAlive &= hasEnemies;
               tower.wasAlive = tower.getProgress() > tower.mode & alive;
               ++commandedCount;
               idleCount = (tower.isReady() ? 1 : 0) + idleCount;
               reservedCost += tower.weapons[0].damage;
            }
         }

         // The base weapon damage of every commanded tower is reserved from the budget before any
         // order is priced.
         deploy.budget -= reservedCost;
         deploy.hasBlocker = false;
         // The blocker test needs at least two commanded towers. The first criteria entry whose
         // selectors all match, or whose selectors are null, decides it. If no entry matches,
         // hasBlocker stays false.
         if(commandedCount > 1) {
            int criteriaIndex = 0;

            nextCriteria:
            while(true) {
               Criteria[] allCriteria = deploy.criteria;
               if(criteriaIndex >= allCriteria.length) {
                  break;
               }

               Criteria entry = allCriteria[criteriaIndex];
               Arena ownBoard = deploy.board;
               if(entry.selectors != null) {
                  int selectorIndex = 0;

                  while(true) {
                     Selector[] selectors = entry.selectors;
                     if(selectorIndex >= selectors.length) {
                        break;
                     }

                     Selector selector = selectors[selectorIndex];
                     selector.apply(ownBoard);
                     if(!selector.isMatch()) {
                        ++criteriaIndex;
                        continue nextCriteria;
                     }

                     ++selectorIndex;
                  }
               }

               // For example, 5 commanded towers with minCount 3 need 3 ready towers, so 2 ready
               // ones set hasBlocker. The floor of 2 holds even when minCount is lower.
               deploy.hasBlocker = !(idleCount >= Math.max(2, Math.min(commandedCount, entry.minCount)));
               break;
            }
         }

         Graphics[] actions = deploy.actionList;
         int actionCount = deploy.actionCount;
         int[] keys = BufferUtils.ensureIntBuffer(actionCount);
         Graphics[] candidates = deploy.actionCopy;
         int candidateCount = 0;

         for(int i = 0; i < actionCount; ++i) {
            Graphics action = actions[i];
            Unit2 unit = action.unit;
            if(unit.isCommanded()) {
               Unit2 owner = action.unit;
               SpriteDef active = owner.weapon;
               // A tower holding wasAlive is matched by the bit of its current weapon's kind;
               // otherwise the action's defaultMask is used. Either is tested against unitMask.
               if(((owner.wasAlive ? 1 << active.kind : action.defaultMask) & action.unitMask) != 0) {
                  int priority = action.priority;
                  int orderIndex = action.order;
                  int slot = action.actionIndex;
                  SpriteDef def = unit.weapons[slot];
                  float min = Math.min(unit.weaponCharges[slot], unit.storedCharge + unit.charge);
                  // In the key below, subtraction binds before the shift, so 1000 minus the wait
                  // term fills bits 8 and up and the priority is then ORed in at bit 20. A charge
                  // already full gives a wait of 0, so its base is 1000 << 8 = 256000.
                  float remaining = def.power - min;
                  // sort key: remaining charge time, priority and order index packed into one int
                  keys[candidateCount] = 1000
                        - (remaining > 0.0F ? (int) Math.ceil(remaining * 7920.0F / (1.0F / unit.stats[3] * def.damage)) : 0) / 16896
                        << 8 | priority << 20 | orderIndex;
                  candidates[candidateCount] = action;
                  ++candidateCount;
               }
            }
         }

         int orderNow = CollisionSpace.now;
         // Candidates are taken from the end of the sorted order backward.
         int[] ranked = BufferUtils.sorter.sortIndices(keys, candidateCount);

         nextCandidate:
         for(int i = candidateCount - 1; i >= 0; --i) {
            Graphics action = candidates[ranked[i]];
            Unit2 unit = action.unit;
            // Any branch that gives an order sets tickCount to now, which makes later actions for
            // the same tower skip it during this pass.
            if(unit.tickCount != orderNow) {
               // Conditions are checked only once the cooldown has passed. A failed condition
               // drops the candidate, and a pass restarts the cooldown. While the cooldown runs,
               // the action proceeds without the check.
               if(orderNow >= action.nextAllowedTime) {
                  Selector[] conditions = action.tuning.conditions;
                  if(conditions != null) {
                     for(int c = 0; c < conditions.length; ++c) {
                        Selector condition = conditions[c];
                        condition.apply(unit);
                        if(!condition.isMatch()) {
                           continue nextCandidate;
                        }
                     }
                  }

                  action.nextAllowedTime = action.tuning.cooldown + orderNow;
               }

               Tuning tuning = action.tuning;
               boolean singleTarget = tuning.singleTarget;
               boolean wasAlive = unit.wasAlive;
               int slot;
               // A singleTarget tuning reuses the slot the tower last targeted; otherwise the
               // tuning's own slot is used.
               if(!singleTarget) {
                  slot = tuning.slotIndex;
               } else {
                  slot = unit.lastTarget;
               }

               short mode = tuning.mode;
               // Mode 1 counts usage per slot in sideCountB up to the tuning's limit, where zero
               // or less means unlimited. It marks the tower without spending budget.
               if(mode == 1) {
                  short limit = tuning.limit;
                  int cap = limit > 0 ? (int) limit : Integer.MAX_VALUE;
                  byte[] counts = deploy.sideCountB;
                  int used = counts[slot];
                  if(used < cap) {
                     ++used;
                     counts[slot] = (byte) used;
                     unit.setStealthFlag(true);
                     unit.tickCount = orderNow;
                  }
               } else {
                  int cost = action.cost;
                  // An action whose positive cost exceeds the remaining budget clears wasAlive and
                  // gives no order.
                  if(cost > 0 && cost > deploy.budget) {
                     unit.wasAlive = false;
                  } else {
                     int orderSlot = action.actionIndex;
                     SpriteDef def = unit.weapons[orderSlot];
                     SpriteDef active = unit.weapon;
                     if(mode == 2) {
                        // A tower already holding wasAlive adds to the slot count without the cap
                        // check.
                        if(wasAlive) {
                           deploy.sideCountA[slot]++;
                        } else {
                           int cap = tuning.limit;
                           if(cap <= 0) {
                              cap = Integer.MAX_VALUE;
                           }

                           byte[] counts = deploy.sideCountA;
                           int used = counts[slot];
                           if(used < cap) {
                              ++used;
                              counts[slot] = (byte) used;
                              unit.lastTarget = slot;
                              if(active != def) {
                                 unit.setCurrentOrder(def);
                              }

                              short threshold = tuning.threshold;
                              // A non-negative threshold below the tower's progress switches it to
                              // the wasAlive state with that threshold as mode, and no order or
                              // spending happens this pass. Otherwise the tower is marked, charged
                              // and stamped.
                              if(threshold >= 0 && !unit.wasAlive && unit.getProgress() > threshold) {
                                 unit.wasAlive = true;
                                 unit.mode = (byte) threshold;
                              } else {
                                 unit.setStealthFlag(true);
                                 deploy.budget -= action.cost;
                                 unit.tickCount = orderNow;
                              }
                           }
                        }
                     } else if(!wasAlive || active == def) {
                        Arena selfBoard = deploy.board;
                        Arena targetBoard = deploy.opponent;
                        w_2 targets;
                        // The effect selectors run against the opponent board with defaultState
                        // pointed at it, and defaultState is restored to the own board afterward.
                        // Without effects, every opponent tower is a candidate.
                        if(tuning.effects != null) {
                           Selector.defaultState = targetBoard;
                           targets = Selector.tempList;
                           targets.d();
                           int e = 0;

                           while(true) {
                              Selector[] effectSelectors = tuning.effects;
                              if(e >= effectSelectors.length) {
                                 break;
                              }

                              Selector selector = effectSelectors[e];
                              selector.apply(targetBoard);
                              selector.collect(targets);
                              ++e;
                           }

                           Selector.defaultState = selfBoard;
                        } else {
                           targets = targetBoard.towerSet;
                        }

                        int targetCount = targets.a;
                        // The row passed to getSlotValue is the opposite of the tower's side.
                        int row = unit.side ^ 1;
                        short minHit = tuning.minHitChance;
                        // The low byte of limit caps orders per target and slot. When that byte is
                        // zero, the target's upgradeLevel computed earlier is used.
                        int perCellLimit = tuning.limit & 255;
                        int[] best = BufferUtils.ensureIntBuffer(targetCount);
                        int bestScore = -1;
                        int bestCount = 0;

                        for(int t = 0; t < targetCount; ++t) {
                           Unit2 target = (Unit2) ((Object[]) targets.b)[t];
                           int hitChance = unit.threatLevel(target, def);
                           int cap = perCellLimit > 0 ? perCellLimit : target.upgradeLevel;
                           byte assigned = deploy.cellCounts[target.slotIndex * 7 + slot];
                           // Targets below the minimum hit chance or already at their cap are
                           // skipped.
                           if(hitChance >= minHit && assigned < cap) {
                              int health = (int) target.getHeight();
                              int slotValue = target.getSlotValue(row);
                              // The score is an OR of weighted bit fields from hit chance, health,
                              // missing health, slot value, its complement and neighbor count.
                              // Equal scores collect in best, and a higher score restarts the
                              // list.
                              int score = Tuning.scaleBits(hitChance, tuning.distanceWeight) | Tuning.scaleBits(health, tuning.healthWeight);
                              score = Tuning.scaleBits(100 - health, tuning.lowHealthWeight) | score | Tuning.scaleBits(slotValue, tuning.slotWeight) | Tuning.scaleBits(100 - slotValue, tuning.lowSlotWeight);
                              score = Tuning.scaleBits(target.neighborCount, tuning.auraWeight) | score;
                              if(score == bestScore) {
                                 best[bestCount] = t;
                                 ++bestCount;
                              } else if(score > bestScore) {
                                 best[0] = t;
                                 bestScore = score;
                                 bestCount = 1;
                              }
                           }
                        }

                        if(bestCount != 0) {
                           --bestCount;
                           // A random tied target is chosen, and its cell count rises so later
                           // towers see the added load.
                           int pick = best[RuntimeBase.randomBelow(bestCount)];
                           Unit2 target = (Unit2) ((Object[]) targets.b)[pick];
                           deploy.cellCounts[target.slotIndex * 7 + slot]++;
                           if(!wasAlive) {
                              SpriteDef current = unit.weapon;
                              unit.lastTarget = slot;
                              if(current != def) {
                                 unit.setCurrentOrder(def);
                              }

                              short threshold = tuning.threshold;
                              if(threshold >= 0 && !unit.wasAlive && unit.getProgress() > threshold) {
                                 unit.wasAlive = true;
                                 unit.mode = (byte) threshold;
                              }
                           }

                           unit.setHost(target);
                           float height = unit.getHeight();
                           // The stealth flag is set only when a blocker is active and the tower's
                           // height is above 15.
                           unit.setStealthFlag(deploy.hasBlocker && height > 15.0F);
                           deploy.budget -= action.cost;
                           unit.tickCount = orderNow;
                        }
                     }
                  }
               }
            }
         }

         // Selected commanded towers that got no order this pass drop wasAlive and are marked.
         // While the budget is negative, each one falls back to its first weapon and refunds the
         // damage difference. For example, budget -5 with active damage 12 and basic 4 gives back
         // 8, leaving 3.
         for(int i = 0; i < ownCount; ++i) {
            Unit2 tower = ownTowers[i];
            if(tower.isSelected() && tower.isCommanded() && tower.tickCount != orderNow) {
               tower.wasAlive = false;
               tower.setStealthFlag(true);
               int budget = deploy.budget;
               if(budget < 0) {
                  SpriteDef basic = tower.weapons[0];
                  SpriteDef active = tower.weapon;
                  int refund = active.damage - basic.damage;
                  if(refund > 0) {
                     deploy.budget = budget + refund;
                     tower.lastTarget = 0;
                     if(active != basic) {
                        tower.setCurrentOrder(basic);
                     }
                  }
               }
            }
         }
      }

      // The ability pass ticks from timerTicks, which attachBoard sets to 15. Phase 3 completes on
      // every tick, and phase 0 looks for a new use.
      if(this.hasTimerModule) {
         SpecialAbility ability = this.specialAbility;
         int abilityNow = CollisionSpace.now;
         int abilityTick = ability.timerTicks;
         if(abilityNow >= abilityTick) {
            abilityTick += 7920;
            ability.timerTicks = abilityTick;
            int phase = ability.phase;
            if(phase != 0) {
               if(phase == 3) {
                  ability.complete();
               }
            } else if(ability.board.hasActiveBit(15)) {
               Unit2 caster = ability.caster;
               // The caster must carry flag 2048 and not be attacking. The first entry whose
               // conditions all hold on the board is chosen.
               if((caster.flags & 2048) != 0 && !caster.isAttacking()) {
                  SpecialEntry chosen = null;

                  for(int i = 0; i < ability.entries.length; ++i) {
                     SpecialEntry entry = ability.entries[i];
                     if(Selector.allSatisfied(ability.board, entry.conditions)) {
                        chosen = entry;
                        break;
                     }
                  }

                  if(chosen != null) {
                     ability.chosen = chosen;
                     short required = chosen.requiredCount;
                     short radius = chosen.radius;
                     // selectUnits leaves its result in Selector.tempList, read next. Fewer than
                     // requiredCount units aborts the ability.
                     OrderController.selectUnits(ability.board, ability.caster, radius, required);
                     w_2 found = Selector.tempList;
                     int foundCount = found.a;
                     if(foundCount >= required) {
                        w_2 targetList = ability.targetList;
                        targetList.d();

                        for(int i = 0; i < foundCount; ++i) {
                           Unit member = (Unit) ((Object[]) found.b)[i];
                           ActionInstance previous = member.listener;
                           if(previous != null) {
                              previous.unassign(member);
                           }

                           // Counter 9999 reserves the member, and the per-call retargeting loop
                           // skips members with that counter.
                           member.counter = 9999;
                           targetList.a(member);
                           member.pathTo(ability.caster);
                        }

                        ability.phase = 3;
                        ability.complete();
                     } else {
                        ability.abort();
                     }
                  } else {
                     ability.abort();
                  }
               }
            }
         }
      }

      // The sequencer steps through phases 0 to 5 on its own tick, which attachBoard starts at
      // 2640.
      if(this.hasSequencerModule) {
         OrderController sequencer = this.stateMachine;
         int sequencerNow = CollisionSpace.now;
         int sequencerTick = sequencer.timer;
         if(sequencerNow >= sequencerTick) {
            sequencerTick += 7920;
            sequencer.timer = sequencerTick;
            switch(sequencer.phase) {
            case 0:
               // Phase 0 needs upgrade bit 8 active, a full hero charge, a matching rule and a
               // launched missile before moving to phase 1. pickCount becomes 1 when the rule's
               // minTime is non-zero.
               if(sequencer.world.hasActiveBit(8) && !(sequencer.world.heroCharge < 1.0F)) {
                  OrderRule rule = sequencer.findRule(-1);
                  if(rule != null) {
                     sequencer.activeRule = rule;
                     int flag = rule.minTime == 0 ? 0 : 1;
                     sequencer.focusUnit.pickCount = flag;
                     if((sequencer.currentTask = sequencer.world.launchMissile()) != null) {
                        sequencer.phase = 1;
                     }
                  }
               }
               break;
            case 1: {
               MovingUnit task = sequencer.currentTask;
               // The task leaves phase 1 only when its x position exactly equals its target x.
               if(task.posX == task.targetX) {
                  sequencer.phase = 2;
                  sequencer.failCount = 0;
                  sequencer.updateTask();
               }
               break;
            }
            case 2:
               sequencer.updateTask();
               break;
            case 3: {
               w_2 pending = sequencer.pendingList;

               for(int i = pending.a - 1; i >= 0; --i) {
                  Unit member = (Unit) ((Object[]) pending.b)[i];
                  if(member.isSorted()) {
                     int stateBit = 1 << member.state;
                     // A sorted pending member is kept while in state 14 or 15 and not in state 13
                     // or 20. Every other member gets counter 0, which returns it to the
                     // retargeting loop, and is passed to h.
                     if((49152 & stateBit) != 0 && (1056768 & stateBit) == 0) {
                        continue;
                     }
                  }

                  member.counter = 0;
                  pending.h(i);
               }

               OrderRule rule = sequencer.activeRule;
               short minTime = rule.minTime;
               short maxTime = rule.maxTime;
               int pendingCount = pending.a;
               int boardedCount = sequencer.currentTask.shots.a;
               // With no commanded focus unit and nothing pending, the task heads back to its
               // start. Reaching minTime picks a focus and approaches it. Otherwise more units are
               // recruited.
               if(!sequencer.focusUnit.isCommanded() && pendingCount == 0) {
                  MovingUnit task = sequencer.currentTask;
                  task.beginApproach(task.startActor);
                  sequencer.phase = 4;
               } else if(boardedCount >= minTime) {
                  Unit2 focus = sequencer.pickFocusUnit(true);
                  if(focus != null) {
                     sequencer.phase = 4;
                     sequencer.currentTask.beginApproach(focus);
                  }
               } else {
                  // For example, minTime 6 with 2 boarded and 1 pending leaves 3 to recruit within
                  // maxTime of the task's start actor.
                  int missing = minTime - (boardedCount + pendingCount);
                  if(missing != 0) {
                     Unit2 start = sequencer.currentTask.startActor;
                     OrderController.selectUnits(sequencer.world, start, maxTime, missing);
                     w_2 found = Selector.tempList;
                     int foundCount = found.a;
                     // When too few units are found, the sequencer waits unless nothing is
                     // pending, in which case it returns the task to its start.
                     if(foundCount < missing) {
                        if(pendingCount == 0) {
                           MovingUnit task = sequencer.currentTask;
                           task.beginApproach(task.startActor);
                           sequencer.phase = 4;
                        }
                     } else {
                        for(int i = 0; i < foundCount; ++i) {
                           Unit member = (Unit) ((Object[]) found.b)[i];
                           ActionInstance previous = member.listener;
                           if(previous != null) {
                              previous.unassign(member);
                           }

                           member.counter = 9999;
                           pending.a(member);
                           member.engage(sequencer.currentTask);
                        }
                     }
                  }
               }
               break;
            }
            case 4:
               // Phases 4 and 5 reset to phase 0 once the task is no longer sorted. Otherwise they
               // wait for task state 0 to move on.
               if(!sequencer.currentTask.isSorted()) {
                  sequencer.phase = 0;
                  sequencer.currentTask = null;
               } else {
                  MovingUnit task = sequencer.currentTask;
                  if(task.state == 0) {
                     // A task whose start actor is on this board resumes phase 2. Otherwise phase
                     // 5 sends it to its last target first.
                     if(task.startActor.arena == sequencer.world) {
                        sequencer.phase = 2;
                     } else {
                        sequencer.phase = 5;
                        task.beginApproach(task.lastTarget);
                     }
                  }
               }
               break;
            case 5:
               if(!sequencer.currentTask.isSorted()) {
                  sequencer.phase = 0;
                  sequencer.currentTask = null;
               } else {
                  MovingUnit task = sequencer.currentTask;
                  if(task.state == 0) {
                     sequencer.phase = 2;
                     sequencer.failCount = 0;
                     task.setTargetX(1100.0F);
                  }
               }
               break;
            }
         }
      }
   }

   /**
    * Rebinds every helper to newBoard and its opposite board, and clears their per-board state. It
    * can be called again for a new board, since existing pooled actions are recycled before the
    * counts are reset.
    */
   public final void attachBoard(Arena newBoard) {
      this.board = newBoard;
      this.boardInfo = GameScreen.otherBoard(newBoard);
      if(this.targeter == null) {
         this.targeter = (SquadController) PoolableObject.pool[2].copyObject();
         this.priorityQueue = new VertexBuffer();
         this.deployer = (OrderGroup) PoolableObject.pool[4].copyObject();
         this.specialAbility = (SpecialAbility) PoolableObject.pool[3].copyObject();
         this.stateMachine = (OrderController) PoolableObject.pool[1].copyObject();
      }

      SquadController squad = this.targeter;
      squad.world = newBoard;
      squad.worldCopy = GameScreen.otherBoard(newBoard);
      squad.tickCounter = 0;
      ActionInstance[] firstActions = squad.actionList;
      int firstCount = squad.limit;

      // Recycling runs before limit, bonusRange and actionCount are zeroed. Reversing that order
      // would leak the old actions from their pools.
      for(int i = 0; i < firstCount; ++i) {
         firstActions[i].recycle();
      }

      ActionInstance[] thirdActions = squad.thirdActions;
      int thirdCount = squad.bonusRange;

      for(int i = 0; i < thirdCount; ++i) {
         thirdActions[i].recycle();
      }

      ActionInstance[] secondActions = squad.secondActions;
      int secondCount = squad.actionCount;

      for(int i = 0; i < secondCount; ++i) {
         secondActions[i].recycle();
      }

      squad.limit = 0;
      squad.bonusRange = 0;
      squad.actionCount = 0;
      // The action arrays are allocated once, sized by the rule count, with 22 slots for the
      // retarget actions.
      if(squad.actionList == null) {
         ActionTemplate[] rules = squad.rules;
         squad.actionList = new ActionInstance[rules.length];
         squad.secondActions = new ActionInstance[rules.length];
         squad.thirdActions = new ActionInstance[22];
      }

      // The fallback rule used by per-call retargeting is created once, with kind 5 and maxCount
      // 10000.
      if(squad.fallbackRule == null) {
         ActionTemplate fallback = new ActionTemplate();
         squad.fallbackRule = fallback;
         fallback.kind = 5;
         fallback.maxCount = 10000;
      }

      // For example, a count of 6 gives 50, 3 clamps to 0 and 9 clamps to 100.
      squad.rangeBonus = RuntimeBase.clampInt((squad.world.slotEntry.count - 4) * 25, 0, 100);
      w_2 effects = newBoard.effectSet;
      int effectCount = effects.a;

      // Clearing listener and counter drops any old reservation, including the 9999 set by the
      // ability and sequencer passes.
      for(int i = 0; i < effectCount; ++i) {
         Unit member = (Unit) ((Object[]) effects.b)[i];
         member.listener = null;
         member.counter = 0;
      }

      // buildActions reports through activeCount, so limit must be read before the second call
      // overwrites it.
      squad.actionList = squad.buildActions(squad.world, -449, squad.actionList);
      squad.limit = squad.activeCount;
      squad.secondActions = squad.buildActions(squad.worldCopy, 448, squad.secondActions);
      int activeCount = squad.actionCount = squad.activeCount;
      // The static buffers are shared by every controller. They only grow, to the larger of the
      // two action counts.
      int max = Math.max(squad.limit, activeCount);
      ActionInstance[] buffer = SquadController.actionBuffer;
      if(buffer == null || buffer.length < max) {
         SquadController.actionBuffer = new ActionInstance[max];
      }

      if(SquadController.unitBuffer == null) {
         SquadController.unitBuffer = new Unit2[32];
      }

      if(SquadController.targetBuffer == null) {
         SquadController.targetBuffer = new Unit[22];
      }

      VertexBuffer queue = this.priorityQueue;
      queue.board = newBoard;
      queue.nextTick = 0;
      int towerCount = newBoard.towerCount;
      Unit2[] units = queue.units;
      if(units == null || units.length < towerCount) {
         queue.units = new Unit2[towerCount];
      }

      int[] scores = BufferUtils.ensureIntBuffer(towerCount);
      Unit2[] towers = newBoard.towers;

      // The starting order uses 255 minus the same priority score used in onHide, without the
      // missile case. A heavy tower with supply 20 gets 175, kinds 3, 5 and 6 get 205, and others
      // get 245, and permute reorders the queue by these values.
      for(int i = 0; i < towerCount; ++i) {
         Unit2 tower = towers[i];
         int typeBit = 1 << tower.kind;
         short supply = tower.supply;
         scores[i] = 255 - ((typeBit & 64512) != 0 ? 100 - supply : (typeBit & 104) != 0 ? 50 : 10);
         queue.units[i] = tower;
      }

      queue.unitCount = towerCount;
      BufferUtils.permute(towerCount, scores, queue.units);
      OrderGroup deploy = this.deployer;
      deploy.board = newBoard;
      deploy.opponent = GameScreen.otherBoard(newBoard);
      deploy.nextTick = -1;
      int ownCount = newBoard.towerCount;
      // The per-slot counters and the 224-byte cell grid are allocated once.
      if(deploy.sideCountA == null) {
         deploy.sideCountA = new byte[7];
         deploy.sideCountB = new byte[7];
         deploy.cellCounts = new byte[224];
      }

      if(deploy.actionList == null) {
         deploy.actionList = new Graphics[deploy.tunings.length];
      }

      for(int i = 0; i < deploy.actionCount; ++i) {
         deploy.actionList[i].recycle();
      }

      deploy.actionCount = 0;

      for(int i = 0; i < ownCount; ++i) {
         Unit2 tower = towers[i];
         // Every weapon tower except kind 3 has its order state reset, and actions are built from
         // each tuning.
         if(tower.hasWeapon() && tower.kind != 3) {
            tower.wasAlive = false;
            tower.mode = 0;
            tower.tickCount = -1;
            tower.lastTarget = 0;

            for(int t = 0; t < deploy.tunings.length; ++t) {
               Tuning tuning = deploy.tunings[t];
               SpriteDef[] orders = tower.weapons;
               // For example, 3 weapons give the slot mask 0b111, and no weapons give 0.
               int slots = (1 << (orders == null ? 0 : orders.length)) - 1;
               byte type = tower.kind;
               short variant = tower.level;
               if(tuning.codes != null) {
                  // each code packs a type filter (low byte), a slot mask (second byte) and a variant filter (high bits)
                  int matched = 0;

                  // A positive type byte must equal the tower kind and a negative one must differ
                  // from it; the variant in the high bits follows the same sign rule. Each
                  // surviving code ORs in its slot byte limited to existing weapons.
                  for(int c = 0; c < tuning.codes.length; ++c) {
                     int code = tuning.codes[c];
                     byte codeType = (byte) (code & 255);
                     int codeVariant = code >> 16;
                     matched |= codeType > 0 && codeType != type || codeType < 0 && -codeType == type || codeVariant > 0 && codeVariant != variant
                           || codeVariant < 0 && -codeVariant == variant ? 0 : code >> 8 & 255 & slots;
                  }

                  slots = matched;
               } else if(!tuning.singleTarget) {
                  slots = 1;
               }

               if(slots != 0) {
                  // A singleTarget tuning makes one action that starts at the lowest slot and
                  // carries the whole mask. Other tunings make one action per set bit, so 0b101
                  // yields actions for slots 0 and 2.
                  if(tuning.singleTarget) {
                     int first = Integer.numberOfTrailingZeros(slots);
                     Graphics action = (Graphics) Graphics.pool.obtain();
                     action.init(tuning, tower, first, slots);
                     deploy.addAction(action);
                  } else {
                     int bit = 0;

                     while(slots != 0) {
                        if((slots & 1) != 0) {
                           Graphics action = (Graphics) Graphics.pool.obtain();
                           action.init(tuning, tower, bit, 1 << bit);
                           deploy.addAction(action);
                        }

                        slots >>= 1;
                        ++bit;
                     }
                  }
               }
            }
         }
      }

      Graphics[] actionCopy = deploy.actionCopy;
      // actionCopy must hold every action, because the deployment pass fills it with candidates.
      if(actionCopy == null || actionCopy.length < deploy.actionCount) {
         deploy.actionCopy = new Graphics[deploy.actionCount];
      }

      // The ability's caster is the board's tower of type 15, and phase 0 with a cleared target
      // list starts it idle.
      this.hasTimerModule = this.board.hasUpgradeBit(15);
      if(this.hasTimerModule) {
         SpecialAbility ability = this.specialAbility;
         ability.board = newBoard;
         ability.timerTicks = 15;
         ability.caster = ability.board.findTowerByType(15);
         ability.phase = 0;
         ability.targetList.d();
      }

      // The sequencer's focus unit is the board's tower of type 8, and its scene is the opposite
      // board.
      this.hasSequencerModule = this.board.hasUpgradeBit(8);
      if(this.hasSequencerModule) {
         OrderController sequencer = this.stateMachine;
         sequencer.world = newBoard;
         sequencer.scene = GameScreen.otherBoard(newBoard);
         sequencer.timer = 2640;
         sequencer.focusUnit = sequencer.world.findTowerByType(8);
         sequencer.phase = 0;
         sequencer.pendingList.d();
      }
   }
}
