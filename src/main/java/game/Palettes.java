/*
 * Shared constant tables: packed color ints, short integer sequences, and two 3x3 color-mixing
 * matrices stored row by row.
 */
package game;

public interface Palettes {
    int[] colorPalette   = new int[]{-4796743, -18300, -7511, -663656};
    /**
     * Each row holds the well-known luma weights 0.299, 0.587 and 0.114, so all three channels get
     * the same gray; sepiaWeights follows the common sepia matrix.
     */
    float[] grayscaleWeights = new float[]{0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f};
    float[] sepiaWeights     = new float[]{0.393f, 0.769f, 0.189f, 0.349f, 0.686f, 0.168f, 0.272f, 0.534f, 0.131f};
    int[] tintPalette    = new int[]{-4144960, -1, -2293760, -10158236, -16711681, -13264, -40939, -65536, -40864};
    int[] shadePalette   = new int[]{-1, -11877285, -13785857, -22463, -1};
    int[] fadeDurations  = new int[]{60, 24, 8, 8, 0};
    int[] highlightColors = new int[]{-15276, -3462857, -6269645};
    int[] delays         = new int[]{30, 0, 0};
    int[] decayLevels    = new int[]{20, 15, 10, 5, 2, 1};
    int[] pauseDurations = new int[]{30, 25, 0};
    int[] accentColors   = new int[]{-1, -13264, -40939, -65536};
    int[] distances      = new int[]{70, 140, 200, 260};
}
