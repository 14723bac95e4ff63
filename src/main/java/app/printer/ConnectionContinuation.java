/*
 * Saved frame for the suspendable PrintController.connect. The L$ and I$ fields hold its locals
 * across suspension points, label records where to resume, and result receives the value the
 * awaited call produced.
 */
package app.printer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.net.Socket;
import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ConnectionContinuation extends ContinuationImpl {
    public PrintController L$0;
    public PrintRequest L$1;
    public Function1 L$2;
    public String L$3;
    public PrinterTarget L$4;
    public PrintMode L$5;
    public Ref.LongRef L$6;
    public Ref.IntRef L$7;
    public Closeable L$8;
    public Socket L$9;
    public BufferedOutputStream L$10;
    public Iterator L$11;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public /* synthetic */ Object result;
    public int label;
    public final /* synthetic */ PrintController this$0;

    public ConnectionContinuation(PrintController printController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = printController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit tells connect that this object is its own resumed frame, so it
        // reuses these fields instead of the null arguments passed below.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.connect(null, null, this);
    }
}
