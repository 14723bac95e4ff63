/*
 * Guard step that throws CancellationException when the shared cancelled flag is set. Otherwise it
 * runs the optional next function and returns Unit.INSTANCE. The flag is read once, before next
 * runs, so a cancel raised while next is running is not seen here.
 */
package app.convert;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CancellableTask implements Function0 {
    // 0: 600DPI 分带任务；其他: HQ1200 分带任务
    public final int variant;
    public final AtomicBoolean cancelled;
    public final Function0 next;

    public CancellableTask(AtomicBoolean cancelled, Function0 next, int variant) {
        this.variant = variant;
        this.cancelled = cancelled;
        this.next = next;
    }

    @Override
    public final Object invoke() {
        // Both branches behave the same way. Variant 0 and any other value differ only in the
        // exception message, and a null next means only the check is done.
        switch (variant) {
            case 0: {
                if (this.cancelled.get()) {
                    throw new CancellationException("600DPI band worker aborted");
                }
                Function0 next = this.next;
                if (next != null) {
                    next.invoke();
                }
                return Unit.INSTANCE;
            }
            default: {
                if (this.cancelled.get()) {
                    throw new CancellationException("HQ1200 band worker aborted");
                }
                Function0 next = this.next;
                if (next != null) {
                    next.invoke();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
