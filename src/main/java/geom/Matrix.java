/*
 * 4x4 float matrix with fields named m<row><column>. Field defaults and setIdentity give the
 * identity, and translation lives in m03, m13 and m23. scale rebuilds this from the shared
 * CarouselScreen.tempMatrix, while translate, setRotation and setIdentity work on this matrix
 * alone. equals, hashCode and toString cover all sixteen entries.
 */
package geom;

import app.screen.CarouselScreen;

public final class Matrix {
    public static final Matrix IDENTITY = new Matrix();
    public float m00 = 1.0f;
    public float m01;
    public float m02;
    public float m03;
    public float m10;
    public float m11 = 1.0f;
    public float m12;
    public float m13;
    public float m20;
    public float m21;
    public float m22 = 1.0f;
    public float m23;
    public float m30;
    public float m31;
    public float m32;
    public float m33 = 1.0f;

    /**
     * Overwrites all sixteen entries with tempMatrix, multiplying its first three columns by f, f2
     * and f3 and copying column 3 unchanged. The earlier contents of this are ignored. Each entry
     * is read just before the same entry is written, so this may be tempMatrix itself. Example:
     * with tempMatrix as identity, scale(2, 3, 4) leaves a diagonal of 2, 3, 4, 1.
     */
    public final void scale(float f, float f2, float f3) {
        Matrix matrix = CarouselScreen.tempMatrix;
        this.m00 = matrix.m00 * f;
        this.m01 = matrix.m01 * f2;
        this.m02 = matrix.m02 * f3;
        this.m03 = matrix.m03;
        this.m10 = matrix.m10 * f;
        this.m11 = matrix.m11 * f2;
        this.m12 = matrix.m12 * f3;
        this.m13 = matrix.m13;
        this.m20 = matrix.m20 * f;
        this.m21 = matrix.m21 * f2;
        this.m22 = matrix.m22 * f3;
        this.m23 = matrix.m23;
        this.m30 = matrix.m30 * f;
        this.m31 = matrix.m31 * f2;
        this.m32 = matrix.m32 * f3;
        this.m33 = matrix.m33;
    }

    /**
     * Multiplies this on the right by a translation of (f, f2, 0). Column 0 times f plus column 1
     * times f2 is added to column 3 in rows 0 to 2, and row 3 is left alone. Example: from
     * identity with m00 set to 2, translate(3, 4) gives m03=6 and m13=4. The column-2 term is
     * always multiplied by zero.
     */
    public final void translate(float f, float f2) {
        this.m03 += (this.m00 * f) + (this.m01 * f2) + (this.m02 * 0.0f);
        this.m13 += (this.m10 * f) + (this.m11 * f2) + (this.m12 * 0.0f);
        this.m23 += (this.m20 * f) + (this.m21 * f2) + (this.m22 * 0.0f);
    }

    /**
     * Resets every entry, including the translation column and the bottom row, unlike setRotation.
     */
    public final void setIdentity() {
        this.m00 = 1.0f;
        this.m01 = 0.0f;
        this.m02 = 0.0f;
        this.m03 = 0.0f;
        this.m10 = 0.0f;
        this.m11 = 1.0f;
        this.m12 = 0.0f;
        this.m13 = 0.0f;
        this.m20 = 0.0f;
        this.m21 = 0.0f;
        this.m22 = 1.0f;
        this.m23 = 0.0f;
        this.m30 = 0.0f;
        this.m31 = 0.0f;
        this.m32 = 0.0f;
        this.m33 = 1.0f;
    }

