/*
 * Suspension frame for PrintController.protocolRequest, holding the request, printer target,
 * loosely typed intermediate values, an open stream with its closeable owner, an iterator and
 * counters so the function can pick up where it suspended.
 */
package app.printer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProtocolContinuation extends ContinuationImpl {
    public PrintController L$0;
    public PrintRequest L$1;
    public String L$2;
    public PrinterTarget L$3;
    public Object L$4;
    public Object L$5;
    public Serializable L$6;
    public Object L$7;
    public Closeable L$8;
    public BufferedOutputStream L$9;
    public Iterator L$10;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public int I$4;
    public long J$0;
    public /* synthetic */ Object result;
    public int label;
    public final /* synthetic */ PrintController this$0;

    public ProtocolContinuation(PrintController printController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = printController;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // With the sign bit set, protocolRequest resumes from these fields rather than from the
        // null arguments.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.protocolRequest(null, null, null, null, null, this);
    }
}
