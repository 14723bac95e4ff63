/*
 * Holds reusable scratch arrays and a buffer size, and applies a 3x3 maximum filter to a float
 * image in two separable passes. dilate uses only rowMax from the scratch arrays: it first takes
 * each pixel's maximum with its left and right neighbours, then the maximum of that result with
 * the rows above and below.
 */
package app.imaging;

public final class DilationBuffers {
    public float[] bufferA = new float[0];
    public float[] bufferB = new float[0];
    public float[] bufferC = new float[0];
    public float[] bufferD = new float[0];
    public float[] bufferE = new float[0];
    public float[] bufferF = new float[0];
    public float[] bufferG = new float[0];
    public float[] bufferH = new float[0];
    public float[] bufferI = new float[0];
    public float[] rowMax = new float[0];
    public boolean[] maskFlags = new boolean[0];
    public int[] labels = new int[0];
    public boolean[] visited = new boolean[0];
    public int bufWidth;
    public int bufHeight;

    /**
     * rowMax starts empty, so it must already hold at least width*height elements before this is
     * called. All of src is read into rowMax before dst is written, so dst may be the same array
     * as src.
     */
    public final void dilate(float[] src, float[] dst, int width, int height) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                float value = src[row + x];
                // Neighbours past the left or right edge are skipped rather than padded. Example:
                // the row [1, 5, 2] becomes [5, 5, 5].
                if (x > 0) {
                    float left = src[row + x - 1];
                    if (left > value) {
                        value = left;
                    }
                }
                if (x + 1 < width) {
                    float right = src[row + x + 1];
                    if (right > value) {
                        value = right;
                    }
                }
                this.rowMax[row + x] = value;
            }
        }
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // At the top and bottom edges the missing row is replaced by the current row, which
            // leaves the value unchanged.
            int rowUp = y > 0 ? (y - 1) * width : row;
            int rowDown = y + 1 < height ? (y + 1) * width : row;
            for (int x = 0; x < width; x++) {
                float value = this.rowMax[row + x];
                float up = this.rowMax[rowUp + x];
                if (up > value) {
                    value = up;
                }
                float down = this.rowMax[rowDown + x];
                if (down > value) {
                    value = down;
                }
                dst[row + x] = value;
            }
        }
    }
}
