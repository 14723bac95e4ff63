/*
 * Callable that renders one page of a PdfRenderer into a caller-supplied bitmap at a given width
 * and height, and returns the page's own size as a Pair of ints.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import kotlin.Pair;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class PageRenderer implements Function1 {

    public final int pageIndex;
    public final Bitmap target;
    public final int width;
    public final int height;

    public PageRenderer(int pageIndex, Bitmap target, int width, int height) {
        this.pageIndex = pageIndex;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    // Renders the page scaled onto the target bitmap and returns the page's original size.
    @Override
    public final Object invoke(Object obj) {
        Bitmap bitmap = this.target;
        int targetWidth = this.width;
        int targetHeight = this.height;
        PdfRenderer pdfRenderer = (PdfRenderer) obj;
        // The index is clamped into the document's page range, so an index past the end renders
        // the last page.
        PdfRenderer.Page openPage = pdfRenderer.openPage(RangesKt.coerceIn(this.pageIndex, 0, Math.max(0, pdfRenderer.getPageCount() - 1)));
        Pair pageSize;
        try {
            // Sizes are floored at 1 so the scale divisions cannot divide by zero.
            int pageWidth = Math.max(1, openPage.getWidth());
            int pageHeight = Math.max(1, openPage.getHeight());
            Matrix mtx = new Matrix();
            // X and y are scaled separately, so the page is stretched to exactly width by height.
            mtx.postScale((float) targetWidth / pageWidth, (float) targetHeight / pageHeight);
            // Mode 1 is PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY, and the null clip renders into
            // the whole bitmap.
            openPage.render(bitmap, null, mtx, 1);
            pageSize = new Pair(pageWidth, pageHeight);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // The page is closed on both the failure and the success path, which matters
                // because PdfRenderer keeps only one page open at a time.
                AutoCloseableKt.closeFinally(openPage, th);
            }
        }
        AutoCloseableKt.closeFinally(openPage, null);
        return pageSize;
    }

}
