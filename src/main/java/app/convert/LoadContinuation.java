/*
 * Carries the suspended state of PdfRenderer2.load between resumptions; the L$ fields and label
 * hold what load stores there.
 */
package app.convert;

import android.net.Uri;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadContinuation extends ContinuationImpl {
    public Object L$0;
    public Uri L$1;
    public OutputFormat L$2;
    public Object result;
    public int label;
    public final PdfRenderer2 this$0;

    public LoadContinuation(PdfRenderer2 pdfRenderer, Continuation continuation) {
        super(continuation);
        this.this$0 = pdfRenderer;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        // Sets the sign bit of label, then re-enters load with only this object and null for the
        // other arguments.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.load(null, null, null, this);
    }
}
