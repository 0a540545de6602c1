/*
 * Runs one side of a two-board grid battle. It lays out a cell grid from a tile map's sheet,
 * places towers and enemies on that grid, bakes the static tiles into one vertex buffer, and keeps
 * the board's stat table and coin economy up to date. loadLevel must run first, because it builds
 * the grid, the path finder over cellFlags, the tower connection table and the special tower
 * references that the other methods read. Adding or removing a tower refreshes state in a fixed
 * order: recomputeTotals, then updateHudValues, then goldBalance, then rebuildMasks. The sign of
 * loopFlagValue mirrors the board, and mirrored x positions are measured back from 2200. onShow
 * seeds coins, threat and projectiles, and onHide advances the charges that launchMissile and the
 * other special towers use.
 */
package game.ui;

import app.draw.PackedFloatArray;
import app.levels.RenderHandle;
import app.levels.SceneObject;
import app.levels.SpriteAnimator;
import app.pathfinding.Grid;
import app.pathfinding.PathFinder;
import app.render.Figure;
import app.render.TileBatch;
import app.render.TileSet;
import app.runtime.RuntimeBase;
import app.screen.StringTable;
import com.android.billingclient.api.w_2;
import game.BufferUtils;
import game.Cell;
import game.Glyph;
import game.Kerning;
import game.RenderUtils;
import game.Sprite;
import game.TimelineData;
import geom.AffineTransform;
import geom.PiecewiseCurve;
import mojo.Drawable;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Engine;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.VertexBuffer;

/**
 * One board's towers, enemies, grid and stat table. GameScreen.otherBoard gives the opposing
 * instance for the cross-board effects in assignHeroTarget and applyModifiers.
 */
public final class Arena extends AbstractPanel {
   /**
    * Scratch array that onShow uses for its tower ordering. It is static, so every board shares it
    * and nothing may keep it between calls; its 32 entries match the capacity of towers.
    */
   public static final Unit2[] tmpUnits = new Unit2[32];
   public static final Unit[] projectileBuffer = new Unit[22];
   /**
    * Static path output for rasterState.findPath in loadLevel, shared by all boards.
    */
   public static final w_2 pathBuffer = new w_2(3, false);
   public static final w_2 sharedList = new w_2(3, false);
   /** The reference screen size, set by GameApp at start. */
   public static int baseWidth;
   public static int baseHeight;
   /**
    * Bit k is set when at least one tower of kind k lacks flag 512. rebuildMasks rebuilds it and
    * hasActiveBit reads it, which gates the charging in onHide.
    */
   public int activeMask;
   public boolean draws;
   public float goldCharge;
   public int modifierCount;
   public int pierceCount;
   public float heroAngle;
   public int chainCount;
   public int mapIndex;
   public float heroY;
   public Unit heroPrototype;
   public float goldRate;
   public int lossPenalty;
   public float goldBalance;
   public Unit2 heroTower;
   /**
    * Level modifiers loaded from the map's slots. A null entry is an empty slot, and
    * applyModifiers routes each item by its stackable flag.
    */
   public final ItemType[] modifierSlots = new ItemType[4];
   public int dropCount;
   public int typeA;
   public float ammoRate;
   public final w_2 missileSet = new w_2(32);
   public Turret explosionEffect;
   public int totalScore;
   public float bonusPool;
   public int connectionCount;
   /**
    * Live towers in the first towerCount entries. removeTower fills a gap with the last tower and
    * resets that tower's slotIndex, so the order is not stable.
    */
   public final Unit2[] towers = new Unit2[32];
   public Unit2 selectedTower;
   public int towerCount;
   public Unit2 baseTower;
   public boolean isPreviewMode;
   public float heroX;
   public Grid rasterSource;
   /**
    * Board orientation. A positive value lays the grid out from x 0, a negative value from x 2200,
    * and the value also multiplies grid offsets and sprite scaleX.
    */
   public int loopFlagValue;
   public float reserveRight;
   public int typeB;
   public float weight;
   public int gameState;
   public float baseCharge;
   public float fireRate;
   public float threatTotal;
   public int scoreTotal;
   public MovingUnit heroMissile;
   public int endState;
   public int tickCount;
   public float tickScale;
   public int inputState;
   public SlotEntry slotEntry;
   public float reserveLeft;
   public int bonusTimer;
   public float heroSpeedY;
   public Unit2 goldTower;
   public int totalCoins;
   public int totalLives;
   public int roundNumber;
   /**
    * World position of the grid's reference corner, set in loadLevel as loopFlagValue times the
    * map's left edge plus the side's base x, and the map's bottom edge for y.
    */
   public int originX2;
   public int originY2;
   /**
    * Grid size in cells. cells, cellFlags and the per-cell bits of occupiedMask all index
    * row-major as y * gridWidth + x.
    */
   public int gridWidth;
   public int gridHeight;
   /**
    * Per-cell codes built from the sheet's coloured cells. Bit 4 marks a cell as blocking in
    * updateHeatmap and paintTile.
    */
   public byte[] terrainBytes;
   public PiecewiseCurve curve;
   public int markerX;
   public int markerY;
   /**
    * One bit per cell index for map entries with pool index 424. These cells hold no tower but
    * count as blocking in the heatmap passes.
    */
   public int occupiedMask;
   public float scrollX;
   public int enemyCount;
   public float scrollY;
   public int inputLock;
   public int auxCount;
   public int lastState;
   public int roundState;
   public int towerLimit;
   public int waveTimer;
   public int stunFrame;
   public boolean needsRefresh;
   public float livesDisplay;
   public float heroSpeedX;
   public float heroZ;
   public int dirtyFlags;
   public PathFinder rasterState;
   public int gridSeed;
   public float defenseTotal;
   public float threatRatio;
   /**
    * towerCount by towerCount table indexed by slotIndex. The diagonal is 0, an entry is -1 where
    * no path was found, and otherwise it holds the path length that loadLevel stored in both
    * directions.
    */
   public short[] connectionTable;
   public int threatLevel;
   public int fullMask;
   public int towerMask;
   public MovingUnit activeMissile;
   public TileMap mapData;
   public Unit2 focusTower;
   public float heroCharge;
   /**
    * Tower per grid cell, or null. A tower spanning several cells appears in each of them, so
    * scans must compare references to tell runs apart.
    */
   public final Unit2[] cells = new Unit2[32];
   /**
    * Passable flags per cell. loadLevel passes this same array to the path finder's Grid, so
    * placeTower, removeTower and markTowerArea write directly into the pathfinding input.
    */
   public final byte[] cellFlags = new byte[32];
   public final ShooterUnit[] enemies = new ShooterUnit[16];
   public final w_2 towerSet = new w_2(32);
   public final ItemType[] pendingModifiers = new ItemType[8];
   public final w_2 projectileSet = new w_2(32);
   public final w_2 effectSet = new w_2(32);
   public final w_2 sellSet = new w_2(16);
   public final RenderHandle renderBatch = new RenderHandle();
   /**
    * Board stat table. updateHudValues resets slots 11 to 45 and then applies curves and
    * modifiers; slots 36 to 39 carry the coin, life, score and round totals from recomputeTotals.
    */
   public final float[] stats = new float[46];
   public final w_2 upgradeSet = new w_2(32);
   public final w_2 scratchList = new w_2(3, false);

   // Distance from value to edge on one side of an interval, zero on the other side.
   public static int gapDistance(int edge, int side, int value) {
      int delta = value - edge;
      int sign = delta >> 31;
      // sign is -1 for a negative delta and 0 otherwise, so (delta ^ sign) - sign is the absolute
      // value. The mask keeps it only when side equals sign. For example, edge 10, side -1, value
      // 7 gives delta -3, absolute 3, mask ~0, result 3; value 12 gives mask ~(-1) = 0, result 0.
      return (delta ^ sign) - sign & ~(side ^ sign);
   }

   /**
    * Picks one projectile on the opposing board and starts its death effect. goldCharge is reset
    * first, even when no candidate is found.
    */
   public final void assignHeroTarget() {
      this.goldCharge = 0.0F;
      Arena other = GameScreen.otherBoard(this);
      w_2 list = other.projectileSet;
      if(!list.e()) {
         int side = other.mapIndex;
         int count = list.a;
         Unit best = null;
         int bestScore = 0;

         for(int i = 0; i < count; ++i) {
            Unit candidate = (Unit)((Object[])list.b)[i];
            Unit2 cell = candidate.cell;
            if(cell != null) {
               // Candidates whose cell belongs to this board get bit 30, so they beat any
               // candidate on another board whatever their height.
               int mask = cell.arena == this?1:0;
               int distance = (int)candidate.getHeight();
               int priority = cell.getSlotValue(side);
               if(distance != 0 && priority != 0) {
                  // Packs the ranking into one int: own-board bit, then height, then 100 /
                  // priority, so a lower slot value ranks higher. For example, mask 1, height 3
                  // and priority 4 give (1 << 30) | (3 << 16) | 25. A priority above 100
                  // contributes 0.
                  int score = mask << 30 | distance << 16 | 100 / priority;
                  if(score > bestScore) {
                     best = candidate;
                     bestScore = score;
                  }
               }
            }
         }

         if(best == null) {
            return;
         }

         // A projectile already in state 22 is left alone; any other is switched to state 18 with
         // no queued cell before its death effect starts.
         if(best.state != 22) {
            best.state = 18;
            best.queuedCell = null;
            best.startDeathEffect();
         }
      }

   }

