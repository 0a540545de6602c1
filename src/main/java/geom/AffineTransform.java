package geom;

import mojo.Base;

/**
 * 2D affine transform stored as the top two rows of a 3x3 matrix, with m02 and m12 as the
 * translation. The field defaults form the identity. multiply composes two transforms into this
 * one. setScale and setScaleRotation overwrite only the 2x2 linear part and keep the translation.
 */
public final class AffineTransform extends Base {
    public static final AffineTransform IDENTITY = new AffineTransform();
    public float m00 = 1.0f;
    public float m01;
    public float m02;
    public float m10;
    public float m11 = 1.0f;
    public float m12;

    /**
     * Sets this to first times second, so a point is mapped by second and then by first. Every
     * input entry is read before any field of this is written, so this may be passed as either
     * argument. Example: first translating by (5,0) and second scaling by 2 gives m00=2 and m02=5.
     */
    public final void multiply(AffineTransform affineTransform, AffineTransform affineTransform2) {
        float f = affineTransform.m00;
        float f2 = affineTransform.m01;
        float f3 = affineTransform.m10;
        float f4 = affineTransform.m11;
        float f5 = affineTransform2.m00;
        float f6 = affineTransform2.m01;
        float f7 = affineTransform2.m02;
        float f8 = affineTransform2.m10;
        float f9 = affineTransform2.m11;
        float f10 = affineTransform2.m12;
        float f11 = (f2 * f10) + (f * f7) + affineTransform.m02;
        float f12 = (f4 * f10) + (f3 * f7) + affineTransform.m12;
        this.m00 = (f * f5) + (f2 * f8);
        this.m01 = (f * f6) + (f2 * f9);
        this.m02 = f11;
        this.m10 = (f3 * f5) + (f8 * f4);
        this.m11 = (f3 * f6) + (f4 * f9);
        this.m12 = f12;
    }

    /**
     * m02 and m12 are left as they were.
     */
    public final void setScale(float f, float f2) {
        this.m00 = f;
        this.m01 = 0.0f;
        this.m10 = 0.0f;
        this.m11 = f2;
    }

    /**
     * With f3 and f4 as the cosine and sine of an angle, this yields rotation times scale(f, f2).
     * For f=2, f2=3, f3=0, f4=1 it sets m00=0, m01=-3, m10=2, m11=0. Translation is untouched.
     */
    public final void setScaleRotation(float f, float f2, float f3, float f4) {
        this.m00 = f3 * f;
        this.m01 = (-f4) * f2;
        this.m10 = f * f4;
        this.m11 = f2 * f3;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AffineTransform)) {
            return false;
        }
        AffineTransform affineTransform = (AffineTransform) obj;
        return affineTransform != null && this.m00 == affineTransform.m00 && this.m01 == affineTransform.m01 && this.m02 == affineTransform.m02 && this.m10 == affineTransform.m10 && this.m11 == affineTransform.m11 && this.m12 == affineTransform.m12;
    }

    @Override
    public final int hashCode() {
        // Combines Float.floatToIntBits patterns with XOR. equals, by contrast, compares the
        // floats with ==.
        long floatToIntBits = (long) Float.floatToIntBits(this.m00);
        long floatToIntBits2 = (long) Float.floatToIntBits(this.m01);
        long floatToIntBits3 = (long) Float.floatToIntBits(this.m02);
        long floatToIntBits4 = (long) Float.floatToIntBits(this.m10);
        long floatToIntBits5 = (long) Float.floatToIntBits(this.m11);
        long floatToIntBits6 = (long) Float.floatToIntBits(this.m12);
        return ((int) (floatToIntBits6 ^ (floatToIntBits6 >> 32))) ^ (((int) (floatToIntBits ^ (floatToIntBits >> 32))) ^ ((int) (floatToIntBits2 ^ (floatToIntBits2 >> 32))) ^ ((int) (floatToIntBits3 ^ (floatToIntBits3 >> 32))) ^ ((int) (floatToIntBits3 ^ (floatToIntBits3 >> 32))) ^ ((int) (floatToIntBits4 ^ (floatToIntBits4 >> 32))) ^ ((int) (floatToIntBits5 ^ (floatToIntBits5 >> 32))));
    }
}
