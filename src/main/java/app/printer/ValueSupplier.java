/*
 * Function0 that reports a PrintController's cancelled flag, boxed as an object each time it is
 * called, so callers always see the current value.
 */
package app.printer;

import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {

    public final int kind;

    public final PrintController job;

    public ValueSupplier(PrintController job, int kind) {
        this.kind = kind;
        this.job = job;
    }

    @Override
    public final Object invoke() {
        // Every branch returns the same flag, so kind has no effect on the result.
        switch (this.kind) {
            case 0:
                return this.job.cancelled;
            case 1:
                return this.job.cancelled;
            case 2:
                return this.job.cancelled;
            case 3:
                return this.job.cancelled;
            case 4:
                return this.job.cancelled;
            case 5:
                return this.job.cancelled;
            default:
                return this.job.cancelled;
        }
    }
}
