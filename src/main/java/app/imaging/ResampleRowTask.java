/*
 * Fills rows [startRow, endRow) of a dstWidth-wide output by calling DocumentEnhancer.bilerp. Each
 * call gets two source rows and a vertical fraction for the row, plus the column taps and weight
 * the caller precomputed in leftIndex, rightIndex and weights.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.ranges.RangesKt;
import kotlin.Unit;

public final class ResampleRowTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final float scale;
    public final int srcSize;
    public final int dstWidth;
    public final float[] output;
    public final float[] input;
    public final int channels;
    public final int[] leftIndex;
    public final int[] rightIndex;
    public final float[] weights;

    public ResampleRowTask(int startRow, int endRow, float scale, int srcSize, int dstWidth, float[] output, float[] input, int channels, int[] leftIndex, int[] rightIndex, float[] weights) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.scale = scale;
        this.srcSize = srcSize;
        this.dstWidth = dstWidth;
        this.output = output;
        this.input = input;
        this.channels = channels;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
        this.weights = weights;
    }

    @Override
    public final Object call() {
        for (int row = startRow; row < endRow; row++) {
            // The half-pixel mapping is clamped to [0, srcSize-1], so the int cast equals floor
            // and yi1 repeats the last row at the bottom edge. Example: scale 2 and row 3 give
            // 6.5, so yi is 6, yi1 is 7 and wy is 0.5.
            float srcY = (row + 0.5F) * scale - 0.5F;
            srcY = RangesKt.coerceIn(srcY, 0.0F, (float) (srcSize - 1));
            int yi = (int) srcY;
            int yi1 = Math.min(srcSize - 1, yi + 1);
            float wy = srcY - yi;

            int rowOffset = row * dstWidth;
            for (int col = 0; col < dstWidth; col++) {
                int x0 = leftIndex[col];
                int x1 = rightIndex[col];
                float wx = weights[col];

                output[rowOffset + col] = DocumentEnhancer.INSTANCE.bilerp(
                                input, channels, x0, yi, x1, yi1, wx, wy);
            }
        }

        return Unit.INSTANCE;
    }
}
