/*
 * Turns a four-argument progress call into a StatusMessageRunnable posted with runOnUiThread. The
 * request id and PdfMeta are captured at construction and passed along, so the runnable can drop
 * updates for a replaced document.
 */
package app.preview;

import app.convert.PdfMeta;
import com.zallevex.brotherprint.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class UiDispatchFunction implements Function4<Integer, Object, Object, Object, Object> {
    public final MainActivity activity;
    public final long requestId;
    public final PdfMeta printJob;

    public UiDispatchFunction(long j, PdfMeta pdfMeta, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.requestId = j;
        this.printJob = pdfMeta;
    }

    @Override
    public final Object invoke(Integer obj, Object obj2, Object obj3, Object obj4) {
        // The arguments map as: first int to pageIndex, second to jobId, the String to copies and
        // the fourth to pageTotal. Unboxing a null Integer throws here.
        int intValue = obj;
        int intValue2 = (Integer) obj2;
        String str = (String) obj3;
        int intValue3 = (Integer) obj4;
        PdfMeta pdfMeta = this.printJob;
        this.activity.runOnUiThread(new StatusMessageRunnable(this.activity, this.requestId, str, intValue, intValue2, intValue3, pdfMeta));
        return Unit.INSTANCE;
    }
}
