package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

/**
 * One row range of a half turn or of a counterclockwise quarter turn of a width-wide ARGB image.
 * Half turn (built with the pixel count n): dst[i] = src[n-1-i] for the pixels of rows
 * fromRow..toRow-1. Quarter turn (built with the height): source (x, y) lands at row width-1-x,
 * column y of an output whose rows are height long.
 */
public final class RotateRangeTask implements Callable, Runnable {
    public final int fromRow;
    public final int toRow;
    public final int width;
    public final int[] dst;
    public final int[] src;
    /** The pixel count for a half turn, the image height for a quarter turn. */
    public final int extent;
    public final boolean halfTurn;

    public RotateRangeTask(int fromRow, int toRow, int width, int[] dst, int[] src, int n) {
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.dst = dst;
        this.src = src;
        this.extent = n;
        this.halfTurn = true;
    }

    public RotateRangeTask(int fromRow, int toRow, int width, int[] dst, int height, int[] src) {
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.dst = dst;
        this.src = src;
        this.extent = height;
        this.halfTurn = false;
    }

    /** The range as a Runnable, for rotate's Runnable task list; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    @Override
    public final Object call() {
        if (this.halfTurn) {
            int n = this.extent;
            int end = this.toRow * this.width;
            for (int i = this.fromRow * this.width; i < end; i++) {
                this.dst[i] = this.src[n - 1 - i];
            }
        } else {
            int height = this.extent;
            for (int y = this.fromRow; y < this.toRow; y++) {
                int srcRow = y * this.width;
                for (int x = 0; x < this.width; x++) {
                    this.dst[(this.width - 1 - x) * height + y] = this.src[srcRow + x];
                }
            }
        }
        return Unit.INSTANCE;
    }
}