   /**
    * Places a tower at runtime with its top-left cell at cellIndex. It claims every cell of its
    * footprint, registers it, and applies the level's non-stackable modifiers that match it.
    */
   public final void placeTower(int cellIndex, Unit2 tower) {
      int width = tower.widthTiles;
      int height = tower.heightTiles;
      int cellX = cellIndex % this.gridWidth;
      int cellY = cellIndex / this.gridWidth;
      int flag = 0;

      // flag starts at 0 and becomes 32 after the first pass, so only the bottom row (dy = height
      // - 1) gets 0 and the rows above it get 32.
      for(int dy = height - 1; dy >= 0; flag = 32) {
         for(int dx = 0; dx < width; ++dx) {
            int index = (cellY + dy) * this.gridWidth + cellX + dx;
            this.cells[index] = tower;
            this.cellFlags[index] = (byte)flag;
         }

         --dy;
      }

      this.towerSet.a(tower);
      int slot = this.towerCount++;
      this.towers[slot] = tower;
      int originX = this.originX2;
      int x = cellX * 96;
      int y = this.originY2 + cellY * 96;
      // On a mirrored board the tower's pixel x is measured back from the origin and shifted by
      // its width, so it stays the tower's left edge. For example, origin 2000, column 2 and width
      // 2 give 2000 - 192 - 192 = 1616.
      if(this.loopFlagValue < 0) {
         x = originX - x - width * 96;
      } else {
         x = originX + x;
      }

      tower.slotIndex = (short)slot;
      tower.targetPriority = (short)cellX;
      tower.targetRank = (short)cellY;
      // Packs the bottom row into the high 16 bits and the column into the low 16 bits. For
      // example, row 3, height 2 and column 5 give (4 << 16) | 5. cellAtPacked, markTowerArea and
      // findPath read this layout.
      tower.cellIndex = cellY + height - 1 << 16 | cellX;
      tower.initialize(this, tower.level, x, y, this.loopFlagValue);
      tower.onShow();
      byte type = tower.kind;
      if(type == 5) {
         this.heroTower = tower;
         this.refreshSelectedTower();
      }

      if(type == 6 && this.explosionEffect == null) {
         this.spawnExplosion();
      }

      // Only non-stackable modifiers are attached to a tower here; stackable ones act on the other
      // board through applyModifiers.
      for(int modifier = 0; modifier < 4; ++modifier) {
         ItemType item = this.modifierSlots[modifier];
         if(item != null && !item.stackable && item.matchesTarget(tower)) {
            int sub = tower.upgradeCount++;
            tower.upgrades[sub] = item;
            tower.recalcStats();
         }
      }

      // This order is needed: recomputeTotals sets totalCoins, updateHudValues copies it into
      // stats[36], and goldBalance rounds that value, so swapping the calls would read stale
      // totals.
      this.recomputeTotals();
      this.updateHudValues();
      this.goldBalance = (float)Math.round(this.stats[36]);
      this.rebuildMasks();
   }

   /**
    * Adds an enemy at the marker position indexTable[cellIndex], packed as x in the low 16 bits
    * and y in the high bits.
    */
   public final void spawnEnemy(int cellIndex, ShooterUnit proto) {
      int packed = this.mapData.indexTable[cellIndex];
      int x = 65535 & packed;
      int y = packed >> 16;
      // Mirrored boards start from x 2200 and step left, because the marker x is multiplied by
      // loopFlagValue.
      int baseX = this.loopFlagValue > 0?0:2200;
      // spare records the enemy's slot in enemies, which removeEnemy needs for its swap removal.
      proto.spare = (short)this.enemyCount;
      proto.counter = cellIndex;
      proto.start(this, baseX + this.loopFlagValue * x, y, this.loopFlagValue);
      int slot = this.enemyCount++;
      this.enemies[slot] = proto;
      this.refreshSelectedTower();
   }

   /**
    * Drops the in-flight missile reference so onHide resumes hero charging. activeMissile must not
    * be null, because it is read before any check.
    */
   public final void clearPendingMissile() {
      GameScreen screen = GameScreen.current;
      MovingUnit missile = this.activeMissile;
      // Only a missile whose sprite is the left board restores the concede button's text and
      // frames, and re-targets the camera when the missile needs layout.
      if(missile.getSprite() == GameScreen.leftBoard) {
         if(missile.needsLayout) {
            screen.statusPanel.setTarget(GameScreen.leftBoard);
            screen.layoutBoardCamera();
         }

         screen.concedeButton.text = StringTable.getString(24, 0);
         screen.concedeButton.idleFrame = 397;
         screen.concedeButton.activeFrame = 396;
         screen.concedeButton.refreshFrame();
      }

      this.activeMissile = null;
   }

   /**
    * Fires the hero missile once heroCharge reaches 1. It needs selectedTower and focusTower,
    * which loadLevel sets only outside preview mode when a kind 8 tower exists.
    */
   public final MovingUnit launchMissile() {
      if(this.heroCharge < 1.0F) {
         return null;
      } else {
         this.heroCharge = 0.0F;
         TextRecord2[] records = this.selectedTower.labels;
         int pick = this.selectedTower.pickCount;
         // Animation mode comes from the selected tower's current label, and is 0 when it has no
         // labels or a negative pick.
         int animation = records != null && pick >= 0?records[pick].index:0;
         MovingUnit missile = (MovingUnit)PoolableObject.obtainWith(MovingUnit.prototype, this.heroMissile);
         // The missile's layer depends on which map index this board holds: 256 for index 1,
         // otherwise 128.
         missile.layer = this.mapIndex == 1?256:128;
         Unit2 origin = this.selectedTower;
         Unit2 target = this.focusTower;
         int direction = this.loopFlagValue;
         missile.direction = direction;
         missile.pursuitTarget = origin;
         missile.lastTarget = target;
         missile.mode = animation;
         missile.level = origin.arena;
         missile.gaugeParams = missile.level.stats;
         missile.gaugeValue = missile.gaugeParams[16];
         missile.startActor = target;
         missile.shots.d();
         missile.pendingFire = true;
         missile.nextTick = 0;
         // blinkPeriod is a static shared by every missile, so each launch overwrites it with the
         // last knot of pool entry 6, converted from frames to ticks.
         MovingUnit.blinkPeriod = RenderUtils.framesToTicks(((PiecewiseCurve)PoolableObject.pool[6]).lastKnot);
         missile.mover.type = 34;
         missile.mover.scaleX = (float)direction;
         missile.mover.scaleY = 1.0F;
         missile.moverCopy.type = 34;
         missile.moverCopy.depth = 1;
         missile.moverCopy.layer = 1;
         missile.moverCopy.playSequenceFor(22, 0);
         missile.gauge.type = 64;
         missile.gauge.sprite = Figure.figures[393];
         missile.updateGauge();
         short spriteId;
         if(animation == 0) {
            spriteId = missile.shotSequences[0];
         } else {
            spriteId = missile.idleSequence;
         }

         Figure.figures[spriteId].loadBounds();
         missile.edgeOffset = Figure.worldBox.right;
         // The missile starts just outside the board edge on its own side, offset by the sprite's
         // right bound so it enters fully hidden.
         float startX = direction > 0?0.0F - missile.edgeOffset:2200.0F + missile.edgeOffset;
         // The flight height is 20 above the target's top. For example, baseY 800 with a 2-tile
         // target gives 800 - 192 - 20 = 588; targetY repeats this value, so the path is
         // horizontal.
         float startY = target.baseY - target.heightTiles * 96 - 20;
         missile.posX = startX;
         missile.posY = startY;
         missile.stepX = 0.0F;
         missile.stepY = 0.0F;
         missile.mover.playSequenceFor(spriteId, 0);
         missile.direction = direction;
         missile.mover.scaleX = (float)direction;
         missile.mover.scaleY = 1.0F;
         missile.moverCopy.scaleX = (float)direction;
         missile.moverCopy.scaleY = 1.0F;
         missile.mover.x = missile.posX;
         missile.mover.y = missile.posY;
         missile.mover.captureBounds();
         missile.state = 1;
         float targetX = target.centerX;
         missile.lastX = missile.posX;
         missile.lastY = missile.posY;
         missile.targetX = targetX;
         missile.targetY = startY;
         missile.setTargetX(targetX);
         // Setting activeMissile stops onHide from charging again until clearPendingMissile runs.
         this.activeMissile = missile;
         GameScreen.current.insert(missile);
         return missile;
      }
   }

   /**
    * Counts a hit by enemy type. Only positive types count: each adds to tickCount, and types 24,
    * 26 and 28 also add to the chain, pierce and drop counters.
    */
   public final void recordHit(Unit projectile, int enemyType) {
      if(enemyType > 0) {
         ++this.tickCount;
         switch(enemyType) {
         case 24:
            ++this.chainCount;
            break;
         case 25:
         case 27:
         default:
            break;
         case 26:
            ++this.pierceCount;
            break;
         case 28:
            ++this.dropCount;
         }
      }

      this.projectileSet.g(projectile);
   }

   /**
    * Draws the tile batch built by loadLevel, so that must have run first. The transform mirrors x
    * by loopFlagValue and shifts it by offsetX.
    */
   public final void drawGrid(int offsetX) {
      float rotation = (float)this.loopFlagValue;
      RenderHandle renderHandle = this.renderBatch;
      int count = renderHandle.count;
      AffineTransform shadePaint = RenderUtils.shadePaint;
      shadePaint.setScale(rotation, 1.0F);
      shadePaint.m02 = (float)offsetX;
      shadePaint.m12 = 0.0F;
      Graphics.setTransform(shadePaint);
      Graphics.setColor(-1);
      Graphics.bindTexture(renderHandle.source);
      Graphics.bindIndexBuffer(renderHandle.mesh);
      Graphics.bindVertexBuffer(renderHandle.texture, 0);
      // Six indices per tile, matching the four vertices per tile written in loadLevel and the
      // index buffer sized for count tiles.
      Graphics.drawArrays(4, 0, count * 6);
   }

   /**
    * Returns the tower under (x, y) at once. Otherwise it returns the tower with the smallest
    * squared gap to the point, and null when that gap exceeds maxRange squared. Ties keep the
    * earlier tower.
    */
   public final Unit2 findTowerNear(int x, int y, int maxRange) {
      int bestDist = Integer.MAX_VALUE;
      Unit2 nearest = null;

      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         short left = tower.left;
         if(x >= left && x < tower.right && y >= tower.top && y < tower.bottom) {
            return tower;
         }

         // Only one of the two terms can be non-zero: the first when x is left of the box, the
         // second when x is at or right of its right edge. For example, a box spanning 100 to 196
         // and x 90 give 10.
         int dx = gapDistance(left, -1, x) + gapDistance(tower.right, 0, x);
         int dy = gapDistance(tower.top, -1, y) + gapDistance(tower.bottom, 0, y);
         int dist = dy * dy + dx * dx;
         if(dist < bestDist) {
            bestDist = dist;
            nearest = tower;
         }
      }

