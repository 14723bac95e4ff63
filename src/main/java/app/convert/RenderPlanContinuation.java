/*
 * Saved state for a suspended A3PdfConverter.renderPlan call, keeping an analysis array, a list, a
 * reference holder, a renderer, a Uri, a string, a scope, further objects, three flags and two
 * ints between resumptions.
 */
package app.convert;

import android.net.Uri;

import java.util.ArrayList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class RenderPlanContinuation extends ContinuationImpl {

    public SourcePageA3Analysis[] L$0;
    public ArrayList L$1;
    public Ref.ObjectRef L$2;
    public PdfRenderer2 L$3;
    public Uri L$4;
    public String L$5;
    public CoroutineScope L$6;
    public Object L$7;
    public Object L$8;
    public Object L$9;
    public boolean Z$0;
    public boolean Z$1;
    public boolean Z$2;
    public int I$0;
    public int I$1;
    public Object result;
    public int label;

    public RenderPlanContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets label's sign bit without touching its low bits, then calls renderPlan again with
        // this object as the continuation.
        this.label |= Integer.MIN_VALUE;
        return A3PdfConverter.renderPlan(null, null, null, null, null, null, null, false, false, null, false, this);
    }

}