    /**
     * Writes a rotation by f radians about the y axis into the upper-left 3x3 block only. Column 3
     * and row 3 keep their values, so an existing translation survives. Example: f=0 gives the
     * identity block; for f of half pi, column 0 becomes about (0, 0, -1).
     */
    public final void setRotation(float f) {
        float cos = (float) Math.cos(f);
        float sin = (float) Math.sin(f);
        this.m00 = cos;
        this.m01 = 0.0f;
        this.m02 = sin;
        this.m10 = 0.0f;
        this.m11 = 1.0f;
        this.m12 = 0.0f;
        this.m20 = -sin;
        this.m21 = 0.0f;
        this.m22 = cos;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Matrix)) {
            return false;
        }
        Matrix matrix = (Matrix) obj;
        return this.m00 == matrix.m00 && this.m01 == matrix.m01 && this.m02 == matrix.m02 && this.m03 == matrix.m03 && this.m10 == matrix.m10 && this.m11 == matrix.m11 && this.m12 == matrix.m12 && this.m13 == matrix.m13 && this.m20 == matrix.m20 && this.m21 == matrix.m21 && this.m22 == matrix.m22 && this.m23 == matrix.m23 && this.m30 == matrix.m30 && this.m31 == matrix.m31 && this.m32 == matrix.m32 && this.m33 == matrix.m33;
    }

    @Override
    public final int hashCode() {
        // Each entry's Float.floatToIntBits pattern is widened to long and folded back to an int,
        // and the results are combined with XOR.
        long floatToIntBits = (long) Float.floatToIntBits(this.m00);
        long floatToIntBits2 = (long) Float.floatToIntBits(this.m01);
        long floatToIntBits3 = (long) Float.floatToIntBits(this.m02);
        long floatToIntBits4 = (long) Float.floatToIntBits(this.m03);
        long floatToIntBits5 = (long) Float.floatToIntBits(this.m10);
        long floatToIntBits6 = (long) Float.floatToIntBits(this.m11);
        long floatToIntBits7 = (long) Float.floatToIntBits(this.m12);
        long floatToIntBits8 = (long) Float.floatToIntBits(this.m13);
        long floatToIntBits9 = (long) Float.floatToIntBits(this.m20);
        long floatToIntBits10 = (long) Float.floatToIntBits(this.m21);
        long floatToIntBits11 = (long) Float.floatToIntBits(this.m22);
        long floatToIntBits12 = (long) Float.floatToIntBits(this.m23);
        long floatToIntBits13 = (long) Float.floatToIntBits(this.m30);
        long floatToIntBits14 = (long) Float.floatToIntBits(this.m31);
        long floatToIntBits15 = (long) Float.floatToIntBits(this.m32);
        long floatToIntBits16 = (long) Float.floatToIntBits(this.m33);
        return ((int) (floatToIntBits16 ^ (floatToIntBits16 >> 32))) ^ (((int) (floatToIntBits ^ (floatToIntBits >> 32))) ^ ((int) (floatToIntBits2 ^ (floatToIntBits2 >> 32))) ^ ((int) (floatToIntBits3 ^ (floatToIntBits3 >> 32))) ^ ((int) (floatToIntBits4 ^ (floatToIntBits4 >> 32))) ^ ((int) (floatToIntBits5 ^ (floatToIntBits5 >> 32))) ^ ((int) (floatToIntBits6 ^ (floatToIntBits6 >> 32))) ^ ((int) (floatToIntBits7 ^ (floatToIntBits7 >> 32))) ^ ((int) (floatToIntBits8 ^ (floatToIntBits8 >> 32))) ^ ((int) (floatToIntBits9 ^ (floatToIntBits9 >> 32))) ^ ((int) (floatToIntBits10 ^ (floatToIntBits10 >> 32))) ^ ((int) (floatToIntBits11 ^ (floatToIntBits11 >> 32))) ^ ((int) (floatToIntBits12 ^ (floatToIntBits12 >> 32))) ^ ((int) (floatToIntBits13 ^ (floatToIntBits13 >> 32))) ^ ((int) (floatToIntBits14 ^ (floatToIntBits14 >> 32))) ^ ((int) (floatToIntBits15 ^ (floatToIntBits15 >> 32))));
    }

    @Override
    public final String toString() {
        // Prints one bracketed row per line with tab-separated entries, rows 0 to 3, then a
        // closing bracket line.
        StringBuilder sb = new StringBuilder("[\n[");
        sb.append(this.m00);
        sb.append("\t");
        sb.append(this.m01);
        sb.append("\t");
        sb.append(this.m02);
        sb.append("\t");
        sb.append(this.m03);
        sb.append("]\n[");
        sb.append(this.m10);
        sb.append("\t");
        sb.append(this.m11);
        sb.append("\t");
        sb.append(this.m12);
        sb.append("\t");
        sb.append(this.m13);
        sb.append("]\n[");
        sb.append(this.m20);
        sb.append("\t");
        sb.append(this.m21);
        sb.append("\t");
        sb.append(this.m22);
        sb.append("\t");
        sb.append(this.m23);
        sb.append("]\n[");
        sb.append(this.m30);
        sb.append("\t");
        sb.append(this.m31);
        sb.append("\t");
        sb.append(this.m32);
        sb.append("\t");
        sb.append(this.m33);
        sb.append("]\n]\n");
        return sb.toString();
    }
}
