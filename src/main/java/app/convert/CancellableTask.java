package app.convert;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks cancellation before delegating. Once cancelled, next never runs. A null next is skipped.
 * The two variants differ only in the exception message.
 */
public final class CancellableTask implements n1.a_2 {
    // 0: 600DPI 分带任务；其他: HQ1200 分带任务
    public final int variant;
    public final AtomicBoolean cancelled;
    public final n1.a_2 next;

    public CancellableTask(AtomicBoolean cancelled, n1.a_2 next, int variant) {
        this.variant = variant;
        this.cancelled = cancelled;
        this.next = next;
    }

    @Override
    public final Object b() {
        switch (variant) {
            case 0: {
                if (this.cancelled.get()) {
                    throw new CancellationException("600DPI band worker aborted");
                }
                n1.a_2 next = this.next;
                if (next != null) {
                    next.b();
                }
                return Z0.j_2.a;
            }
            default: {
                if (this.cancelled.get()) {
                    throw new CancellationException("HQ1200 band worker aborted");
                }
                n1.a_2 next = this.next;
                if (next != null) {
                    next.b();
                }
                return Z0.j_2.a;
            }
        }
    }
}
