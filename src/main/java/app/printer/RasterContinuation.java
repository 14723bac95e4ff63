/*
 * Suspension frame for PrintController.rasterPages, preserving its request, strings, output file,
 * open stream and closeable, page iterator, seven int counters and a long across suspensions.
 */
package app.printer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RasterContinuation extends ContinuationImpl {
    public PrintController L$0;
    public PrintRequest L$1;
    public Object L$2;
    public String L$3;
    public Object L$4;
    public String L$5;
    public File L$6;
    public Closeable L$7;
    public BufferedOutputStream L$8;
    public Iterator L$9;
    public int I$0;
    public int I$1;
    public int I$2;
    public int I$3;
    public int I$4;
    public int I$5;
    public int I$6;
    public long J$0;
    public /* synthetic */ Object result;
    public int label;
    public final /* synthetic */ PrintController this$0;

    public RasterContinuation(PrintController printController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = printController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit lets rasterPages detect a resumed call and restart at the step
        // stored in label, using the saved fields rather than the null and zero arguments passed
        // here.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.rasterPages(null, null, 0, null, null, this);
    }
}
