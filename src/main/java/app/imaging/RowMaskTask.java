/*
 * Marks weak pixels in a width-wide probability map for rows rowStart..rowEnd. A weak pixel is
 * masked when it sits in a short horizontal gap with strong pixels on both sides within radius
 * columns. Each task writes only its own rows of mask and only ever sets entries to true, so row
 * ranges can be split across tasks.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

public final class RowMaskTask implements Callable {
    public final boolean[] mask;
    public final int minCount;
    public final byte[] flags;
    public final float[] probs;
    public final int radius;
    public final int rowEnd;
    public final int rowStart;
    public final int width;

    public RowMaskTask(int rowStart, int rowEnd, int width, float[] probs, byte[] flags, int radius, int minCount, boolean[] mask) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.width = width;
        this.probs = probs;
        this.flags = flags;
        this.radius = radius;
        this.minCount = minCount;
        this.mask = mask;
    }

    @Override
    public final Object call() {
        for (int row = rowStart; row < rowEnd; row++) {
            int rowOffset = row * width;
            for (int col = 0; col < width; col++) {
                int idx = rowOffset + col;
                // Pixels at or above 0.85, or whose flag has bit 2 set, are never masked.
                if (probs[idx] >= 0.85f || (flags[idx] & 2) != 0) {
                    continue;
                }
                int left = Math.max(0, col - radius);
                int right = Math.min(width - 1, col + radius);
                // A weak pixel is only masked when strong pixels lie on both sides within the radius.
                float maxLeft = 0.0f;
                for (int k = left; k < col; k++) {
                    if (probs[rowOffset + k] > maxLeft) {
                        maxLeft = probs[rowOffset + k];
                    }
                }
                // The first column has nothing to its left, so that side's test is skipped; the
                // last column skips the right-hand test.
                if (col > 0 && maxLeft < 0.90f) {
                    continue;
                }
                float maxRight = 0.0f;
                for (int k = col + 1; k <= right; k++) {
                    if (probs[rowOffset + k] > maxRight) {
                        maxRight = probs[rowOffset + k];
                    }
                }
                if (col < width - 1 && maxRight < 0.90f) {
                    continue;
                }
                // Example: with radius 4 and minCount 3, row values 0.95, 0.2 (current), 0.3, 0.92
                // pass both side tests. The run is the current pixel plus 0.3, giving 2, which is
                // at most 3, so the pixel is masked.
                int runLength = 1;
                int nnLeft = col - 1;
                while (nnLeft >= left && probs[rowOffset + nnLeft] < 0.85f) {
                    runLength++;
                    nnLeft--;
                }
                int nRight = col + 1;
                while (nRight <= right && probs[rowOffset + nRight] < 0.85f) {
                    runLength++;
                    nRight++;
                }
                // Longer gaps stay unmasked, and earlier true entries are kept.
                if (runLength <= minCount) {
                    mask[idx] = true;
                }
            }
        }
        return Unit.INSTANCE;
    }
}
