package app.convert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;

public final class PageRenderTask implements n1.l_2 {
    // 两种取值走同一渲染流程
    public final int variant;
    public final PdfPageRenderer owner;
    public final Uri source;
    public final int pageIndex;
    public final o1.p_2 pageHolder;
    public final Bitmap target;
    public final int width;
    public final int height;

    public PageRenderTask(PdfPageRenderer owner, Uri source, int pageIndex, o1.p_2 pageHolder, Bitmap target, int width, int height, int variant) {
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
    public final Object h(Object renderer) {
        PdfRenderer pdfRenderer = (PdfRenderer) renderer;
        Bitmap target = this.target;
        int width = this.width;
        int height = this.height;
        o1.p_2 pageHolder = this.pageHolder;
        PdfPageRenderer pdfPageRenderer = this.owner;
        Uri source = this.source;
        int pageIndex = this.pageIndex;
        if (pdfRenderer.getPageCount() <= 0) {
            return false;
        }
        VirtualPageSlice slice = pdfPageRenderer.resolvePageSlice(source, pageIndex, pdfRenderer.getPageCount());
        // The slice is stored before the page opens, so the holder has it even if rendering
        // throws.
        pageHolder.a = slice;
        // Opens the slice's source page, which may differ from pageIndex.
        PdfRenderer.Page page = pdfRenderer.openPage(slice.sourcePageIndex);
        try {
            Canvas canvas = new Canvas(target);
            // The target starts opaque white instead of keeping earlier contents.
            canvas.drawColor(-1);
            Object lock = PdfPageRenderer.LOCK;
            DocumentConverter.renderPageFull(page, target, width, height, slice.crop, slice.rotateCwDeg, slice.lockOrientation, slice.safeMarginRatio);
        } catch (Throwable th) {
            // The page goes to g.a_2.e exactly once: with the throwable on failure, or with null
            // on success.
            g.a_2.e(page, th);
            throw th;
        }
        g.a_2.e(page, null);
        return true;
    }
}
