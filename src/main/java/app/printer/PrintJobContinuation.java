/*
 * Suspension frame for PrintController.sendPrintJob, preserving printer info, the file being sent,
 * an open stream, an iterator, nine int slots, a flag and a long between resumptions while label
 * tracks the resume point.
 */
package app.printer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class PrintJobContinuation extends ContinuationImpl {
    public /* synthetic */ Object result;
    public int label;
    public PrintController L$0;
    public PrintRequest L$1;
    public IppPrinterInfo L$2;
    public String L$3;
    public Function1 L$4;
    public String L$5;
    public Object L$6;
    public String L$7;
    public File L$8;
    public Closeable L$9;
    public BufferedOutputStream L$10;
    public Iterator L$11;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public int I$4;
    public int I$5;
    public int I$6;
    public int I$7;
    public int I$8;
    public boolean Z$0;
    public long J$0;
    public final /* synthetic */ PrintController this$0;

    public PrintJobContinuation(PrintController printController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = printController;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sendPrintJob recognises its own frame by this sign bit and continues from label using
        // the saved fields, not the null, zero and false arguments below.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.sendPrintJob(null, null, 0, null, null, false, this);
    }
}
