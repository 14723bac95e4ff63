/*
 * Implements one Function1 whose behaviour kind selects. Kinds 0 and 1 turn a 0–100 sub-progress
 * value into a localized PrintProgress and pass it to the listener held in next. Kind 2 renders
 * one virtual page of a PdfRenderer into a new white ARGB bitmap and returns it. The five-argument
 * constructor always builds kind 2, while the six-argument one takes kind from its caller. The
 * same fields play different roles in each kind, so their meaning depends on the constructor used.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;

import app.convert.FontHelper;
import app.convert.PdfRenderer2;
import app.convert.VirtualPageSlice;

import kotlin.jdk7.AutoCloseableKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class PageRasterizer implements Function1 {
    public final int kind;
    public final Object next;
    public final Object source;
    public final int offset;
    public final int scale;
    public final int pageNumber;

    /**
     * For kind 2, offset is the virtual page index passed to sliceFor, while scale and pageNumber
     * become the bitmap's width and height.
     */
    public PageRasterizer(PdfRenderer2 pdfRenderer2, Uri uri, int i, int i2, int i3) {
        this.kind = 2;
        this.next = pdfRenderer2;
        this.source = uri;
        this.offset = i;
        this.scale = i2;
        this.pageNumber = i3;
    }

    /**
     * For the progress kinds, next must be a Function1 that accepts a PrintProgress.
     */
    public PageRasterizer(int i, int i2, int i3, int i4, PrintController printController, Function1 appPreferences) {
        this.kind = i4;
        this.offset = i;
        this.scale = i2;
        this.next = appPreferences;
        this.pageNumber = i3;
        this.source = printController;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        int i = this.pageNumber;
        int i2 = this.scale;
        int i3 = this.offset;
        switch (this.kind) {
            case 0: {
                int intValue = ((Number) obj).intValue();
                // Maps the sub-progress into the 55–100 band, divides by scale and adds offset, so
                // scale must be nonzero. For example, 50% with scale 4 and offset 10 gives 77,
                // then 19, then 29, which the 5–99 clamp keeps.
                int i4 = (intValue * 45) / 100 + 55;
                int i5 = i4 / i2 + i3;
                String s = "\u6b63\u5728\u53d1\u9001\u7b2c " + i + " \u9875 1-Bit \u5149\u6805\u6d41 (" + intValue + "%)...";
                String s1 = "Sending page " + i + " 1-Bit raster (" + intValue + "%)...";
                String text = PrintController.localize(s, s1);
                PrintProgress progress = new PrintProgress(i, i2, text, RangesKt.coerceIn(i5, 5, 99), false);
                ((Function1) this.next).invoke(progress);
                return unit;
            }
            case 1: {
                int intValue2 = ((Number) obj).intValue();
                // Uses the same scheme in the 60–100 band: 50% with scale 2 and offset 0 gives 80,
                // then 40. This branch clamps to 1–99 and is the only one that passes true as the
                // last PrintProgress argument.
                int i4 = (intValue2 * 40) / 100 + 60;
                int i5 = i4 / i2 + i3;
                String s = "[\u6a21\u62df\u6253\u5370] \u7b2c " + i
                        + " \u9875\u5149\u6805\u6d41\u6821\u9a8c\u4e2d (" + intValue2 + "%)...";
                String s1 = "[Demo] Verifying raster stream for page " + i + " (" + intValue2 + "%)...";
                String text = PrintController.localize(s, s1);
                PrintProgress progress = new PrintProgress(i, i2, text, RangesKt.coerceIn(i5, 1, 99), true);
                ((Function1) this.next).invoke(progress);
                return unit;
            }
            default: {
                PdfRenderer pdfRenderer = (PdfRenderer) obj;
                PdfRenderer2 pdfRenderer2 = (PdfRenderer2) this.next;
                // An empty document throws IllegalStateException with a localized message instead
                // of rendering.
                if (pdfRenderer.getPageCount() > 0) {
                    Uri uri = (Uri) this.source;
                    int pageCount = pdfRenderer.getPageCount();
                    // sliceFor maps the virtual index to a source page plus crop, rotation,
                    // orientation lock and safe-margin ratio, and all of these are passed on to
                    // the page renderer.
                    VirtualPageSlice slice = pdfRenderer2.sliceFor(uri, i3, pageCount);
                    // The page is opened before the try, so if openPage throws there is nothing to
                    // close.
                    PdfRenderer.Page page = pdfRenderer.openPage(slice.sourcePageIndex);
                    Bitmap createBitmap;
                    try {
                        createBitmap = Bitmap.createBitmap(i2, i, Bitmap.Config.ARGB_8888);
                        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                        try {
                            // Filling with -1, which is opaque white in ARGB, gives the page a
                            // white background before drawing.
                            new Canvas(createBitmap).drawColor(-1);
                            Intrinsics.checkNotNull(page);
                            FontHelper.renderPageFull(page, createBitmap, i2, i, slice.crop, slice.rotateCwDeg, slice.lockOrientation, slice.safeMarginRatio);
                        } catch (Throwable th) {
                            // Free the bitmap when rendering fails
                            if (!createBitmap.isRecycled()) {
                                createBitmap.recycle();
                            }
                            throw th;
                        }
                    } catch (Throwable th2) {
                        try {
                            throw th2;
                        } finally {
                            AutoCloseableKt.closeFinally(page, th2);
                        }
                    }
                    // On success only the page is closed. The bitmap is returned still open, so
                    // the caller owns it.
                    AutoCloseableKt.closeFinally(page, null);
                    return createBitmap;
                } else {
                    Object obj2 = PdfRenderer2.defaultValue;
                    pdfRenderer2.getClass();
                    throw new IllegalStateException(PdfRenderer2.localize("\u6587\u6863\u9875\u6570\u4e3a\u7a7a", "Document has no pages").toString());
                }
            }
        }
    }
}
