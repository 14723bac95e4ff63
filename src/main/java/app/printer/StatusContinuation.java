/*
 * Suspension frame for PrintController.pollStatus, preserving its request, callback, StatusQuery,
 * several loosely typed values, a closeable resource, an iterator, eight int counters and a long
 * across every suspension.
 */
package app.printer;

import app.status.StatusQuery;

import java.io.Closeable;
import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class StatusContinuation extends ContinuationImpl {
    public int label;
    public PrintController L$0;
    public PrintRequest L$1;
    public Function1 L$2;
    public String L$3;
    public StatusQuery L$4;
    public Object L$5;
    public Object L$6;
    public String L$7;
    public Object L$8;
    public Object L$9;
    public Closeable L$10;
    public Object L$11;
    public Iterator L$12;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public int I$4;
    public int I$5;
    public int I$6;
    public int I$7;
    public long J$0;
    public /* synthetic */ Object result;
    public final /* synthetic */ PrintController this$0;

    public StatusContinuation(PrintController printController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = printController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // pollStatus recognises its own frame by this sign bit and resumes at label from the saved
        // fields, not from the null arguments passed here.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.pollStatus(null, null, this);
    }
}
