/*
 * Describes spawn entries as a doubly linked chain headed by the group readDatum builds, with
 * every member's parent pointing at that head. readDatum reads the head and its children, storing
 * flags2 and delay XORed with a random per-chain seed, and spawnCount removes the mask again.
 * matches, countAll and spawnCount check and count against SearchState values. spawn copies the
 * pooled unit prototype and configures it from the selected level record.
 */
package game.ui;

import app.levels.SpriteAnimator;
import mojo.DataReader;
import mojo.PoolableObject;
import app.runtime.RuntimeBase;

public final class SpawnGroup extends ListItem {
    public boolean flagB;
    public boolean flagA;
    public int seed;
    public int delay;
    /**
     * next and prev form the chain in read order; the head's prev is null and parent always points
     * to the head.
     */
    public SpawnGroup next, prev, parent;
    public short typeId2;
    public int flags2;    //masked with seed
    public short index2;
    public short count;

    /**
     * Copies the pool prototype at typeId2 and configures it from the level record. maxHealth
     * comes from width and maxRepair is half of it; cost and supply are the base values plus
     * height and depth.
     */
    public final Unit2 spawn() {
        short idx = typeId2;
        PoolableObject c = PoolableObject.pool[idx];
        idx = index2;
        Unit2 u = (Unit2)c.copyObject();
        u.level = idx;
        u.facing = 1;
        // u.level keeps the unclamped index and only the record lookup is clamped: index2 5 with 3
        // levels reads record 2.
        idx = (short)java.lang.Math.min(idx, u.levels.length - 1);
        TextRecord r = u.levels[idx];
        u.name = r.name;
        u.title = r.label;
        u.maxRepair = (u.maxHealth = r.width) / 2.0F;
        u.cost = (short)(u.baseCost + r.height);
        u.supply = (short)(u.baseEnergy + r.depth);
        // Animation ids are cleared before the sequences start on the copied unit.
        u.bodyAnim.id = -1;
        u.overlayAnim.id = -1;
        u.weaponAnim.id = -1;
        u.flags = 1353;
        u.bodyAnim.playSequenceFor(u.findMatchingValue(u.baseAnimations), 1);
        if (u.overlayAnimations != null)
        u.overlayAnim.playSequenceFor(u.findMatchingValue(u.overlayAnimations), 1);
        u.groundAnim.playSequence(u.groundSequence);

        idx = r.ratio;
        // The badge shows only for a positive ratio, which is also the sequence it selects.
        boolean bool = idx > 0;
        SpriteAnimator o = u.badgeAnim;
        o.visible = bool;
        if (idx > 0) {
            o.selectSequence((int)idx);
        }

        // The preview's stats come from its own modifiers.
        u.recalcStats();
        u.resetOrders();

        return u;
    }

    /**
     * Starts at the chain head, not at this group, so any member returns the same sum of 6-bit
     * fields read at each group's stateBits.
     */
    public final int countAll(SearchState ui) {
        int n = 0;
        SpawnGroup it = this.parent;
        while (it != null) {
            int arg = RuntimeBase.readBitField(ui.bitsBase, 6, it.stateBits);
            n += arg;
            it = it.next;
        }
        return n;
    }

    public final boolean matches(SearchState ui) {
        int e = ui.stackIndex;
        e = RuntimeBase.readBit(e);
        int arg = ui.flagIndex;
        arg = RuntimeBase.readBit(arg);
        // source index is above threshold?
        boolean matches = e >= typeId;
        // The value must be at least typeId and contain every bit of flags: flags 0b0110 passes
        // against 0b0111 and fails against 0b0100.
        if (matches) {
            short f = flags;
            // check for mismatches in bits set
            if ((arg & f) != f) {
                matches = false;
            }
        }
        return matches;
    }

    public final int spawnCount(SearchState ui) {
        int e = ui.stackIndex;
        e = RuntimeBase.readBit(e);
        SpawnGroup first = this.parent;
        // Counts the steps from the head's threshold, capped by the head's unmasked flags2. A
        // value of 5 against typeId 3 gives 3, and a cap of 2 reduces it to 2.
        e = e - first.typeId + 1;
        return Math.min(e, first.seed ^ first.flags2);
    }

    public final void readDatum(DataReader in) {
        // The seed is new on each read, so masked fields must always be XORed with it again before
        // use.
        this.seed = RuntimeBase.nextRandom();
        // global id
        this.index = (short)in.readShort();
        this.typeId2 = (short)in.readShort();
        // always masked
        this.flags2 = in.readByte() ^ this.seed;

        this.delay = in.readShort() ^ this.seed;
        // Net shift left by one: input bit 0 lands in bit 1 and gates typeId.
        int bits = in.readBits(1);
        bits <<= 1;
        bits <<= 1;
        bits >>= 1;
        if (((bits >> 1) & 1) != 0) {
            this.typeId = (short)in.readByte();
        }
        this.flags = (short)in.readBitMask();
        // The head is its own parent, so head-based walks work from any member.
        this.parent = this;

        SpawnGroup g;
        prev = null;
        // Number of child groups that follow, each read in turn below.
        this.count = (short)in.readShort();
        SpawnGroup last = this;
        int n = (int)this.count;
        for (int i = 0; i < n; i++) {
            //alloc a new group
            g = new SpawnGroup();
            // Child ids continue after the head's. Children share the head's seed, so their
            // inherited masked flags2 decodes the same way.
            g.index = index + i + 1;
            g.seed = seed;
            g.parent = this;

            // default copy params if no new ones
            g.typeId2 = typeId2;
            g.flags2 = flags2;
            g.index2 = (short)(i + 1);
            g.flagB = flagB;
            g.flags = flags;

            // Three bits, shifted to bits 1 to 3, gate typeId2, index2 and typeId. delay is always
            // read between index2 and typeId.
            bits = in.readBits(3);
            bits <<= 1;
            bits <<= 1;
            bits >>= 1;

            if (((bits >> 1) & 1) != 0) {
                g.typeId2 = (short)in.readShort();
            }
            if (((bits >> 2) & 1) != 0) {
                g.index2 = (short)in.readByte();
            }
            g.delay = in.readShort() ^ g.seed;
            if (((bits >> 3) & 1) != 0) {
                g.typeId = (short)in.readByte();
            }
            int arg = in.readBitMask();
            // OR only adds bits to the flags inherited from the head.
            g.flags |= (short)arg;
            // append to linked list
            g.prev = last;
            last.next = g;
            last = g;
        }
    }

    @Override
    public final String getName(){
        short idx = typeId2;
        PoolableObject c = PoolableObject.pool[idx];
        Unit2 u = (Unit2)c;
        idx = index2;
        // Clamped the same way as in spawn, so an index past the last level names the last record.
        idx = (short)java.lang.Math.min((int)idx, u.levels.length - 1);
        return u.levels[(int)idx].name;
    }
}
