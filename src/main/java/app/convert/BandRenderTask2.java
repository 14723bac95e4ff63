/*
 * Renders the rows from startRow up to endRow (end excluded) of a page into a bitmap, as a
 * Callable that can run beside others on other row ranges. Each band of up to 64 rows is filled by
 * PageRenderer3.renderBand into one reused int buffer. The band is then copied into the bitmap
 * while holding a lock on the bitmap. A shared AtomicBoolean stops the loop between bands and
 * suppresses any further writes once it is set.
 */
package app.convert;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;

public final class BandRenderTask2 implements Callable {
    public final int width;
    public final int endRow;
    public final int startRow;
    public final AtomicBoolean cancelled;
    public final Bitmap bitmap;
    public final BackgroundPreload collector;
    public final Packed1BitPage page;
    public final byte[] data;
    public final int threshold;
    public final int mode;
    public final int flags;
    public final int options;
    public final int[] rowsA;
    public final int[] rowsB;
    public final int[] rowsC;

    public BandRenderTask2(int width, int endRow, int startRow, AtomicBoolean cancelled, Bitmap bitmap,
                           BackgroundPreload collector, Packed1BitPage page, byte[] data,
                           int threshold, int mode, int flags, int options, int[] rowsA, int[] rowsB, int[] rowsC) {
        this.width = width;
        this.endRow = endRow;
        this.startRow = startRow;
        this.cancelled = cancelled;
        this.bitmap = bitmap;
        this.collector = collector;
        this.page = page;
        this.data = data;
        this.threshold = threshold;
        this.mode = mode;
        this.flags = flags;
        this.options = options;
        this.rowsA = rowsA;
        this.rowsB = rowsB;
        this.rowsC = rowsC;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int width = this.width;
        int endRow = this.endRow;
        int startRow = this.startRow;
        AtomicBoolean cancelled = this.cancelled;
        int rowCount = endRow - startRow;
        try {
            // The buffer holds at most 64 rows and shrinks for short ranges, e.g. 10 rows of width
            // 1000 need 10,000 ints. endRow must not be below startRow, or the array size is
            // negative and creation throws.
            int[] band = new int[Math.min(64, rowCount) * width];
            Bitmap bitmap = this.bitmap;
            BackgroundPreload collector = this.collector;
            Packed1BitPage page = this.page;
            byte[] data = this.data;
            int threshold = this.threshold;
            int mode = this.mode;
            int flags = this.flags;
            int row = startRow;
            while (row < endRow) {
                // Cancellation is checked only between bands here; renderBand also receives the
                // flag.
                if (cancelled.get()) {
                    return Unit.INSTANCE;
                }
                // The band end is clamped to endRow, so rows 0 to 150 give bands 0-64, 64-128 and
                // 128-150, and the last band copies only bandEnd - row rows of the buffer.
                int bandEnd = Math.min(endRow, row + 64);
                PageRenderer3.renderBand(collector, page, data, threshold, mode, width, flags, this.options, this.rowsA, this.rowsB, this.rowsC, row, bandEnd, band, cancelled);
                // Locking on the bitmap keeps setPixels from interleaving with other threads that
                // lock the same bitmap. Cancellation and recycling are rechecked inside the lock
                // because a recycled bitmap rejects setPixels.
                synchronized (bitmap) {
                    if (!cancelled.get() && !bitmap.isRecycled()) {
                        bitmap.setPixels(band, 0, width, 0, row, width, bandEnd - row);
                    }
                }
                row = bandEnd;
            }
            return Unit.INSTANCE;
        } finally {
            // Clears the thread's interrupt flag on every exit, including the early return and
            // exceptions, so the thread is not left marked interrupted.
            Thread.interrupted();
        }
    }
}
