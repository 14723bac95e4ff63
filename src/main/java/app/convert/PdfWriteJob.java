/*
 * A coroutine body that writes a finished PdfDocument into an OutputStream and flushes it. invoke
 * builds a fresh job through create and runs it at once. Any failure from the resume result,
 * writeTo or flush is rethrown as the original Throwable through sneakyThrow, so checked
 * IOExceptions pass up unwrapped.
 */
package app.convert;

import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PdfWriteJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PdfDocument $output;
    public final OutputStream $outputStream;

    public PdfWriteJob(PdfDocument $output, OutputStream $outputStream, Continuation $completion) {
        super(2, $completion);
        this.$output = $output;
        this.$outputStream = $outputStream;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        PdfWriteJob job = (PdfWriteJob) create(coroutineScope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // The body's result is ignored, and invoke always returns Unit.
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PdfWriteJob($output, $outputStream, completion);
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        try {
            ResultKt.throwOnFailure($result);
            PdfDocument output = this.$output;
            OutputStream outputStream = this.$outputStream;
            // Neither the document nor the stream is closed here.
            output.writeTo(outputStream);
            outputStream.flush();
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so the outer throw never runs; it only ends the branch
            // without needing a return value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the stream without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
