/*
 * Runs one small action chosen by kind on the target it was built with. Kinds 0 and 2 check that a
 * coroutine context or scope is still active, kind 1 bumps a shared counter, kind 3 runs a dialog
 * task if there is one, and any other kind reports the activity as fully drawn.
 */
package app.convert;

import app.activation.DialogTask;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;
import androidx.appcompat.app.AppCompatActivity;

public final class ActionRunner implements Function0 {
    public final int kind;
    public final Object target;

    public ActionRunner(int kind, Object receiver) {
        this.kind = kind;
        this.target = receiver;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // ensureActive throws a CancellationException when the job in this context has
                // been cancelled, so a cancelled caller stops here.
                JobKt.ensureActive((CoroutineContext) this.target);
                return Unit.INSTANCE;
            case 1:
                // Post-increment returns the value from before the increment, boxed, e.g. element
                // 3 returns 3 and leaves 4.
                return ((Ref.IntRef) this.target).element++;
            case 2:
                JobKt.ensureActive(((CoroutineScope) this.target).getCoroutineContext());
                return Unit.INSTANCE;
            case 3:
                DialogTask dialogTask = (DialogTask) this.target;
                if (dialogTask != null) {
                    dialogTask.invoke();
                }
                return Unit.INSTANCE;
            default:
                ((AppCompatActivity) target).reportFullyDrawn();
                return null;
        }
    }
}
