/*
 * Mutable two-component float vector with a shared ZERO instance, in-place normalization and
 * value-based equality and hashing.
 */
package geom;

public final class Vector2 {
    public static final Vector2 ZERO;

    static {
        Vector2 v = new Vector2();
        v.x = 0.0f;
        v.y = 0.0f;
        ZERO = v;
    }

    public float x;
    public float y;


    public final void normalize() {
        float scale;
        float x = this.x;
        float y = this.y;
        float length = (float) Math.sqrt((y * y) + (x * x));
        // Lengths below 1e-6 scale to zero rather than dividing by a tiny value, so such vectors
        // become (0,0), while (3,4) has length 5, scale 0.2 and becomes (0.6,0.8).
        if (length < 1.0E-6f) {
            scale = 0.0f;
        } else {
            scale = 1.0f / length;
        }
        this.x = x * scale;
        this.y *= scale;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Only an exact Vector2 compares equal, and components are compared with float ==.
        if (obj != null && obj.getClass() == Vector2.class) {
            Vector2 vector2 = (Vector2) obj;
            if (this == vector2
            ) {
                return true;
            }
            if (this.x == vector2.x && this.y == vector2.y) {
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // XOR of the bit patterns makes (a,b) and (b,a) hash alike.
        return Float.floatToIntBits(this.x) ^ Float.floatToIntBits(this.y);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "(x=" + this.x + ", y=" + this.y + ")";
    }
}
