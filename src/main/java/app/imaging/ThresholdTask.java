/*
 * Turns pixels in one band of rows into alpha thresholds from their luminance and existing alpha.
 * output is written only where flag bit 1 is set and bit 2 is clear. Very bright pixels, gray 244
 * or more, take their alpha minus 6 clamped to 115..246 and are marked in clipped when that alpha
 * is at most 252.
 */
package app.imaging;

import kotlin.ranges.RangesKt;
import kotlin.Unit;

import java.util.concurrent.Callable;

public final class ThresholdTask implements Callable {
    public final byte[] alpha;
    public final boolean[] clipped;
    public final int width;
    public final int startRow;
    public final int endRow;
    public final byte[] flags;
    public final int[] pixels;
    public final byte[] output;

    public ThresholdTask(int startRow, int endRow, int width, byte[] flags, byte[] alpha, int[] pixels, boolean[] clipped, byte[] output) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.flags = flags;
        this.alpha = alpha;
        this.pixels = pixels;
        this.clipped = clipped;
        this.output = output;
    }

    @Override
    public final Object call() {
        int startIndex = this.startRow * this.width;
        int endIndex = this.endRow * this.width;
        // Rows are treated as one flat index range, startRow * width up to endRow * width.
        for (int i = startIndex; i < endIndex; i++) {
            byte flag = this.flags[i];
            if ((flag & 1) != 0 && (flag & 2) == 0) {
                int alpha = this.alpha[i] & 0xFF;
                int pixel = this.pixels[i];
                int blue = pixel & 0xFF;
                int green = (pixel >>> 8) & 0xFF;
                int red = (pixel >>> 16) & 0xFF;
                // The weights 77, 150 and 29 sum to 256, so shifting by 8 keeps gray in 0..255;
                // white 0xFFFFFF gives 255. The top byte of pixel is ignored.
                int gray = (red * 77 + green * 150 + blue * 29) >>> 8;
                int threshold;
                if (gray >= 244) {
                    threshold = alpha;
                    if (alpha <= 252) {
                        this.clipped[i] = true;
                    }
                    threshold -= 6;
                    threshold = RangesKt.coerceIn(threshold, 115, 246);
                } else if (gray > alpha) {
                    threshold = 255;
                    threshold = RangesKt.coerceIn((threshold * alpha) / Math.max(1, gray), 118, 250);
                } else {
                    threshold = 255;
                }
                this.output[i] = (byte)threshold;
            }
        }
        return Unit.INSTANCE;
    }
}
