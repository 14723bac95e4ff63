/*
 * Saved state for a suspended A3PdfConverter.renderExport call: object, boolean and int locals
 * plus a resume label, used to re-enter renderExport when the coroutine resumes.
 */
package app.convert;

import android.net.Uri;

import java.util.ArrayList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class RenderExportContinuation extends ContinuationImpl {

    public ArrayList L$0;
    public Ref.ObjectRef L$1;
    public PdfRenderer2 L$2;
    public Uri L$3;
    public String L$4;
    public CoroutineScope L$5;
    public boolean Z$0;
    public int I$0;
    public Object result;
    public int label;

    public RenderExportContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label while keeping its low bits, then calls renderExport with this
        // object as its continuation.
        this.label |= Integer.MIN_VALUE;
        return A3PdfConverter.renderExport(null, null, null, null, null, null, false, false, 0, this);
    }

}
