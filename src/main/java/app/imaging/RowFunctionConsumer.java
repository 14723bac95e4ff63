/*
 * Uses the same block-of-rows scheme as RowConsumerE. Here it calls Flags.computeRowF for each row
 * from value × stride up to the lesser of limit and the next block's start.
 */
package app.imaging;

import java.util.function.IntConsumer;

import kotlin.jvm.internal.Ref.IntRef;

public final class RowFunctionConsumer implements IntConsumer {
    public final int p1;
    public final int p2;
    public final int stride;
    public final int limit;
    public final IntRef src1;
    public final IntRef src2;
    public final int[] idx1;
    public final int[] idx2;
    public final float[] vals1;
    public final float[] vals2;

    /**
     * Constructor parameters come in the order idx1, vals1, vals2, idx2, which differs from the
     * field order, so check argument positions when calling it.
     */
    public RowFunctionConsumer(int stride, int limit, int p1, int p2, IntRef src1, IntRef src2, int[] idx1, float[] vals1, float[] vals2, int[] idx2) {
        this.stride = stride;
        this.limit = limit;
        this.p1 = p1;
        this.p2 = p2;
        this.src1 = src1;
        this.src2 = src2;
        this.idx1 = idx1;
        this.vals1 = vals1;
        this.vals2 = vals2;
        this.idx2 = idx2;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int value) {
        int rowStride = this.stride;
        int row = value * rowStride;
        int rowLimit = this.limit;
        // A block index whose first row is at or past limit is ignored: with stride 8 and limit
        // 20, value 3 starts at 24 and returns.
        if (row >= rowLimit) {
            return;
        }
        int min = Math.min(rowLimit, row + rowStride);
        while (row < min) {
            Flags.computeRowF(this.p1, this.p2, this.src1, this.src2, this.idx1, this.vals1, this.vals2, this.idx2, row);
            row++;
        }
    }
}
