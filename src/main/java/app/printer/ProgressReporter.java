/*
 * Function3 whose behaviour depends on kind; owner and target are untyped and cast differently per
 * kind, so each kind must be built with matching objects. Kinds 0 and 1 report page-preparation
 * progress for a PrintController: they take a zero-based index, a total and a page number, throw
 * CancellationException when the job is cancelled, and emit a PrintProgress in both Chinese and
 * English. Kind 0 covers the high-res path, spreading 55 points from 5 and clamping to 5..65. Kind
 * 1 covers the remote print path, spreading 45 points from 5 and clamping to 5..50. Any other kind
 * ignores its arguments and unlocks the mutex held in owner.
 */
package app.printer;

import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.sync.MutexImpl;
import app.util.HashUtil;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ProgressReporter implements Function3 {

    public final int kind;

    public final Object owner;

    public final Object target;

    public ProgressReporter(Object owner, int kind, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        switch (this.kind) {
            case 0:
                {
                    PrintController job = (PrintController) this.owner;
                    Function1 emitter = (Function1) this.target;
                    int index = (Integer) first;
                    int total = (Integer) second;
                    int pageNumber = (Integer) third;
                    if (job.cancelled) {
                        throw new CancellationException("\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62\u6253\u5370\u4efb\u52a1");
                    }
                    // Example: index 1 of total 4 gives position 2, 110/4 = 27, plus 5 is 32. A
                    // total below 1 divides by 1 to avoid dividing by zero.
                    int position = index + 1;
                    int percent = position * 55 / (total >= 1 ? total : 1) + 5;
                    emitter.invoke(new PrintProgress(pageNumber, total,
                            PrintController.localized(HashUtil.finish(HashUtil.start("\u6b63\u5728\u751f\u6210\u7b2c ", pageNumber,
                            " \u9875\u9ad8\u6e05\u5904\u7406\u6d41 (", position, "/"), total, ")..."),
                            HashUtil.start("Preparing high-res page ", pageNumber, " (", position, "/").append(total)
                            .append(")...").toString()), RangesKt.coerceIn(percent, 5, 65), false));
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    PrintController job = (PrintController) this.owner;
                    Function1 emitter = (Function1) this.target;
                    int index = (Integer) first;
                    int total = (Integer) second;
                    int pageNumber = (Integer) third;
                    if (job.cancelled) {
                        throw new CancellationException("\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62\u6253\u5370\u4efb\u52a1");
                    }
                    int position = index + 1;
                    // Example: index 3 of total 4 gives 180/4 = 45, plus 5 is 50, which is exactly
                    // the upper clamp.
                    int percent = position * 45 / (total >= 1 ? total : 1) + 5;
                    emitter.invoke(new PrintProgress(pageNumber, total,
                            PrintController.localized(HashUtil.finish(HashUtil.start("\u6b63\u5728\u751f\u6210\u7b2c ", pageNumber,
                            " \u9875\u8fdc\u7a0b\u6253\u5370\u6d41 (", position, "/"), total, ")..."),
                            HashUtil.start("Preparing remote print page ", pageNumber, " (", position, "/").append(total)
                            .append(")...").toString()), RangesKt.coerceIn(percent, 5, 50), false));
                    return Unit.INSTANCE;
                }
            default:
                {
                    // clears the lock owner and releases the lock
                    MutexImpl lock = (MutexImpl) this.owner;
                    // A null owner skips the owner check; kotlinx Mutex throws
                    // IllegalStateException when unlock is called on a mutex that is not locked.
                    lock.unlock(null);
                    return Unit.INSTANCE;
                }
        }
    }
}
