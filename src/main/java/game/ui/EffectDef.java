/*
 * Bundles up to four optional effect parts (a sound, a curve applied to one board, a projectile
 * spray and a burst sprite), and each part is skipped while its id is -1. readFields fills the ids
 * from a stream, setParticles and setSprites set counts and speeds, copyFrom duplicates a
 * definition, and the static play fires every part that is set at a point.
 */
package game.ui;

import game.RenderUtils;
import geom.PiecewiseCurve;
import mojo.DataReader;
import mojo.PoolableObject;

public final class EffectDef {
    /**
     * An id of -1 marks a part as absent, and play tests each of the four ids against -1 on its
     * own.
     */
    public short effectId = -1;
    public short particleId = -1;
    public short spriteId = -1;
    public short soundId = -1;
    public short particleCount = 1;
    public short particleSpeed = 34;
    public short spriteCount;
    public short spriteSpeed = 48;

    public final void copyFrom(EffectDef src) {
        this.soundId = src.soundId;
        this.effectId = src.effectId;
        this.particleId = src.particleId;
        this.spriteId = src.spriteId;
        this.particleCount = src.particleCount;
        this.particleSpeed = src.particleSpeed;
        this.spriteCount = src.spriteCount;
        this.spriteSpeed = src.spriteSpeed;
    }

    public static void play(EffectDef def, float x, float y, float z) {
        if (def == null) {
            return;
        }
        if (def.soundId != -1) {
            GameScreen.setProgressBar(x, def.soundId);
        }
        if (def.effectId != -1) {
            // Points with x below 1100 use the left board and all other points use the right
            // board.
            Arena board = x < 1100.0F ? GameScreen.leftBoard : GameScreen.rightBoard;
            PiecewiseCurve curve = (PiecewiseCurve) PoolableObject.pool[def.effectId];
            // The curve's lastKnot is turned into ticks, so markerX and markerY span from
            // CollisionSpace.now to the moment the curve ends.
            int duration = RenderUtils.framesToTicks(curve.lastKnot);
            board.curve = curve;
            board.markerX = CollisionSpace.now;
            board.markerY = CollisionSpace.now + duration;
        }
        if (def.particleId != -1) {
            ProjectileSprite.create(def.particleId, x, y, z, def.particleSpeed, def.particleCount);
        }
        if (def.spriteId != -1) {
            BurstEffect burst = BurstEffect.create(def.spriteId, x, y, z, def.spriteSpeed, def.spriteCount, 1);
            GameScreen.current.insert(burst);
        }
    }

    public final void readFields(DataReader in) {
        // The five flag bits are shifted up by one, so bits 1 to 5 map to the fields in order. For
        // example, readBits returning 0b00101 gives 0b01010, which reads soundId and particleId
        // and leaves the other ids unchanged.
        int flags = in.readBits(5) << 1;
        if ((flags >> 1 & 1) != 0) {
            this.soundId = (short) in.readShort();
        }
        if ((flags >> 2 & 1) != 0) {
            this.effectId = (short) in.readShort();
        }
        if ((flags >> 3 & 1) != 0) {
            this.particleId = (short) in.readShort();
        }
        if ((flags >> 4 & 1) != 0) {
            this.spriteId = (short) in.readShort();
        }
        if ((flags >> 5 & 1) != 0) {
            // Flag bit 5 reads one byte that is not stored, so the reads that follow stay in step
            // with the stream.
            in.readByte();
        }
    }

    /**
     * Counts and speeds are never read by readFields. They keep their defaults (particles count 1
     * and speed 34, sprites count 0 and speed 48) unless they are set here.
     */
    public final void setParticles(int speed, int count) {
        this.particleSpeed = (short) speed;
        this.particleCount = (short) count;
    }

    public final void setSprites(int speed, int count) {
        this.spriteSpeed = (short) speed;
        this.spriteCount = (short) count;
    }
}
