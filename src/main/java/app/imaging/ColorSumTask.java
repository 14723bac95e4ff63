/*
 * Computes per-channel horizontal area sums from packed RGB pixels for rows rowFrom to rowTo. For
 * each output column, the integer range colStarts..colEnds and the fractional bounds
 * leftBounds..rightBounds pick the source pixels. The two end pixels are weighted by how much of
 * them lies inside the bounds, and the sums are multiplied by the per-column factor in scales.
 * Red, green and blue go to separate planes laid out as row*cols+col, while source rows are read
 * at stride.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

/*
 * 色データ前処理タスク
 */
public final class ColorSumTask implements Callable {
    public final int rowFrom;
    public final int rowTo;
    public final int stride;
    public final int cols;
    public final int[] colStarts;
    public final int[] colEnds;
    public final float[] leftBounds;
    public final float[] rightBounds;
    public final int[] pixels;
    public final float[] scales;
    public final float[] outR;
    public final float[] outG;
    public final float[] outB;

    public ColorSumTask(int rowFrom, int rowTo, int stride, int cols, int[] colStarts, int[] colEnds,
                        float[] leftBounds, float[] rightBounds, int[] pixels, float[] scales,
                        float[] outR, float[] outG, float[] outB) {
        this.rowFrom = rowFrom;
        this.rowTo = rowTo;
        this.stride = stride;
        this.cols = cols;
        this.colStarts = colStarts;
        this.colEnds = colEnds;
        this.leftBounds = leftBounds;
        this.rightBounds = rightBounds;
        this.pixels = pixels;
        this.scales = scales;
        this.outR = outR;
        this.outG = outG;
        this.outB = outB;
    }

    @Override
    public final Object call() {
        for (int row = this.rowFrom; row < this.rowTo; row++) {
            int srcRowBase = this.stride * row;
            int outRowBase = row * this.cols;
            for (int col = 0; col < this.cols; col++) {
                int xi0 = this.colStarts[col];
                int xi1 = this.colEnds[col];
                float x0 = this.leftBounds[col];
                float x1 = this.rightBounds[col];
                float sumR = 0.0f;
                float sumG = 0.0f;
                float sumB = 0.0f;
                // An empty range, with start past end, leaves all three sums at 0.
                if (xi0 <= xi1) {
                    int x = xi0;
                    while (true) {
                        // Example: bounds 3.4 to 5.6 over pixels 3..5 give weights 0.6, 1 and 0.6;
                        // interior pixels always weigh 1.
                        float ov = (x <= xi0 || x >= xi1) ? RangesKt.coerceAtLeast(Math.min(x1, x + 1) - Math.max(x0, x), 0.0f) : 1.0f;
                        int pixel = this.pixels[srcRowBase + x];
                        // Bits 16-23, 8-15 and 0-7 hold red, green and blue, and the top byte is
                        // ignored; values stay on the 0-255 scale and are not clamped.
                        sumR += ((pixel >>> 16) & 0xff) * ov;
                        sumG += ((pixel >>> 8) & 0xff) * ov;
                        sumB += ((pixel >>> 0) & 0xff) * ov;
                        if (x == xi1) {
                            break;
                        }
                        x++;
                    }
                }
                float inv = this.scales[col];
                int out = outRowBase + col;
                this.outR[out] = sumR * inv;
                this.outG[out] = sumG * inv;
                this.outB[out] = sumB * inv;
            }
        }
        return Unit.INSTANCE;
    }
}
