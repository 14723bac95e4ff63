/*
 * Suspend lambda whose body calls PrinterDiscovery.isPortOpen with the captured renderer, path,
 * the fixed port 9100 and page index, and returns that call's result as the coroutine result.
 * create copies the three captured values into a fresh instance tied to the new completion, and
 * invoke builds such a copy and runs it at once.
 */
package app.printer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class EncodePageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final PrinterDiscovery renderer;

    public final String path;

    public final int pageIndex;

    public EncodePageCoroutine(int pageIndex, PrinterDiscovery renderer, Continuation completion, String path) {
        super(2, completion);
        this.renderer = renderer;
        this.path = path;
        this.pageIndex = pageIndex;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((EncodePageCoroutine) this.create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        String path = this.path;
        return new EncodePageCoroutine(this.pageIndex, this.renderer, completion, path);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here before any work is done.
        ResultKt.throwOnFailure(result);

        return PrinterDiscovery.isPortOpen(this.renderer, this.path, 9100, this.pageIndex);
    }
}
