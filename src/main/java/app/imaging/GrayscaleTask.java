/*
 * Converts packed RGB ints into one gray byte and one saturation byte per pixel for a row range.
 * The row width and the pixel array are read from Kotlin Ref holders at call time. The task writes
 * only the indices [startRow*width, endRow*width) of the output arrays.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Ref;

/**
 * Writes gray and saturation bytes for rows [startRow, endRow), with row width taken from info.element.
 */
public final class GrayscaleTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final Ref.IntRef info;
    public final Ref.ObjectRef rgb;
    public final byte[] gray;
    public final byte[] saturation;

    public GrayscaleTask(int startRow, int endRow, Ref.IntRef info, Ref.ObjectRef rgb,
            byte[] gray, byte[] saturation) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.info = info;
        this.rgb = rgb;
        this.gray = gray;
        this.saturation = saturation;
    }

    @Override
    public final Object call() {
        // Reads the width when call runs, not when the task is built, so the holder must be set
        // before the task executes.
        int rowWidth = this.info.element;
        int startIdx = this.startRow * rowWidth;
        int endIdx = this.endRow * rowWidth;

        for (int i = startIdx; i < endIdx; i++) {
            int pixel = ((int[]) this.rgb.element)[i];
            int r = (pixel >>> 16) & 0xFF;
            int g = (pixel >>> 8) & 0xFF;
            int b = pixel & 0xFF;

            // The weights 77 + 150 + 29 sum to 256, so shifting right by 8 gives a weighted
            // average. White (255, 255, 255) gives 255*256 >>> 8 = 255. The clamp never changes a
            // value, since the result cannot exceed 255.
            int luma = (r * 77 + (g * 150 + b * 29)) >>> 8;
            this.gray[i] = (byte) RangesKt.coerceIn(luma, 0, 255);

            // Saturation is the largest channel minus the smallest, so (200, 50, 100) gives 150.
            // Values above 127 are stored as negative bytes, so readers must mask with 0xFF.
            int maxOf = Math.max(r, Math.max(g, b));
            int minOf = Math.min(r, Math.min(g, b));
            this.saturation[i] = (byte) RangesKt.coerceIn(maxOf - minOf, 0, 255);
        }
        return Unit.INSTANCE;
    }
}
