/*
 * Holder for four arrays: red, green and blue int channels and float weights. They are stored by
 * reference, so the holder and its creator share the same buffers.
 */
package app.convert;

public final class ScanBuffers {
    public final int[] redBuffer;
    public final int[] greenBuffer;
    public final int[] blueBuffer;
    public final float[] weightBuffer;

    public ScanBuffers(int[] red, int[] green, int[] blue, float[] weights) {
        this.redBuffer = red;
        this.greenBuffer = green;
        this.blueBuffer = blue;
        this.weightBuffer = weights;
    }
}
