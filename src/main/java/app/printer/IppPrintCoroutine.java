/*
 * Wraps a single host probe as a two-argument coroutine lambda. invoke has create build a fresh
 * instance bound to the given completion, then runs its invokeSuspend. That method rethrows a
 * failed resume value and returns PrinterUtils.probeHost for the stored host.
 */
package app.printer;

import app.printing.PrinterUtils;

import java.util.concurrent.ThreadPoolExecutor;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that runs {@link PrinterUtils#probeHost} for one host.
 */
public final class IppPrintCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String host;

    public IppPrintCoroutine(String host, Continuation completion) {
        super(2, completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The scope argument is dropped; only host is carried into the new instance.
        return ((IppPrintCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new IppPrintCoroutine(host, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Touches the shared executor so that it is initialised first.
        ThreadPoolExecutor executor = IppExecutors.executor;
        // No continuation is passed, so this body returns probeHost's value at once.
        return PrinterUtils.probeHost(host, 650);
    }
}
