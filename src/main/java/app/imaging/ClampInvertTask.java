/*
 * Inverts, shifts and rescales one band of rows of a row-major float image in place, clamping each
 * result to 0..1: v becomes (1 − v − bias) × scale. It writes only indices from rowStart × width
 * up to rowEnd × width, so tasks with disjoint row bands touch disjoint elements.
 */
package app.imaging;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import kotlin.ranges.RangesKt;

public final class ClampInvertTask implements Callable<Unit> {
    public final float bias;
    public final IntRef size;
    public final float scale;
    public final ObjectRef buffer;
    public final int rowStart;
    public final int rowEnd;

    public ClampInvertTask(int rowStart, int rowEnd, IntRef size, ObjectRef buffer, float bias, float scale) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.size = size;
        this.buffer = buffer;
        this.bias = bias;
        this.scale = scale;
    }

    @Override // java.util.concurrent.Callable
    public final Unit call() {
        int width = this.size.element;
        int end = this.rowEnd * width;
        // Example with bias 0.1 and scale 2: v = 0.7 gives 0.4, while v = 0.2 gives 1.4, which is
        // clamped to 1.
        for (int index = this.rowStart * width; index < end; index++) {
            ((float[]) this.buffer.element)[index] = RangesKt.coerceIn((1.0f - ((float[]) this.buffer.element)[index] - this.bias) * this.scale, 0.0f, 1.0f);
        }
        return Unit.INSTANCE;
    }
}
