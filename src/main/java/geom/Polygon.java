/*
 * Polygon data plus an even-odd test for whether a point lies inside a run of vertices.
 */
package geom;

import mojo.Base;

public final class Polygon extends Base {
    public int count;
    public int[] counts;
    public float[] vertices;

    /**
     * Casts a ray rightward from (f, f2) and counts crossings with the edges between consecutive
     * vertices of the i2 points starting at index i; an odd count means inside. Fewer than three
     * points return false. Each edge includes its lower y endpoint only, so a vertex on the ray
     * counts once.
     */
    public static boolean containsPoint(float[] fArr, int i, int i2, float f, float f2) {
        if (i2 <= 2) {
            return false;
        }
        int i3 = 0;
        float f3 = fArr[i];
        float f4 = fArr[i + 1];
        int i4 = i + 2;
        int i5 = 1;
        while (i5 < i2) {
            float f5 = fArr[i4];
            i4++;
            float f6 = fArr[i4];
            i4++;
            boolean z = false;
            boolean z2 = f4 <= f2 && f6 > f2;
            if (f4 > f2 && f6 <= f2) {
                z = true;
            }
            if ((z2 | z) && f < ((f5 - f3) * ((f2 - f4) / (f6 - f4))) + f3) {
                i3++;
            }
            i5++;
            f4 = f6;
            f3 = f5;
        }
        return (i3 & 1) != 0;
    }
}
