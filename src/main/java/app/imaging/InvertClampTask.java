/*
 * For indices from inclusive to to exclusive, writes 1 - source, clamped to [0, 1], into the float
 * array held by outputHolder, so several tasks over disjoint ranges can fill one shared output.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.ranges.RangesKt;

public final class InvertClampTask implements Callable {
    public final int from;
    public final ObjectRef outputHolder;
    public final float[] sourceValues;
    public final int to;

    public InvertClampTask(int from, int to, ObjectRef outputHolder, float[] sourceValues) {
        this.from = from;
        this.to = to;
        this.outputHolder = outputHolder;
        this.sourceValues = sourceValues;
    }

    @Override
    public final Object call() {
        // The holder is read on every iteration, so its element must be set before call(). For
        // example, source 1.3 gives 0, and -0.2 gives 1.
        for (int index = this.from; index < this.to; index++) {
            ((float[]) this.outputHolder.element)[index] = RangesKt.coerceIn(1.0f - this.sourceValues[index], 0.0f, 1.0f);
        }
        return Unit.INSTANCE;
    }
}
