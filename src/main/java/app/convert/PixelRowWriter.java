/*
 * Row callback that builds one bitmap row per call and writes it with setPixels. Each pixel comes
 * from a lookup row, from the thresholded bit or from the gray value, depending on the filter mode
 * and the lookup entry.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.Color;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.ranges.RangesKt;

public final class PixelRowWriter implements Function3 {
    public final int[][] lut;
    public final int width;
    public final ScanFilterMode filterMode;
    public final int[] rowBuffer;
    public final Bitmap bitmap;

    public PixelRowWriter(int[][] lut, int width, ScanFilterMode filterMode, int[] rowBuffer, Bitmap bitmap) {
        this.lut = lut;
        this.width = width;
        this.filterMode = filterMode;
        this.rowBuffer = rowBuffer;
        this.bitmap = bitmap;
    }

    @Override
    public final Object invoke(Object y, Object rowBits, Object rowGray) {
        int intValue = (Integer) y;
        boolean[] bits = (boolean[]) rowBits;
        int[] grayRow = (int[]) rowGray;
        Intrinsics.checkNotNullParameter(bits, "rowBits");
        Intrinsics.checkNotNullParameter(grayRow, "rowGray");
        // Lookup rows repeat every 128 rows, so row 130 uses lut[2]. lut needs 128 rows and each
        // row needs width entries.
        int[] lutRow = this.lut[intValue & 127];
        for (int i = 0; i < this.width; i++) {
            int mapped = lutRow[i];
            // In BW_CLEAN_BG mode the lookup is ignored and each pixel is pure black or white from
            // rowBits. In other modes, a lookup entry of -1 (also opaque white) counts as no
            // mapping and falls back to gray.
            if (mapped != -1 && this.filterMode != ScanFilterMode.BW_CLEAN_BG) {
                this.rowBuffer[i] = mapped;
            } else if (this.filterMode == ScanFilterMode.BW_CLEAN_BG) {
                this.rowBuffer[i] = bits[i] ? -16777216 : -1;
            } else {
                // Gray is clamped to 0-255, then 248 and up snap to white and 12 and down to
                // black. For example, 250 becomes white and 100 becomes rgb(100,100,100).
                int gray = RangesKt.coerceIn(grayRow[i], 0, 255);
                if (gray >= 248) {
                    this.rowBuffer[i] = -1;
                } else if (gray <= 12) {
                    this.rowBuffer[i] = -16777216;
                } else {
                    this.rowBuffer[i] = Color.rgb(gray, gray, gray);
                }
            }
        }
        // rowBuffer is overwritten on every call before being copied into the bitmap.
        this.bitmap.setPixels(this.rowBuffer, 0, this.width, 0, intValue, this.width, 1);
        return Unit.INSTANCE;
    }
}
