/*
 * Processes one block of rows for each accepted index by calling Flags.computeRowE once per row
 * with the same shared inputs. A caller covers rows 0 up to limit by passing block indices 0, 1, 2
 * and so on. The rows within a block are handled in increasing order.
 */
package app.imaging;

import java.util.function.IntConsumer;

import kotlin.jvm.internal.Ref.IntRef;

public final class RowConsumerE implements IntConsumer {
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
    public final float[] vals3;
    public final int[] idx3;
    public final int[] idx4;
    public final float[] floats;

    public RowConsumerE(int stride, int limit, int p1, int p2, IntRef src1, IntRef src2, int[] idx1, int[] idx2, float[] vals1, float[] vals2, float[] vals3, int[] idx3, int[] idx4, float[] floats) {
        this.stride = stride;
        this.limit = limit;
        this.p1 = p1;
        this.p2 = p2;
        this.src1 = src1;
        this.src2 = src2;
        this.idx1 = idx1;
        this.idx2 = idx2;
        this.vals1 = vals1;
        this.vals2 = vals2;
        this.vals3 = vals3;
        this.idx3 = idx3;
        this.idx4 = idx4;
        this.floats = floats;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        int rowStride = this.stride;
        int row = i * rowStride;
        int rowLimit = this.limit;
        // A block that starts at or past limit does nothing: with stride 16 and limit 40, block 3
        // starts at 48 and returns.
        if (row >= rowLimit) {
            return;
        }
        // The last block is cut at limit, so block 2 covers rows 32 to 39, not 32 to 47. A stride
        // of 0 makes every block empty.
        int min = Math.min(rowLimit, row + rowStride);
        while (row < min) {
            Flags.computeRowE(this.p1, this.p2, this.src1, this.src2, this.idx1, this.idx2, this.vals1, this.vals2, this.vals3, this.idx3, this.idx4, this.floats, row);
            row++;
        }
    }
}
