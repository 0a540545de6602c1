/*
 * Models one building placed on a battle grid. Its per-type data comes from a DataReader, a pooled
 * copy is filled by setup, placed by initialize, and then onShow applies arena modifiers and picks
 * an enemy tower on the other board. Each tick, onHide decays frost and disable, grows and spreads
 * burn, charges the weapons and steps the burst that spawns projectiles, while onUpdate() queues
 * the sprites for drawing. Damage arrives through applyHit and onUpdate(float,int) and ends in
 * updateTimers, which moves the state bits in flags. Every flag change goes through setFlags,
 * which refreshes animations, effects, stats, arena counters and HUD state from the bits that
 * changed.
 */
package game.ui;

import app.draw.CharBuilder;
import app.draw.PackedFloatArray;
import app.levels.PieRenderer;
import app.levels.MedalIcon;
import app.levels.ParticleEffect;
import app.levels.ProgressBar;
import app.levels.SceneObject;
import app.levels.SpriteAnimator;
import app.render.Figure;
import app.runtime.RuntimeBase;
import app.text.TextLabel;
import game.BufferUtils;
import game.GameApp;
import game.Palettes;
import game.RenderUtils;
import geom.Vector2;
import mojo.Base;
import mojo.DataReader;
import mojo.TextureRegion;
import mojo.Platform;
import mojo.PoolableObject;

import net.hexage.redcon.MainActivity;

public final class Unit2 extends AbstractPanel
{
    /**
     * Scratch list shared by every instance. garrisonOfSide and applyHit both refill it, so a list
     * taken from it is only good until the next of those calls.
     */
    public static final com.android.billingclient.api.w_2 tempList = new com.android.billingclient.api.w_2(2, false);
    /**
     * Template that copyObject passes to PoolableObject.obtainWith whenever a pooled copy is made.
     */
    public static final Unit2 prototype = new Unit2();
    /**
     * Read by towers on the other board in onShow as the third field of their target score,
     * shifted left by 4; a higher value wins ties on threat and attacker count.
     */
    public short targetPriority;
    /**
     * Footprint size in tiles of 96 pixels, read from the tens digit of the size byte in
     * readDatum; heightTiles is the units digit.
     */
    public short widthTiles;
    /**
     * Subtracted from 16 in the lowest four bits of the target score, so a lower rank scores
     * higher.
     */
    public short targetRank;
    /**
     * Number of leading entries of upgrades in use; the cost, energy and stat loops read only this
     * many.
     */
    public int upgradeCount;
    public short heightTiles;
    /**
     * Level index; levels and the weapon children lookups clamp it to their lengths.
     */
    public short level;
    public short placementMask;
    public short paletteB;
    public short adjacencyMask;
    public short hitboxTop;
    public int stunnedCount;
    public short aimHeight;
    /**
     * Bottom-left grid cell of the footprint, with x in the low 16 bits and y in the high 16 bits.
     * The footprint spans rightward from x and upward from y, and the low half doubled also serves
     * as the draw priority.
     */
    public int cellIndex;
    // Set on the building the player is moving in the customize screen.
    public boolean isMoved;
    // The chosen entry of labels; -1 for none.
    public int pickCount;
    // Crew spots in use, one bit per spot: mount points claimed, repair (mana), sabotage
    // (hitEnabled) and extinguish (guardMask) spots; pathIndex keeps a 2-bit count per fight spot.
    public int claimedMask;
    public int mana;
    public int hitEnabled;
    public int guardMask;
    public int pathIndex;
    /**
     * Garrison counts per side packed into two 16-bit halves, side 0 low and side 1 high;
     * garrisonOfSide and getSlotValue read it.
     */
    public int garrisonCounts;
    public short baseCost;
    public float accuracy;
    public short baseEnergy;
    public float airAccuracy;
    /**
     * CollisionSpace.now of the latest disabling hit; initialize sets it well in the past.
     */
    public int disableStart;
    public short barOffsetY;
    public float innerLeft;
    /**
     * applyHit adds each hit's amount here and keeps the longest duration seen in disableDuration.
     */
    public short disableAmount;
    public short badgeOffsetX;
    public float innerRight;
    public short disableDuration;
    public short badgeOffsetY;
    /**
     * Same array as arena.stats, set by initialize. This class reads entries 19, 31, 32, 33 and 45
     * of it.
     */
    public float[] arenaModifiers;
    /**
     * Decays in onHide at phase/13200 per step, but only once now has reached disabledUntil.
     */
    public float disableLevel;
    public short meterOffsetX;
    public SpriteDef[] weapons;
    /**
     * End time of the current disable; applyHit only ever pushes it later. onUpdate() shows
     * alertAnim while now is before it and bits 0x100 and 0x20 are clear.
     */
    public int disabledUntil;
    public short meterOffsetY;
    /**
     * State bits, changed only through setFlags. Group 0x7 has 0x1 at placement, 0x2 once over
     * half of maxHealth was taken and 0x4 on first destruction. Group 0x38 has 0x8 at full health,
     * 0x10 when damaged or repaired and 0x20 when destroyed. Group 0x300 has 0x100 for powered and
     * 0x200 otherwise. 0x40 is set on death, 0x400 is toggled by setProgressMode, 0x800 marks a
     * full main charge, 0x2000 manual fire and 0x4000 a pending manual trigger.
     */
    public int flags;
    public boolean wasAlive;
    /**
     * Damage per timeScale at full burn; onHide scales it linearly by burn/maxBurn.
     */
    public float burnDamage;
    public int neighborCount;
    public int lastSeenTime;
    public short maxBurn;
    public String name;
    public float cooldownScale;
    /**
     * Burn added per timeScale in onHide; onShow multiplies it by arena modifier 33.
     */
    public float burnGrowth;
    public String title;
    public short upgradeLevel;
    /**
     * Interval between burn spread attempts, compared against burnSpreadTimer/7920; onShow
     * multiplies it by arena modifier 32.
     */
    public float burnSpreadInterval;
    public short cost;
    public boolean wasVisible;
    public short heavyBurnEffect;
    public short supply;
    public byte mode;
    public short lightBurnEffect;
    public short costPerMount;
    public int score;
    /**
     * Frost removed per timeScale in onHide; onShow multiplies it by arena modifier 31.
     */
    public float frostDecay;
    public short totalCost;
    /**
     * Copied into the frameIndex of each projectile this tower fires.
     */
    public int shotTag;
    public short frostEffect;
    public short totalEnergy;
    public int lastHitTime;
    public short stunMode;
    /**
     * Full health of the current level. maxRepair is half of it and caps healing while the tower
     * is destroyed.
     */
    public float maxHealth;
    public int attackState;
    /**
     * Byte arrays of x offsets, mirrored by facing when findNearestIndex or setOffset turn them
     * into positions.
     */
    public byte[] slotPositions;
    public float maxRepair;
    /**
     * When false, a charged weapon waits for tryFire instead of firing from onHide; resetOrders
     * clears it for kinds 3 and 15.
     */
    public boolean autoFire;
    public byte[] entryPositions;
    public float health;
    public boolean showChargeBar;
    public byte[] exitPositions;
    public float burn;
    /**
     * Bursts started in the current attack. resetOrders sets it to Integer.MAX_VALUE, so
     * stepAttack treats the burst as finished until startAttack zeroes it.
     */
    public int burstIndex;
    public byte[] idlePositions;
    public float burnSpreadTimer;
    /**
     * Time the current burst began; each shot's delay in pointsA is measured from it.
     */
    public int burstStart;
    /**
     * Six shorts per mount: x, y, angle, range and two optional extras that default to -1.
     */
    public short[] mountPoints;
    public float frost;
    /**
     * Next row of activeWeapon.pointsA to fire in the current burst.
     */
    public int shotIndex;
    public byte[] garrisonPositions;
    public boolean alwaysShowBar;
    /**
     * Charge set aside when the order changes; setCurrentOrder moves charge in and out of it.
     */
    public float storedCharge;
    public short groundSequence;
    /**
     * Only its number of set bits matters; recalcStats passes that count to the stat curves.
     */
    public int buffMask;
    /**
     * Main charge, filled toward weapon.power by chargeWeapons and emptied by startAttack.
     */
    public float charge;
    public short markerSequence;
    public int hitCount;
    /**
     * Tower fired at during the current attack, fixed by startAttack. It falls back to this tower
     * when target is null.
     */
    public Unit2 attackTarget;
    public int killCount;
    public SpriteDef activeWeapon;
    public int tickCount;
    /**
     * Hit probability as a 16-bit fraction, where 65536 always hits; startAttack computes it once
     * per attack from computeDamage.
     */
    public int hitChance;
    public int lastTarget;
    /**
     * Shift register of shot results with the newest in bit 0; the hit roll reads only the low two
     * bits.
     */
    public int hitHistory;
    /**
     * Enemy tower picked in onShow or set through setHost. Its targetedByMask holds this tower's
     * bit while this points at it.
     */
    public Unit2 target;
    public SpriteDef weapon;
    public int lastActionTick;
    public float damageTaken;
    public EffectDef deathEffect;
    public ReadableFrame deathBlast;
    public ReadableFrame arenaHit;
    public ReadableFrame splashHit;
    /**
     * (mask, sequence) pairs read by findMatchingValue; overlayAnimations and statusAnimations use
     * the same layout and may be null.
     */
    public short[] baseAnimations;
    public short[] overlayAnimations;
    public short[] statusAnimations;
    public TextRecord2[] labels;
    public SpriteDef[] weaponDefs;
    /**
     * Per-level curves: recalcStats applies them to stats, column 0 gives the per-mount cost of
     * kind 2 and column 1 the extra energy of kind 7.
     */
    public PackedFloatArray modifiers;
    public Arena arena;
    public int centerX;
    public short dataIndex;
    public int baseY;
    /**
     * Key under which readDatum stores the template in GameApp.stringTable.
     */
    public long nameHash;
    /**
     * Bit position of this tower in the hit masks, the neighbor mask and targetedByMask of other
     * towers.
     */
    public short slotIndex;
    public TextRecord[] levels;
    public short side;
    public byte kind;
    /**
     * Mirror factor for x offsets and scaleX. initialize sets it to the given direction, or 1 when
     * canMirror is false.
     */
    public short facing;
    /**
     * One bit per attacking tower's slotIndex. When it is nonzero, targetedMarker is drawn, and
     * more bits lower the score other attackers give this tower.
     */
    public int targetedByMask;
    public boolean canMirror = true;
    /**
     * Sound and effect ids default to -1, which means none; setFlags and initialize skip the
     * repair and destroyed effects when their id is -1.
     */
    public short placeSound = -1;
    public short destroySound = -1;
    public short powerOnSound = -1;
    public short powerOffSound = -1;
    public short repairEffect = -1;
    public short destroyedEffect = -1;
    /**
     * Up to two own-side garrison units chosen by startAttack for kind 15; each projectile of that
     * kind receives a copy.
     */
    public final com.android.billingclient.api.w_2 stunTargets = new com.android.billingclient.api.w_2(2, false);
    public final SpriteAnimator bodyAnim = new SpriteAnimator();
    public final SpriteAnimator overlayAnim = new SpriteAnimator();
    public final SpriteAnimator weaponAnim = new SpriteAnimator();
    public final SpriteAnimator groundAnim = new SpriteAnimator();
    public final SpriteAnimator statusAnim = new SpriteAnimator();
    public final SpriteAnimator alertAnim = new SpriteAnimator();
    public final ProgressBar healthBar = new ProgressBar();
    public final ParticleEffect repairFx = new ParticleEffect();
    public final ParticleEffect destroyedFx = new ParticleEffect();
    public final ParticleEffect heavyBurnFx = new ParticleEffect();
    public final ParticleEffect lightBurnFx = new ParticleEffect();
    public final ParticleEffect frostFx = new ParticleEffect();
    public final ValueBar chargeBar = new ValueBar();
    public final SpriteAnimator badgeAnim = new SpriteAnimator();
    public final SpriteAnimator targetedMarker = new SpriteAnimator();
    /**
     * Upgrades applied to cost, energy and stats, with only the first upgradeCount entries in use.
     */
    public final ItemType[] upgrades = new ItemType[8];
    /**
     * Rebuilt by recalcStats. Entry 1 is supply, 2 a damage multiplier, 3 the divisor of the
     * charge rate, 4 added strength, 5 a crit percent, and 6 and 7 the payload count and delay of
     * kind-1 shots.
     */
    public final float[] stats = new float[46];
    public final com.android.billingclient.api.w_2 garrison = new com.android.billingclient.api.w_2(8);
    /**
     * Charge per weapon, indexed by weapon position, which equals the SpriteDef.kind that
     * readDatum assigns; five slots are allocated.
     */
    public final float[] weaponCharges = new float[5];
    /**
     * Shown on this tower while enemy shots aimed at it are in flight; stepAttack refreshes it and
     * adds each shot to its pending list.
     */
    public final TimedEffect targetMarker = new TimedEffect();

