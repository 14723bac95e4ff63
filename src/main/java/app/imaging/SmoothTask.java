/*
 * Fills rows startRow to endRow-1 of a packed-int destination image. For each destination row it
 * picks two source rows around the scaled row centre. For each output column it reads two source
 * columns, taken from xIdx and yIdx, and combines the four samples. Identical samples are copied
 * as they are; otherwise each of the three low bytes is averaged with rounding. The method returns
 * Unit to satisfy Callable.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

public final class SmoothTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final float cellStep;
    public final float radius;
    public final int srcLimit;
    public final int cellWidth;
    public final int rowOffset;
    public final int dstStride;
    public final int dstOffset;
    public final int count;
    public final int[] xIdx;
    public final int[] yIdx;
    public final int[] src;
    public final int[] dst;

    public SmoothTask(int startRow, int endRow, float cellStep, float radius, int srcLimit, int cellWidth, int rowOffset, int dstStride, int dstOffset, int count, int[] xIdx, int[] yIdx, int[] src, int[] dst) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.cellStep = cellStep;
        this.radius = radius;
        this.srcLimit = srcLimit;
        this.cellWidth = cellWidth;
        this.rowOffset = rowOffset;
        this.dstStride = dstStride;
        this.dstOffset = dstOffset;
        this.count = count;
        this.xIdx = xIdx;
        this.yIdx = yIdx;
        this.src = src;
        this.dst = dst;
    }

    @Override
    public final Object call() {
        for (int y = this.startRow; y < this.endRow; y++) {
            // Example: cellStep 2, radius 1.5 and y 3 give a centre of 7, so rows 5 and 8 are read
            // before clamping to srcLimit. The int cast truncates toward zero.
            float centerY = (y + 0.5f) * this.cellStep;
            int minY = RangesKt.coerceIn((int) (centerY - this.radius), 0, this.srcLimit);
            int maxY = RangesKt.coerceIn((int) (centerY + this.radius), 0, this.srcLimit);
            int row0 = minY * this.cellWidth;
            int row1 = maxY * this.cellWidth;
            // Output goes to row rowOffset + y of dst, starting dstOffset entries in, and i runs
            // over count columns.
            int dstRow = (this.rowOffset + y) * this.dstStride + this.dstOffset;
            for (int i = 0; i < this.count; i++) {
                int ix0 = this.xIdx[i];
                int ix1 = this.yIdx[i];
                int p00 = this.src[row0 + ix0];
                int p01 = this.src[row0 + ix1];
                int p10 = this.src[row1 + ix0];
                int p11 = this.src[row1 + ix1];
                // Copying in the identical case keeps the pixel's top byte, which the averaging
                // branch replaces with 0xFF.
                if (p00 == p01 && p00 == p10 && p00 == p11) {
                    this.dst[dstRow + i] = p00;
                } else {
                    // Rounded per-channel average of the four samples, fully opaque.
                    int r = ((p00 & 255) + (p01 & 255) + (p10 & 255) + (p11 & 255) + 2) >>> 2;
                    // Adding 2 before the shift rounds to the nearest value: 10, 11, 12 and 12 sum
                    // to 45, plus 2 gives 47, and 47 >>> 2 is 11.
                    int g = ((p00 >>> 8) & 255) + ((p01 >>> 8) & 255) + ((p10 >>> 8) & 255) + ((p11 >>> 8) & 255) + 2;
                    int b = ((p00 >>> 16) & 255) + ((p01 >>> 16) & 255) + ((p10 >>> 16) & 255) + ((p11 >>> 16) & 255) + 2;
                    this.dst[dstRow + i] = r | ((g >>> 2) << 8) | ((b >>> 2) << 16) | (-16777216);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
