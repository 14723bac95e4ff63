/*
 * Closes the current page of a PdfDocument, opens the next one and draws section content onto it.
 * The page counter, current page and canvas holder are shared by reference with the caller, so the
 * caller sees each new page and canvas. Each call paints the new page white, scales it by 4 and
 * optionally by scale about the pivot, then calls DocumentConverter.drawSectionItems. The page
 * opened by the latest call stays open until the next call or until the caller finishes it.
 */
package app.convert;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class PdfPageDrawTask implements Function0 {
    public final Ref.IntRef pageCounter;
    public final Ref.ObjectRef currentPage;
    public final PdfDocument document;
    public final int pageWidth;
    public final int pageHeight;
    public final Ref.ObjectRef canvasHolder;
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

    public PdfPageDrawTask(Ref.IntRef pageCounter, Ref.ObjectRef currentPage, PdfDocument document, int pageWidth, int pageHeight, Ref.ObjectRef canvasHolder, boolean scaled, float scale, float pivotX, float pivotY, DocxDocumentModel matrix, float inset, DocumentConverter drawer, float offsetX, float offsetY, float offsetZ) {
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
    public final Object invoke() {
        Ref.IntRef pageCounter = this.pageCounter;
        // Output is capped at 200 pages. Once the counter reaches 200 nothing is finished or
        // started, the current page stays open, the canvas holder is unchanged and null is
        // returned.
        if (pageCounter.element < 200) {
            Ref.ObjectRef currentPage = this.currentPage;
            PdfDocument.Page page = (PdfDocument.Page) currentPage.element;
            PdfDocument pdfDocument = this.document;
            if (page != null) {
                // PdfDocument allows only one open page, so the previous page must be finished
                // before startPage.
                pdfDocument.finishPage(page);
            }
            currentPage.element = null;
            // The counter is raised before use, so the new page's number is the updated count,
            // e.g. 0 becomes page 1.
            pageCounter.element++;
            PdfDocument.Page startPage = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, pageCounter.element).create());
            currentPage.element = startPage;
            Canvas canvas = startPage.getCanvas();
            Ref.ObjectRef canvasHolder = this.canvasHolder;
            canvasHolder.element = canvas;
            ((Canvas) canvasHolder.element).drawColor(-1);
            ((Canvas) canvasHolder.element).scale(4.0f, 4.0f);
            if (this.scaled) {
                ((Canvas) canvasHolder.element).scale(this.scale, this.scale, this.pivotX, this.pivotY);
            }
            Object element = canvasHolder.element;
            Intrinsics.checkNotNullExpressionValue(element, "element");
            DocumentConverter.drawSectionItems(this.matrix, this.inset, this.drawer, this.offsetX, this.offsetY, this.offsetZ, (Canvas) element);
            // Returns the new canvas so the caller can keep drawing on the new page.
            return (Canvas) canvasHolder.element;
        }
        return null;
    }
}
