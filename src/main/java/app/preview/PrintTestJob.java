/*
 * Coroutine body that makes sure the default test font is in place and then clears the
 * DocumentEnhancer caches, returning Unit.
 */
package app.preview;

import app.convert.DocumentConverter;
import app.convert.FontHelper;
import app.imaging.DocumentEnhancer;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PrintTestJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public PrintTestJob(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PrintTestJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Always rebuilds with arity 2, for the scope and completion parameters of invoke.
        return new PrintTestJob(2, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Object lock = DocumentConverter.lock;
        // The font is set up first, and only then are the DocumentEnhancer caches cleared.
        FontHelper.ensureDefaultTestFont();
        DocumentEnhancer enhancer = DocumentEnhancer.INSTANCE;
        DocumentEnhancer.clearCaches();
        return Unit.INSTANCE;
    }
}
