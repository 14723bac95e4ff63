/*
 * Converts one band of rows of a float gray image in the range 0..1 into opaque ARGB pixels,
 * writing each result at the same index in pixels. Width comes from size, and rows run from
 * rowStart up to but not including rowEnd.
 */
package app.imaging;

import java.util.concurrent.Callable;

import androidx.core.view.ViewCompat;

import kotlin.Unit;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import kotlin.ranges.RangesKt;

public final class GrayToArgbTask implements Callable<Unit> {
    public final IntRef size;
    public final int[] pixels;
    public final ObjectRef buffer;
    public final int rowStart;
    public final int rowEnd;

    public GrayToArgbTask(int rowStart, int rowEnd, IntRef size, ObjectRef buffer, int[] pixels) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.size = size;
        this.buffer = buffer;
        this.pixels = pixels;
    }

    @Override // java.util.concurrent.Callable
    public final Unit call() {
        int width = this.size.element;
        int end = this.rowEnd * width;
        for (int index = this.rowStart * width; index < end; index++) {
            // Rounds to the nearest step and clamps: 0.5 → 128.0 → 128, while -0.01 → -2 → 0.
            int gray = RangesKt.coerceIn((int) ((((float[]) this.buffer.element)[index] * 255.0f) + 0.5f), 0, 255);
            // MEASURED_STATE_MASK is 0xFF000000, so alpha is fully opaque; a gray of 128 becomes
            // 0xFF808080.
            this.pixels[index] = gray | ViewCompat.MEASURED_STATE_MASK | (gray << 16) | (gray << 8);
        }
        return Unit.INSTANCE;
    }
}
