/*
 * Builds a sprite definition from a data stream as a set of overrides on a base definition: every
 * inherited field is copied first, and then an 11-bit mask chooses which of them the stream
 * replaces. After the scalar fields, the stream holds, in this order, the attack points, two
 * optional short-pair arrays, an optional effect, and a list of child definitions that are read
 * recursively with this definition as their base.
 */
package game.ui;

import game.RenderUtils;
import mojo.Base;
import mojo.DataReader;

// Sprite definition read from a data stream on top of a base definition.
public final class SpriteDef extends Base {
    // Source render flags and display fields.
    public short flags = 0;
    public String name;
    public short frameCount;
    public short startFrame;
    public short speed;

    public short weight = 1;
    public short scale;
    public short damage;
    public short power;
    public short strength = 100;

    public short range;
    public short timeout;
    public float arc = 360.0F;
    public int limit = Integer.MAX_VALUE;

    // Attack point payloads.
    public short pointCount;
    public short[] pointsA;
    public short[] pointsB;

    // Optional effect and child sprite definitions.
    public EffectDef track;
    public short kind;
    public short[] frames;
    public SpriteDef[] children;

    /**
     * Children and kind are not copied from the base, so each definition gets only the children it
     * reads itself.
     */
    public final void readFrom(DataReader s, SpriteDef includePath) {
        flags = includePath.flags;
        name = includePath.name;
        frameCount = includePath.frameCount;
        startFrame = includePath.startFrame;
        speed = includePath.speed;
        weight = includePath.weight;
        scale = includePath.scale;
        damage = includePath.damage;
        power = includePath.power;
        strength = includePath.strength;
        range = includePath.range;
        timeout = includePath.timeout;
        arc = includePath.arc;
        limit = includePath.limit;
        pointCount = includePath.pointCount;
        pointsA = includePath.pointsA;
        pointsB = includePath.pointsB;
        track = includePath.track;
        frames = includePath.frames;

        // The shift by one moves the first stream bit to bit 1, so bits 1 to 11 of mask gate the
        // eleven optional groups in the order they are read.
        int mask = s.readBits(11) << 1;

        // Read the optional override channels encoded in mask.
        if ((mask >> 1 & 1) != 0) {
            flags = (short) s.readByte();
        }
        if ((mask >> 2 & 1) != 0) {
            name = NLS(s.readString());
            frameCount = (short) s.readShort();
            startFrame = (short) s.readShort();
        }
        if ((mask >> 3 & 1) != 0) {
            speed = (short) s.readShort();
        }
        if ((mask >> 4 & 1) != 0) {
            weight = (short) s.readShort();
        }
        if ((mask >> 5 & 1) != 0) {
            scale = (short) s.readShort();
        }
        if ((mask >> 6 & 1) != 0) {
            damage = (short) s.readShort();
        }
        if ((mask >> 7 & 1) != 0) {
            strength = (short) s.readByte();
        }
        if ((mask >> 8 & 1) != 0) {
            range = (short) s.readByte();
        }
        if ((mask >> 9 & 1) != 0) {
            timeout = (short) s.readByte();
        }
        if ((mask >> 10 & 1) != 0) {
            // The stored float is multiplied by 900.
            this.arc = s.readFloat() * 30.0F * 30.0F;
        }
        if ((mask >> 11 & 1) != 0) {
            this.limit = s.readByte() * 7920;
        }

        // Recomputed every time, even when neither input was overridden. The cast keeps only the
        // low 16 bits of the product.
        power = (short) (damage * scale);

        // Each attack point is stored as six shorts.
        int rawCount = s.readShort();
        // A count of zero or less keeps the inherited point arrays.
        if (rawCount > 0) {
            short pointCount = (short) rawCount;
            this.pointCount = pointCount;
            pointsA = new short[pointCount * 6];

            // Each point takes two bits. Tracing the shifts, point n reads value1 when stream bit
            // 2n is set and value2 when bit 2n + 1 is set.
            int k = s.readBits(pointCount * 2) << 1;

            for (int n = 0, idx = 0; n < this.pointCount; n++, idx += 6) {
                int x1 = s.readShort();
                int frames1 = RenderUtils.framesToTicksAlt(s.readByte());
                int x2 = s.readShort();
                int y2 = s.readShort();

                // Two flag bits per point select the optional scaled components.
                float value1 = (k >> 1 & 1) != 0 ? -s.readFloat() : 0.0F;
                k >>= 2;
                float value2 = (k & 1) != 0 ? s.readFloat() : 0.0F;

                // Layout of each six-short record: x1, converted frames, value2 × 256, value1 ×
                // 256, x2, y2.
                pointsA[idx] = (short) x1;
                pointsA[idx + 1] = (short) frames1;
                pointsA[idx + 2] = (short) (value2 * 256);
                pointsA[idx + 4] = (short) x2;
                pointsA[idx + 5] = (short) y2;
                pointsA[idx + 3] = (short) (value1 * 256);
            }
        }
        // The local name hides the field; only a non-null result replaces the inherited pointsB.
        short[] pointsA = Unit2.readShortPairs(s);
        if (pointsA != null) {
            pointsB = pointsA;
        }

        // Optional effect definition.
        if (s.readBit()) {
            track = new EffectDef();
            track.readFields(s);
            track.setParticles(2, 20);
            track.setSprites(16, 0);
        }

        short[] frames = Unit2.readShortPairs(s);
        if (frames != null) {
            this.frames = frames;
        }

        // Recursively load attached child sprite definitions.
        int childCount = s.readShort();
        if (childCount > 0) {
            children = new SpriteDef[childCount];

            // Each child reads from the same stream right after its parent, depth-first, and it
            // inherits this definition's already overridden values along with its kind.
            for (int k = 0; k < children.length; k++) {
                SpriteDef def = new SpriteDef();
                def.kind = kind;
                def.readFrom(s, this);
                children[k] = def;
            }
        }
    }
}
