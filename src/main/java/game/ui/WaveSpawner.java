/*
 * Each onHide call may spawn one unit and then steps every running sequence. Once
 * CollisionSpace.now reaches nextSpawnTime, the next check is set 3168 later and an unused unit is
 * taken from the level grid, scanning from row downwards. Each active slot plays its path's
 * effects one segment per tick, with pathA and pathB chosen by slot parity. After spawning stops
 * and every slot is done, the game screen advances its level state if its state is 2.
 */
package game.ui;

import app.runtime.RuntimeBase;
import com.android.billingclient.api.w_2;

public final class WaveSpawner extends Widget {
	public Arena level;
	public int row;
	public LevelInfo pathA;
	public int nextSpawnTime;
	public LevelInfo pathB;
	public final Unit2[] activeUnits;
	public final int[] startTimes;
	public final byte[] steps;
	public int firstActive;
	public int activeCount;
	
	public WaveSpawner() {
		super();
		this.activeUnits = new Unit2[32];
		this.startTimes = new int[32];
		byte[] array = new byte[32];
		this.steps = array;
	}
	
	@Override
	public final void onHide() {
		int now = CollisionSpace.now;
		int next = nextSpawnTime;
		Unit2[] activeUnits = this.activeUnits;
		byte[] steps = this.steps;
		int[] startTimes = this.startTimes;
		if (now >= next) {
			now += 3168;
			nextSpawnTime = now;
			Unit2 selected;
			// walk rows downwards until one still has an unused unit
			while (true) {
				int r = row;
				selected = null;
				if (r < 0) {
					break;
				}
				Arena arena = level;
				Unit2[] cells = arena.cells;
				int gridWidth = arena.gridWidth;
				int rowOffset = r * gridWidth;
				// Starting at a random column and wrapping with the modulo spreads picks across
				// the row. Only cells whose unit is not yet marked wasVisible qualify.
				int startCol = RuntimeBase.randomBelow(gridWidth - 1);
				int k = 0;
				while (k < gridWidth) {
					int col = (startCol + k) % gridWidth;
					int index = col + rowOffset;
					Unit2 candidate = cells[index];
					if (candidate != null && !candidate.wasVisible) {
						selected = candidate;
						break;
					}
					k++;
				}
				if (selected != null) {
					break;
				}
				row--;
			}
			if (selected == null) {
				// With no unused unit left, MAX_VALUE stops further spawning and signals the
				// completion check below.
				nextSpawnTime = Integer.MAX_VALUE;
			} else {
				selected.wasVisible = true;
				// The arrays hold 32 entries used as a ring, and activeCount only grows.
				int slot = activeCount & 31;
				activeUnits[slot] = selected;
				startTimes[slot] = CollisionSpace.now;
				byte step = -1;
				steps[slot] = step;
				activeCount++;
			}
		}

		for (int k = firstActive; k < activeCount; k++) {
			LevelInfo lvl;
			if ((k & 1) == 0) {
				lvl = pathA;
			} else {
				lvl = pathB;
			}
			int elapsed = CollisionSpace.now - startTimes[k & 31];
			Unit2 unit = activeUnits[k & 31];
			EffectDef[] effects = lvl.entries;
			int tickDuration = lvl.flags;
			int segments = effects.length;

			byte prevStep = steps[k & 31];
			// The segment index comes from elapsed time: a tick of 500 with 1200 elapsed gives 2.
			// A repeated index does nothing, so each reached segment triggers its effect only
			// once.
			int segment = elapsed / tickDuration;

			int result;
			if (segment >= segments) {
				result = 0;
			} else {
				int same = prevStep == segment ? 1 : 0;
				if (same != 0) {
					result = 1;
				} else {
					steps[k & 31] = (byte) segment;
					EffectDef segEffect = effects[segment];
					int maxOff = lvl.seed;
					int baseX = unit.centerX;
					// The effect is jittered by up to lvl.seed around a point at the unit's centre
					// x, half of heightTiles * 96 above its baseY.
					int yOff = unit.baseY - unit.heightTiles * 96 / 2;
					int rx = RuntimeBase.randomInRange(-maxOff, maxOff);
					int ry = RuntimeBase.randomInRange(-maxOff, maxOff);
					EffectDef.play(segEffect, rx + baseX, ry + yOff, 1.0F);
					segment++;
					result = segment < effects.length ? 1 : 0;
					if (result != 0) {
						// Each non-final segment passes maxHealth divided by the segment count to
						// updateTimers. The final segment passes health instead, then updates
						// every level.effectSet entry from last to first with 1000 and flags 24,
						// or 26 for entries that have a cell and are not chasing.
						float interval = unit.maxHealth;
						interval /= segments;
						unit.updateTimers(interval);
					} else {
						float extra = unit.health;
						unit.updateTimers(extra);
						w_2 bullets = level.effectSet;
						int aliveCount = bullets.a;
						for (int i = aliveCount - 1; i >= 0; i--) {
							Object[] entries = (Object[]) bullets.b;
							Object entry = entries[i];
							Unit aliveBullet = (Unit) entry;
							float dt = 1000.0F;
							int flags = 24;
							if (aliveBullet.cell == null) {
								flags = 24;
							} else {
								boolean missed = aliveBullet.isChasing();
								if (!missed) {
									flags = 26;
								}
							}
							aliveBullet.onUpdate(dt, flags);
						}
					}
				}
			}

			// Because firstActive is incremented while the loop runs, a run of consecutive
			// finished slots is retired in a single pass.
			if (result == 0 && k == firstActive) {
				// firstActive advances only past the earliest slot once it has finished.
				int done = ++firstActive;
				if (nextSpawnTime == Integer.MAX_VALUE && done == activeCount) {
					GameScreen screen = GameScreen.current;
					int state = GameScreen.state;
					if (state == 2) {
						screen.advanceLevelState();
					}
				}
			}
		}
	}
}
