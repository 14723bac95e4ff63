/*
 * Writes one bitmap row per call, in one of two modes fixed by the constructor used. The
 * int-buffer constructor (mode 1) turns 0-255 gray values into opaque ARGB in a shared scratch row
 * before writing. The collector constructor (mode 0) writes an already-ARGB row and calls the
 * collector once every 64 rows.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.Color;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class GrayRowWriter implements Function2 {
    public final int mode;
    public final int width;
    public final Bitmap bitmap;
    /**
     * Holds the int[] scratch row in mode 1 and the BackgroundPreload in mode 0; the cast in
     * invoke depends on mode.
     */
    public final Object rowBuffer;

    public GrayRowWriter(int width, int[] rowBuffer, Bitmap bitmap) {
        this.mode = 1;
        this.width = width;
        this.rowBuffer = rowBuffer;
        this.bitmap = bitmap;
    }

    public GrayRowWriter(BackgroundPreload collector, Bitmap bitmap, int width) {
        this.mode = 0;
        this.rowBuffer = collector;
        this.bitmap = bitmap;
        this.width = width;
    }

    @Override
    public final Object invoke(Object rowIndexRaw, Object rowDataRaw) {
        int rowIndex = (Integer) rowIndexRaw;
        if (this.mode != 0) {
            int[] row = (int[]) rowDataRaw;
            Intrinsics.checkNotNullParameter(row, "rowGray8");
            int[] arr = (int[]) this.rowBuffer;
            for (int x = 0; x < this.width; x++) {
                int value = row[x];
                // Values of 255 or more become opaque white (-1) and 0 or less opaque black
                // (-16777216), so 300 becomes white. In-range values become matching grays, e.g.
                // 128 gives Color.rgb(128,128,128).
                if (value >= 255) {
                    arr[x] = -1;
                } else if (value <= 0) {
                    arr[x] = -16777216;
                } else {
                    arr[x] = Color.rgb(value, value, value);
                }
            }
            this.bitmap.setPixels(arr, 0, this.width, 0, rowIndex, this.width, 1);
            return Unit.INSTANCE;
        }
        int[] rowBuf = (int[]) rowDataRaw;
        Intrinsics.checkNotNullParameter(rowBuf, "rowBuf");
        // Fires on rows 0, 64, 128 and so on, before that row is written.
        if ((rowIndex & 63) == 0) {
            ((BackgroundPreload) this.rowBuffer).invoke();
        }
        this.bitmap.setPixels(rowBuf, 0, this.width, 0, rowIndex, this.width, 1);
        return Unit.INSTANCE;
    }
}
