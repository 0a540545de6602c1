/*
 * Mutable four-component float vector with exact component comparison. matches tests against loose
 * values without building another vector, and equals applies the same test to another Vector4.
 */
package geom;

public final class Vector4 {
    public float w;
    public float x;
    public float y;
    public float z;

    public final boolean matches(float x, float y, float z, float w) {
        return this.x == x && this.y == y && this.z == z && this.w == w;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj != null && obj.getClass() == Vector4.class) {
            Vector4 vector4 = (Vector4) obj;
            if (this == vector4) {
                return true;
            }
            if ((
                    this.x == vector4.x
            ) && this.y == vector4.y && this.z == vector4.z && this.w == vector4.w) {
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // XOR ignores component order, so any permutation of the same four values hashes alike.
        return Float.floatToIntBits(this.w) ^ (Float.floatToIntBits(this.z) ^ (Float.floatToIntBits(this.y) ^ Float.floatToIntBits(this.x)));
    }

    @Override // java.lang.Object
    public final String toString() {
        return "(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ", w=" + this.w + ")";
    }
}
