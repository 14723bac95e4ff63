/*
 * Replaces each value v in one band of rows of a row-major float buffer with 1 − v, in place. Rows
 * run from rowStart up to but not including rowEnd, and the width comes from size.
 */
package app.imaging;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class InvertTask implements Callable<Unit> {
    public final IntRef size;
    public final ObjectRef buffer;
    public final int rowStart;
    public final int rowEnd;

    public InvertTask(int rowStart, int rowEnd, IntRef size, ObjectRef buffer) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.size = size;
        this.buffer = buffer;
    }

    @Override // java.util.concurrent.Callable
    public final Unit call() {
        int width = this.size.element;
        int end = this.rowEnd * width;
        // Example: 0.25 becomes 0.75, and running the task twice restores the input up to float
        // rounding.
        for (int index = this.rowStart * width; index < end; index++) {
            ((float[]) this.buffer.element)[index] = 1.0f - ((float[]) this.buffer.element)[index];
        }
        return Unit.INSTANCE;
    }
}
