/*
 * Saved state for a suspended A3PdfConverter.renderSingle call: one coroutine scope, the resume
 * result and a label.
 */
package app.convert;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CoroutineScope;

public final class RenderSingleContinuation extends ContinuationImpl {

    public CoroutineScope L$0;
    public Object result;
    public int label;

    public RenderSingleContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets label's sign bit and re-enters renderSingle with this continuation.
        this.label |= Integer.MIN_VALUE;
        return A3PdfConverter.renderSingle(null, false, this);
    }

}
