/*
 * Rescales each pixel of output rows [startRow, endRow) by three per-channel grids sampled
 * bilinearly through DocumentEnhancer.bilerp. Column positions and weights come in precomputed per
 * output column, while the row position is derived here from the row index and scale. Each channel
 * is divided by its sampled value, floored at 0.18, then clamped to [0, 1] and rounded back to 8
 * bits with alpha set to opaque. Source and destination share the index rowY*width+colX, so they
 * must have the same dimensions.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Ref;

public final class RowTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final float scale;
    public final int width;
    public final int[] srcPixels;
    public final int[] colIndex;
    public final int[] colIndexNext;
    public final float[] colFrac;
    public final Ref.ObjectRef redCurve;
    public final Ref.ObjectRef greenCurve;
    public final Ref.ObjectRef blueCurve;
    public final int[] dstPixels;

    public RowTask(
            int startRow, int endRow, float scale, int width,
            int[] srcPixels,
            int[] colIndex,
            int[] colIndexNext,
            float[] colFrac,
            Ref.ObjectRef redCurve,
            Ref.ObjectRef greenCurve,
            Ref.ObjectRef blueCurve,
            int[] dstPixels) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.scale = scale;
        this.width = width;
        this.srcPixels = srcPixels;
        this.colIndex = colIndex;
        this.colIndexNext = colIndexNext;
        this.colFrac = colFrac;
        this.redCurve = redCurve;
        this.greenCurve = greenCurve;
        this.blueCurve = blueCurve;
        this.dstPixels = dstPixels;
    }

    @Override
    public final Object call() {
        int rowBase = this.startRow;
        int rowLimit = this.endRow;
        int outWidth = this.width;
        float rowScale = this.scale;
        int[] inPixels = this.srcPixels;
        int[] colA0 = this.colIndex;
        int[] colA1 = this.colIndexNext;
        float[] colWa = this.colFrac;
        // The three grids are read from their Ref holders once per call, so later changes to the
        // holders do not affect a running task.
        Object srcRed = this.redCurve.element;
        Object srcGreen = this.greenCurve.element;
        Object srcBlue = this.blueCurve.element;
        int[] outPixels = this.dstPixels;

        for (int rowY = rowBase; rowY < rowLimit; rowY++) {
            // Maps the row centre into grid rows clamped to [0, 511]. Example: rowY 10 and scale
            // 0.5 give 10.5*0.5 - 0.5 = 4.75, so rows 4 and 5 are used with weight 0.75.
            float srcY = RangesKt.coerceIn(((float) rowY + 0.5f) * rowScale - 0.5f, 0f, 511f);
            int srcYi = (int) srcY;
            // Caps the second row at 511 so the last row interpolates with itself instead of
            // reading past the grid.
            int srcYi1 = Math.min(511, srcYi + 1);
            float wy = srcY - (float) srcYi;
            int row = rowY * outWidth;
            for (int colX = 0; colX < outWidth; colX++) {
                int px = row + colX;
                int srcPixel = inPixels[px];
                int col0 = colA0[colX];
                int col1 = colA1[colX];
                float wx = colWa[colX];
                // The 0.18 floor limits the gain to about 5.6x (1/0.18), so a small sampled value
                // cannot blow up dark pixels.
                float redMax = Math.max(0.18f, DocumentEnhancer.bilerp((float[]) srcRed, 384, col0, srcYi, col1, srcYi1, wx, wy));
                float greenMax = Math.max(0.18f, DocumentEnhancer.bilerp((float[]) srcGreen, 384, col0, srcYi, col1, srcYi1, wx, wy));
                float blueMax = Math.max(0.18f, DocumentEnhancer.bilerp((float[]) srcBlue, 384, col0, srcYi, col1, srcYi1, wx, wy));
                // Multiplying by 0.003921569 is division by 255, which maps each 8-bit channel to
                // [0, 1].
                float defRed = ((srcPixel >>> 16) & 255) * 0.003921569f;
                float defGreen = ((srcPixel >>> 8) & 255) * 0.003921569f;
                float defBlue = (srcPixel & 255) * 0.003921569f;
                float outRed = RangesKt.coerceIn(defRed / redMax, 0f, 1f);
                float outGreen = RangesKt.coerceIn(defGreen / greenMax, 0f, 1f);
                float outBlue = RangesKt.coerceIn(defBlue / blueMax, 0f, 1f);
                // Adding 0.5 before truncation rounds to the nearest integer, which holds because
                // the clamped values are non-negative.
                int rr = (int) (outRed * 255f + 0.5f);
                int gg = (int) (outGreen * 255f + 0.5f);
                int bb = (int) (outBlue * 255f + 0.5f);
                // Alpha is forced to 0xFF, so the source pixel's alpha is dropped.
                int out = (rr << 16) | 0xFF000000 | (gg << 8) | bb;
                outPixels[px] = out;
            }
        }
        return Unit.INSTANCE;
    }
}
