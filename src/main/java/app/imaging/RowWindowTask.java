/*
 * Horizontal counterpart of a vertical window filter: for rows fromRow inclusive to toRow
 * exclusive of a row-major float image whose stride is width, it writes a box blur (mode 0), a
 * sliding maximum (mode 1) or a sliding minimum (mode 2) over the columns col-radius to
 * col+radius, clipped at both ends. Each task writes only its own rows, so tasks with disjoint row
 * ranges can run in parallel. In every mode an output can depend on source entries to its left
 * that were already written, so sourceData and targetData must be different arrays.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

public final class RowWindowTask implements Callable, Runnable {
    public final int fromRow;
    public final int radius;
    public final float[] sourceData;
    public final float[] targetData;
    public final int toRow;
    public final int width;
    public final int mode;

    /**
     * fromRow and toRow are real row indices here, and radius is the half-width of the window.
     */
    public RowWindowTask(int fromRow, int toRow, int width, int radius, int mode, float[] sourceData, float[] targetData) {
        this.mode = mode;
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.radius = radius;
        this.sourceData = sourceData;
        this.targetData = targetData;
    }

    /** The band as a Runnable, for the pipeline's Runnable task lists; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                {
                    // Horizontal box blur per row.
                    int rowWidth = this.width;
                    int windowRadius = this.radius;
                    // Pre-sums columns 0 to radius so that column 0 starts with its full right
                    // half-window. With width 3 and radius 5, initialColumns is 2 and all three
                    // outputs average the same 3 values.
                    int initialColumns = Math.min(rowWidth - 1, windowRadius);
                    for (int row = this.fromRow; row < this.toRow; row++) {
                        int base = row * rowWidth;
                        float sum = 0.0f;
                        int count = 0;
                        // A width of 0 gives initialColumns -1, and the output loop then does
                        // nothing.
                        if (initialColumns >= 0) {
                            int column = 0;
                            while (true) {
                                sum += this.sourceData[base + column];
                                count++;
                                if (column == initialColumns) {
                                    break;
                                }
                                column++;
                            }
                        }
                        // Writes the average first, then adds column+r+1 and removes column-r;
                        // count follows the clipped window size. With r 1, column 0 averages 2
                        // values and column 1 averages 3.
                        for (int column = 0; column < rowWidth; column++) {
                            this.targetData[base + column] = sum / count;
                            int entering = column + windowRadius + 1;
                            int leaving = column - windowRadius;
                            if (entering < rowWidth) {
                                sum += this.sourceData[entering + base];
                                count++;
                            }
                            if (leaving >= 0) {
                                sum -= this.sourceData[leaving + base];
                                count--;
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // Horizontal sliding maximum per row.
                    int rowWidth = this.width;
                    // One queue serves every row of the task because head and tail are reset for
                    // each row; at most width indices are live at once.
                    int[] queue = new int[rowWidth + 2];
                    for (int row = this.fromRow; row < this.toRow; row++) {
                        int base = row * rowWidth;
                        int windowRadius = this.radius;
                        int limit = rowWidth + windowRadius;
                        int head = 0;
                        int tail = 0;
                        for (int position = 0; position < limit; position++) {
                            float[] source = this.sourceData;
                            if (position < rowWidth) {
                                float value = source[base + position];
                                // Pops tail entries not greater than the incoming value, so the
                                // head holds the window maximum and among equal values the newest
                                // is kept.
                                for (; tail > head && source[queue[tail - 1] + base] <= value; tail--) {
                                }
                                queue[tail] = position;
                                tail++;
                            }
                            // Outputs lag input by radius steps; the final radius iterations push
                            // nothing and only emit the right-edge columns.
                            int center = position - windowRadius;
                            if (center >= 0) {
                                int oldest = center - windowRadius;
                                // The newest index, min(position, width-1), is at least center and
                                // is never dropped, so queue[head] is valid after this loop.
                                for (; head < tail && queue[head] < oldest; head++) {
                                }
                                this.targetData[center + base] = source[queue[head] + base];
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Horizontal sliding minimum per row.
                    int rowWidth = this.width;
                    int[] queue = new int[rowWidth + 2];
                    for (int row = this.fromRow; row < this.toRow; row++) {
                        int base = row * rowWidth;
                        int windowRadius = this.radius;
                        int limit = rowWidth + windowRadius;
                        int head = 0;
                        int tail = 0;
                        for (int position = 0; position < limit; position++) {
                            float[] source = this.sourceData;
                            if (position < rowWidth) {
                                float value = source[base + position];
                                // Pops entries not less than the incoming value, so the head holds
                                // the window minimum instead.
                                for (; tail > head && source[queue[tail - 1] + base] >= value; tail--) {
                                }
                                queue[tail] = position;
                                tail++;
                            }
                            int center = position - windowRadius;
                            if (center >= 0) {
                                int oldest = center - windowRadius;
                                for (; head < tail && queue[head] < oldest; head++) {
                                }
                                this.targetData[center + base] = source[queue[head] + base];
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