      // Example: box 100 to 196 by 0 to 96 and point (90, 120) give dx 10 and dy 24, so dist is
      // 676; with maxRange 30 the limit is 900 and the tower is returned.
      return bestDist > maxRange * maxRange?null:nearest;
   }

   /**
    * Returns the first tower of the kind in towers order. That order changes after removeTower, so
    * with several towers of one kind the result can change.
    */
   public final Unit2 findTowerByType(int iType) {
      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         if(tower.kind == iType) {
            return tower;
         }
      }

      return null;
   }

   /**
    * Scans rows from 0 upward and columns left to right, returning the first non-null cell.
    */
   public final Unit2 firstOccupiedCell() {
      for(int y = 0; y < this.gridHeight; ++y) {
         for(int x = 0; x < this.gridWidth; ++x) {
            Unit2 cell = this.cells[this.gridWidth * y + x];
            if(cell != null) {
               return cell;
            }
         }
      }

      return null;
   }

   /**
    * Screens up to 900 high get 0. Taller screens get half the excess, capped by the map's alpha;
    * for example, height 1100 gives min(100, alpha).
    */
   public final int computeScrollLimit() {
      int screenHeight = Engine.height;
      return screenHeight <= 900?0:Math.min((screenHeight - 900) / 2, this.mapData.alpha);
   }

   /**
    * Reads the table built in loadLevel: -1 for no path, 0 for the same tower, otherwise the
    * stored length.
    */
   public final int connectionFlag(Unit2 left, Unit2 right) {
      return this.connectionTable[left.slotIndex * this.towerCount + right.slotIndex];
   }

   /**
    * Expects the cellIndex layout (row high, column low) and an in-grid position; no bounds check
    * is done.
    */
   public final Unit2 cellAtPacked(int packed) {
      return this.cells[(packed >> 16) * this.gridWidth + (65535 & packed)];
   }

   /**
    * Bounds-checked lookup that returns null outside the grid.
    */
   public final Unit2 cellAt(int x, int y) {
      return x >= 0 && x < this.gridWidth && y >= 0 && y < this.gridHeight?this.cells[y * this.gridWidth + x]:null;
   }

   /**
    * Java uses only the low five bits of a shift count, so kinds must stay below 32 for the bits
    * to be distinct.
    */
   public final boolean hasUpgradeBit(int iType) {
      return (this.towerMask & 1 << iType) != 0;
   }

   public final boolean hasActiveBit(int iType) {
      return (this.activeMask & 1 << iType) != 0;
   }

   /**
    * Resets the board and loads the map in entry, facing direction. It builds the grid layout once
    * per TileMap, then the tile vertex buffer, the path finder, towers, enemies, modifiers,
    * connections, setup flags and special tower references.
    */
   public final void loadLevel(SlotEntry entry, int direction) {
      // Pooled towers and enemies from the previous level are recycled before the counts are
      // reset.
      for(int i = 0; i < this.towerCount; ++i) {
         this.towers[i].recycle();
         this.towers[i] = null;
      }

      this.towerCount = 0;
      this.auxCount = 0;

      for(int slot = 0; slot < this.enemyCount; ++slot) {
         this.enemies[slot].recycle();
         this.enemies[slot] = null;
      }

      this.enemyCount = 0;

      for(int slot = 0; slot < 4; ++slot) {
         this.modifierSlots[slot] = null;
         this.pendingModifiers[slot] = null;
      }

      this.modifierCount = 0;
      this.towerSet.d();
      this.projectileSet.d();
      this.effectSet.d();
      this.missileSet.d();
      this.needsRefresh = false;
      this.slotEntry = entry;
      TileMap tileMap = entry.spell;
      this.mapData = tileMap;
      this.mapIndex = entry.index;
      this.loopFlagValue = direction;
      this.draws = entry.unlocked;
      this.isPreviewMode = entry.visible;
      // columns <= 0 marks a TileMap whose layout has not been derived. Once it is set, later
      // loads reuse the stored data, bounds and marker table.
      if(tileMap.columns <= 0) {
         // The grid layout has not been built yet: derive it from the marker glyphs of the sheet.
         Cell[] timeline = tileMap.sheet.clips;
         int rightX = Integer.MIN_VALUE;
         int topY = Integer.MIN_VALUE;
         int markerCount = 0;
         int bottomY = Integer.MAX_VALUE;
         int leftX = Integer.MAX_VALUE;

         for(int i = 0; i < timeline.length; ++i) {
            Cell cell = timeline[i];
            Glyph glyph = cell.glyph;
            byte kind = cell.kind;
            // Kind 97 with tag 200 sets the map origin and scale that spawnExplosion uses. Kind 96
            // cells are grid cells, or markers when the low 24 bits of their colour are all set.
            if(kind != 96) {
               if(kind == 97 && glyph.tag == 200) {
                  tileMap.originX = (short)((int)glyph.x);
                  tileMap.originY = (short)((int)glyph.y);
                  tileMap.scale = glyph.scaleX;
               }
            } else if((glyph.color & 16777215) != 16777215) {
               int posX = (int)glyph.x;
               int posY = (int)glyph.y - 48;
               leftX = Math.min(leftX, posX);
               bottomY = Math.min(bottomY, posY);
               rightX = Math.max(rightX, posX);
               topY = Math.max(topY, posY);
            } else {
               ++markerCount;
            }
         }

         // With no coloured cells the bounds stay at their start values and no layout is built.
         if(leftX != Integer.MAX_VALUE) {
            leftX -= 48;
            bottomY -= 48;
            rightX += 48;
            topY += 48;
            // The centre bounds are widened by half a cell on each side before dividing into
            // 96-unit cells. For example, centres at x 148 and 436 give edges 100 and 484, so 384
            // / 96 = 4 columns.
            int columns = (rightX - leftX) / 96;
            int rows = (topY - bottomY) / 96;
            byte[] cellData = new byte[columns * rows];
            int[] markerPositions = new int[markerCount];
            int markerIndex = 0;

            for(int i = 0; i < timeline.length; ++i) {
               Cell cell = timeline[i];
               Glyph glyph = cell.glyph;
               if(cell.kind == 96) {
                  int pos = (int)glyph.x;
                  int posY = (int)glyph.y;
                  int rgb = glyph.color & 16777215;
                  if(rgb == 16777215) {
                     // Markers keep their unshifted position, x in the low 16 bits and y in the
                     // high bits, for spawnEnemy to unpack.
                     markerPositions[markerIndex] = pos | posY << 16;
                     ++markerIndex;
                  } else {
                     // The four recognised RGB values map to cell codes 1 to 4, and any other
                     // colour to 0.
                     int code = rgb == 16711680?2:(rgb == 65280?1:(rgb == 16776960?3:(rgb == 255?4:0)));
                     posY -= 48;
                     int col = (pos - leftX) / 96;
                     cellData[(posY - bottomY) / 96 * columns + col] = (byte)code;
                  }
               }
            }

            // regionCount and layer receive the grid's left and bottom edges; originX2 and
            // originY2 are derived from them further down.
            tileMap.regionCount = leftX;
            tileMap.layer = bottomY;
            tileMap.data = cellData;
            tileMap.columns = columns;
            tileMap.rows = rows;
            tileMap.indexTable = markerPositions;

            for(int i = 0; i < tileMap.pairCount; ++i) {
               short poolIndex = tileMap.pairs[i * 2 + 1];
               short startDelay = ((ShooterUnit)PoolableObject.pool[poolIndex]).startDelay;
            }

            for(int i = 0; i < tileMap.cellCount; ++i) {
               int base = i * 5;
               short[] entries = tileMap.cells;
               short poolIndex = entries[base + 2];
               short levelIndex = entries[base + 1];
               TextRecord[] levels = ((Unit2)PoolableObject.pool[poolIndex]).levels;
               short depth = levels[Math.min(levelIndex, levels.length - 1)].depth;
            }
         }
      }

      TimelineData sheet = this.mapData.sheet;
      RenderHandle batchHandle = this.renderBatch;
      Cell[] clips = sheet.clips;
      Cell[] tileCells = batchHandle.cells;
      // The cell array only grows, so a shorter sheet reuses the larger array from before.
      if(tileCells == null || tileCells.length < clips.length) {
         batchHandle.cells = new Cell[clips.length];
      }

      int tileCount = 0;

      // Only kind 94 cells are static tiles baked into the batch.
      for(int i = 0; i < clips.length; ++i) {
         Cell cell = clips[i];
         if(cell.kind == 94) {
            batchHandle.cells[tileCount] = cell;
            ++tileCount;
         }
      }

      batchHandle.count = tileCount;
      // Tiles are ordered by glyph groupId through sortIndices before they are written into the
      // vertex data.
      int[] groups = BufferUtils.ensureIntBuffer(tileCount);

      for(int i = 0; i < tileCount; ++i) {
         groups[i] = batchHandle.cells[i].glyph.groupId;
      }

      int[] order = BufferUtils.sorter.sortIndices(groups, tileCount);
      GeometryData geometry = new GeometryData();
      geometry.allocate(tileCount * 4, 8338);
      // The board's tiles and cell marks (batch 28) need their atlas page loaded.
      RenderUtils.setFlag(28);
      TileSet atlas = TileBatch.atlas;
      short[] boundsData = atlas.boundsData;
      short[] pageOf = atlas.pageOf;
      short[] uvData = atlas.cellData;
      TileBatch batch = null;
      int vertexCount = 0;

      // Each tile's transform is its cell kerning offset multiplied by its own position, scale,
      // rotation and skew.
      for(int i = 0; i < tileCount; ++i) {
         Cell cell = batchHandle.cells[order[i]];
         Kerning kerning = cell.kerning;
         AffineTransform transform = batchHandle.transform;
         transform.m00 = 1.0F;
         transform.m01 = 0.0F;
         transform.m10 = 0.0F;
         transform.m11 = 1.0F;
         transform.m02 = kerning.offsetX;
         transform.m12 = kerning.offsetY;
         Sprite tile = (Sprite)cell.glyph;
         batch = TileBatch.batches[tile.tag];
         // The frame is clamped to the last frame of the tile's batch; each frame takes six shorts
         // in batch.cells.
         int frame = Math.min(tile.frame, batch.cells.length / 6 - 1);
         int key = batch.cellKey(frame);
         int frameBase = frame * 6;
         short[] frames = batch.cells;
         int offX = -frames[frameBase];
         // The negated offsets are negated again in vx0 and vy0, so the quad's corner equals the
         // frame's first two shorts.
         int offY = -frames[frameBase + 1];
         int color = Drawable.convertColor(tile.color, tile.alpha);
         AffineTransform local = Glyph.scratchTransform;
         local.m02 = tile.x;
         local.m12 = tile.y;
         local.setScaleRotation(tile.scaleX, tile.scaleY, tile.rotation, tile.skew);
         transform.multiply(transform, local);
         // The atlas page size normalises texture coordinates. For example, uvX 64 and uvW 32 on a
         // page 512 wide give u from 0.125 to 0.1875.
         int page = pageOf[key] * 2;
         short atlasW = boundsData[page];
         short atlasH = boundsData[page + 1];
         int uvBase = key * 4;
         short uvX = uvData[uvBase];
         short uvY = uvData[uvBase + 1];
         short uvW = uvData[uvBase + 2];
         short uvH = uvData[uvBase + 3];
         int vx0 = 0 - offX;
         int vy0 = 0 - offY;
         float fw = (float)atlasW;
         float fh = (float)atlasH;
         geometry.setQuad(vertexCount, transform, vx0, vy0, vx0 + uvW, vy0 + uvH, (float)uvX / fw, (float)uvY / fh, (float)(uvX + uvW) / fw, (float)(uvY + uvH) / fh, color);
         vertexCount += 4;
      }

      // The vertex buffer is reused when it is large enough and recreated only when it is missing
      // or too small.
      VertexBuffer vertices = batchHandle.texture;
      if(vertices == null) {
         batchHandle.texture = Graphics.createVertexBuffer(vertexCount, 8338, false);
      } else if(vertices.capacity < vertexCount) {
         vertices.release();
         batchHandle.texture = Graphics.createVertexBuffer(vertexCount, 8338, false);
      }

      batchHandle.texture.upload(geometry, 0, 0, vertexCount);
      geometry.destroy();
      batchHandle.mesh = Drawable.ensureBuffer(tileCount);
      // Every tile is drawn from one page, the one holding frame 0 of the last tile's batch. With
      // no kind 94 cells there is no batch, and page 0 serves.
      short firstPage = batch == null?0:pageOf[batch.cellKey(0)];
      batchHandle.source = atlas.textures[firstPage].texture;
      this.towerLimit = 0;
      this.waveTimer = 0;
      this.tickCount = 0;
      this.dropCount = 0;
      this.pierceCount = 0;
      this.chainCount = 0;
      TileMap map = this.mapData;
      // The path finder and its Grid are created once per board and reused on every load.
      if(this.rasterState == null) {
         PathFinder pathFinder = new PathFinder();
         pathFinder.heapSize = 0;
         this.rasterState = pathFinder;
         this.rasterSource = new Grid();
      }

      Grid grid = this.rasterSource;
      int columns = map.columns;
      grid.width = columns;
      int rows = map.rows;
      grid.height = rows;
      byte[] flags = this.cellFlags;
      // The grid shares cellFlags instead of copying it, so later flag writes change what findPath
      // sees.
      grid.cells = flags;
      PathFinder pathFinder = this.rasterState;
      pathFinder.grid = grid;
      if(pathFinder.neighbors == null) {
         pathFinder.heap = new int[257];
         pathFinder.neighbors = new int[8];
      }

      int nodeCount = columns * rows;
      pathFinder.nodeCount = nodeCount;
      // Per-node arrays are reallocated only when the grid outgrows the stored capacity.
      if(pathFinder.capacity < nodeCount) {
         pathFinder.capacity = nodeCount;
         pathFinder.closed = new byte[nodeCount];
         pathFinder.parents = new int[nodeCount];
         pathFinder.costs = new int[nodeCount];
         pathFinder.stamps = new int[nodeCount];
         pathFinder.gScores = new float[nodeCount];
         pathFinder.hScores = new float[nodeCount];
      }

      // Set to -1 here and in markTowerArea after cell flags change.
      this.gridSeed = -1;
      int baseX = this.loopFlagValue > 0?0:2200;
      this.gridWidth = columns;
      this.gridHeight = rows;
      this.terrainBytes = map.data;
      // Example: a mirrored board with left edge 100 gives -100 + 2200 = 2100.
      this.originX2 = this.loopFlagValue * map.regionCount + baseX;
      this.originY2 = map.layer;

      // cells and cellFlags hold 32 entries, and occupiedMask uses one int bit per cell, so the
      // grid must have at most 32 cells.
      for(int i = 0; i < nodeCount; ++i) {
         this.cells[i] = null;
         flags[i] = 16;
      }

      // Slot entry index 0 selects pool entry 176 as the hero prototype, any other index selects
      // 175; onShow spawns projectiles from it.
      Unit prototype = (Unit)PoolableObject.pool[this.slotEntry.index == 0?176:175];
      this.heroPrototype = prototype;
      this.typeA = prototype.typeA;
      this.typeB = prototype.typeB;
      this.weight = prototype.weight;
      this.stunFrame = prototype.stunFrame;
      this.occupiedMask = 0;
      this.towerCount = 0;
      this.enemyCount = 0;
      this.activeMissile = null;
      this.heroMissile = null;
      this.selectedTower = null;
      this.focusTower = null;
      this.baseTower = null;
      this.goldTower = null;
      this.heroTower = null;
      this.explosionEffect = null;
      this.towerMask = 0;
      short[] entries = map.cells;
      int cellCount = map.cellCount;
      int setupBits = 0;

      // Each map entry is five shorts: packed position, level, pool index, setup flags, spawn count.
      for(int i = 0; i < cellCount; ++i) {
         int base = i * 5;
         short position = entries[base];
         short level = entries[base + 1];
         short poolIndex = entries[base + 2];
         short setupFlags = entries[base + 3];
         short spawnCount = entries[base + 4];
         // The low 8 bits of position are the column and the remaining bits the row.
         int column = position & 255;
         int row = position >> 8;
         setupBits |= setupFlags;
         // Pool index 424 places no tower; it only marks the cell as blocking in occupiedMask.
         if(poolIndex == 424) {
            this.occupiedMask |= 1 << (row * this.gridWidth + column);
         } else {
            Unit2 template = (Unit2)PoolableObject.pool[poolIndex];
            Unit2 tower = (Unit2)PoolableObject.obtainWith(Unit2.prototype, template);
            short width = tower.widthTiles;
            int height = tower.heightTiles;
            int originX = this.originX2;
            int x = column * 96;
            int y = row * 96 + this.originY2;
            int adjustedX;
            if(this.loopFlagValue < 0) {
               // Same mirrored left-edge placement as in placeTower.
               adjustedX = originX - x - width * 96;
            } else {
               adjustedX = originX + x;
            }

            tower.slotIndex = (short)this.towerCount;
            tower.targetPriority = (short)column;
            tower.targetRank = (short)row;
            // Bottom row in the high 16 bits and column in the low 16 bits, as in placeTower.
            tower.cellIndex = row + height - 1 << 16 | column;
            tower.initialize(this, level, adjustedX, y, this.loopFlagValue);
            --height;

            // The bottom row gets flag 0 and the rows above get 15, unlike the 32 that placeTower
            // writes.
            for(int flag = 0; height >= 0; flag = 15) {
               for(int dx = 0; dx < width; ++dx) {
                  int index = (row + height) * this.gridWidth + column + dx;
                  this.cells[index] = tower;
                  flags[index] = (byte)flag;
               }

               --height;
            }

            this.towers[this.towerCount++] = tower;
            this.towerSet.a(tower);
            this.towerMask |= 1 << tower.kind;
            // The entry's spawn count is kept in hitboxTop, and onShow spends it first when
            // handing out projectiles.
            tower.hitboxTop = (short)spawnCount;
         }
      }

      short[] pairs = map.pairs;
      int pairCount = map.pairCount;
      int extraStart = 0;
      int extraEnd = 0;

      // Each pair is an indexTable position and a pool index for an enemy. spawnEnemy's
      // refreshSelectedTower does nothing here because heroTower is still null, so the delays are
      // summed by hand.
      for(int i = 0; i < pairCount; ++i) {
         int base = i * 2;
         short cellIndex = pairs[base];
         short poolIndex = pairs[base + 1];
         ShooterUnit template = (ShooterUnit)PoolableObject.pool[poolIndex];
         ShooterUnit copy = (ShooterUnit)PoolableObject.obtainWith(ShooterUnit.prototype, template);
         this.spawnEnemy(cellIndex, copy);
         extraStart += copy.startDelay;
         extraEnd += copy.endDelay;
      }

      // A pool index of 0 leaves the slot empty. The map must have no more slots than the four in
      // modifierSlots.
      for(int slot = 0; slot < map.slots.length; ++slot) {
         short poolIndex = map.slots[slot];
         if(poolIndex != 0) {
            this.modifierSlots[slot] = (ItemType)PoolableObject.pool[poolIndex];
         }
      }

      // The table only grows, and the whole array is filled with -1 below, so no path is the
      // default for every pair.
      int tableSize = this.towerCount * this.towerCount;
      if(this.connectionTable == null || this.connectionTable.length < tableSize) {
         this.connectionTable = new short[tableSize];
      }

      for(int i = 0; i < this.connectionTable.length; ++i) {
         this.connectionTable[i] = -1;
      }

      for(int i = 0; i < this.towerCount; ++i) {
         this.towers[i].paletteB = -1;
      }

      w_2 path = pathBuffer;
      int group = -1;

      // Towers reachable from each other share a group; the table keeps the path length between them.
      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         // A tower's distance to itself is 0.
         this.connectionTable[this.towerCount * i + i] = 0;
         if(tower.paletteB < 0) {
            ++group;
            tower.paletteB = (short)group;
         }

         for(int j = i + 1; j < this.towerCount; ++j) {
            Unit2 other = this.towers[j];
            int startIndex = tower.cellIndex;
            int targetIndex = other.cellIndex;
            // Towers wider than one cell accept the next column as a goal too; adding 1 steps the
            // column because it sits in the low bits.
            int targetEnd = other.widthTiles == 1?targetIndex:targetIndex + 1;
            // A found path gives the other tower the current group number and stores the length in
            // both directions, keeping the table symmetric.
            if(this.rasterState.findPath(path, startIndex, targetIndex, targetEnd)) {
               other.paletteB = (short)group;
               short length = (short)(path.a - 1);
               this.connectionTable[i * this.towerCount + j] = length;
               this.connectionTable[this.towerCount * j + i] = length;
            }
         }
      }

      // group starts at -1, so this is the number of groups opened.
      this.connectionCount = group + 1;
      // The setup flags act only on cells that hold a tower, and they run after all towers and
      // connections exist.
      if(setupBits != 0) {
         for(int i = 0; i < cellCount; ++i) {
            int base = i * 5;
            short position = entries[base];
            short setupFlags = entries[base + 3];
            Unit2 tower = this.cells[(position >> 8) * this.gridWidth + (position & 255)];
            if((setupFlags & 4) != 0) {
               tower.setProgressMode(false);
            }

            if((setupFlags & 2) != 0) {
               tower.setStealthFlag(true);
            }

            if((setupFlags & 16) != 0) {
               tower.addCharge(100.0F);
            }

            if((setupFlags & 8) != 0) {
               tower.burnSpreadTimer = 0.0F;
               tower.setAltitude(tower.burn, tower.maxBurn * 1.0F);
            }

            if((setupFlags & 1) != 0) {
               tower.health = 0.0F;
               tower.damageTaken = tower.maxHealth;
               tower.updateSelection();
               tower.setFlags(7, 4);
               tower.setFlags(56, 32);
               tower.setFlags(768, 512);
               tower.weaponAnim.clear();
            }
         }
      }

      // The enemy delays summed above are added to the hero tower's cost and supply.
      this.heroTower = this.findTowerByType(5);
      if(this.heroTower != null) {
         this.heroTower.cost = (short)(this.heroTower.cost + extraStart);
         this.heroTower.supply = (short)(this.heroTower.supply + extraEnd);
      }

      this.explosionEffect = null;
      if(this.findTowerByType(6) != null) {
         this.spawnExplosion();
      }

      this.findTowerByType(15);
      this.baseCharge = 0.0F;
      this.baseTower = this.findTowerByType(3);
      if(!this.isPreviewMode && this.baseTower != null) {
         // tickScale sets the base tower's charge speed from its first weapon's power;
         // updateHudValues turns it into fireRate.
         this.tickScale = 1.0F / (float)(this.baseTower.weapons[0].power * 7920);
      }

      this.goldCharge = 0.0F;
      this.goldTower = this.findTowerByType(4);
      this.activeMissile = null;
      this.heroCharge = 0.0F;
      this.selectedTower = this.findTowerByType(8);
      if(!this.isPreviewMode && this.selectedTower != null) {
         // The selected kind 8 tower is written into cells, so this scan finds at least that
         // tower.
         this.focusTower = this.firstOccupiedCell();
         // Slot entry index 0 uses hero missile pool entry 170, any other 168. Its fields feed
         // stats[15], stats[16] and stats[18] in updateHudValues.
         this.heroMissile = (MovingUnit)PoolableObject.pool[this.slotEntry.index == 0?170:168];
         this.heroAngle = this.heroMissile.hitRadius;
         this.heroSpeedX = this.heroMissile.gaugeMax;
         this.heroSpeedY = this.heroMissile.pioType;
      }

      // Masks and the heatmap depend on the towers placed above, so they must be rebuilt last.
      this.rebuildMasks();
      this.updateHeatmap();
   }

   /**
    * Items without flags are queued for updateHudValues, and dirty bit 1 makes flushDirty apply
    * them. Items with flags are attached to each matching tower right away. At most eight may be
    * queued.
    */
   public final void addModifier(ItemType item) {
      if(item.flags == null) {
         this.dirtyFlags |= 1;
         int slot = this.modifierCount++;
         this.pendingModifiers[slot] = item;
      } else {
         for(int i = 0; i < this.towerCount; ++i) {
            Unit2 tower = this.towers[i];
            if(item.matchesTarget(tower)) {
               int sub = tower.upgradeCount++;
               tower.upgrades[sub] = item;
               tower.recalcStats();
            }
         }

      }
   }

   /**
    * Stackable modifiers go to the opposing board and the rest to this one.
    */
   public final void applyModifiers() {
      Arena other = GameScreen.otherBoard(this);

      for(int i = 0; i < 4; ++i) {
         ItemType item = this.modifierSlots[i];
         if(item != null) {
            Arena target = item.stackable?other:this;
            target.addModifier(item);
         }
      }

   }

   /**
    * Hit test against the in-flight missile's captured bounds; all four edges count as inside.
    */
   public final MovingUnit missileAt(int x, int y) {
      if(this.activeMissile == null) {
         return null;
      } else {
         float pointX = (float)x;
         SceneObject mover = this.activeMissile.mover;
         if(pointX >= mover.left) {
            float pointY = (float)y;
            if(pointY >= mover.top && pointX <= mover.right && pointY <= mover.bottom) {
               return this.activeMissile;
            }
         }

         return null;
      }
   }

   /**
    * The pixel offset is multiplied by loopFlagValue, so mirrored boards count columns from the
    * right. For example, origin 2100 and x 2000 give 100, which is column 1.
    */
   public final Unit2 towerAtPixel(int x, int y) {
      int gridX = (x - this.originX2) * this.loopFlagValue;
      int gridY = y - this.originY2;
      if(gridX >= 0 && gridY >= 0) {
         // Negative offsets are rejected before dividing, because integer division would round -50
         // to cell 0.
         gridX /= 96;
         gridY /= 96;
         return gridX < this.gridWidth && gridY < this.gridHeight?this.cells[gridY * this.gridWidth + gridX]:null;
      } else {
         return null;
      }
   }

   /**
    * Takes a pooled copy of the prototype bound to the origin tower's board and stats, moves it to
    * the origin cell, and registers it with this board's projectiles.
    */
   public final Unit spawnProjectile(Unit projectileProto, Unit2 origin) {
      Unit projectile = (Unit)PoolableObject.obtainWith(Unit.prototype, projectileProto);
      projectile.facing = origin.facing;
      Arena owner = origin.arena;
      projectile.track = owner;
      projectile.side = owner.mapIndex;
      projectile.tuning = owner.stats;
      projectile.listener = null;
      projectile.counter = 0;
      projectile.moveMode = 0;
      projectile.queuedCell = null;
      projectile.cell = null;
      projectile.moveToCell(origin);
      this.projectileSet.a(projectile);
      return projectile;
   }

   /**
    * Builds the kind 6 effect at the map origin from the sheet's tag 200 glyph, scaled by the map
    * scale and mirrored by loopFlagValue.
    */
   public final void spawnExplosion() {
      int baseX = this.loopFlagValue > 0?0:2200;
      Turret effect = (Turret)PoolableObject.pool[174].copyObject();
      int direction = this.loopFlagValue;
      // Example: origin x 300 on a mirrored board gives -300 + 2200 = 1900.
      int x = this.mapData.originX * direction + baseX;
      int y = this.mapData.originY;
      float scale = this.mapData.scale;
      effect.owner = this;
      effect.damage = direction;
      effect.range = scale;
      effect.sprite.depth = -1;
      effect.sprite.type = 1;
      effect.sprite.id = -1;
      effect.sprite.scaleX = (float)direction * scale;
      effect.sprite.scaleY = scale;
      effect.sprite.x = (float)x;
      effect.sprite.y = (float)y;
      effect.sprite.playSequenceFor(effect.idleFrame, 1);
      effect.sprite.captureBounds();
      effect.sprite.visible = true;
      effect.radius *= scale;
      effect.charge = effect.frameWidth;
      effect.matrix = this.stats;
      effect.state = 0;
      GameScreen.current.insert(effect);
      this.explosionEffect = effect;
      // These effect dimensions become stats[12] to stats[14] on the next updateHudValues.
      this.heroX = effect.frameWidth;
      this.heroY = effect.frameHeight;
      this.heroZ = effect.speed;
   }

   /**
    * Recomputes the reserves without redistributing coins. distributeCoins calls it when tower
    * flags change.
    */
   public final void recalcStats() {
      float budget = this.stats[39] - this.bonusPool;
      float maintenance = 0.0F;
      int summaryDelta = 0;

      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         float afterRecharge = budget - tower.disableLevel;
         float shield = tower.getCost();
         // Positive tower costs add to the budget and negative ones add to maintenance as a
         // positive amount. For example, stats[39] 10, bonusPool 2, cost 5 and disableLevel 1 give
         // 12; a later cost of -3 adds 3 to maintenance.
         budget = afterRecharge + Math.max(shield, 0.0F);
         maintenance -= Math.min(shield, 0.0F);
         // Zero only when flag 1024 is set and flags 256 and 32 are clear; only those towers add
         // their supply to the penalty.
         int mask = (tower.flags ^ 1024) & 1312;
         summaryDelta -= mask != 0?0:tower.supply;
      }

      this.reserveLeft = budget;
      this.reserveRight = maintenance;
      this.lossPenalty = summaryDelta;
   }

   /**
    * Clears the first slot equal to item, then undoes what addModifier or placeTower attached.
    * Stackable items only lose their slot here.
    */
   public final void removeModifier(ItemType item) {
      ItemType[] items = this.modifierSlots;
      int slot = -1;

      for(int i = 0; i < items.length; ++i) {
         ItemType candidate = items[i];
         if(Platform.equal(item, candidate)) {
            slot = i;
            break;
         }
      }

      // When the item is in no slot, nothing changes.
      if(slot != -1) {
         items[slot] = null;
         if(!item.stackable) {
            if(item.flags == null) {
               this.dirtyFlags |= 1;
               this.modifierCount = RuntimeBase.removeFromArray(this.pendingModifiers, this.modifierCount, item);
            } else {
               for(int i = 0; i < this.towerCount; ++i) {
                  Unit2 tower = this.towers[i];
                  if(item.matchesTarget(tower)) {
                     tower.upgradeCount = RuntimeBase.removeFromArray(tower.upgrades, tower.upgradeCount, item);
                     tower.recalcStats();
                  }
               }

            }
         }
      }
   }

   /**
    * Removes a tower from the list by swapping the last tower into its slot, clears its footprint,
    * and refreshes totals in the same order as placeTower.
    */
   public final void removeTower(Unit2 tower) {
      this.towerSet.f(tower);

      // The moved tower's slotIndex is updated so that its connection lookups and later removals
      // use its new slot.
      for(int i = this.towerCount - 1; i >= 0; --i) {
         if(tower == this.towers[i]) {
            int lastIndex = this.towerCount - 1;
            Unit2 last = this.towers[lastIndex];
            last.slotIndex = (short)i;
            this.towers[i] = last;
            this.towers[lastIndex] = null;
            this.towerCount = lastIndex;
            break;
         }
      }

      short width = tower.widthTiles;
      short height = tower.heightTiles;
      short offset = tower.targetPriority;
      short range = tower.targetRank;

      // Freed cells get flag 32, the value placeTower gives to its upper rows.
      for(int dy = 0; dy < height; ++dy) {
         for(int dx = 0; dx < width; ++dx) {
            int index = (range + dy) * this.gridWidth + offset + dx;
            this.cells[index] = null;
            this.cellFlags[index] = 32;
         }
      }

      byte type = tower.kind;
      if(type == 5) {
         this.heroTower = null;
      }

      if(type == 6 && this.explosionEffect != null) {
         GameScreen.current.remove(this.explosionEffect);
         this.explosionEffect = null;
      }

      this.recomputeTotals();
      this.updateHudValues();
      this.goldBalance = (float)Math.round(this.stats[36]);
      this.rebuildMasks();
   }

   /**
    * Swap removal through the enemy's spare slot; enemyCount must be positive. Afterwards the hero
    * tower's cost and supply are recomputed.
    */
   public final void removeEnemy(ShooterUnit enemy) {
      int slot = enemy.spare;
      int last = this.enemyCount - 1;
      ShooterUnit end = this.enemies[last];
      end.spare = (short)slot;
      this.enemies[slot] = end;
      this.enemies[last] = null;
      this.enemyCount = last;
      this.refreshSelectedTower();
   }

   /**
    * Compares weapon output with the board's score total and sets a threat level of 0 to 3.
    */
   public final void computeThreat() {
      float totalDamage = this.stats[38];
      float totalCoins = 0.0F;

      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         int flags = tower.flags;
         // Only towers with flag 256 add their first stat.
         totalDamage += (float)((flags & 256) != 0?(int)tower.stats[0]:0);
         SpriteDef activeOrder = tower.weapon;
         // A weapon counts unless flag 512 is set or both 8192 and 2048 are set.
         float damage = activeOrder != null && (flags & 512) == 0 && (flags & 10240) != 10240?activeOrder.damage:0.0F;
         totalCoins += damage;
      }

      // Example: an excess of 15 passes the 0 and 10 thresholds, so the level is 2 and threatRatio
      // is 0.5; levels 0 to 3 give ratios 1, 0.75, 0.5 and 0.25.
      float excess = totalCoins - totalDamage;
      int level = 0;
      if(excess > 0.0F) {
         level = 1;
      }

      if(excess > 10.0F) {
         level = 2;
      }

      if(excess > 20.0F) {
         level = 3;
      }

      this.threatLevel = level;
      this.threatRatio = 1.0F - (float)level * 0.25F;
      this.threatTotal = totalDamage;
      this.defenseTotal = totalCoins;
   }

   /**
    * Sets the hero tower's cost and supply from the current enemies instead of adding to them,
    * then recalculates its stats. It does nothing while there is no hero tower.
    */
   public final void refreshSelectedTower() {
      if(this.heroTower != null) {
         int enemyStart = 0;
         int enemyEnd = 0;

         for(int i = 0; i < this.enemyCount; ++i) {
            ShooterUnit enemy = this.enemies[i];
            enemyStart += enemy.startDelay;
            enemyEnd += enemy.endDelay;
         }

         TextRecord info = this.heroTower.getLevelInfo();
         // The cost is the sum of the enemies' start delays; the supply is base energy plus level
         // depth plus the enemies' end delays.
         this.heroTower.cost = (short)enemyStart;
         this.heroTower.supply = (short)(this.heroTower.baseEnergy + info.depth + enemyEnd);
         this.heroTower.recalcStats();
      }

   }

   /**
    * Rebuilds slots 11 to 45 of stats from defaults on each call, so repeated calls give the same
    * result. Tower curves apply first and then queued modifiers, which therefore see the
    * tower-adjusted values.
    */
   public final void updateHudValues() {
      this.stats[11] = 0.0F;
      this.stats[12] = this.heroX;
      this.stats[13] = this.heroY;
      this.stats[14] = this.heroZ;
      this.stats[19] = 0.0F;
      this.stats[15] = this.heroAngle;
      this.stats[16] = this.heroSpeedX;
      this.stats[17] = 0.0F;
      this.stats[18] = this.heroSpeedY;
      this.stats[21] = 1.0F;
      this.stats[22] = (float)this.typeA;
      this.stats[23] = (float)this.typeB;
      this.stats[24] = this.weight;
      this.stats[25] = (float)this.stunFrame;
      this.stats[20] = 0.0F;
      this.stats[26] = 1.0F;
      this.stats[27] = 1.0F;
      this.stats[28] = 1.0F;
      this.stats[29] = 1.0F;
      this.stats[30] = 1.0F;
      this.stats[34] = 1.0F;
      this.stats[35] = 1.0F;
      this.stats[31] = 1.0F;
      this.stats[32] = 1.0F;
      this.stats[33] = 1.0F;
      // Slots 36 to 39 take the totals from recomputeTotals, so that must run first.
      this.stats[36] = (float)this.totalCoins;
      this.stats[37] = (float)this.totalLives;
      this.stats[38] = (float)this.totalScore;
      this.stats[39] = (float)this.roundNumber;
      this.stats[40] = 0.0F;
      this.stats[41] = 0.0F;
      this.stats[42] = 0.0F;
      this.stats[43] = 0.0F;
      this.stats[44] = 0.0F;
      this.stats[45] = 1.0F;

      int bits;
      int i;
      PackedFloatArray curve;
      // Each tower's curves are applied with its level, flags and number of buff bits.
      for(bits = 0; bits < this.towerCount; ++bits) {
         Unit2 tower = this.towers[bits];
         curve = tower.modifiers;
         if(curve != null) {
            i = Integer.bitCount(tower.buffMask);
            PackedFloatArray.applyCurves(this.stats, curve.values, curve.count, curve.values.length, tower.level, tower.flags, i);
         }
      }

      // Each modifier entry is three floats: packed stat index and operation, rounding step, value.
      for(bits = 0; bits < this.modifierCount; ++bits) {
         ItemType item = this.pendingModifiers[bits];
         curve = item.model;
         float[] values = curve.values;

         int pos;
         for(pos = curve.count; pos < values.length; pos += 3) {
            // The stat index is in bits 16 to 23 and the operation in the top byte.
            i = (int)values[pos];
            int statIndex = i >> 16 & 255;
            int op = i >> 24;
            float value = values[pos + 2];
            float norm = this.stats[statIndex];
            // Operation 2 adds the current stat, operation 3 multiplies it, and any other
            // operation sets the value. For example, a current value of 50 with operation 3 and
            // value 1.2 gives 60.
            if(op != 2) {
               if(op == 3) {
                  value *= norm;
               }
            } else {
               value += norm;
            }

            // A positive step rounds to multiples of 1 / step. For example, 2.34 with step 10
            // gives round(23.4) / 10 = 2.3.
            float bucket = values[pos + 1];
            if(bucket > 0.0F) {
               value = (float)Math.round(value * bucket) / bucket;
            }

            this.stats[statIndex] = value;
         }
      }

      // Stat 41 is a percentage bonus on all three rates. For example, 20 gives a scale of 1.2.
      float rateScale = this.stats[41] / 100.0F + 1.0F;
      this.fireRate = this.tickScale * rateScale;
      this.goldRate = this.stats[20] * rateScale / 792000.0F;
      this.ammoRate = rateScale / (this.stats[18] * 7920.0F);
      // These scalings run last, so modifiers work on the unscaled values of stats 15 and 25.
      this.stats[15] *= 30.0F;
      this.stats[25] *= 264.0F;
   }

   /**
    * Rates each tower's exposure as 1, 0.5, 0.25 and so on: airAccuracy from column walks,
    * accuracy from diagonal walks. A tower keeps the best value from any walk.
    */
   public final void updateHeatmap() {
      // Both values start at 0 so that only the walks below can raise them.
      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         tower.accuracy = 0.0F;
         tower.airAccuracy = 0.0F;
      }

      // Walk each column top-down; the shade halves after every blocked cell.
      for(int i = 0; i < this.gridWidth; ++i) {
         // j only counts the gridHeight steps; y goes from row 0 to the last row.
         int j = this.gridHeight - 1;
         Unit2 tower = null;
         int shade = 256;
         int y = 0;

         do {
            int index = this.gridWidth * y + i;
            Unit2 cell = this.cells[index];
            // Only the first cell of each run of the same occupant is scored, using the shade
            // before that cell's own halving.
            if(tower != cell) {
               if(cell != null) {
                  cell.airAccuracy = Math.max(cell.airAccuracy, (float)shade / 256.0F);
               }

               tower = cell;
            }

            // Blocking terrain and living towers both halve the shade, so a tower also shades the
            // cells below it. For example, 256 gives 1.0, one block gives 0.5, two give 0.25.
            boolean blocked = (this.terrainBytes[index] & 4) != 0 || (1 << index & this.occupiedMask) != 0;
            boolean solid = cell != null && !cell.isDead();
            if(blocked | solid) {
               shade >>= 1;
            }

            ++y;
         } while(--j >= 0);
      }

      // Diagonals start from every cell of row 0 and of the last column, so each cell lies on
      // exactly one diagonal. The shared corner is painted twice, which changes nothing because
      // the maximum is kept.
      for(int column = 0; column < this.gridWidth; ++column) {
         this.paintTile(column, 0);
      }

      int lastColumn = this.gridWidth - 1;

      // Walks from each cell of the last column, including the corner already walked from row 0.
      for(int row = 0; row < this.gridHeight; ++row) {
         this.paintTile(lastColumn, row);
      }

      // A fully exposed tower drops to 0.5 when both the cell above its top-right corner and the
      // cell right of its top row are blocked.
      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         if(!(tower.accuracy < 1.0F)) {
            short cellX = tower.targetPriority;
            short cellY = tower.targetRank;
            short width = tower.widthTiles;
            int above = cellY - 1;
            if(above >= 0) {
               // Towers on row 0 have no cell above and are skipped.
               int index = above * this.gridWidth + (width - 1 + cellX);
               boolean blocked = (this.terrainBytes[index] & 4) != 0 || (this.occupiedMask & 1 << index) != 0;
               Unit2 neighbour = this.cells[index];
               if((neighbour != null && !neighbour.isDead()) | blocked) {
                  int right = cellX + width;
                  if(right < this.gridWidth) {
                     int sideIndex = cellY * this.gridWidth + right;
                     boolean sideBlocked = (this.terrainBytes[sideIndex] & 4) != 0 || (this.occupiedMask & 1 << sideIndex) != 0;
                     Unit2 side = this.cells[sideIndex];
                     if(sideBlocked | (side != null && !side.isDead())) {
                        tower.accuracy = 0.5F;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Walks the diagonal from (x, y) toward lower-left, scoring accuracy the same way as the column
    * walk in updateHeatmap.
    */
   public final void paintTile(int x, int y) {
      // The walk covers maxDepth + 1 cells before leaving the grid. For example, x 3, y 0 and
      // height 3 give min(3, 2) = 2, so cells (3,0), (2,1) and (1,2).
      int maxDepth = Math.min(x, this.gridHeight - 1 - y);
      Unit2 previous = null;
      int shade = 256;

      // Walk diagonally down-left; the shade halves after every blocked cell.
      do {
         int index = this.gridWidth * y + x;
         Unit2 cell = this.cells[index];
         if(previous != cell) {
            if(cell != null) {
               cell.accuracy = Math.max(cell.accuracy, (float)shade / 256.0F);
            }

            previous = cell;
         }

         boolean blocked = (this.terrainBytes[index] & 4) != 0 || (1 << index & this.occupiedMask) != 0;
         boolean solid = cell != null && !cell.isDead();
         if(blocked | solid) {
            shade >>= 1;
         }

         --x;
         ++y;
      } while(--maxDepth >= 0);

   }

   /**
    * Works out the board's coin, life, score and round totals from the map, which may scale them
    * by tower area and timers.
    */
   public final void recomputeTotals() {
      int timerCount = 0;

      // Only the enemies' end delays add to timerCount.
      for(int i = 0; i < this.enemyCount; ++i) {
         ShooterUnit enemy = this.enemies[i];
         short startDelay = enemy.startDelay;
         timerCount += enemy.endDelay;
      }

      int towerCost = 0;
      int towerPower = 0;

      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         TextRecord info = tower.getLevelInfo();
         // Area in cells. All towers add to towerCost; only attacking towers add to towerPower.
         int area = tower.widthTiles * tower.heightTiles;
         towerCost += area;
         timerCount += tower.baseEnergy + info.depth;
         if(tower.isAttacking()) {
            towerPower += area;
         }
      }

      SlotEntry entry = this.slotEntry;
      TileMap map = entry.spell;
      ShortTriple icon = entry.icon;
      this.totalLives = map.offsetY;
      short flags = map.bits;
      // Map bit 1 makes coins the total tower area times entry.icon.b, for example 3 cells times 5
      // = 15; otherwise the fixed offsetX is used. Bits 2 and 4 choose score and round the same
      // way, and the round total is negative.
      this.totalCoins = (flags & 1) != 0?towerCost * icon.b:(int)map.offsetX;
      this.totalScore = (flags & 2) != 0?towerPower * icon.c:(int)map.tileWidth;
      this.roundNumber = (flags & 4) != 0?-timerCount:(int)map.tileHeight;
   }

   /**
    * Writes 4 or 0 into the flags of the tower's bottom row across its width.
    */
   public final void markTowerArea(Unit2 tower, boolean isPath) {
      int value = isPath?4:0;
      short width = tower.widthTiles;
      // cellIndex holds the bottom row, so only that row changes.
      int packed = tower.cellIndex;
      int x = packed & '\uffff';
      int y = packed >> 16;

      for(int i = 0; i < width; ++i) {
         int index = y * this.gridWidth + (x + i);
         this.cellFlags[index] = (byte)value;
      }

      // Marks the path finder's cached grid state as outdated, as loadLevel does.
      this.gridSeed = -1;
   }

   /**
    * Dirty bit 1 rebuilds masks and HUD stats, bit 2 the heatmap. All bits are cleared afterwards,
    * including any that no branch handles.
    */
   public final void flushDirty() {
      if((this.dirtyFlags & 1) != 0) {
         this.rebuildMasks();
         this.updateHudValues();
      }

      if((this.dirtyFlags & 2) != 0) {
         this.updateHeatmap();
      }

      this.dirtyFlags = 0;
   }

   /**
    * Spends the round budget on towers that still owe coins, refills their disable levels, decays
    * the bonus pool, and then enables or releases towers by whether the reserves cover their
    * supply.
    */
   public final void distributeCoins() {
      // Unlike recalcStats, the budget here starts without subtracting bonusPool; that pool is
      // taken off after it decays below.
      int remainingCoins = (int)this.stats[39];
      int lockedPenalty = 0;
      int targetCoins = 0;
      int lockedCost = 0;

      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         float shield = tower.getCost();
         int raised = (int)(Math.max(shield, 0.0F) + (float)remainingCoins);
         lockedPenalty = (int)((float)lockedPenalty - Math.min(shield, 0.0F));
         targetCoins += tower.disableAmount;
         remainingCoins = (int)((float)raised - tower.disableLevel);
         // Same qualifying flag test as in recalcStats: bit 1024 set, bits 256 and 32 clear.
         lockedCost += ((tower.flags ^ 1024) & 1312) != 0?0:tower.supply;
      }

      int now = CollisionSpace.now;
      float pool = this.bonusPool;
      // Once the bonus timer has passed, the pool decays with the frame phase and never goes below
      // zero.
      if(pool > 0.0F && now >= this.bonusTimer) {
         this.bonusPool = Math.max(pool - (float)CollisionSpace.phase / 13200.0F, 0.0F);
      }

      // Coins left after the pool are what pending towers may draw on.
      int extraCoins = (int)((float)remainingCoins - this.bonusPool);

      // Stops once the pending coins are used up; each served tower has its pending amount and
      // duration cleared.
      for(int i = 0; i < this.towerCount && targetCoins > 0; ++i) {
         Unit2 tower = this.towers[i];
         float coinsLeft = (float)tower.disableAmount;
         short threat = tower.disableDuration;
         if(coinsLeft != 0.0F) {
            targetCoins = (int)((float)targetCoins - coinsLeft);
            tower.disableAmount = 0;
            tower.disableDuration = 0;
            float rechargeNeed = tower.disableLevel;
            int debt = Math.abs(tower.supply);
            float coinsAfterPenalty = (float)(extraCoins - lockedPenalty);
            float pooled;
            float refill;
            // Commanded towers move their pending coins into the pool, capped by the available
            // coins plus their supply size. When the available coins cover that, their disable
            // times are cleared and the bonus timer moves to at least now plus the duration.
            if(tower.isCommanded()) {
               pooled = Math.min(coinsLeft, Math.max(coinsAfterPenalty, 0.0F) + (float)debt);
               if(coinsAfterPenalty >= pooled) {
                  tower.disableStart = 0;
                  tower.disabledUntil = 0;
                  this.bonusTimer = Math.max(threat + now, this.bonusTimer);
               }

               refill = 0.0F;
            } else if(coinsAfterPenalty > 0.0F) {
               float share = Math.min(coinsLeft, coinsAfterPenalty);
               refill = Math.min(share, (float)debt - rechargeNeed);
               pooled = share - refill;
            } else {
               pooled = 0.0F;
               refill = 0.0F;
            }

            // Both parts leave extraCoins, so later towers see less.
            this.bonusPool += pooled;
            tower.disableLevel += refill;
            extraCoins = (int)((float)extraCoins - (pooled + refill));
         }
      }

      // These three values are what recalcStats would also produce, and onShow compares them to
      // rank towers.
      this.reserveLeft = (float)extraCoins;
      this.reserveRight = (float)lockedPenalty;
      this.lossPenalty = -lockedCost;
      int tick = CollisionSpace.now;
      float threatCoins = this.reserveLeft - this.reserveRight;
      boolean changed = false;

      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         // A qualifying tower past its disabledUntil time is switched when its supply is positive
         // or the reserve margin covers its negative supply.
         boolean canDeduct = ((tower.flags ^ 1024) & 1312) == 0 & tick >= tower.disabledUntil;
         short supply = tower.supply;
         if(canDeduct & (supply > 0 || (float)supply + threatCoins >= 0.0F)) {
            tower.setFlags(768, 256);
            changed = true;
         }
      }

      // Any switched tower changes the flag test, so the reserves are recomputed.
      if(changed) {
         this.recalcStats();
      }

      // When the penalty exceeds the coins, towers with flag 256 are released until the shortfall
      // is covered.
      if(this.reserveRight > this.reserveLeft) {
         float remaining = this.reserveRight - this.reserveLeft;
         boolean released = false;
         w_2 sellable = this.sellSet;
         sellable.d();
         int stamp = CollisionSpace.now;

         for(int i = 0; i < this.towerCount; ++i) {
            Unit2 tower = this.towers[i];
            if((tower.flags & 256) != 0) {
               // Towers switched less than four frames ago are released first without being
               // ranked.
               if(RenderUtils.ticksToFrames(stamp - tower.disableStart) < 4) {
                  remaining = tower.getCost() + remaining;
                  tower.setFlags(768, 512);
                  released = true;
               } else if(tower.supply < 0) {
                  sellable.a(tower);
               }
            }
         }

         int count = sellable.a;
         if(remaining > 0.0F && count > 0) {
            int[] deficits = BufferUtils.ensureIntBuffer(count);

            // Keys are 100 minus each sellable tower's cost, rounded, and they order the release
            // candidates.
            for(int i = 0; i < count; ++i) {
               deficits[i] = Math.round(100.0F - ((Unit2)((Object[])sellable.b)[i]).getCost());
            }

            int[] order = BufferUtils.sorter.sortIndices(deficits, count);
            int limit = Math.min(count, count);
            w_2 relocated = this.upgradeSet;
            relocated.d();

            for(int i = 0; i < limit; ++i) {
               int orderIndex = order[i];
               relocated.a(((Object[])sellable.b)[orderIndex]);
            }

            // Releases towers in sorted order, adding each one's cost, until remaining is no
            // longer positive.
            for(int i = 0; remaining > 0.0F && i < count; ++i) {
               Unit2 tower = (Unit2)((Object[])relocated.b)[i];
               remaining += tower.getCost();
               tower.setFlags(768, 512);
            }

            released = true;
         }

         if(released) {
            this.recalcStats();
         }
      }

   }

   /**
    * Rebuilds the per-kind bitmasks from the live towers; a kind's bit is set when at least one
    * tower of that kind qualifies.
    */
   public final void rebuildMasks() {
      int activeTypesMask = 0;
      int movableTypesMask = 0;
      int occupiedTypesMask = 0;

      for(int i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         int bit = 1 << tower.kind;
         int flags = tower.flags;
         // activeMask needs a tower without flag 512 and fullMask a tower without flag 32;
         // towerMask takes every kind present.
         activeTypesMask |= (flags & 512) != 0?0:bit;
         movableTypesMask |= (flags & 32) != 0?0:bit;
         occupiedTypesMask |= bit;
      }

      this.activeMask = activeTypesMask;
      this.fullMask = movableTypesMask;
      this.towerMask = occupiedTypesMask;
   }

   /**
    * Forwards the update to towers first and then enemies.
    */
   @Override
   public final void onUpdate() {
      int i;
      for(i = 0; i < this.towerCount; ++i) {
         this.towers[i].onUpdate();
      }

      for(i = 0; i < this.enemyCount; ++i) {
         this.enemies[i].onUpdate();
      }

   }

   /**
    * Starts a round: it refreshes totals and stats, shows units, resets the economy, and outside
    * preview mode spends stats[37] on hero projectiles.
    */
   @Override
   public final void onShow() {
      this.recomputeTotals();
      this.updateHudValues();
      this.dirtyFlags = 0;

      int i;
      for(i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         tower.onShow();
      }

      for(i = 0; i < this.enemyCount; ++i) {
         this.enemies[i].onShow();
      }

      // Both values start at the rounded coin total; getHeight reports livesDisplay as a
      // percentage of goldBalance.
      this.livesDisplay = this.goldBalance = (float)Math.round(this.stats[36]);
      this.reserveLeft = 0.0F;
      this.reserveRight = 0.0F;
      // The score total is the round stat plus each tower's positive total energy.
      int total = (int)this.stats[39];

      for(i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         total += Math.max(tower.totalEnergy, 0);
      }

      this.scoreTotal = total;
      this.bonusPool = 0.0F;
      this.bonusTimer = 0;
      this.threatTotal = 0.0F;
      this.defenseTotal = 0.0F;
      this.threatRatio = 0.0F;
      this.computeThreat();
      this.distributeCoins();
      this.inputState = -1;
      this.inputLock = -1;
      this.gameState = -1;
      this.lastState = -1;
      this.roundState = -1;
      this.endState = -1;
      if(!this.isPreviewMode) {
         int budget = (int)this.stats[37];
         this.towerLimit = budget;
         CollisionSpace collisionSpace = GameScreen.current;
         // True when weapon output exceeds the threat total, which makes kind 2 towers top
         // priority.
         boolean threatHigh = this.threatTotal < this.defenseTotal;
         boolean lowCoins = this.reserveLeft < this.reserveRight + (float)this.lossPenalty;
         int[] priorities = BufferUtils.ensureIntBuffer(this.towerCount);
         Unit2[] sortedTowers = tmpUnits;
         int count = 0;

         for(i = 0; i < this.towerCount; ++i) {
            Unit2 tower = this.towers[i];
            int mask = 1 << tower.kind;
            // Towers with mount points rank 10, kinds 3, 4, 5, 6 and 9 rank 50, and kind 2 under
            // threat or kind 7 when coins are short rank 100.
            int priority = tower.mountPoints != null?10:0;
            if((mask & 632) != 0) {
               priority = 50;
            } else if(threatHigh && (mask & 4) != 0 || lowCoins && (mask & 128) != 0) {
               priority = 100;
            }

            // Keys are 255 minus the priority, so a higher priority gives a smaller key for
            // permute.
            priorities[count] = 255 - priority;
            sortedTowers[count] = tower;
            ++count;
         }

         BufferUtils.permute(count, priorities, sortedTowers);

         // First hand out each tower's own spawn allowance, then spread the rest by slot value.
         while(budget > 0) {
            boolean spawned = false;

            for(i = 0; i < count && budget > 0; ++i) {
               Unit2 anchor = sortedTowers[i];
               // Each pass gives one projectile to every tower that still has a spawn allowance.
               // For example, budget 5 with one tower whose allowance is 2 spends 2, then the loop
               // ends and 3 remain for the next phase.
               if(anchor.hitboxTop > 0) {
                  collisionSpace.insert(this.spawnProjectile(this.heroPrototype, anchor));
                  --budget;
                  spawned |= --anchor.hitboxTop > 0;
               }
            }

            if(!spawned) {
               break;
            }
         }

         int level = 0;

         // Each pass lets towers with a slot value up to level take one projectile, then raises
         // level, so towers with lower slot values receive more.
         while(budget > 0) {
            for(i = 0; i < count && budget > 0; ++i) {
               Unit2 tower = sortedTowers[i];
               if(tower.getSlotValue(this.mapIndex) <= level) {
                  collisionSpace.insert(this.spawnProjectile(this.heroPrototype, tower));
                  --budget;
               }
            }

            ++level;
         }

      }
   }

   /**
    * Ends the frame: it hides units, applies deferred refreshes, redistributes coins, and unless
    * the screen state is 2, advances the three special tower charges.
    */
   @Override
   public final void onHide() {
      int i;
      for(i = 0; i < this.towerCount; ++i) {
         Unit2 tower = this.towers[i];
         tower.onHide();
      }

      for(i = 0; i < this.enemyCount; ++i) {
         this.enemies[i].onHide();
      }

      // flushDirty runs before the threat and coin updates so that they read current stats.
      this.flushDirty();
      this.computeThreat();
      this.distributeCoins();
      boolean stopped = GameScreen.state == 2;
      if(!stopped) {
         // The base charge grows only while some kind 3 tower is active and the base tower is not
         // attacking, scaled by its third stat and capped at 1.
         if(this.baseTower != null && this.hasActiveBit(3) && !this.baseTower.isAttacking()) {
            float phase = (float)CollisionSpace.phase;
            this.baseCharge = Math.min(this.baseCharge + phase * this.fireRate / this.baseTower.stats[3], 1.0F);
            this.baseTower.setChargeRatio(this.baseCharge);
         }

         if(this.goldTower != null && this.hasActiveBit(4)) {
            float phase = (float)CollisionSpace.phase;
            this.goldCharge = Math.min(this.goldCharge + phase * this.goldRate, 1.0F);
            this.goldTower.setChargeRatio(this.goldCharge);
         }

         // The hero charge grows only while no missile is in flight. For example, ammoRate 0.001
         // and phase 100 add 0.1 per frame, so launchMissile is possible after ten frames.
         if(this.selectedTower != null && this.hasActiveBit(8) && this.activeMissile == null) {
            float phase = (float)CollisionSpace.phase;
            this.heroCharge = Math.min(this.heroCharge + phase * this.ammoRate, 1.0F);
            this.selectedTower.setChargeRatio(this.heroCharge);
         }

      }
   }

   /**
    * livesDisplay decays by the scaled interval and never drops below zero.
    */
   @Override
   public final void onUpdate(float mode, int flags) {
      float scaleInterval = ModifierTable.scaleByFlags(mode, flags, 1);
      this.livesDisplay = Math.max(this.livesDisplay - scaleInterval, 0.0F);
   }

   /**
    * The board is its own sprite.
    */
   @Override
   public final Arena getSprite() {
      return this;
   }

   /**
    * Percentage of the starting coin total left in livesDisplay. For example, 30 of 120 gives 25.
    * With goldBalance 0, Java float division gives Infinity, or NaN when livesDisplay is also 0.
    */
   @Override
   public final float getHeight() {
      return this.livesDisplay * 100.0F / this.goldBalance;
   }
}
