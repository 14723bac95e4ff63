/*
 * Draws one slice of a PDF page into a caller's bitmap, as a Function1 callback that is handed an
 * open PdfRenderer. The owning PdfRenderer2 decides the source page and the slice's crop,
 * rotation, orientation lock and safe margin. The slice is handed back through pageHolder, and
 * drawing runs under the shared PdfRenderer2.renderLock.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class SliceRenderTask implements Function1 {
    // 两种取值走同一渲染流程
    public final int variant;
    public final PdfRenderer2 owner;
    public final Uri source;
    public final int pageIndex;
    public final Ref.ObjectRef pageHolder;
    public final Bitmap target;
    public final int width;
    public final int height;

    public SliceRenderTask(PdfRenderer2 owner, Uri source, int pageIndex, Ref.ObjectRef pageHolder, Bitmap target, int width, int height, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.source = source;
        this.pageIndex = pageIndex;
        this.pageHolder = pageHolder;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object invoke(Object renderer) {
        PdfRenderer pdfRenderer = (PdfRenderer) renderer;
        Bitmap target = this.target;
        int width = this.width;
        int height = this.height;
        Ref.ObjectRef pageHolder = this.pageHolder;
        PdfRenderer2 pdfPageRenderer = this.owner;
        Uri source = this.source;
        int pageIndex = this.pageIndex;
        // A document with no pages yields false before any slice is resolved or any page is
        // opened, so pageHolder keeps its earlier value.
        if (pdfRenderer.getPageCount() <= 0) {
            return false;
        }
        VirtualPageSlice slice = pdfPageRenderer.resolvePageSlice(source, pageIndex, pdfRenderer.getPageCount());
        // Stored before the page is opened, so the caller still sees the resolved slice when
        // opening or drawing throws.
        pageHolder.element = slice;
        PdfRenderer.Page page = pdfRenderer.openPage(slice.sourcePageIndex);
        try {
            Canvas canvas = new Canvas(target);
            // Clears the whole bitmap to opaque white (-1 is 0xFFFFFFFF) before the page is drawn
            // onto it.
            canvas.drawColor(-1);
            Object lock = PdfRenderer2.renderLock;
            // renderPageFull runs under the static renderLock, so tasks that share this lock never
            // draw at the same time.
            synchronized (lock) {
                DocumentConverter.renderPageFull(page, target, width, height, slice.crop, slice.rotateCwDeg, slice.lockOrientation, slice.safeMarginRatio);
            }
        } catch (Throwable th) {
            // The page goes to AutoCloseableKt.closeFinally exactly once: with the throwable on failure, or with null
            // on success.
            AutoCloseableKt.closeFinally(page, th);
            throw th;
        }
        AutoCloseableKt.closeFinally(page, null);
        return true;
    }
}
