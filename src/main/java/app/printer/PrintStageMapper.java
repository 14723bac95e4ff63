/*
 * Implements one Function1 with three behaviours selected by kind. Kind 0 forwards a message as a
 * PrintProgress fixed at 75. Kind 1 reads page sizes from a PdfRenderer. Any other kind delegates
 * to MainActivity.thresholdFor. The IntRef constructor always builds kind 1, while the other
 * constructor takes kind from its caller and stores the callback or activity in source.
 */
package app.printer;

import android.graphics.pdf.PdfRenderer;

import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.jdk7.AutoCloseableKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

public final class PrintStageMapper implements Function1 {
    public final int kind;
    public final Object source;
    public final int pageLimit;

    /**
     * The IntRef's element is read when invoke runs, not here, so any change made before the call
     * moves the first page measured.
     */
    public PrintStageMapper(int i, Ref.IntRef intRef) {
        this.kind = 1;
        this.pageLimit = i;
        this.source = intRef;
    }

    public PrintStageMapper(Object obj, int i, int i2) {
        this.kind = i2;
        this.source = obj;
        this.pageLimit = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.pageLimit;
        switch (this.kind) {
            case 0:
                ((Function1) this.source).invoke(new PrintProgress(i, i, (String) obj, 75, false));
                return Unit.INSTANCE;
            case 1: {
                PdfRenderer pdfRenderer = (PdfRenderer) obj;
                // Reads pages from element up to min(pageLimit, page count). For example, limit
                // 10, 4 pages and start 1 give pages 1–3. A start at or past the end gives an
                // empty list, and max(0, …) keeps the list capacity from going negative.
                int min = Math.min(i, pdfRenderer.getPageCount());
                Ref.IntRef intRef = (Ref.IntRef) this.source;
                ArrayList arrayList = new ArrayList(Math.max(0, min - intRef.element));
                for (int i2 = intRef.element; i2 < min; i2++) {
                    PdfRenderer.Page page = pdfRenderer.openPage(i2);
                    try {
                        // Width and height are floored at 1, so a zero-size page is reported as
                        // 1x1.
                        Integer valueOf = Integer.valueOf(Math.max(1, page.getWidth()));
                        Integer valueOf2 = Integer.valueOf(Math.max(1, page.getHeight()));
                        arrayList.add(new Pair<>(valueOf, valueOf2));
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            AutoCloseableKt.closeFinally(page, th);
                        }
                    }
                    // Each page is closed before the next one opens, because PdfRenderer allows
                    // only one open page at a time.
                    AutoCloseableKt.closeFinally(page, null);
                }
                return arrayList;
            }
            default: {
                int intValue = ((Number) obj).intValue();
                boolean z = MainActivity.crashReportingStarted;
                MainActivity mainActivity = (MainActivity) this.source;
                // Passes the incoming number and pageLimit to the activity and returns its result
                // unchanged.
                return mainActivity.thresholdFor(intValue, i);
            }
        }
    }
}
