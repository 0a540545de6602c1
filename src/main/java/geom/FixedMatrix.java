package geom;

/** 4x4 matrix in 16.16 fixed point, named mRowCol (CarouselScreen's projection). */
public final class FixedMatrix {
    public int m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;
}
