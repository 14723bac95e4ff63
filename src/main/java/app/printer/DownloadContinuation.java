/*
 * Suspension frame for PrintController.downloadFile, keeping its request, callback, strings,
 * target file, open output stream, int counters, a flag and a long in the L$, I$, Z$ and J$ fields
 * between resumptions.
 */
package app.printer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class DownloadContinuation extends ContinuationImpl {
    public PrintController L$0;
    public PrintRequest L$1;
    public Function1 L$2;
    public String L$3;
    public Object L$4;
    public String L$5;
    public File L$6;
    public BufferedOutputStream L$7;
    public boolean Z$0;
    public int I$0;
    public int I$1;
    public long J$0;
    public /* synthetic */ Object result;
    public int label;
    public final /* synthetic */ PrintController this$0;

    public DownloadContinuation(PrintController printController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = printController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this as a resumed frame, so downloadFile reads its state from here
        // rather than from the null and false arguments.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.downloadFile(null, null, false, this);
    }
}
