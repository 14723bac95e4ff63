/*
 * Processes a flat float array in 128-element chunks, one chunk per row, with blockSize rows
 * grouped into each step so that each step index selects its own range of rows. accept passes
 * every captured field, plus the chunk's base offset and length, to Flags.processChunk.
 */
package app.imaging;

import java.util.function.IntConsumer;

public final class BlockRowTask implements IntConsumer {
    public final int blockSize;
    public final int totalRows;
    public final int cols;
    public final int length;
    public final int stride;
    public final float[] src;
    public final int x;
    public final int y;
    public final int z;
    public final float[] tmpA;
    public final float[] tmpB;
    public final int depth;
    public final float[] weightsA;
    public final float[] weightsB;
    public final int passes;

    public BlockRowTask(int blockSize, int totalRows, int cols, int length, int stride, int x, int y, int z, int depth, int passes, float[] src, float[] tmpA, float[] tmpB, float[] weightsA, float[] weightsB) {
        this.blockSize = blockSize;
        this.totalRows = totalRows;
        this.cols = cols;
        this.length = length;
        this.stride = stride;
        this.src = src;
        this.x = x;
        this.y = y;
        this.z = z;
        this.tmpA = tmpA;
        this.tmpB = tmpB;
        this.depth = depth;
        this.weightsA = weightsA;
        this.weightsB = weightsB;
        this.passes = passes;
    }

    @Override
    public final void accept(int step) {
        // Steps whose first row is at or past totalRows do nothing, so a caller may run more steps
        // than needed. Example: blockSize 4 and step 2 cover rows 8 to 11.
        int start = step * this.blockSize;
        if (start < this.totalRows) {
            int end = Math.min(this.totalRows, start + this.blockSize);
            for (int row = start; row < end; row++) {
                int base = row * 128;
                // The final chunk may be shorter: with length 1300, row 10 starts at 1280 and gets
                // 20 elements. This local shadows the length field, which is passed separately.
                int length = Math.min(128, this.length - base);
                Flags.processChunk(this.stride, this.length, this.x, this.y, this.z, this.depth, this.passes, this.cols, base, length, this.src, this.tmpA, this.tmpB, this.weightsA, this.weightsB);
            }
        }
    }
}