    public static void tick(final ParticleEffect effect)
    {
        if (effect.visible)
        {
            // A relative effect keeps playing. Once relative is cleared, visibility follows the
            // model, so the effect finishes its current run and then hides.
            effect.advance(CollisionSpace.phase);
            if (!effect.relative)
            {
                effect.visible = effect.model.visible;
            }
        }
    }

    // Picks a random point around the target's aim point, spread by the weapon's spread values.
    public static void randomAimPoint(final Unit2 target, final SpriteDef weapon)
    {
        // weapon.range and weapon.timeout serve as the horizontal and vertical spread here.
        float spreadX = weapon.range;
        float spreadY = weapon.timeout;
        float randomX = RuntimeBase.nextLcgBits(16) / 65535.0F;
        float minX = 0.0F - spreadX;
        float offsetY = RuntimeBase.nextLcgBits(16) / 65535.0F * 2.0F * spreadY;
        // randomX*2*spreadX - spreadX is uniform in [-spreadX, spreadX]; with spread 10 and
        // randomX 0.75 the offset is 0.75*20-10 = 5. The y offset spans the same kind of range
        // around baseY - aimHeight.
        float x = target.centerX + (randomX * 2.0F * spreadX + minX);
        float y = target.baseY - target.aimHeight - spreadY + offsetY;
        // Writes to the shared AbstractPanel.placeholderA, so the caller must read the point
        // before anything else uses that vector.
        Vector2 point = AbstractPanel.placeholderA;
        point.x = x;
        point.y = y;
    }

    /**
     * Reads a count and then count (flag mask, value) pairs in the form findMatchingValue expects;
     * a count of 0 yields null.
     */
    public static short[] readShortPairs(final DataReader reader)
    {
        int count = reader.readShort();
        if (count == 0)
        {
            return null;
        }
        short[] pairs = new short[count * 2];
        int pos = 0;
        for (int i = 0; i < count; i++)
        {
            // Five presence bits, shifted up by one so that bits 1 to 5 mark optional bytes. With
            // presence bits 0b00011 and bytes 0 and 2, the mask is 1<<0 | 8<<2 = 33.
            int bits = reader.readBits(5) << 1;
            int mask;
            if ((bits >> 1 & 1) != 0)
            {
                mask = 1 << reader.readByte();
            }
            else
            {
                mask = 0;
            }
            if ((bits >> 2 & 1) != 0)
            {
                mask |= 8 << reader.readByte();
            }
            if ((bits >> 3 & 1) != 0)
            {
                mask |= 64 << reader.readByte();
            }
            if ((bits >> 4 & 1) != 0)
            {
                mask |= 256 << reader.readByte();
            }
            // The fifth flag consumes its byte without using the value and always adds bits 0x800
            // and 0x2000.
            if ((bits >> 5 & 1) != 0)
            {
                reader.readByte();
                mask |= 0x2800;
            }
            int value = reader.readShort();
            pairs[pos] = (short) mask;
            pairs[pos + 1] = (short) value;
            pos += 2;
        }
        return pairs;
    }

    /**
     * Hits the tower in grid cell (x, y) unless its slot bit is already in hitMask, and returns
     * the mask with that bit added. A tower touching several border cells is therefore hit only
     * once.
     */
    public final int hitCell(final int x, final int y, int hitMask, final ReadableFrame hit, final float scale)
    {
        Unit2 neighbor = arena.cellAt(x, y);
        if (neighbor != null)
        {
            int bit = 1 << neighbor.slotIndex;
            if ((hitMask & bit) == 0)
            {
                hitMask |= bit;
                neighbor.applyHit(hit, scale);
            }
        }
        return hitMask;
    }

    /**
     * Walks the ring around the footprint: the left and right columns over all rows, then the row
     * above and the row below. Corner cells are not visited. Rows go upward from cellY, so the row
     * above is cellY - heightTiles and the row below is cellY + 1.
     */
    public final void hitNeighbors(final ReadableFrame hit, final float scale)
    {
        int cell = cellIndex;
        int cellX = cell & 0xffff;
        int cellY = cell >> 16;
        int col = 0;
        int hitMask = 0;
        for (int row = 0; row < heightTiles; row++)
        {
            hitMask = hitCell(cellX - 1, cellY - row, hitMask, hit, scale);
        }
        for (int row = 0; row < heightTiles; row++)
        {
            hitMask = hitCell(cellX + widthTiles, cellY - row, hitMask, hit, scale);
        }
        for (int i = 0; i < widthTiles; i++)
        {
            hitMask = hitCell(cellX + i, cellY - heightTiles, hitMask, hit, scale);
        }
        for (; col < widthTiles; col++)
        {
            hitMask = hitCell(cellX + col, cellY + 1, hitMask, hit, scale);
        }
    }

    public final void setChargeRatio(final float ratio)
    {
        ValueBar chargeBar = this.chargeBar;
        chargeBar.fillWidth = ratio;
        // The bar is hidden when empty and when full; only a ratio strictly between 0 and 1 shows
        // it.
        chargeBar.visible = ratio > 0.0F && ratio < 1.0F;
    }

    /**
     * Applies one hit record. lowWord adds frost, highWord adds burn clamped to [0, maxBurn],
     * scaledValue stuns garrison units, count and scaledDelay disable the tower, and gain scaled
     * by scale is dealt as damage of type flags.
     */
    public final void applyHit(final ReadableFrame hit, final float scale)
    {
        addCharge(hit.lowWord);
        float burnAmount = hit.highWord;
        float currentBurn = burn;
        setAltitude(currentBurn, RuntimeBase.clampFloat(burnAmount + currentBurn, 0.0F, maxBurn));
        int stunTime = hit.scaledValue;
        if (stunTime != 0)
        {
            short mode = stunMode;
            com.android.billingclient.api.w_2 units = garrison;
            // With a stunMode, only two units are stunned. Each key is (100 - getHeight()) | state
            // << 8, so state decides the order first and health only breaks ties; the first two
            // indices of BufferUtils.sorter's order are kept.
            if (mode != 0)
            {
                com.android.billingclient.api.w_2 picked = Unit2.tempList;
                Unit2[] towerBuffer = Arena.tmpUnits;
                int size = units.a;
                int[] keys = BufferUtils.ensureIntBuffer(size);
                for (int i = 0; i < size; i++)
                {
                    Unit unit = (Unit) ((Object[]) units.b)[i];
                    int state = unit.state;
                    keys[i] = 100 - (int) unit.getHeight() | state << 8;
                }
                int[] order = BufferUtils.sorter.sortIndices(keys, size);
                int count = Math.min(size, 2);
                // Units is redirected to the shared tempList, which is refilled here and later
                // also by garrisonOfSide.
                picked.d();
                for (int i = 0; i < count; i++)
                {
                    int index = order[i];
                    picked.a(((Object[]) units.b)[index]);
                }
                units = picked;
            }
            int size = units.a;
            for (int i = 0; i < size; i++)
            {
                Unit unit = (Unit) ((Object[]) units.b)[i];
                // Each unit scales the stun by its own tuning[30]; a result of 0 or less leaves
                // the unit untouched.
                int duration = (int) (stunTime * unit.tuning[30]);
                if (duration > 0)
                {
                    // A longer running pause is kept, never shortened.
                    unit.pauseTimer = Math.max(CollisionSpace.now + duration, unit.pauseTimer);
                    int state = unit.state;
                    int stateBit = 1 << state;
                    // States 13, 15, 16, 17, 19 and 22 (mask 0x4ba000) only get their pause
                    // extended. Since 19 is the stun state itself, a unit already stunned is not
                    // stunned again.
                    if ((0x4ba000 & stateBit) == 0)
                    {
                        // Only states 1 and 14 (mask 0x4002) are remembered for resuming. Any
                        // other state becomes -1, and the unit then gives up all its slots.
                        if ((stateBit & 0x4002) == 0)
                        {
                            state = -1;
                        }
                        unit.resumeState = state;
                        if (state == -1)
                        {
                            unit.releaseAllSlots();
                        }
                        unit.state = 19;
                        short sequence = unit.stunFrame;
                        SpriteAnimator sprite = unit.bodySprite;
                        sprite.playSequenceFor(sequence, 0);
                        if (!unit.flagLeader)
                        {
                            unit.cell.stunnedCount++;
                        }
                        Unit2 tower = unit.cell;
                        if (tower != null)
                        {
                            // Moves the stunned unit to this tower's aim point and refreshes its
                            // sprite bounds there.
                            float y = unit.posY = tower.baseY - tower.aimHeight;
                            sprite.x = unit.posX;
                            sprite.y = y;
                            sprite.captureBounds();
                        }
                    }
                }
            }
        }
        int amount = hit.count;
        int time = hit.scaledDelay;
        if (amount != 0)
        {
            // Stacks the disable: amount accumulates, duration keeps its maximum and the end time
            // only moves later. For example, now 100 with time 50 over an existing end of 120
            // gives 150.
            int now = disableStart = CollisionSpace.now;
            disableAmount += amount;
            disableDuration = (short) Math.max(disableDuration, time);
            disabledUntil = Math.max(now + time, disabledUntil);
        }
        int type = hit.flags;
        // Damage goes last, after the status effects, so a hit that destroys the tower still
        // applies its frost, burn and stun.
        onUpdate(scale * hit.gain, type);
    }

    public final void setBarColor(final int threatLevel)
    {
        // Kinds 10 to 15 (mask 0xfc00) take the accent color of the threat level. A powered tower
        // of another kind gets -1, and an unpowered one a fixed color whatever its kind.
        int accent = (1 << kind & 0xfc00) != 0 ? Palettes.accentColors[threatLevel] : -1;
        int color = (flags & 0x100) == 0 ? -10169601 : accent;
        chargeBar.id = color;
    }

    public final void addCharge(final float amount)
    {
        // Frost never drops below zero. Only the change from zero to positive starts frostFx and
        // marks the tower area, while reduceFlash handles the way back to zero.
        final float max = Math.max(frost + amount, 0.0F);
        final float previous = frost;
        if (previous == max)
        {
            return;
        }
        final boolean started = previous == 0.0F;
        frost = max;
        if (started)
        {
            ParticleEffect frostFx = this.frostFx;
            frostFx.relative = true;
            frostFx.visible = true;
            frostFx.start(0, 0);
            arena.markTowerArea(this, true);
        }
    }

