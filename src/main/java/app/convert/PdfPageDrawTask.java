package app.convert;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

/**
 * Finishes the current PdfDocument page, starts the next one and draws the section items on it.
 * Returns the new canvas, or null once the limit is hit.
 */
public final class PdfPageDrawTask implements n1.a_2 {
    public final o1.n_2 pageCounter;
    public final o1.p_2 currentPage;
    public final PdfDocument document;
    public final int pageWidth;
    public final int pageHeight;
    public final o1.p_2 canvasHolder;
    public final boolean scaled;
    public final float scale;
    public final float pivotX;
    public final float pivotY;
    public final DocxDocumentModel matrix;
    public final float inset;
    public final DocumentConverter drawer;
    public final float offsetX;
    public final float offsetY;
    public final float offsetZ;

    public PdfPageDrawTask(o1.n_2 pageCounter, o1.p_2 currentPage, PdfDocument document, int pageWidth, int pageHeight, o1.p_2 canvasHolder, boolean scaled, float scale, float pivotX, float pivotY, DocxDocumentModel matrix, float inset, DocumentConverter drawer, float offsetX, float offsetY, float offsetZ) {
        this.pageCounter = pageCounter;
        this.currentPage = currentPage;
        this.document = document;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.canvasHolder = canvasHolder;
        this.scaled = scaled;
        this.scale = scale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.matrix = matrix;
        this.inset = inset;
        this.drawer = drawer;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    @Override
    public final Object b() {
        o1.n_2 pageCounter = this.pageCounter;
        // Hard cap of 200 pages. Past that no page is started and null is returned.
        if (pageCounter.a < 200) {
            o1.p_2 currentPage = this.currentPage;
            PdfDocument.Page page = (PdfDocument.Page) currentPage.a;
            PdfDocument pdfDocument = this.document;
            // PdfDocument allows one open page at a time, so the previous page is finished first.
            if (page != null) {
                pdfDocument.finishPage(page);
            }
            // Cleared before startPage so a failure there leaves no finished page referenced.
            currentPage.a = null;
            pageCounter.a++;
            // The counter is incremented before use, so page numbers count from the counter's
            // start plus one.
            PdfDocument.Page startPage = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, pageCounter.a).create());
            currentPage.a = startPage;
            Canvas canvas = startPage.getCanvas();
            o1.p_2 canvasHolder = this.canvasHolder;
            // The page is filled white before the 4x scale and optional zoom that apply to all
            // later drawing.
            canvasHolder.a = canvas;
            ((Canvas) canvasHolder.a).drawColor(-1);
            ((Canvas) canvasHolder.a).scale(4.0f, 4.0f);
            // The zoom applies within the already 4x-scaled space, about (pivotX, pivotY).
            if (this.scaled) {
                ((Canvas) canvasHolder.a).scale(this.scale, this.scale, this.pivotX, this.pivotY);
            }
            Object element = canvasHolder.a;
            o1.h.e(element, "element");
            DocumentConverter.drawSectionItems(this.matrix, this.inset, this.drawer, this.offsetX, this.offsetY, this.offsetZ, (Canvas) element);
            return (Canvas) canvasHolder.a;
        }
        return null;
    }
}
