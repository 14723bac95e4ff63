/*
 * Marks weak pixels in a width-wide probability map for rows rowStart..rowEnd. A weak pixel is
 * masked when it sits in a short vertical gap that has strong pixels both above and below it
 * within radius rows. Only mask entries in the task's own rows are written, and only ever set to
 * true, so tasks with disjoint row ranges can run at once.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

public final class PeakMaskTask implements Callable {
    public final int width;
    public final float[] probs;
    public final byte[] flags;
    public final boolean[] mask;
    public final int minCount;
    public final int radius;
    public final int height;
    public final int rowEnd;
    public final int rowStart;

    public PeakMaskTask(int rowStart, int rowEnd, int width, int radius, int height, float[] probs, byte[] flags, int minCount, boolean[] mask) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.width = width;
        this.radius = radius;
        this.height = height;
        this.probs = probs;
        this.flags = flags;
        this.minCount = minCount;
        this.mask = mask;
    }

    @Override
    public final Object call() {
        for (int col = rowStart; col < rowEnd; col++) {
            int base = col * width;
            int top = Math.max(0, col - radius);
            int bottom = Math.min(height - 1, col + radius);
            for (int row = 0; row < width; row++) {
                int idx = base + row;
                // Pixels at or above 0.85, or whose flag has bit 2 set, are never masked.
                if (probs[idx] >= 0.85f || (flags[idx] & 2) != 0) {
                    continue;
                }
                // A weak pixel is only masked when strong pixels lie above and below it within the radius.
                float maxUp = 0.0f;
                for (int r = top; r < col; r++) {
                    if (probs[r * width + row] > maxUp) {
                        maxUp = probs[r * width + row];
                    }
                }
                // On the first row there is nothing above, so the upward test is skipped. The
                // downward test is skipped on the last row for the same reason.
                if (col > 0 && maxUp < 0.90f) {
                    continue;
                }
                float maxDown = 0.0f;
                for (int r = col + 1; r <= bottom; r++) {
                    if (probs[r * width + row] > maxDown) {
                        maxDown = probs[r * width + row];
                    }
                }
                if (col < height - 1 && maxDown < 0.90f) {
                    continue;
                }
                // runLength counts the pixel plus the unbroken weak pixels (below 0.85) directly
                // above and below it, within the radius window. Example: with radius 3 and
                // minCount 2, a column reading 0.95, 0.4, 0.3 (current), 0.95 gives runLength 2,
                // so the pixel is masked.
                int runLength = 1;
                int r = col - 1;
                while (r >= top && probs[r * width + row] < 0.85f) {
                    runLength++;
                    r--;
                }
                r = col + 1;
                while (r <= bottom && probs[r * width + row] < 0.85f) {
                    runLength++;
                    r++;
                }
                // Gaps longer than minCount are left unmasked, and existing true entries are never
                // cleared.
                if (runLength <= minCount) {
                    mask[idx] = true;
                }
            }
        }
        return Unit.INSTANCE;
    }
}
