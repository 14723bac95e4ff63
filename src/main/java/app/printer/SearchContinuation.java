/*
 * Suspension frame for PrintController.search, keeping the request, callback, a byte buffer, print
 * mode, iterator, int counters, a long and a float between resumptions.
 */
package app.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class SearchContinuation extends ContinuationImpl {
    public PrintController L$0;
    public PrintRequest L$1;
    public Function1 L$2;
    public ByteArrayOutputStream L$3;
    public PrintMode L$4;
    public Iterator L$5;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public long J$0;
    public float F$0;
    public /* synthetic */ Object result;
    public int label;
    public final /* synthetic */ PrintController this$0;

    public SearchContinuation(PrintController printController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = printController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // search is static and takes the controller explicitly; the sign bit tells it to resume
        // from this frame rather than from the null arguments.
        return PrintController.search(this.this$0, null, null, this);
    }
}
