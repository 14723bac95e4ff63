/*
 * Suspend lambda that runs PrinterDiscovery.isPortOpen with the captured renderer, path and page
 * index against port 631, and returns that call's result. create rebuilds the lambda with the same
 * captured values around a new completion, and invoke creates such a copy and runs its body in one
 * step.
 */
package app.printer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class RenderPageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final PrinterDiscovery renderer;

    public final String path;

    public final int pageIndex;

    public RenderPageCoroutine(int pageIndex, PrinterDiscovery renderer, Continuation completion, String path) {
        super(2, completion);
        this.renderer = renderer;
        this.path = path;
        this.pageIndex = pageIndex;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((RenderPageCoroutine) this.create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        String path = this.path;
        return new RenderPageCoroutine(this.pageIndex, this.renderer, completion, path);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume result before the check is made.
        ResultKt.throwOnFailure(result);

        int pageIndex = this.pageIndex;
        return PrinterDiscovery.isPortOpen(this.renderer, this.path, 631, pageIndex);
    }
}
