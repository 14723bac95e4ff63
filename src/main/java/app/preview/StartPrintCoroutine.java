/*
 * A coroutine body that releases the font helper's renderer and clears the DocumentEnhancer
 * caches. create builds a fresh instance for a continuation, and invoke runs it at once.
 */
package app.preview;

import app.convert.FontHelper;
import app.convert.PdfRenderer2;
import app.imaging.DocumentEnhancer;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StartPrintCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override
    public final Object invokeSuspend(Object obj) {
        // If the resumed result carries a failure, it is rethrown before any cleanup runs.
        ResultKt.throwOnFailure(obj);
        Object pdfRenderer2 = PdfRenderer2.defaultRenderer;
        FontHelper.releaseRenderer();
        DocumentEnhancer documentEnhancer = DocumentEnhancer.INSTANCE;
        DocumentEnhancer.clearCaches();
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        // A new instance is bound to the given continuation; the scope argument is not kept.
        StartPrintCoroutine coroutine = (StartPrintCoroutine) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The body has no suspension points, so this direct call finishes all cleanup before
        // invoke returns Unit.
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // An arity of 2 matches the Function2 interface this lambda implements.
        return new StartPrintCoroutine(2, continuation);
    }

    public StartPrintCoroutine(int i, Continuation continuation) {
        super(i, continuation);
    }
}
