/*
 * Runs over rows rowStart..rowEnd of a width-wide float map and lowers pixels of out toward a
 * damped minimum. The minimum comes from a coarser grid, minMap, which is dstWidth wide and
 * inHeight rows tall; entries count only where valid is set. Each row is mapped to a band of grid
 * rows through scale, and each column to a band of grid columns through stepX. src, valid and
 * minMap are only read, and out is written only inside the task's own rows, so tasks with disjoint
 * row ranges can run at once.
 */
package app.imaging;

import kotlin.ranges.RangesKt;
import java.util.concurrent.Callable;
import kotlin.Unit;

public final class MinFilterTask implements Callable {
    public final int dstWidth;
    public final float[] minMap;
    public final int height;
    public final int rowEnd;
    public final int rowStart;
    public final boolean[] valid;
    public final float scale;
    public final float stepX;
    public final int inHeight;
    public final float[] src;
    public final int width;
    public final float[] out;

    public MinFilterTask(int rowStart, int rowEnd, float scale, int inHeight, int width, int height, float[] src, float stepX, int dstWidth, boolean[] valid, float[] minMap, float[] out) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.scale = scale;
        this.inHeight = inHeight;
        this.width = width;
        this.height = height;
        this.src = src;
        this.stepX = stepX;
        this.dstWidth = dstWidth;
        this.valid = valid;
        this.minMap = minMap;
        this.out = out;
    }

    @Override
    public final Object call() {
        for (int col = rowStart; col < rowEnd; col++) {
            // The grid rows span [floor(row * scale), ceil((row + 1) * scale)), clamped so at
            // least one row is used. Example: scale 2.5 and row 3 give startY 7 and endY 10, so
            // grid rows 7 to 9 are read.
            int startY = RangesKt.coerceIn((int) (col * scale), 0, inHeight - 1);
            int endY = RangesKt.coerceIn((int) Math.ceil((col + 1) * scale), startY + 1, inHeight);
            int rowOffset = col * width;
            for (int x = 0; x < width; x++) {
                int idx = rowOffset + x;
                // Vertical local peaks are left untouched.
                if (1 <= col && col < height - 1) {
                    float above = src[(col - 1) * width + x];
                    float current = src[idx];
                    float below = src[(col + 1) * width + x];
                    // Counts as a peak only when both vertical neighbours are more than 0.015
                    // below it. The first and last rows never take this test.
                    if (above < current - 0.015f && below < current - 0.015f) {
                        continue;
                    }
                }

                // Columns map to grid columns the same way: x = 2 with stepX 1.5 reads grid
                // columns 3 and 4.
                int startX = RangesKt.coerceIn((int) (x * stepX), 0, dstWidth - 1);
                int endX = RangesKt.coerceIn((int) Math.ceil((x + 1) * stepX), startX + 1, dstWidth);
                // Starting at 1.0 means only grid values below 1 can become the minimum.
                float minVal = 1.0f;
                boolean found = false;
                int y = startY;
                while (true) {
                    if (y >= endY) {
                        break;
                    }
                    int yy = y;
                    int dst = yy * dstWidth;
                    for (int sx = startX; sx < endX; sx++) {
                        int src = dst + sx;
                        if (valid[src]) {
                            float candidate = minMap[src];
                            if (candidate < minVal) {
                                minVal = candidate;
                            }
                            found = true;
                        }
                    }
                    y = yy + 1;
                }
                // out changes only when some valid cell was found and its minimum is below 0.88.
                // The new value is 90% of that minimum, capped at 0.62, and replaces out only if
                // smaller, so out never increases. Example: a minimum of 0.5 gives 0.45, and 0.8
                // gives 0.72, which is capped to 0.62.
                if (found && minVal < 0.88f) {
                    float maxVal = 0.9f * minVal;
                    float r = Math.min(maxVal, 0.62f);
                    if (r < out[idx]) {
                        out[idx] = r;
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
