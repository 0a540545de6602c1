/*
 * Axis-aligned float rectangle that can be filled from a rectangle mapped through an affine
 * transform, plus a debug string.
 */
package geom;

public final class Box {
    public float bottom;
    public float left;
    public float right;
    public float top;

    /**
     * Maps the centre of the rectangle (f, f2)-(f3, f4) through the transform, then spreads the
     * absolute half-extents through the linear part. This gives the smallest box around all four
     * transformed corners. Example: 0,0,4,2 under a 90-degree rotation (m00=0, m01=-1, m10=1,
     * m11=0) gives left -2, top 0, right 0, bottom 4. Because of the absolute values, reversed
     * input edges still produce left <= right and top <= bottom.
     */
    public final void setToTransformedBounds(AffineTransform affineTransform, float f, float f2, float f3, float f4) {
        float f5 = affineTransform.m00;
        float f6 = affineTransform.m01;
        float f7 = affineTransform.m02;
        float f8 = affineTransform.m10;
        float f9 = affineTransform.m11;
        float f10 = affineTransform.m12;
        float f11 = (f + f3) / 2.0f;
        float f12 = (f2 + f4) / 2.0f;
        float f13 = (f3 - f) / 2.0f;
        float abs2 = (f4 - f2) / 2.0f;
        float f14 = (f6 * f12) + (f5 * f11) + f7;
        float f15 = (f9 * f12) + (f8 * f11) + f10;
        float abs3 = Math.abs(f13 * f5) + Math.abs(abs2 * f6);
        float abs4 = Math.abs(f13 * f8) + Math.abs(abs2 * f9);
        this.left = f14 - abs3;
        this.top = f15 - abs4;
        this.right = f14 + abs3;
        this.bottom = f15 + abs4;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("<Box ");
        sb.append(this.left);
        sb.append(",");
        sb.append(this.top);
        sb.append(",");
        sb.append(this.right);
        sb.append(",");
        sb.append(this.bottom);
        sb.append(">");
        return sb.toString();
    }
}
