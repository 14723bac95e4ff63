/*
 * Renders one page of an already open PdfRenderer, passed as the function's argument, into a white
 * ARGB bitmap whose longer side aims at targetSize pixels. The page index is clamped into range,
 * and the area is capped near four million pixels. The page is always closed, and a failed render
 * also recycles the bitmap.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class AutoboxPageRenderer implements Function1 {
    public final PdfRenderer2 loader;
    public final int pageIndex;
    public final int targetSize;

    public AutoboxPageRenderer(PdfRenderer2 loader, int pageIndex, int targetSize) {
        this.loader = loader;
        this.pageIndex = pageIndex;
        this.targetSize = targetSize;
    }

    @Override
    public final Object invoke(Object renderer) {
        PdfRenderer pdfRenderer = (PdfRenderer) renderer;
        if (pdfRenderer.getPageCount() <= 0) {
            this.loader.getClass();
            throw new IllegalStateException(PdfRenderer2.pick("文档页数为空", "Document has no pages"));
        }
        // An out-of-range index picks the nearest page: index 9 on a 3-page document renders page
        // 2, and -1 renders page 0.
        int pageIndex = RangesKt.coerceIn(this.pageIndex, 0, pdfRenderer.getPageCount() - 1);
        PdfRenderer.Page openPage = pdfRenderer.openPage(pageIndex);
        Bitmap createBitmap;
        try {
            int pageWidth = Math.max(1, openPage.getWidth());
            int pageHeight = Math.max(1, openPage.getHeight());
            // Pixels per page point, kept within 0.02..4.0. For example, a 612 x 792 page with
            // targetSize 1200 gives 1200/792 ≈ 1.515, which is a 927 x 1200 bitmap.
            float scale = RangesKt.coerceIn((float) this.targetSize / Math.max(pageWidth, pageHeight), 0.02f, 4.0f);
            float pageWidthF = pageWidth;
            int bitmapWidth = Math.max(64, MathKt.roundToInt(pageWidthF * scale));
            float pageHeightF = pageHeight;
            int bitmapHeight = Math.max(64, MathKt.roundToInt(scale * pageHeightF));
            long pixels = (long) bitmapWidth * bitmapHeight;
            // Scale the bitmap down to about 4,000,000 pixels.
            if (pixels > 4000000L) {
                // Both sides shrink by one factor: targetSize 4000 on a 612 x 792 page clamps the
                // scale to 4.0, which is 2448 x 3168 (7,755,264 pixels). The factor ≈ 0.718 then
                // gives 1758 x 2275.
                double sqrt = Math.sqrt(4000000.0d / pixels);
                bitmapWidth = Math.max(64, MathKt.roundToInt(bitmapWidth * sqrt));
                bitmapHeight = Math.max(64, MathKt.roundToInt(bitmapHeight * sqrt));
            }
            createBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
            try {
                new Canvas(createBitmap).drawColor(-1);
                Matrix matrix = new Matrix();
                // Separate x and y factors map page points onto the final bitmap, so rounding or
                // the 64-pixel floor stretches the page instead of leaving a border.
                matrix.postScale(bitmapWidth / pageWidthF, bitmapHeight / pageHeightF);
                openPage.render(createBitmap, null, matrix, 1);
            } catch (Throwable th) {
                if (!createBitmap.isRecycled()) {
                    createBitmap.recycle();
                }
                throw th;
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                AutoCloseableKt.closeFinally(openPage, th);
            }
        }
        AutoCloseableKt.closeFinally(openPage, null);
        return createBitmap;
    }
}