    /**
     * Advances the current attack by one tick and returns false when the attack has ended. A new
     * burst starts whenever the weapon animation is idle, and each shot row fires once the elapsed
     * burst time reaches its delay.
     */
    public final boolean stepAttack()
    {
        int now = CollisionSpace.now;
        SpriteAnimator weaponAnim = this.weaponAnim;
        if (!weaponAnim.isPlaying())
        {
            // A new burst needs power and an unfinished burst count. Otherwise the weapon must
            // charge again: a failed charge ends the attack and a full one starts a fresh attack.
            if ((flags & 0x100) == 0 || burstIndex >= this.activeWeapon.weight)
            {
                if (!chargeWeapons(true))
                {
                    if (attackState != 0)
                    {
                        attackState = 0;
                        this.attackTarget = null;
                        chargeBar.visible = false;
                    }
                    return false;
                }
                // startAttack itself calls stepAttack again, so the first burst of the new attack
                // is set up inside that nested call before this one continues.
                startAttack();
            }
            burstIndex++;
            burstStart = now;
            this.shotIndex = 0;
            weaponAnim.playSequenceFor(findMatchingValue(this.activeWeapon.pointsB), 1);
            EffectDef.play(this.activeWeapon.track, this.centerX, baseY, this.facing);
        }
        int elapsed = now - burstStart;
        SpriteDef activeWeapon = this.activeWeapon;
        short weaponKind = activeWeapon.flags;
        short[] shots = activeWeapon.pointsA;
        short shotCount = activeWeapon.pointCount;
        // Weapons of kind 2 or 4 fire their shot rows only in the first burst; later bursts just
        // replay the animation.
        if (weaponKind != 2 && weaponKind != 4 || burstIndex <= 1)
        {
            for (int shot = this.shotIndex; shot < shotCount; shot++)
            {
                // Each shot row holds six shorts: projectile table index, delay, speed, angle, x
                // offset and y offset.
                int base = shot * 6;
                if (elapsed < shots[base + 1])
                {
                    break;
                }
                this.shotIndex++;
                SpriteDef current = this.activeWeapon;
                short shotKind = current.flags;
                short[] shotData = current.pointsA;
                short projectileType = shotData[base];
                // A shot is any Actor of the table, not only a Projectile: the bunker (kind 3), which
                // has no target, fires a deflector pulse (ProjectileSprite2) that lasts its attack.
                PoolableObject template = PoolableObject.pool[projectileType];
                short offsetX = shotData[base + 4];
                short offsetY = shotData[base + 5];
                // Speed is stored in 1/256 steps and scaled by 30, so 512 gives 60. The angle is
                // in 1/256 degree, so 11520 gives 45 degrees, about 0.785 radians.
                float speed = shotData[base + 2] * 30 / 256.0F;
                base += 3;
                float angle = shotData[base] * 0.017453292F / 256.0F;
                int centerX = this.centerX;
                float startX = this.facing * offsetX + centerX;
                float startY = baseY + offsetY;
                // The aim point comes back in the shared placeholderA, and its x and y are copied
                // out before aim is reused to hold the direction.
                randomAimPoint(this.attackTarget, current);
                Vector2 aim = AbstractPanel.placeholderA;
                float targetX = aim.x;
                float targetY = aim.y;
                float gravity = this.activeWeapon.arc;
                float[] stats = this.stats;
                int fuse = Integer.MAX_VALUE;
                int hitMask;
                int flightTime;
                int hit;
                if (shotKind != 0 && shotKind != 1)
                {
                    // Kind 3 flies straight along its fixed angle, mirrored by facing, with no
                    // flight limit. Its layer is 8 on map 1 and 4 otherwise.
                    if (shotKind == 3)
                    {
                        float direction = this.facing;
                        double radians = angle;
                        aim.x = direction * (float) Math.cos(radians);
                        aim.y = (float) Math.sin(radians);
                        hitMask = this.arena.mapIndex == 1 ? 8 : 4;
                        flightTime = Integer.MAX_VALUE;
                        fuse = Integer.MAX_VALUE;
                    }
                    else
                    {
                        // Kind 2 gets a unit direction toward the aim point. Kind 4 keeps the raw
                        // offset, so its velocity grows with distance.
                        if (shotKind == 2)
                        {
                            aim.x = targetX - startX;
                            aim.y = targetY - startY;
                            aim.normalize();
                        }
                        else if (shotKind == 4)
                        {
                            aim.x = targetX - startX;
                            aim.y = targetY - startY;
                        }
                        flightTime = Integer.MAX_VALUE;
                        fuse = Integer.MAX_VALUE;
                        hitMask = 0;
                    }
                    hit = 1;
                }
                else
                {
                    // Ballistic kinds 0 and 1 solve the launch speed that covers the horizontal
                    // distance with this angle and gravity. Flight time is distance over
                    // horizontal speed in the 7920-per-unit tick scale: 300 pixels at 150
                    // horizontal speed gives 2*7920 = 15840.
                    float distance = Math.abs(targetX - startX);
                    speed = RuntimeBase.solveForDistance(distance, -(targetY - startY), -angle, gravity);
                    float direction = this.facing;
                    double radians = angle;
                    aim.x = direction * (float) Math.cos(radians);
                    aim.y = (float) Math.sin(radians);
                    flightTime = (int) Math.floor(distance / Math.abs(aim.x * speed) * 7920.0F);
                    float critChance = stats[5];
                    int chance = hitChance;
                    // rolled compares 16 random bits with hitChance. With chance 16384 (25%), two
                    // hits in a row force the third shot to miss; with 49152 (75%), two misses
                    // force a hit.
                    int rolled = RuntimeBase.nextLcgBits(16) < chance ? 1 : 0;
                    int history = hitHistory & 3;
                    // Avoids long streaks: never three misses or three hits in a row at extreme chances.
                    hit = (chance < 32768 && history == 3 ? 0 : 1) & (rolled | (chance >= 32768 && history == 0 ? 1 : 0));
                    // A miss gets a second roll against the crit percent in stats[5]: 10 gives the
                    // threshold 10*65536/100 = 6553.
                    if (hit == 0 && critChance > 0.0F)
                    {
                        hitMask = 16;
                        if (RuntimeBase.nextLcgBits(16) < (int) (critChance * 65536.0F / 100.0F))
                        {
                            hit = 1;
                        }
                        else
                        {
                            hit = 0;
                        }
                    }
                    else
                    {
                        hitMask = 16;
                    }
                    hitHistory = hitHistory << 1 | hit;
                    int mapSide = this.arena.mapIndex;
                    // Kind 0 takes layer 1 or 2 by map side, and kind 1 takes 32 on map 1; the 16
                    // set above remains only for kind 1 off map 1.
                    if (shotKind == 0)
                    {
                        hitMask = mapSide == 1 ? 2 : 1;
                    }
                    else if (mapSide == 1)
                    {
                        hitMask = 32;
                    }
                    int maxFlight = this.activeWeapon.limit;
                    // A shot slower than the weapon limit gets a fuse of half that limit instead
                    // of the unlimited default.
                    if (flightTime > maxFlight)
                    {
                        fuse = maxFlight / 2;
                    }
                }
                Actor projectile = (Actor) template.copyObject();
                int missFlags = hit != 0 ? 0 : 2;
                if (shotKind == 1)
                {
                    // Kind-1 shots carry a disable payload whose count and delay come from stats 6
                    // and 7, the delay converted to ticks.
                    ReadableFrame payload = ((Projectile) projectile).bodySprite;
                    payload.count = (int) stats[6];
                    payload.scaledDelay = (int) (stats[7] * 7920.0F);
                }
                // Every shot reads target as the shooter and source as the victim.
                projectile.source = this.attackTarget;
                projectile.target = this;
                // The projectile's velocityX/Y hold the start point, accelX/Y the aim point, posX
                // the speed, scaleX/Y the velocity and posY the gravity. Bit 2 of stateFlags marks
                // a missed shot.
                projectile.velocityX = startX;
                projectile.velocityY = startY;
                projectile.accelX = targetX;
                projectile.accelY = targetY;
                float directionX = aim.x;
                float directionY = aim.y;
                projectile.posX = speed;
                projectile.scaleX = directionX * speed;
                projectile.scaleY = directionY * speed;
                projectile.posY = gravity;
                projectile.lifeTicks = flightTime;
                projectile.stateFlags = missFlags | 4;
                projectile.maxLifeTicks = fuse;
                projectile.layer = hitMask;
                projectile.speedScale = getDamage();
                projectile.frameIndex = shotTag;
                GameScreen.current.insert(projectile);
                // Kind 15 passes a copy of its chosen garrison units to each projectile.
                if (this.kind == 15)
                {
                    com.android.billingclient.api.w_2 targets = ((Runner) projectile).activeSprites;
                    targets.d();
                    targets.b(stunTargets);
                }
                if (shotKind == 0 || shotKind == 1 || shotKind == 3)
                {
                    Unit2 attackTarget = this.attackTarget;
                    Arena targetArena = attackTarget.arena;
                    int arenaLevel = targetArena.mapIndex;
                    // The marker is shown only when the target arena's mapIndex is 0, or positive
                    // with active bit 9; a negative index shows none.
                    if (arenaLevel >= 0 && (arenaLevel <= 0 || targetArena.hasActiveBit(9)))
                    {
                        TimedEffect marker = attackTarget.targetMarker;
                        // A marker already placed only gets its timestamp renewed; otherwise it is
                        // set up at the target and inserted into the screen. Either way it tracks
                        // this projectile.
                        if (marker.isSorted())
                        {
                            marker.timestamp = CollisionSpace.now;
                        }
                        else
                        {
                            short sequence = attackTarget.markerSequence;
                            float markerX = attackTarget.centerX;
                            float markerY = attackTarget.baseY;
                            short markerFacing = attackTarget.facing;
                            SpriteAnimator sprite = marker.timer;
                            sprite.playSequenceFor(sequence, 1);
                            sprite.layer = (byte) 32;
                            sprite.priority = 2;
                            sprite.scaleX = markerFacing;
                            sprite.scaleY = 1.0F;
                            sprite.x = markerX;
                            sprite.y = markerY;
                            sprite.id = -65536;
                            sprite.captureBounds();
                            GameScreen.current.insert(marker);
                        }
                        marker.pending.a(projectile);
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Applies damage and moves the health bits. Taking over half of maxHealth moves 0x1 to 0x2,
     * dropping below 95% marks 0x10, and reaching zero destroys the tower once.
     */
    public final void updateTimers(final float damage)
    {
        health = Math.max(health - damage, 0.0F);
        float taken = damageTaken += damage;
        if ((flags & 1) != 0 && taken > maxHealth / 2.0F)
        {
            setFlags(7, 2);
        }
        float threshold = maxHealth * 0.95F;
        float current = health;
        // For example, with maxHealth 200 the threshold is 190, so health 180 marks the tower
        // damaged. The check needs health above zero, so a killing blow goes to the death branch
        // instead.
        if (current > 0.0F && current < threshold && (flags & 0x20) == 0)
        {
            setFlags(56, 16);
        }
        if (health == 0.0F)
        {
            int currentFlags = flags;
            // Bit 0x20 guards the death branch. It is set before deathBlast hits this tower again,
            // so the nested damage that comes back through onUpdate cannot run the branch twice.
            if ((currentFlags & 0x20) == 0)
            {
                // The arenaHit record reaches the arena only the first time, while bit 0x4 is
                // still clear; a tower repaired and destroyed again skips it.
                if ((currentFlags & 4) == 0)
                {
                    setFlags(7, 4);
                    ReadableFrame arenaHit = this.arenaHit;
                    if (arenaHit != null)
                    {
                        Arena arena = this.arena;
                        int type = arenaHit.flags;
                        arena.onUpdate(arenaHit.gain, type);
                    }
                }
                setFlags(56, 32);
                setFlags(768, 512);
                setFlags(192, 64);
                EffectDef deathEffect = this.deathEffect;
                if (deathEffect != null)
                {
                    EffectDef.play(deathEffect, centerX, baseY, 1.0F);
                }
                ReadableFrame deathBlast = this.deathBlast;
                if (deathBlast != null)
                {
                    applyHit(deathBlast, 1.0F);
                }
                ReadableFrame splashHit = this.splashHit;
                if (splashHit != null)
                {
                    // Splash damage goes to each tower on the footprint's border, one hit per
                    // tower.
                    hitNeighbors(splashHit, 1.0F);
                }
                if (kind == 6)
                {
                    this.arena.explosionEffect.charge = 0.0F;
                }
                if (attackState == 0)
                {
                    weaponAnim.clear();
                }
                chargeBar.visible = false;
            }
        }
        updateSelection();
    }

    /**
     * Clears the clear bits, then sets the set bits. When the result differs, it refreshes
     * everything derived from the changed bits: effects, animations, tint, stats, arena counters
     * and the HUD. For example, flags 0x549 with clear 0x38 and set 0x10 gives 0x551, and changed
     * is 0x18.
     */
    public final void setFlags(final int clear, final int set)
    {
        final int oldFlags = flags;
        final int newFlags = ~clear & oldFlags | set;
        if (oldFlags != newFlags)
        {
            flags = newFlags;
            final int changed = oldFlags ^ newFlags;
            boolean off = false;
            int decrement = -1;
            // The repair and destroyed effects follow bits 0x10 and 0x20. Turning one off clears
            // relative, which lets it finish instead of cutting it off.
            if ((changed & 0x38) != 0)
            {
                if (repairEffect != -1)
                {
                    ParticleEffect repairFx = this.repairFx;
                    if ((newFlags & 0x10) != 0)
                    {
                        repairFx.relative = true;
                        repairFx.visible = true;
                        repairFx.start(0, 0);
                    }
                    else
                    {
                        repairFx.relative = false;
                    }
                }
                if (destroyedEffect != -1)
                {
                    ParticleEffect destroyedFx = this.destroyedFx;
                    if ((newFlags & 0x20) != 0)
                    {
                        destroyedFx.relative = true;
                        destroyedFx.visible = true;
                        destroyedFx.start(0, 0);
                    }
                    else
                    {
                        destroyedFx.relative = false;
                    }
                }
            }
            // The body sequence is chosen again from the new flags but restarted only when it
            // actually differs.
            int bodySequence = findMatchingValue(baseAnimations);
            SpriteAnimator bodyAnim = this.bodyAnim;
            if (!bodyAnim.isSequence(bodySequence))
            {
                bodyAnim.playSequenceFor(bodySequence, 1);
            }
            short[] overlayAnimations = this.overlayAnimations;
            SpriteAnimator overlayAnim = this.overlayAnim;
            if (overlayAnimations != null)
            {
                int overlaySequence = findMatchingValue(overlayAnimations);
                if (!overlayAnim.isSequence(overlaySequence))
                {
                    overlayAnim.playSequenceFor(overlaySequence, 1);
                }
            }
            // The status sprite and the tint follow bits 0x8 to 0x20, 0x100, 0x200, 0x800 and
            // 0x2000. The tint is chosen by 0x20 first and 0x200 second, and -1 otherwise.
            if ((changed & 0x2b38) != 0)
            {
                int statusSequence = findMatchingValue(statusAnimations);
                SpriteAnimator statusAnim = this.statusAnim;
                if (statusSequence == -1)
                {
                    statusAnim.clear();
                    statusAnim.visible = false;
                }
                else
                {
                    statusAnim.visible = true;
                    if (!statusAnim.isSequence(statusSequence))
                    {
                        statusAnim.playSequence(statusSequence);
                        statusAnim.captureBounds();
                    }
                }
                int current = flags;
                int tint;
                if ((current & 0x20) != 0)
                {
                    tint = -890519;
                }
                else if ((current & 0x200) != 0)
                {
                    tint = -6506262;
                }
                else
                {
                    tint = -1;
                }
                bodyAnim.id = tint;
                overlayAnim.id = tint;
                weaponAnim.id = tint;
            }
            SpriteDef[] weaponDefs = this.weaponDefs;
            float zero = 0.0F;
            // On destruction all charge is lost: the full flag, main and stored charge, and every
            // weapon charge.
            if (weaponDefs != null && (changed & 0x20) != 0 && (newFlags & 0x20) != 0)
            {
                flags &= ~0x800;
                storedCharge = 0.0F;
                charge = 0.0F;
                for (int i = 0; i < weapons.length; i++)
                {
                    this.weaponCharges[i] = 0.0F;
                }
            }
            // Power bits change the bar color, and the tower we aim at gets our targeting bit set
            // or cleared to match power.
            int powerChange = changed & 0x300;
            if (powerChange != 0)
            {
                setBarColor(this.arena.threatLevel);
            }
            Unit2 target = this.target;
            if (target != null && powerChange != 0)
            {
                target.setSheltered(this, (newFlags & 0x100) != 0);
            }
            if (this.arena.draws && (changed & 0x100) != 0 && (newFlags & 0x20) == 0)
            {
                short sound = (newFlags & 0x100) != 0 ? powerOnSound : powerOffSound;
                GameScreen.setProgressBar(this.centerX, sound);
            }
            recalcStats();
            final Arena arena = this.arena;
            // Dirty bit 1 marks a change in bits 0x8 to 0x200, and bit 2 a destruction or revival.
            // waveTimer counts destroyed towers, going up by one on destruction and down by one on
            // revival.
            if ((changed & 0x3f8) != 0)
            {
                arena.dirtyFlags |= 1;
            }
            if ((changed & 0x20) != 0)
            {
                arena.dirtyFlags |= 2;
                int destroyed = arena.waveTimer;
                int nowDestroyed = newFlags & 0x20;
                arena.waveTimer = destroyed + (nowDestroyed != 0 ? 1 : decrement);
                if (nowDestroyed != 0)
                {
                    // Destroying kind 3, 4 or 8 empties the arena's base, gold or hero charge.
                    byte kind = this.kind;
                    if (kind != 3)
                    {
                        if (kind != 4)
                        {
                            if (kind == 8)
                            {
                                arena.heroCharge = 0.0F;
                            }
                        }
                        else
                        {
                            arena.goldCharge = 0.0F;
                        }
                    }
                    else
                    {
                        arena.baseCharge = 0.0F;
                    }
                    GameScreen.current.getClass();
                    final Arena otherBoard = GameScreen.otherBoard(arena);
                    // The other board's stat 42 is a percent of weapon power granted to each of
                    // its armed towers on every destruction here. With 25 and power 200, the main
                    // charge and each weapon charge gain 50 times their own power ratio.
                    final float bonus = otherBoard.stats[42];
                    if (bonus > 0.0F)
                    {
                        final float ratio = bonus / 100.0F;
                        for (int i = 0; i < otherBoard.towerCount; i++)
                        {
                            final Unit2 tower = otherBoard.towers[i];
                            if (tower.hasWeapon())
                            {
                                float previous = tower.charge;
                                tower.charge = tower.weapon.power * ratio + previous;
                                int j = 0;
                                while (true)
                                {
                                    SpriteDef[] towerWeapons = tower.weapons;
                                    if (j >= towerWeapons.length)
                                    {
                                        break;
                                    }
                                    SpriteDef def = towerWeapons[j];
                                    float[] charges = tower.weaponCharges;
                                    float currentCharge = charges[j];
                                    charges[j] = def.power * ratio + currentCharge;
                                    j++;
                                }
                            }
                        }
                    }
                    if (arena.draws)
                    {
                        CharBuilder text = RenderUtils.tileCache;
                        if (mojo.Application.instance.hasFlag(16))
                        {
                            MainActivity activity = Platform.activity;
                        }
                    }
                }
            }
            else
            {
                arena.getClass();
            }
            // While paused, the arena's dirty state is flushed at once.
            if (GameScreen.paused)
            {
                arena.flushDirty();
            }
            final GameScreen screen = GameScreen.current;
            screen.getClass();
            // HUD updates apply only to towers on the left board.
            if (this.getSprite() == GameScreen.leftBoard)
            {
                boolean paused = GameScreen.paused;
                if (this == screen.activeUnit)
                {
                    // Cursor changes follow bits 0x20, 0x100 and 0x2000, and only while paused.
                    // The hud button follows the ready state, 0x800 plus 0x2000, and its
                    // visibility follows manual fire.
                    if (paused && (changed & 0x2120) != 0)
                    {
                        screen.updateSelectionCursor();
                    }
                    if ((changed & 0x2900) != 0)
                    {
                        Unit2 active = screen.activeUnit;
                        float alpha = active != null && active.isReady() ? 1.0F : zero;
                        FadeButton button = screen.hudButton;
                        button.setAlpha(alpha);
                        boolean visible = active != null && active.isCommanded() && active.autoFire && active.isManualFire() ? true : off;
                        screen.hud.setItemActive(button, visible);
                    }
                }
                // While paused, a power change of kind 3, 4, 8 or 15 (mask 0x8118) refreshes the
                // screen buttons.
                if (paused && (changed & 0x100) != 0 && (1 << this.kind & 0x8118) != 0)
                {
                    screen.updateButtons();
                }
            }
        }
    }

    /**
     * Charges every weapon and the main charge for one tick and returns true only when the current
     * weapon may fire. Any return before the charging loop means no charge was gained this tick.
     */
    public final boolean chargeWeapons(final boolean respectManual)
    {
        if (target == null)
        {
            return false;
        }
        int powered = flags & 0x100;
        ValueBar chargeBar = this.chargeBar;
        if (powered == 0)
        {
            chargeBar.id = -10169601;
            return false;
        }
        GameScreen.current.getClass();
        if (GameScreen.state == 2)
        {
            return false;
        }
        // stats[3] divides the charge rate, so a value of 2 halves it. Each weapon gains
        // phase*rate*speed/7920: one full 7920-tick step at rate 0.5 and speed 10 adds 5.
        float rate = 1.0F / stats[3];
        int delta = CollisionSpace.phase;
        int i = 0;
        while (true)
        {
            SpriteDef[] weapons = this.weapons;
            if (i >= weapons.length)
            {
                break;
            }
            float gain = delta * rate * weapons[i].speed / 7920.0F;
            this.weaponCharges[i] += gain;
            i++;
        }
        SpriteDef weapon = this.weapon;
        short power = weapon.power;
        float current = charge;
        float full = power;
        if (current < full)
        {
            // The main charge also scales with the arena's threatRatio and is capped at
            // weapon.power, so it lands exactly on full.
            float min = Math.min(arena.threatRatio * rate * CollisionSpace.phase * weapon.speed / 7920.0F, full - current);
            float updated = charge += min;
            chargeBar.id = Palettes.accentColors[arena.threatLevel];
            chargeBar.fillWidth = updated / full;
            chargeBar.visible = showChargeBar;
            return false;
        }
        chargeBar.visible = false;
        // A full charge sets 0x800. In manual mode it then waits for the 0x4000 trigger, which is
        // used up on firing. tryFire passes false and skips this wait.
        setFlags(2048, 2048);
        if (respectManual && autoFire)
        {
            int currentFlags = flags;
            if ((currentFlags & 0x2000) != 0)
            {
                if ((currentFlags & 0x4000) == 0)
                {
                    return false;
                }
                flags = currentFlags & ~0x4000;
            }
        }
        return true;
    }

    /**
     * Places the icon over the target's center at half its height, with 64 pixels of bounds on
     * each side. Flags 8, 4 and 2 mark manual fire, accent and bit 0x200. The color prefers 0x200,
     * then charged, then accent. The icon is hidden when this tower is destroyed or has no target.
     */
    public final void fillHealthBar(final MedalIcon icon)
    {
        int current = flags;
        if ((current & 0x20) == 0)
        {
            Unit2 target = this.target;
            if (target != null)
            {
                int accent = 1;
                int repairing;
                if ((current & 0x200) != 0)
                {
                    repairing = 1;
                }
                else
                {
                    repairing = 0;
                }
                int charged;
                if ((current & 0x800) != 0)
                {
                    charged = 1;
                }
                else
                {
                    charged = 0;
                }
                int manual = (current & 0x2000) != 0 ? 1 : 0;
                int percent = threatLevel(target, weapon);
                icon.visible = true;
                Unit2 shown = this.target;
                float x = shown.centerX;
                int shownBaseY = shown.baseY;
                int height = shown.heightTiles * 96;
                int repairFlag = 2;
                float y = shownBaseY - height / 2;
                icon.x = x;
                icon.y = y;
                icon.left = x - 64.0F;
                icon.top = y - 64.0F;
                icon.right = x + 64.0F;
                icon.bottom = y + 64.0F;
                int threat = arena.threatLevel;
                if (charged != 0 || threat < 1)
                {
                    accent = 0;
                }
                icon.flags = (manual != 0 ? 8 : 0) | ((accent != 0 ? 4 : 0) | (repairing == 0 ? 0 : repairFlag));
                icon.id = repairing != 0 ? -9837834 : charged != 0 ? -16711936 : accent != 0 ? Palettes.accentColors[threat] : -1;
                // The percent text is rebuilt only when the value changes, since the shared
                // tileCache builder and the label would otherwise be rewritten every frame.
                if (icon.shownPercent != percent)
                {
                    icon.shownPercent = percent;
                    CharBuilder text = RenderUtils.tileCache;
                    text.length = 0;
                    text.appendInt(percent);
                    text.appendChar('%');
                    TextLabel label = icon.label;
                    label.getClass();
                    label.setChars(text.buffer, text.length, 0);
                }
                return;
            }
        }
        icon.visible = false;
    }

    public final boolean isSelected()
    {
        return weapon != null && (flags & 0x20) == 0 && kind != 3;
    }

    public final boolean isReady()
    {
        // Requires both 0x800 (charged) and 0x2000 (manual fire); 10240 is 0x2800.
        return (flags & 0x2800) == 10240;
    }

    /**
     * Switches the current order, pooling the charge so that none is lost. With charge 30, stored
     * 10 and the new weapon's charge 25, the pool is 40, charge becomes 25 and 15 stays stored.
     */
    public final void setCurrentOrder(final SpriteDef weapon)
    {
        this.weapon = weapon;
        this.recalcStats();
        final float pool = storedCharge += charge;
        final float min = Math.min(weaponCharges[weapon.kind], pool);
        charge = min;
        storedCharge -= min;
        // The full bit 0x800 and the bar follow the new ratio, capped at 1.
        final float ratio = Math.min(min / this.weapon.power, 1.0F);
        ValueBar chargeBar = this.chargeBar;
        chargeBar.fillWidth = ratio;
        boolean show = showChargeBar;
        int i = 0;
        chargeBar.visible = show && ratio < 1.0F;
        this.setFlags(2048, ratio < 1.0F ? 0 : 2048);
        // While paused, the threat is recomputed and every tower on this arena is recolored, since
        // the order change can change the threat level.
        if (GameScreen.paused)
        {
            final Arena arena = this.arena;
            arena.computeThreat();
            final int threat = arena.threatLevel;
            for (; i < arena.towerCount; i++)
            {
                arena.towers[i].setBarColor(threat);
            }
            final GameScreen screen = GameScreen.current;
            if (this == screen.activeUnit && screen.selectionLocked)
            {
                screen.updateSelectionCursor();
            }
        }
    }

    /**
     * Returns (weapon strength + stats[4]) times the target's ground or, for kind 11, air
     * accuracy, plus arena stat 19. The result is read as a percent: startAttack scales it to
     * hitChance, so 50 gives 32768, and threatLevel caps it at 100.
     */
    public final float computeDamage(final Unit2 target, final SpriteDef weapon)
    {
        float factor = kind == 11 ? target.airAccuracy : target.accuracy;
        return (weapon.strength + stats[4]) * factor + arenaModifiers[19];
    }

    /**
     * Adds column 0 of each upgrade curve at the current level to cost. Kind 2 also pays a
     * per-mount price for every six-short mount entry and keeps that price in costPerMount.
     */
    public final int computeCost()
    {
        int total = cost;
        for (int i = 0; i < upgradeCount; i++)
        {
            total += (int) upgrades[i].model.valueFor(0, level);
        }
        PackedFloatArray modifiers = this.modifiers;
        if (modifiers != null && kind == 2)
        {
            int mounts = mountPoints.length / 6;
            int perMount = (int) modifiers.valueFor(0, level);
            costPerMount = (short) perMount;
            total += mounts * perMount;
        }
        return total;
    }

    /**
     * Same as computeCost with column 1, starting from supply; kind 7 adds its own modifier curve.
     */
    public final int computeEnergy()
    {
        int total = supply;
        for (int i = 0; i < upgradeCount; i++)
        {
            total += (int) upgrades[i].model.valueFor(1, level);
        }
        if (kind == 7)
        {
            PackedFloatArray modifiers = this.modifiers;
            if (modifiers != null)
            {
                total += (int) modifiers.valueFor(1, level);
            }
        }
        return total;
    }

    /**
     * The badge offset here is added without mirroring by facing, unlike in initialize.
     */
    public final void setPosition(final int x, final int y)
    {
        float fx = x;
        float fy = y;
        bodyAnim.drawFixed(fx, fy, -1);
        if (overlayAnimations != null)
        {
            overlayAnim.drawFixed(fx, fy, -1);
        }
        if (weapon != null)
        {
            weaponAnim.drawFixed(fx, fy, -1);
        }
        groundAnim.drawFixed(fx, fy, -1);
        SpriteAnimator badgeAnim = this.badgeAnim;
        if (badgeAnim.visible)
        {
            badgeAnim.drawFixed(x + badgeOffsetX, y + badgeOffsetY, -1);
        }
    }

    /**
     * Returns the value of the first pair whose mask bits are all set in flags, or -1. Pair order
     * is priority, and a mask of 0 always matches, so it can serve as a final default.
     */
    public final int findMatchingValue(final short[] array)
    {
        for (int i = 0; i < array.length; i += 2)
        {
            final short mask = array[i];
            if ((flags & mask) == mask)
            {
                return array[i + 1];
            }
        }
        return -1;
    }

    /**
     * Returns the unused entry, one bit per index in usedMask, whose mirrored x position is
     * nearest x; ties keep the lower index. It returns -1 when every entry is used or the array is
     * empty.
     */
    public final int findNearestIndex(final byte[] array, final int usedMask, final int x)
    {
        int best = -1;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < array.length; i++)
        {
            if ((1 << i & usedMask) == 0)
            {
                int centerX = this.centerX;
                final int abs = Math.abs(facing * array[i] + centerX - x);
                if (abs < min)
                {
                    best = i;
                    min = abs;
                }
            }
        }
        return best;
    }

    public final void tryFire()
    {
        // Kind 3 starts its attack without needing any charge.
        if (kind == 3)
        {
            startAttack();
            return;
        }
        if (!chargeWeapons(false))
        {
            return;
        }
        startAttack();
    }

    public final float getDamage()
    {
        float damage = stats[2];
        float lowHealthBonus = arenaModifiers[45];
        // Arena stat 45 multiplies the damage while arena.getHeight() is below 40.
        return lowHealthBonus > 0.0F && arena.getHeight() < 40.0F ? damage * lowHealthBonus : damage;
    }

    /**
     * Builds the level text once and caches it in the level record's tag. The separator is added
     * only when the description is non-empty, and the shared tileCache builder is turned into a
     * String before anything else can reuse it.
     */
    public final String getDescription()
    {
        TextRecord info = levels[level];
        String cached = info.tag;
        if (cached != null)
        {
            return cached;
        }
        CharBuilder text = RenderUtils.tileCache;
        text.length = 0;
        text.appendObject(info.description);
        if (info.extra != null)
        {
            if (text.length > 0)
            {
                text.appendObject("\n\n\f0");
            }
            text.appendObject(info.extra);
        }
        return info.tag = text.toString();
    }

    public final int threatLevel(final Unit2 target, final SpriteDef weapon)
    {
        // Kinds 12, 13 and 15 always report 100; others report the damage, capped at 100 but not
        // raised from below.
        final int chance = Math.min((int) this.computeDamage(target, weapon), 100);
        byte kind = this.kind;
        return kind != 13 && kind != 12 && kind != 15 ? chance : 100;
    }

    public final void setOffset(final byte[] offsets, final int index)
    {
        // Writes to the shared Unit.tempPoint at aim height, mirrored by facing, so the caller
        // must read it right away; setPoint uses the same vector for a mount's position.
        final Vector2 point = Unit.tempPoint;
        int offset = facing * offsets[index];
        point.x = centerX + offset;
        point.y = baseY - aimHeight;
    }

    public final float getCost()
    {
        // Powered towers report their supply stat; unpowered ones cost nothing.
        return (flags & 0x100) != 0 ? stats[1] : 0.0F;
    }

    public final float getProgress()
    {
        // Charge as a percent of weapon.power, capped at 100.
        return Math.min(charge * 100.0F / weapon.power, 100.0F);
    }

    public final TextRecord getLevelInfo()
    {
        int min = Math.min(level, levels.length - 1);
        return levels[min];
    }

    public final void setPoint(final int index)
    {
        final Vector2 point = Unit.tempPoint;
        final int base = index * 6;
        short facing = this.facing;
        short[] mountPoints = this.mountPoints;
        int offset = facing * mountPoints[base];
        short offsetY = mountPoints[base + 1];
        point.x = centerX + offset;
        point.y = baseY + offsetY;
    }

    /**
     * Returns the shared tempList filled with garrison units of the given side. The packed count
     * lets an empty side return at once without scanning.
     */
    public final com.android.billingclient.api.w_2 garrisonOfSide(final int side)
    {
        com.android.billingclient.api.w_2 result = Unit2.tempList;
        result.d();
        if ((garrisonCounts >> side * 16 & 0xffff) == 0)
        {
            return result;
        }
        com.android.billingclient.api.w_2 units = garrison;
        int size = units.a;
        for (int i = 0; i < size; i++)
        {
            Unit unit = (Unit) ((Object[]) units.b)[i];
            if (unit.side == side)
            {
                result.a(unit);
            }
        }
        return result;
    }

    public final int getSlotValue(final int side)
    {
        return garrisonCounts >> side * 16 & 0xffff;
    }

    public final boolean isBusy()
    {
        return frost > 0.0F || frostFx.visible;
    }

    @Override
    public final void setup(final PoolableObject source)
    {
        // Copies the type data from a template filled by readDatum. Arrays and records are
        // assigned, not duplicated, so every copy shares them with the template.
        final Unit2 template = (Unit2) source;
        template.getClass();
        dataIndex = template.dataIndex;
        nameHash = template.nameHash;
        levels = template.levels;
        kind = template.kind;
        canMirror = template.canMirror;
        widthTiles = template.widthTiles;
        heightTiles = template.heightTiles;
        placementMask = template.placementMask;
        adjacencyMask = template.adjacencyMask;
        aimHeight = template.aimHeight;
        baseCost = template.baseCost;
        baseEnergy = template.baseEnergy;
        barOffsetY = template.barOffsetY;
        badgeOffsetX = template.badgeOffsetX;
        badgeOffsetY = template.badgeOffsetY;
        meterOffsetX = template.meterOffsetX;
        meterOffsetY = template.meterOffsetY;
        burnDamage = template.burnDamage;
        maxBurn = template.maxBurn;
        burnGrowth = template.burnGrowth;
        burnSpreadInterval = template.burnSpreadInterval;
        heavyBurnEffect = template.heavyBurnEffect;
        lightBurnEffect = template.lightBurnEffect;
        frostDecay = template.frostDecay;
        frostEffect = template.frostEffect;
        stunMode = template.stunMode;
        slotPositions = template.slotPositions;
        entryPositions = template.entryPositions;
        exitPositions = template.exitPositions;
        idlePositions = template.idlePositions;
        mountPoints = template.mountPoints;
        garrisonPositions = template.garrisonPositions;
        groundSequence = template.groundSequence;
        markerSequence = template.markerSequence;
        placeSound = template.placeSound;
        destroySound = template.destroySound;
        powerOnSound = template.powerOnSound;
        powerOffSound = template.powerOffSound;
        repairEffect = template.repairEffect;
        destroyedEffect = template.destroyedEffect;
        deathEffect = template.deathEffect;
        deathBlast = template.deathBlast;
        arenaHit = template.arenaHit;
        splashHit = template.splashHit;
        baseAnimations = template.baseAnimations;
        overlayAnimations = template.overlayAnimations;
        statusAnimations = template.statusAnimations;
        labels = template.labels;
        weaponDefs = template.weaponDefs;
        modifiers = template.modifiers;
        weapons = template.weapons;
    }

    public final boolean hasWeapon()
    {
        return weapon != null;
    }

    @Override
    public final PoolableObject copyObject()
    {
        return PoolableObject.obtainWith(prototype, this);
    }

    /**
     * Places a fresh copy on an arena at a level and pixel position and resets all per-game state.
     * It must follow setup, since it reads the template data. Per-level values come from
     * levels[min(level, last)].
     */
    public final void initialize(final Arena arena, final int levelIndex, final int x, final int y, final int direction)
    {
        this.arena = arena;
        side = (short) arena.mapIndex;
        level = (short) levelIndex;
        facing = (short) (canMirror ? direction : 1);
        arenaModifiers = arena.stats;
        int index = Math.min(levelIndex, levels.length - 1);
        TextRecord info = levels[index];
        name = info.name;
        title = info.label;
        float fullHealth = info.width;
        maxHealth = fullHealth;
        maxRepair = fullHealth / 2.0F;
        cost = (short) (baseCost + info.height);
        supply = (short) (baseEnergy + info.depth);
        // Tiles are 96 pixels. A 2x1 tower at x 192, y 96 has centerX 96+192 = 288 and baseY 96+96
        // = 192; the position is its top-left corner.
        int width = widthTiles * 96;
        this.centerX = width / 2 + x;
        short height = heightTiles;
        int bottomY = this.baseY = height * 96 + y;
        short leftX = this.left = (short) x;
        top = (short) y;
        short rightX = this.right = (short) (width + x);
        bottom = (short) bottomY;
        int i = 0;
        int inset;
        // Towers taller than one tile get a 12-pixel inner margin on each side.
        if (height > 1)
        {
            inset = 12;
        }
        else
        {
            inset = 0;
        }
        innerLeft = leftX + inset;
        innerRight = rightX - inset;
        // Starts as 0x549: bits 0x1, 0x8 (full health), 0x40, 0x100 (powered) and 0x400.
        flags = 1353;
        this.lastActionTick = 0;
        health = fullHealth;
        burn = 0.0F;
        burnSpreadTimer = 0.0F;
        frost = 0.0F;
        // Sets the last disable far in the past, so no earlier disable shows.
        disableStart = RenderUtils.framesToTicks(-1000);
        disableAmount = 0;
        disableDuration = 0;
        disableLevel = 0.0F;
        disabledUntil = 0;
        pickCount = -1;
        buffMask = 0;
        claimedMask = mana = hitEnabled = guardMask = pathIndex = 0;
        hitCount = 0;
        killCount = 0;
        this.tickCount = 0;
        lastTarget = 0;
        lastHitTime = 0;
        this.alwaysShowBar = false;
        updateSelection();
        // Priority follows the grid column, body at twice the column and overlay and weapon one
        // above it, so adjacent towers stack in column order.
        int bodyPriority = (cellIndex & 0xffff) * 2;
        SpriteAnimator bodyAnim = this.bodyAnim;
        setupLayer(bodyAnim, bodyPriority);
        bodyAnim.playSequenceFor(findMatchingValue(baseAnimations), 1);
        // Animations start at a random frame, so towers of one type do not move in step.
        bodyAnim.advanceBy(RenderUtils.framesToTicks(RuntimeBase.randomBelow(bodyAnim.sequence.boneCount)));
        bodyAnim.captureBounds();
        if (overlayAnimations != null)
        {
            int overlayPriority = (cellIndex & 0xffff) * 2 + 1;
            SpriteAnimator overlayAnim = this.overlayAnim;
            setupLayer(overlayAnim, overlayPriority);
            overlayAnim.playSequenceFor(findMatchingValue(overlayAnimations), 1);
            overlayAnim.advanceBy(RenderUtils.framesToTicks(RuntimeBase.randomBelow(overlayAnim.sequence.boneCount)));
            overlayAnim.captureBounds();
        }
        SpriteAnimator groundAnim = this.groundAnim;
        setupLayer(groundAnim, 0);
        byte layer = (byte) 32;
        groundAnim.layer = layer;
        groundAnim.playSequence(groundSequence);
        groundAnim.captureBounds();
        SceneObject statusAnim = this.statusAnim;
        setupLayer(statusAnim, 30);
        statusAnim.visible = false;
        SpriteAnimator alertAnim = this.alertAnim;
        alertAnim.layer = (byte) 2;
        alertAnim.priority = 35;
        alertAnim.playSequence(452);
        float alertX = this.centerX;
        float alertY = this.baseY - heightTiles * 96 / 2;
        alertAnim.x = alertX;
        alertAnim.y = alertY;
        alertAnim.captureBounds();
        ProgressBar healthBar = this.healthBar;
        healthBar.layer = layer;
        healthBar.priority = 12;
        healthBar.sprite = Figure.figures[456];
        float barX = this.centerX;
        float barY = this.baseY + barOffsetY;
        healthBar.x = barX;
        healthBar.y = barY;
        healthBar.updateBounds();
        updateSelection();
        SceneObject chargeBar = this.chargeBar;
        chargeBar.getClass();
        // The bar's canvas and pie renderer are shared statics, built once by the first tower
        // placed.
        if (ValueBar.barShape == null)
        {
            ValueBar.canvas = TextureRegion.tileSet.getTile(32);
            TextureRegion image = TextureRegion.tileSet.getTile(33);
            (ValueBar.barShape = new PieRenderer()).setup(image);
        }
        chargeBar.id = -1;
        chargeBar.layer = layer;
        chargeBar.priority = 10;
        int centerX = this.centerX;
        // The meter and badge offsets are mirrored by the given direction, not by facing.
        float meterX = meterOffsetX * direction + centerX;
        int baseY = this.baseY;
        float meterY = meterOffsetY + baseY;
        chargeBar.x = meterX;
        chargeBar.y = meterY;
        chargeBar.left = meterX - 10.0F;
        chargeBar.top = meterY - 10.0F;
        chargeBar.right = meterX + 10.0F;
        chargeBar.bottom = meterY + 10.0F;
        chargeBar.visible = false;
        SpriteAnimator badgeAnim = this.badgeAnim;
        badgeAnim.layer = layer;
        badgeAnim.priority = 10;
        badgeAnim.scaleX = direction;
        badgeAnim.scaleY = 1.0F;
        float badgeX = badgeOffsetX * direction + centerX;
        float badgeY = baseY + badgeOffsetY;
        badgeAnim.x = badgeX;
        badgeAnim.y = badgeY;
        badgeAnim.visible = false;
        targetedByMask = 0;
        SpriteAnimator marker = targetedMarker;
        setupLayer(marker, 30);
        marker.priority = 2;
        marker.layer = layer;
        marker.id = arena.draws ? -16711681 : -7864305;
        marker.playSequence(markerSequence);
        marker.captureBounds();
        // A positive ratio in the level record selects a badge sequence and shows the badge.
        short badgeSequence = info.ratio;
        if (badgeSequence > 0)
        {
            badgeAnim.visible = true;
            badgeAnim.selectSequence(badgeSequence);
            badgeAnim.captureBounds();
        }
        ParticleEffect repairFx = this.repairFx;
        repairFx.visible = false;
        short repairEffect = this.repairEffect;
        if (repairEffect != -1)
        {
            initSpriteAnim(repairFx, repairEffect);
        }
        ParticleEffect destroyedFx = this.destroyedFx;
        destroyedFx.visible = false;
        short destroyedEffect = this.destroyedEffect;
        if (destroyedEffect != -1)
        {
            initSpriteAnim(destroyedFx, destroyedEffect);
        }
        short heavyEffect = heavyBurnEffect;
        ParticleEffect heavyBurnFx = this.heavyBurnFx;
        initSpriteAnim(heavyBurnFx, heavyEffect);
        heavyBurnFx.visible = false;
        short lightEffect = lightBurnEffect;
        ParticleEffect lightBurnFx = this.lightBurnFx;
        initSpriteAnim(lightBurnFx, lightEffect);
        lightBurnFx.visible = false;
        short frostEffectId = frostEffect;
        ParticleEffect frostFx = this.frostFx;
        initSpriteAnim(frostFx, frostEffectId);
        frostFx.visible = false;
        // resetOrders needs level and cellIndex, which are already set above, to build the weapons
        // and place the weapon sprite.
        resetOrders();
        stunnedCount = 0;
        garrisonCounts = 0;
        garrison.d();
        upgradeCount = 0;
        // Clears every stat; onShow rebuilds them through recalcStats.
        while (true)
        {
            float[] stats = this.stats;
            if (i >= stats.length)
            {
                return;
            }
            stats[i] = 0.0F;
            i++;
        }
    }

    /**
     * Puts the effect at the tower base on layer 16, mirrored by facing, and gives it the effect
     * id and a duration of 48.
     */
    public final void initSpriteAnim(final ParticleEffect effect, final int effectId)
    {
        effect.layer = (byte) 16;
        effect.priority = 0;
        effect.scaleX = facing;
        effect.scaleY = 1.0F;
        float x = centerX;
        float y = baseY;
        effect.x = x;
        effect.y = y;
        effect.setKind(effectId, 2);
        effect.setDuration(48, false);
        effect.updateBounds();
    }

    @Override
    public final PoolableObject createNew()
    {
        return new Unit2();
    }

    /**
     * Common sprite setup: no tint (-1), layer 2, the given priority, mirrored by facing, at the
     * tower base.
     */
    public final void setupLayer(final SceneObject object, final int priority)
    {
        object.id = -1;
        object.layer = (byte) 2;
        object.priority = priority;
        object.scaleX = facing;
        object.scaleY = 1.0F;
        float x = centerX;
        float y = baseY;
        object.x = x;
        object.y = y;
    }

    /**
     * Rebuilds the weapon list for the current level and resets the attack. Level 0 uses each base
     * definition and level n uses children[n-1], clamped to the last child: level 3 with two
     * children picks children[1]. Without weaponDefs it only clears target and weapon.
     */
    public final void resetOrders()
    {
        this.target = null;
        weapon = null;
        SpriteDef[] defs = weaponDefs;
        if (defs == null)
        {
            return;
        }
        SpriteDef[] current = weapons;
        // The existing array is reused when its length already matches.
        if (current == null || current.length != defs.length)
        {
            weapons = new SpriteDef[defs.length];
        }
        boolean off = false;
        int i = 0;
        SpriteDef[] list;
        while (true)
        {
            list = weapons;
            if (i >= list.length)
            {
                break;
            }
            SpriteDef def = weaponDefs[i];
            int levelIndex = level;
            if (levelIndex != 0)
            {
                SpriteDef[] levelDefs = def.children;
                if (levelDefs != null)
                {
                    levelIndex--;
                    int min = Math.min(levelIndex, levelDefs.length - 1);
                    def = def.children[min];
                }
            }
            else
            {
                def.getClass();
            }
            list[i] = def;
            i++;
        }
        weapon = list[0];
        attackState = 0;
        // Integer.MAX_VALUE makes stepAttack treat the burst as finished.
        burstIndex = Integer.MAX_VALUE;
        attackTarget = null;
        activeWeapon = null;
        storedCharge = 0.0F;
        charge = 0.0F;
        int priority = (cellIndex & 0xffff) * 2 + 1;
        SpriteAnimator weaponAnim = this.weaponAnim;
        setupLayer(weaponAnim, priority);
        weaponAnim.playSequenceFor(findMatchingValue(weapon.frames), 1);
        weaponAnim.advanceBy(RenderUtils.framesToTicks(RuntimeBase.randomBelow(weaponAnim.sequence.boneCount)));
        weaponAnim.captureBounds();
        // Seeds the two-shot history at random, so the streak rule starts from a random pattern.
        hitHistory = RuntimeBase.nextLcgBits(2);
        byte kind = this.kind;
        // Kinds 3 and 15 never fire on their own. Kinds 3 and 4 hide the charge bar, and kinds 12
        // and 15 start in manual mode.
        autoFire = kind != 3 && kind != 15;
        showChargeBar = kind != 3 && kind != 4 ? true : off;
        if (kind == 15 || kind == 12)
        {
            flags |= 0x2000;
        }
    }

    public final boolean isMoving()
    {
        // findNeighbor reads this to skip towers already lightly burning.
        return burn > 0.0F || lightBurnFx.visible;
    }

    public final boolean isVisible()
    {
        // True unless bit 0x8, the full-health bit that healUnit sets, is on.
        return (flags & 8) == 0;
    }

    public final boolean isDead()
    {
        return (flags & 0x20) != 0;
    }

    public final boolean isManualFire()
    {
        return (flags & 0x2000) != 0;
    }

    public final boolean isCommanded()
    {
        return (flags & 0x100) != 0;
    }

    /**
     * Queues this tower's visible sprites for the frame in draw order: body, overlay, weapon,
     * bars, ground, markers, status, alert, health bar and effects.
     */
    @Override
    public final void onUpdate()
    {
        GameScreen.addSprite(bodyAnim);
        if (overlayAnimations != null)
        {
            GameScreen.addSprite(overlayAnim);
        }
        if (weapon != null)
        {
            GameScreen.addSprite(weaponAnim);
        }
        SceneObject chargeBar = this.chargeBar;
        if (chargeBar.visible)
        {
            GameScreen.addSprite(chargeBar);
        }
        SceneObject badgeAnim = this.badgeAnim;
        if (badgeAnim.visible)
        {
            GameScreen.addSprite(badgeAnim);
        }
        GameScreen.addSprite(groundAnim);
        if (targetedByMask != 0)
        {
            GameScreen.addSprite(targetedMarker);
        }
        SceneObject statusAnim = this.statusAnim;
        if (statusAnim.visible)
        {
            GameScreen.addSprite(statusAnim);
        }
        int current = flags;
        // The alert shows while the tower is disabled and neither powered nor destroyed, or while
        // 0x400 is set with 0x100 and 0x20 clear.
        if ((current & 0x120) == 0 && CollisionSpace.now < disabledUntil || ((current ^ 0x400) & 0x520) == 0)
        {
            GameScreen.addSprite(alertAnim);
        }
        SceneObject healthBar = this.healthBar;
        if (healthBar.visible)
        {
            GameScreen.addSprite(healthBar);
        }
        ParticleEffect heavyBurnFx = this.heavyBurnFx;
        int heavyActive;
        if (heavyBurnFx.visible && heavyBurnFx.relative)
        {
            heavyActive = 1;
        }
        else
        {
            heavyActive = 0;
        }
        // A running heavy burn effect hides the repair and destroyed effects.
        if (heavyActive == 0)
        {
            SceneObject repairFx = this.repairFx;
            if (repairFx.visible)
            {
                GameScreen.addSprite(repairFx);
            }
        }
        if (heavyActive == 0)
        {
            SceneObject destroyedFx = this.destroyedFx;
            if (destroyedFx.visible)
            {
                GameScreen.addSprite(destroyedFx);
            }
        }
        if (heavyBurnFx.visible)
        {
            GameScreen.addSprite(heavyBurnFx);
        }
        SceneObject lightBurnFx = this.lightBurnFx;
        if (lightBurnFx.visible)
        {
            GameScreen.addSprite(lightBurnFx);
        }
        SceneObject frostFx = this.frostFx;
        if (frostFx.visible)
        {
            GameScreen.addSprite(frostFx);
        }
    }

    public final boolean isAttacking()
    {
        return attackState == 1;
    }

    public final boolean usesAccent()
    {
        return (1 << kind & 0xfc00) != 0;
    }

    /**
     * Runs after placement. It scales the burn and frost rates by the arena modifiers in place,
     * rebuilds stats and totals, counts the distinct neighbors and, unless previewing, picks the
     * enemy tower to target.
     */
    @Override
    public final void onShow()
    {
        float decay = frostDecay;
        float[] arenaMods = arenaModifiers;
        frostDecay = decay * arenaMods[31];
        burnSpreadInterval *= arenaMods[32];
        burnGrowth *= arenaMods[33];
        recalcStats();
        totalCost = (short) computeCost();
        totalEnergy = (short) computeEnergy();
        int cell = cellIndex;
        int cellX = 0xffff & cell;
        int cellY = cell >> 16;
        int i = 0;
        int mask = 0;
        // Neighbors are collected as slot bits over the left and right columns and the rows above
        // and below, so a tower touching several border cells counts once. For example, one tower
        // on the left and one above touching two cells give a count of 2.
        for (int row = 0; row < heightTiles; row++)
        {
            Arena arena = this.arena;
            int y = cellY - row;
            Unit2 leftCell = arena.cellAt(cellX - 1, y);
            int withLeft = mask | (leftCell == null ? 0 : 1 << leftCell.slotIndex);
            Unit2 rightCell = this.arena.cellAt(widthTiles + cellX, y);
            mask = withLeft | (rightCell == null ? 0 : 1 << rightCell.slotIndex);
        }
        for (int col = 0; col < widthTiles; col++)
        {
            Arena arena = this.arena;
            int x = cellX + col;
            Unit2 aboveCell = arena.cellAt(x, cellY - heightTiles);
            int withAbove = mask | (aboveCell == null ? 0 : 1 << aboveCell.slotIndex);
            Unit2 belowCell = this.arena.cellAt(x, cellY + 1);
            mask = withAbove | (belowCell == null ? 0 : 1 << belowCell.slotIndex);
        }
        neighborCount = Integer.bitCount(mask);
        if (weapon != null && kind != 3)
        {
            Arena arena = this.arena;
            if (!arena.isPreviewMode)
            {
                GameScreen.current.getClass();
                Arena otherBoard = GameScreen.otherBoard(arena);
                Unit2[] towers = otherBoard.towers;
                int count = otherBoard.towerCount;
                Unit2 best = null;
                int bestScore = 0;
                for (; i < count; i++)
                {
                    Unit2 candidate = towers[i];
                    // Score fields from high to low: threat percent, then 32 minus the attackers
                    // already on the candidate, then its targetPriority, then 16 minus its rank.
                    // Threat 80 with two attackers, priority 1 and rank 3 gives 80<<16 | 30<<8 |
                    // 1<<4 | 13.
                    int score = threatLevel(candidate, weapon) << 16 | 32 - Integer.bitCount(candidate.targetedByMask) << 8 | (candidate.targetPriority << 4 | 16 - candidate.targetRank);
                    // Only a score above zero is taken, so when every score is zero no target is
                    // set.
                    if (score > bestScore)
                    {
                        best = candidate;
                        bestScore = score;
                    }
                }
                target = best;
                if (best != null)
                {
                    best.setSheltered(this, true);
                }
            }
        }
    }

    /**
     * Per-tick update: decays disable and frost, grows and spreads burn, runs the weapon, advances
     * animations and ticks the effects.
     */
    @Override
    public final void onHide()
    {
        final int now = CollisionSpace.now;
        float disable = disableLevel;
        if (disable > 0.0F && now >= disabledUntil)
        {
            disableLevel = Math.max(disable - CollisionSpace.phase / 13200.0F, 0.0F);
        }
        final float timeScale = CollisionSpace.timeStep;
        if (frost > 0.0F)
        {
            // Active frost or burn records the current time in the arena's inputState or
            // inputLock.
            this.arena.inputState = CollisionSpace.now;
            reduceFlash(frostDecay * timeScale);
        }
        float currentBurn = burn;
        if (currentBurn > 0.0F)
        {
            final Arena arena = this.arena;
            arena.inputLock = CollisionSpace.now;
            if (!arena.isPreviewMode)
            {
                setAltitude(currentBurn, RuntimeBase.clampFloat(burnGrowth * timeScale + currentBurn, 0.0F, maxBurn));
                // Burn damage is type 26, which onUpdate(float,int) does not pass on to the arena.
                onUpdate(RuntimeBase.lerpFloat(0.0F, burnDamage, burn / maxBurn) * timeScale, 26);
                float half = maxBurn / 2;
                // Spreading needs burn above half of maxBurn. The timer resets below that, so each
                // spell above half starts a fresh interval.
                if (burn > half)
                {
                    if ((burnSpreadTimer += (float) CollisionSpace.phase) / 7920.0F >= burnSpreadInterval)
                    {
                        burnSpreadTimer = 0.0F;
                        GameScreen.current.getClass();
                        if (GameScreen.state != 2)
                        {
                            // A caught neighbor gets 19% of its own maxBurn, below half, so it
                            // starts with the light effect. The second call for wide towers finds
                            // a different tower, since the first one now counts as burning.
                            final Unit2 neighbor = findNeighbor();
                            if (neighbor != null)
                            {
                                neighbor.burnSpreadTimer = 0.0F;
                                neighbor.setAltitude(neighbor.burn, neighbor.maxBurn * 0.19F);
                            }
                            if (widthTiles > 1)
                            {
                                final Unit2 second = findNeighbor();
                                if (second != null)
                                {
                                    second.burnSpreadTimer = 0.0F;
                                    second.setAltitude(second.burn, second.maxBurn * 0.19F);
                                }
                            }
                        }
                    }
                }
                else
                {
                    burnSpreadTimer = 0.0F;
                }
            }
        }
        attack:
        {
            if (weapon != null)
            {
                SpriteAnimator weaponAnim = this.weaponAnim;
                weaponAnim.advance();
                // An attack in progress is stepped. Otherwise a charged automatic weapon starts
                // one. When neither runs, the idle weapon animation restarts once it stops.
                if (attackState == 1)
                {
                    if (stepAttack())
                    {
                        break attack;
                    }
                }
                else if (chargeWeapons(true) && autoFire)
                {
                    startAttack();
                    break attack;
                }
                if (!weaponAnim.isPlaying())
                {
                    weaponAnim.playSequenceFor(findMatchingValue(weapon.frames), 1);
                }
            }
            else if (this.kind == 6)
            {
                final Turret turret = this.arena.explosionEffect;
                if (turret != null)
                {
                    final float capacity = turret.matrix[13];
                    final float ratio = Math.min(turret.charge / capacity, 1.0F);
                    int current = flags;
                    final boolean visible = (current & 0x20) == 0 && ratio < 1.0F;
                    int color = (current & 0x100) != 0 ? -65344 : -10169601;
                    ValueBar chargeBar = this.chargeBar;
                    chargeBar.visible = visible;
                    chargeBar.id = color;
                    chargeBar.fillWidth = ratio;
                }
            }
        }
        this.statusAnim.advance();
        alertAnim.advance();
        short[] baseAnimations = this.baseAnimations;
        int delta = CollisionSpace.phase;
        SpriteAnimator bodyAnim = this.bodyAnim;
        // The body and overlay restart with the sequence the current flags select when their run
        // ends.
        if (!bodyAnim.advanceBy(delta))
        {
            bodyAnim.playSequenceFor(findMatchingValue(baseAnimations), 1);
        }
        short[] overlayAnimations = this.overlayAnimations;
        if (overlayAnimations != null)
        {
            int overlayDelta = CollisionSpace.phase;
            SpriteAnimator overlayAnim = this.overlayAnim;
            if (!overlayAnim.advanceBy(overlayDelta))
            {
                overlayAnim.playSequenceFor(findMatchingValue(overlayAnimations), 1);
            }
        }
        ParticleEffect heavyBurnFx = this.heavyBurnFx;
        // The repair and destroyed effects pause while a heavy burn effect is running.
        if (!heavyBurnFx.visible || !heavyBurnFx.relative)
        {
            tick(repairFx);
            tick(destroyedFx);
        }
        tick(heavyBurnFx);
        tick(lightBurnFx);
        tick(frostFx);
    }

    /**
     * Heals an intact tower up to maxHealth, setting 0x8 when it reaches full. A destroyed tower
     * heals at a quarter rate up to maxRepair; reaching it sets 0x10 in place of 0x20, which
     * revives the tower. For example, 40 healing on a destroyed tower adds 10.
     */
    public final void healUnit(final float amount)
    {
        if ((flags & 0x20) == 0)
        {
            if ((health = Math.min(health + amount, maxHealth)) == maxHealth)
            {
                setFlags(56, 8);
            }
        }
        else if ((health = Math.min(amount * 0.25F + health, maxRepair)) == maxRepair)
        {
            setFlags(56, 16);
        }
        updateSelection();
    }

    /**
     * Sets or clears bit 0x400; clearing it also sets 0x200 in place of 0x100. Calls that would
     * not change the bit return early.
     */
    public final void setProgressMode(final boolean attacking)
    {
        final int active = flags & 0x400;
        int i = 0;
        int one = 1;
        if (attacking == (active != 0))
        {
            return;
        }
        this.setFlags(1024, attacking ? 1024 : 0);
        if (!attacking)
        {
            this.setFlags(768, 512);
        }
        if (GameScreen.paused)
        {
            final Arena arena = this.arena;
            arena.recalcStats();
            // While paused, power comes back only with 0x400 set, 0x100 and 0x20 clear, the
            // disable over, and either a positive supply or arena reserves that cover it.
            int canPower = (((0x400 ^ flags) & 0x520) == 0 ? 1 : 0) & (CollisionSpace.now >= disabledUntil ? 1 : 0);
            short energy = this.supply;
            if ((canPower & (energy <= 0 && !(arena.reserveLeft - arena.reserveRight + energy >= 0.0F) ? 0 : one)) != 0)
            {
                this.setFlags(768, 256);
                arena.recalcStats();
            }
            arena.computeThreat();
            arena.distributeCoins();
            int threat = arena.threatLevel;
            for (; i < arena.towerCount; i++)
            {
                arena.towers[i].setBarColor(threat);
            }
        }
    }

    /**
     * Sets or clears bit 0x2000, the same bit isManualFire and isReady read.
     */
    public final void setStealthFlag(final boolean enabled)
    {
        this.setFlags(8192, enabled ? 8192 : 0);
    }

    /**
     * Reads one tower type in a fixed field order and registers it in GameApp.stringTable by its
     * string hash. Optional fields follow eleven presence bits; absent ones keep their defaults.
     */
    public final void readDatum(final DataReader reader)
    {
        String key = reader.readString();
        dataIndex = (short) reader.objectIndex;
        GameApp.instance.getClass();
        long hash = RuntimeBase.hashString(key);
        GameApp.stringTable.put(hash, this);
        this.nameHash = hash;
        levels = new TextRecord[reader.readShort()];
        TextRecord first = new TextRecord();
        first.description = "";
        first.readData(reader);
        levels[0] = first;
        String description = first.description;
        int i = 1;
        // Each later level starts with the first level's description, so readData can leave it
        // out.
        for (int j = 1; j < levels.length; j++)
        {
            TextRecord next = new TextRecord();
            next.description = description;
            next.readData(reader);
            levels[j] = next;
        }
        name = first.name;
        int bits = reader.readBits(11) << 1;
        kind = (byte) reader.readByte();
        if ((bits >> 1 & 1) != 0)
        {
            canMirror = reader.readBoolean();
        }
        int size = reader.readByte();
        // One size byte holds width in its tens digit and height in its units digit: 21 gives a
        // 2x1 tower.
        widthTiles = (short) (size / 10);
        heightTiles = (short) (size % 10);
        int placementCount = reader.readShort();
        int placement = 0;
        for (int j = 0; j < placementCount; j++)
        {
            // Each entry takes four bits, so a short holds at most four entries.
            placement |= reader.readByte() << j * 4;
        }
        placementMask = (short) placement;
        int adjacencyCount = reader.readShort();
        int adjacency = 0;
        for (int j = 0; j < adjacencyCount; j++)
        {
            adjacency |= reader.readByte() << j * 4;
        }
        adjacencyMask = (short) adjacency;
        if ((bits >> 2 & 1) != 0)
        {
            stunMode = (short) (1 << reader.readByte());
        }
        aimHeight = (short) reader.readByte();
        barOffsetY = (short) reader.readShort();
        if ((bits >> 3 & 1) != 0)
        {
            badgeOffsetX = (short) reader.readShort();
            badgeOffsetY = (short) reader.readShort();
        }
        if ((bits >> 4 & 1) != 0)
        {
            meterOffsetX = (short) reader.readShort();
            meterOffsetY = (short) reader.readShort();
        }
        if ((bits >> 5 & 1) != 0)
        {
            baseCost = (short) reader.readByte();
        }
        if ((bits >> 6 & 1) != 0)
        {
            baseEnergy = (short) reader.readByte();
        }
        burnDamage = reader.readFloat();
        maxBurn = (short) reader.readShort();
        burnGrowth = reader.readFloat();
        // The next short is read and skipped to keep the field order.
        burnSpreadInterval = reader.readShort();
        reader.readShort();
        heavyBurnEffect = (short) reader.readShort();
        lightBurnEffect = (short) reader.readShort();
        frostDecay = reader.readFloat();
        frostEffect = (short) reader.readShort();
        groundSequence = (short) reader.readShort();
        markerSequence = (short) reader.readShort();
        placeSound = (short) reader.readShort();
        if ((bits >> 7 & 1) != 0)
        {
            destroySound = (short) reader.readShort();
        }
        powerOnSound = (short) reader.readShort();
        powerOffSound = (short) reader.readShort();
        if ((bits >> 8 & 1) != 0)
        {
            repairEffect = (short) reader.readShort();
        }
        if ((bits >> 9 & 1) != 0)
        {
            destroyedEffect = (short) reader.readShort();
        }
        slotPositions = reader.readByteArray();
        // Exit positions default to the entry array, and the garrison positions below default to
        // the slot array.
        exitPositions = entryPositions = reader.readByteArray();
        if ((bits >> 10 & 1) != 0)
        {
            exitPositions = reader.readByteArray();
        }
        idlePositions = reader.readByteArray();
        garrisonPositions = slotPositions;
        if ((bits >> 11 & 1) != 0)
        {
            garrisonPositions = reader.readByteArray();
        }
        int mountCount = reader.readShort();
        short[] mounts;
        if (mountCount == 0)
        {
            mounts = null;
        }
        else
        {
            // Two presence bits per mount, shifted up by one. The first marks the extra x and the
            // second the extra y, and each absent extra stays -1.
            int mountBits = reader.readBits(mountCount * 2) << 1;
            mounts = new short[mountCount * 6];
            int pos = 0;
            for (int j = 0; j < mountCount; j++)
            {
                int mountX = reader.readShort();
                int mountY = reader.readShort();
                int mountAngle = reader.readShort();
                int mountRange = reader.readShort();
                int extraY = -1;
                int extraX = (mountBits >> 1 & 1) != 0 ? reader.readShort() : -1;
                mountBits >>= 2;
                if ((mountBits & 1) != 0)
                {
                    extraY = reader.readShort();
                }
                mounts[pos] = (short) mountX;
                mounts[pos + 1] = (short) mountY;
                mounts[pos + 2] = (short) mountAngle;
                mounts[pos + 3] = (short) mountRange;
                mounts[pos + 4] = (short) extraX;
                mounts[pos + 5] = (short) extraY;
                pos += 6;
            }
        }
        mountPoints = mounts;
        if (reader.readBit())
        {
            (deathEffect = new EffectDef()).readFields(reader);
        }
        if (reader.readBit())
        {
            (deathBlast = new ReadableFrame()).readDatum(reader);
        }
        if (reader.readBit())
        {
            (arenaHit = new ReadableFrame()).readDatum(reader);
        }
        if (reader.readBit())
        {
            (splashHit = new ReadableFrame()).readDatum(reader);
        }
        // The three animation tables are read in order, and each may be null when its count is 0.
        baseAnimations = readShortPairs(reader);
        overlayAnimations = readShortPairs(reader);
        statusAnimations = readShortPairs(reader);
        int labelCount = reader.readShort();
        if (labelCount > 0)
        {
            labels = new TextRecord2[labelCount];
            for (int j = 0; j < labels.length; j++)
            {
                TextRecord2 label = new TextRecord2();
                label.index = j;
                label.text = Base.NLS(reader.readString());
                label.offsetX = (short) reader.readShort();
                label.offsetY = (short) reader.readShort();
                labels[j] = label;
            }
        }
        int weaponCount = reader.readShort();
        if (weaponCount > 0)
        {
            weaponDefs = new SpriteDef[weaponCount];
            // The first weapon is read with itself as base, and later ones with the first as base.
            // The loop counter i already starts at 1, so index 0 is not read twice.
            SpriteDef base = new SpriteDef();
            base.kind = 0;
            base.readFrom(reader, base);
            weaponDefs[0] = base;
            for (; i < weaponDefs.length; i++)
            {
                SpriteDef def = new SpriteDef();
                def.kind = (short) i;
                def.readFrom(reader, base);
                weaponDefs[i] = def;
            }
        }
        modifiers = PackedFloatArray.parse(reader);
    }

    /**
     * Changes the target and moves this tower's bit from the old target's targetedByMask to the
     * new one's. It does nothing for a tower without weapons or when the target is unchanged.
     */
    public final void setHost(final Unit2 target)
    {
        final Unit2 previous = this.target;
        if (previous == target)
        {
            return;
        }
        if (weapons == null)
        {
            return;
        }
        if (previous != null)
        {
            previous.setSheltered(this, false);
        }
        if (target != null)
        {
            target.setSheltered(this, true);
        }
        this.target = target;
    }

    /**
     * Damage pipeline: a zero amount is ignored. Other types reach the arena, each garrison unit
     * is hit, newest first, and this tower takes the amount as scaled by ModifierTable with
     * argument 8.
     */
    @Override
    public final void onUpdate(final float amount, final int type)
    {
        if (amount == 0.0F)
        {
            return;
        }
        if (type != 26)
        {
            arena.onUpdate(amount, type);
        }
        final com.android.billingclient.api.w_2 units = garrison;
        for (int i = units.a - 1; i >= 0; i--)
        {
            ((Unit) ((Object[]) units.b)[i]).onUpdate(amount, type);
        }
        updateTimers(ModifierTable.scaleByFlags(amount, type, 8));
        // Kind 6 also drains the arena turret's charge by the amount scaled with argument 4, never
        // below zero.
        if (kind == 6)
        {
            final Turret turret = arena.explosionEffect;
            turret.getClass();
            float drained = ModifierTable.scaleByFlags(amount, type, 4);
            turret.charge = Math.max(turret.charge - drained, 0.0F);
        }
    }

    public final void setSheltered(final Unit2 attacker, final boolean targeted)
    {
        // Skipped when the arena draws, so those towers keep no attacker bits and show no targeted
        // marker.
        if (arena.draws)
        {
            return;
        }
        final int bit = 1 << attacker.slotIndex;
        targetedByMask = (!targeted ? 0 : bit) | (targetedByMask &= ~bit);
    }

    @Override
    public final Arena getSprite()
    {
        return arena;
    }

    /**
     * Returns the first tower not already lightly burning, checking the left cell of the bottom
     * row, then the right cell, then the row above. Lower cells and other rows are not checked,
     * and preview mode returns null.
     */
    public final Unit2 findNeighbor()
    {
        final Arena arena = this.arena;
        if (arena.isPreviewMode)
        {
            return null;
        }
        final int cell = cellIndex;
        final int cellX = 0xffff & cell;
        final int cellY = cell >> 16;
        final Unit2 leftCell = arena.cellAt(cellX - 1, cellY);
        if (leftCell != null && !leftCell.isMoving())
        {
            return leftCell;
        }
        final Unit2 rightCell = this.arena.cellAt(widthTiles + cellX, cellY);
        if (rightCell != null && !rightCell.isMoving())
        {
            return rightCell;
        }
        for (int i = 0; i < widthTiles; i++)
        {
            final Unit2 aboveCell = this.arena.cellAt(cellX + i, cellY - heightTiles);
            if (aboveCell != null && !aboveCell.isMoving())
            {
                return aboveCell;
            }
        }
        return null;
    }

    @Override
    public final float getHeight()
    {
        // Health percent, reported as 0 whenever the tower is destroyed.
        float percent = health * 100.0F / maxHealth;
        return (flags & 0x20) != 0 ? 0.0F : percent;
    }

    /**
     * Starts an attack: it fixes the weapon and target, empties all charge, computes the hit
     * chance once, clears the weapon animation and fires the first step at once.
     */
    public final void startAttack()
    {
        attackState = 1;
        int i = 0;
        burstIndex = 0;
        activeWeapon = weapon;
        Unit2 target = this.target;
        attackTarget = target == null ? this : target;
        storedCharge = 0.0F;
        charge = 0.0F;
        for (int j = 0; j < weapons.length; j++)
        {
            this.weaponCharges[j] = 0.0F;
        }
        setFlags(2048, 0);
        if (this.kind == 15)
        {
            short side = this.side;
            com.android.billingclient.api.w_2 units = garrison;
            int size = units.a;
            int[] keys = BufferUtils.ensureIntBuffer(size);
            Unit[] candidates = Arena.projectileBuffer;
            int found = 0;
            for (int j = size - 1; j >= 0; j--)
            {
                Unit unit = (Unit) ((Object[]) units.b)[j];
                // Kind 15 picks up to two own-side idle garrison units, keyed 101 minus health
                // with counter 9999 forced to key 0. They lose their slots and target and enter
                // state 20.
                if (unit.side == side && unit.isNotActing())
                {
                    int key = 101 - (int) unit.getHeight();
                    if (unit.counter == 9999)
                    {
                        key = 0;
                    }
                    keys[found] = key;
                    candidates[found] = unit;
                    found++;
                }
            }
            com.android.billingclient.api.w_2 stunTargets = this.stunTargets;
            stunTargets.d();
            if (found > 0)
            {
                int[] order = BufferUtils.sorter.sortIndices(keys, found);
                int count = Math.min(found, 2);
                for (int j = 0; j < count; j++)
                {
                    stunTargets.a(candidates[order[j]]);
                }
            }
            int total = stunTargets.a;
            for (; i < total; i++)
            {
                Unit unit = (Unit) ((Object[]) stunTargets.b)[i];
                unit.releaseAllSlots();
                unit.target = null;
                unit.state = 20;
            }
        }
        hitChance = (int) (computeDamage(attackTarget, activeWeapon) * 65536.0F / 100.0F);
        weaponAnim.clear();
        stepAttack();
    }

    /**
     * Removes frost, never below zero. Reaching zero lets frostFx finish and marks the tower area
     * as still active only while burn remains.
     */
    public final void reduceFlash(final float amount)
    {
        final float current = frost;
        if (current == 0.0F)
        {
            return;
        }
        final float max = Math.max(current - amount, 0.0F);
        frost = max;
        if (max == 0.0F)
        {
            frostFx.relative = false;
            arena.markTowerArea(this, max > 0.0F || burn > 0.0F);
        }
    }

    /**
     * Sets burn and switches effects when half of maxBurn is crossed. With maxBurn 100, 30 to 60
     * starts the heavy effect, 60 to 40 starts the light one, 0 to 10 starts the light one, and
     * reaching 0 lets both finish.
     */
    public final void setAltitude(final float previous, final float updated)
    {
        if (previous == updated)
        {
            return;
        }
        burn = updated;
        // The tower area changes only when burn starts or stops.
        if (previous == 0.0F || updated == 0.0F)
        {
            arena.markTowerArea(this, frost > 0.0F || updated > 0.0F);
        }
        final float half = maxBurn / 2;
        ParticleEffect lightBurnFx = this.lightBurnFx;
        ParticleEffect heavyBurnFx = this.heavyBurnFx;
        if (updated == 0.0F)
        {
            heavyBurnFx.relative = false;
            lightBurnFx.relative = false;
        }
        else if (updated > half && previous <= half)
        {
            heavyBurnFx.relative = true;
            heavyBurnFx.visible = true;
            heavyBurnFx.start(0, 0);
            lightBurnFx.relative = false;
        }
        else if (updated <= half && (previous == 0.0F || previous > half))
        {
            lightBurnFx.relative = true;
            lightBurnFx.visible = true;
            lightBurnFx.start(0, 0);
            heavyBurnFx.relative = false;
        }
    }

    /**
     * The health bar measures health against maxHealth, or against maxRepair while destroyed,
     * using a different figure. It shows when not previewing and when forced on or the tower is
     * hurt.
     */
    public final void updateSelection()
    {
        final int destroyed = flags & 0x20;
        final float max = destroyed == 0 ? maxHealth : maxRepair;
        final int frame = destroyed == 0 ? 456 : 457;
        final ProgressBar healthBar = this.healthBar;
        healthBar.getClass();
        healthBar.sprite = Figure.figures[frame];
        healthBar.setProgress(health / max, alwaysShowBar);
        healthBar.visible = !arena.isPreviewMode && (alwaysShowBar || health < maxHealth);
    }

    /**
     * Rebuilds stats from the base values, then applies the type's curves and each upgrade's
     * curves for the current level, flags and buff count. Weapon stats reset to 1 for multipliers
     * and 0 for additions only when a weapon is set.
     */
    public final void recalcStats()
    {
        float costValue = cost;
        float[] stats = this.stats;
        int i = 0;
        stats[0] = costValue;
        stats[1] = supply;
        stats[8] = 0.0F;
        stats[9] = 0.0F;
        if (weapon != null)
        {
            stats[2] = 1.0F;
            stats[3] = 1.0F;
            stats[4] = 0.0F;
            stats[5] = 0.0F;
            stats[6] = 0.0F;
            stats[7] = 0.0F;
        }
        PackedFloatArray modifiers = this.modifiers;
        if (modifiers != null)
        {
            int bitCount = Integer.bitCount(buffMask);
            PackedFloatArray.applyCurves(stats, modifiers.values, 0, modifiers.count, level, flags, bitCount);
        }
        for (; i < upgradeCount; i++)
        {
            PackedFloatArray upgrade = upgrades[i].model;
            upgrade.getClass();
            int bitCount = Integer.bitCount(buffMask);
            PackedFloatArray.applyCurves(stats, upgrade.values, 0, upgrade.count, level, flags, bitCount);
        }
    }
}
