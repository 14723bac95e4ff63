/*
 * Runs a vertical one-dimensional filter over a row-major float image, one range of column blocks
 * per task, so separate tasks over disjoint block ranges write disjoint columns of targetData and
 * can run in parallel. Mode 0 is a running-sum box blur over 64-column blocks. Modes 1 and 2 copy
 * each 32-column block into column-major scratch, run a monotonic-queue sliding maximum or minimum
 * down every column, and copy the result back. The window for an output row spans rows row-r to
 * row+r, clipped at the top and bottom edges.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

public final class ColumnWindowTask implements Callable, Runnable {
    /**
     * Inclusive first block index, not a row: call() multiplies it by the block width (64 in mode
     * 0, 32 otherwise) to get the starting column.
     */
    public final int fromRow;
    /**
     * Number of image rows each column is filtered over.
     */
    public final int height;
    // In modes 1 and 2 radius holds the row stride and stride holds the window radius.
    public final int radius;
    public final float[] sourceData;
    public final float[] targetData;
    /**
     * Exclusive end block index; with a block width of 64, blocks 0 to 2 cover columns 0 to 191.
     */
    public final int toRow;
    public final int width;
    /**
     * In mode 0 this is the row stride used to index both arrays.
     */
    public final int stride;
    public final int mode;

    /**
     * Mode 0 constructor: radius is the window radius and stride is the row stride, the opposite
     * roles from modes 1 and 2.
     */
    public ColumnWindowTask(int fromRow, int toRow, int width, int height, int radius, int stride, float[] sourceData, float[] targetData) {
        this.mode = 0;
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.stride = stride;
        this.sourceData = sourceData;
        this.targetData = targetData;
    }

    /**
     * General constructor; the caller supplies radius and stride in the roles that the chosen mode
     * expects.
     */
    public ColumnWindowTask(int fromRow, int toRow, int width, int height, int radius, int stride, int mode, float[] sourceData, float[] targetData) {
        this.mode = mode;
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.sourceData = sourceData;
        this.stride = stride;
        this.targetData = targetData;
    }

    /** The band as a Runnable, for the pipeline's Runnable task lists; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    /**
     * Returns Unit.INSTANCE in every mode; the result lives only in targetData. An empty block
     * range, or zero rows, writes nothing.
     */
    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                // Vertical box blur over blocks of 64 columns.
                for (int block = this.fromRow; block < this.toRow; block++) {
                    int startColumn = block * 64;
                    // The last block may be narrower: with width 150, block 2 starts at column 128
                    // and gets min(150, 192) - 128 = 22 columns.
                    int columnCount = Math.min(this.width, startColumn + 64) - startColumn;
                    float[] sums = new float[columnCount];
                    int rows = this.height;
                    int windowRadius = this.radius;
                    // Pre-seeds the sums with rows 0 to radius, clipped to the image, so that
                    // output row 0 already averages its full lower half-window. With radius 3 and
                    // only 2 rows, initialRows is 1 and count starts at 2. With zero rows
                    // initialRows is -1 and nothing is summed.
                    int initialRows = Math.min(rows - 1, windowRadius);
                    int count = initialRows + 1;
                    float[] source = this.sourceData;
                    int rowStride = this.stride;
                    // sourceData is read while targetData is written, and a leaving row is
                    // subtracted after its own output has been written, so in this mode the two
                    // arrays must be different.
                    if (initialRows >= 0) {
                        int row = 0;
                        while (true) {
                            int offset = (row * rowStride) + startColumn;
                            for (int column = 0; column < columnCount; column++) {
                                sums[column] += source[offset + column];
                            }
                            if (row == initialRows) {
                                break;
                            }
                            row++;
                        }
                    }
                    // Each row's average is written before the window slides. Then row+r+1 is
                    // added and row-r is removed, which keeps the window at rows row-r to row+r.
                    // count follows the clipped size, so edge rows average fewer samples. With r
                    // 1, row 0 averages rows 0 and 1 (count 2), and row 1 averages rows 0 to 2
                    // (count 3).
                    for (int row = 0; row < rows; row++) {
                        int offset = (row * rowStride) + startColumn;
                        for (int column = 0; column < columnCount; column++) {
                            this.targetData[offset + column] = sums[column] / count;
                        }
                        int entering = row + windowRadius + 1;
                        int leaving = row - windowRadius;
                        if (entering < rows) {
                            int enteringOffset = (entering * rowStride) + startColumn;
                            for (int column = 0; column < columnCount; column++) {
                                sums[column] += source[enteringOffset + column];
                            }
                            count++;
                        }
                        if (leaving >= 0) {
                            int leavingOffset = (leaving * rowStride) + startColumn;
                            for (int column = 0; column < columnCount; column++) {
                                sums[column] -= source[leavingOffset + column];
                            }
                            count--;
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                // Vertical sliding maximum over blocks of 32 columns.
                for (int block = this.fromRow; block < this.toRow; block++) {
                    int startColumn = block * 32;
                    int columnCount = Math.min(this.width, startColumn + 32) - startColumn;
                    int rows = this.height;
                    int size = columnCount * rows;
                    // Scratch stores column c of the block at [c*rows, (c+1)*rows), so each
                    // per-column queue pass reads contiguous memory.
                    float[] columns = new float[size];
                    float[] filtered = new float[size];
                    int row = 0;
                    int rowStride;
                    while (true) {
                        // The stride is reloaded before the exit test, so rowStride is assigned
                        // even when rows is 0 and holds the row stride for the write-back below.
                        rowStride = this.radius;
                        if (row >= rows) {
                            break;
                        }
                        int offset = (rowStride * row) + startColumn;
                        for (int column = 0; column < columnCount; column++) {
                            columns[(column * rows) + row] = this.sourceData[offset + column];
                        }
                        row++;
                    }
                    // Holds row indices of one column whose values strictly decrease from head to
                    // tail. At most rows entries are live at once, so rows + 2 slots is enough.
                    int[] queue = new int[rows + 2];
                    for (int column = 0; column < columnCount; column++) {
                        int base = column * rows;
                        int windowRadius = this.stride;
                        int limit = rows + windowRadius;
                        int head = 0;
                        int tail = 0;
                        // The loop runs rows + r steps. Positions below rows push a new sample. An
                        // output is produced once center = position - r reaches 0, so the final r
                        // steps only emit the bottom rows, whose windows are clipped.
                        for (int position = 0; position < limit; position++) {
                            if (position < rows) {
                                float value = columns[base + position];
                                int slot;
                                // Pops from the tail every entry not greater than the incoming
                                // value, leaving the window maximum at the head. For values 3, 1,
                                // 2 the queue goes [0], then [0, 1], then [0, 2].
                                for (slot = tail; slot > head && columns[base + queue[slot - 1]] <= value; slot--) {
                                }
                                tail = slot + 1;
                                queue[slot] = position;
                            }
                            int center = position - windowRadius;
                            if (center >= 0) {
                                int oldest = center - windowRadius;
                                // Drops head entries older than center - r. The newest pushed
                                // index, min(position, rows-1), is never below center, so at least
                                // one entry stays and queue[head] is valid.
                                for (; head < tail && queue[head] < oldest; head++) {
                                }
                                filtered[base + center] = columns[queue[head] + base];
                            }
                        }
                    }
                    // Copies the column-major result back into the block's columns of targetData
                    // using the row stride captured above.
                    for (int targetRow = 0; targetRow < rows; targetRow++) {
                        int offset = (targetRow * rowStride) + startColumn;
                        for (int column = 0; column < columnCount; column++) {
                            this.targetData[offset + column] = filtered[(column * rows) + targetRow];
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                // Vertical sliding minimum over blocks of 32 columns.
                for (int block = this.fromRow; block < this.toRow; block++) {
                    int startColumn = block * 32;
                    int columnCount = Math.min(this.width, startColumn + 32) - startColumn;
                    int rows = this.height;
                    int size = columnCount * rows;
                    float[] columns = new float[size];
                    float[] filtered = new float[size];
                    int row = 0;
                    int rowStride;
                    while (true) {
                        rowStride = this.radius;
                        if (row >= rows) {
                            break;
                        }
                        int offset = (rowStride * row) + startColumn;
                        for (int column = 0; column < columnCount; column++) {
                            columns[(column * rows) + row] = this.sourceData[offset + column];
                        }
                        row++;
                    }
                    int[] queue = new int[rows + 2];
                    for (int column = 0; column < columnCount; column++) {
                        int base = column * rows;
                        int windowRadius = this.stride;
                        int limit = rows + windowRadius;
                        int head = 0;
                        int tail = 0;
                        for (int position = 0; position < limit; position++) {
                            if (position < rows) {
                                float value = columns[base + position];
                                int slot;
                                // Same queue scheme as the maximum, but entries not less than the
                                // incoming value are popped, so the head holds the window minimum.
                                for (slot = tail; slot > head && columns[base + queue[slot - 1]] >= value; slot--) {
                                }
                                tail = slot + 1;
                                queue[slot] = position;
                            }
                            int center = position - windowRadius;
                            if (center >= 0) {
                                int oldest = center - windowRadius;
                                for (; head < tail && queue[head] < oldest; head++) {
                                }
                                filtered[base + center] = columns[queue[head] + base];
                            }
                        }
                    }
                    for (int targetRow = 0; targetRow < rows; targetRow++) {
                        int offset = (targetRow * rowStride) + startColumn;
                        for (int column = 0; column < columnCount; column++) {
                            this.targetData[offset + column] = filtered[(column * rows) + targetRow];
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
