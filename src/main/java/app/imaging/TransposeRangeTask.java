package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

/**
 * Clockwise quarter turn of source rows fromRow..toRow-1 of a width x height ARGB image: source
 * (x, y) lands at row x, column height-1-y of the output, whose rows are dstStride long.
 */
public final class TransposeRangeTask implements Callable, Runnable {
    public final int fromRow;
    public final int toRow;
    public final int width;
    public final int height;
    public final int[] dst;
    public final int dstStride;
    public final int[] src;

    public TransposeRangeTask(int fromRow, int toRow, int width, int height, int[] dst, int dstStride, int[] src) {
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.height = height;
        this.dst = dst;
        this.dstStride = dstStride;
        this.src = src;
    }

    /** The range as a Runnable, for rotate's Runnable task list; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    @Override
    public final Object call() {
        for (int y = this.fromRow; y < this.toRow; y++) {
            int srcRow = y * this.width;
            int dstCol = this.height - 1 - y;
            for (int x = 0; x < this.width; x++) {
                this.dst[x * this.dstStride + dstCol] = this.src[srcRow + x];
            }
        }
        return Unit.INSTANCE;
    }
}
