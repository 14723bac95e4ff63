/*
 * Interleaves four runs of source values into 2×2 destination blocks, handling one chunk of flat
 * indices per accept call. Each index splits into a tile and a column. src0 starts at source row
 * tile*4 and column column*tileHeight; src1 to src3 come from HashUtil.stridedIndex with row steps
 * 1 to 3. Each value gets a per-tile offset from overlay added, and when mode is not 0 it then
 * passes through CubicKernel.transform with scale and mode.
 */
package app.imaging;

import java.util.function.IntConsumer;

import app.util.HashUtil;
import kotlin.collections.ArraysKt;

public final class TileWriter implements IntConsumer {
    public final int stride;
    public final int limit;
    public final int width;
    public final Tensor overlay;
    public final int overlayStride;
    public final int overlayRow;
    public final int srcStride;
    public final int tileHeight;
    public final int originX;
    public final int dstFactor;
    public final int dstStride;
    public final int mode;
    public final float[] dst;
    public final float[] src;
    public final float scale;

    public TileWriter(
            int stride,
            int limit,
            int width,
            Tensor overlay,
            int overlayStride,
            int overlayRow,
            int srcStride,
            int tileHeight,
            int originX,
            int dstFactor,
            int dstStride,
            int mode,
            float[] dst,
            float[] src,
            float scale) {
        this.stride = stride;
        this.limit = limit;
        this.width = width;
        this.overlay = overlay;
        this.overlayStride = overlayStride;
        this.overlayRow = overlayRow;
        this.srcStride = srcStride;
        this.tileHeight = tileHeight;
        this.originX = originX;
        this.dstFactor = dstFactor;
        this.dstStride = dstStride;
        this.mode = mode;
        this.dst = dst;
        this.src = src;
        this.scale = scale;
    }

    @Override
    public final void accept(int chunk) {
        // Chunk c covers indices [c*stride, min(limit, c*stride+stride)), and chunks starting at
        // or past limit write nothing. Example: with stride 8 and width 3, chunk 1 covers 8..15,
        // and index 10 is tile 3, column 1.
        int index = chunk * this.stride;
        if (index < this.limit) {
            for (int end = Math.min(this.limit, this.stride + index); index < end; index++) {
                int tile = index / this.width;
                int column = index - this.width * tile;
                float offset;
                float[] overlayData;
                if (this.overlay != null && (overlayData = this.overlay.data) != null) {
                    // getOrNull turns an out-of-range overlay position into 0 instead of an
                    // exception; a null overlay or null overlay data also gives offset 0.
                    Float overlayValue = ArraysKt.getOrNull(overlayData, this.overlayStride * this.overlayRow + tile);
                    offset = overlayValue != null ? overlayValue : 0.0F;
                } else {
                    offset = 0.0F;
                }

                int srcRow = tile * 4;
                int srcColumn = column * this.tileHeight;
                int src0 = srcRow * this.srcStride + srcColumn;
                int src1 = HashUtil.stridedIndex(srcRow, 1, this.srcStride, srcColumn);
                int src2 = HashUtil.stridedIndex(srcRow, 2, this.srcStride, srcColumn);
                int src3 = HashUtil.stridedIndex(srcRow, 3, this.srcStride, srcColumn);
                int dstBase = this.originX + tile * this.dstFactor;
                // The two destination rows, dstStride apart, start at dstBase plus
                // column*2*dstStride, so successive columns take successive pairs of rows.
                int dstRow0 = dstBase + column * 2 * this.dstStride;
                int dstRow1 = dstRow0 + this.dstStride;
                float[] dstValues;
                float[] srcValues;
                int y;
                float value;
                int target;
                if (this.mode == 0) {
                    dstValues = this.dst;
                    srcValues = this.src;
                    y = 0;

                    while (true) {
                        if (y >= this.tileHeight) {
                            break;
                        }

                        // For step y, element y of runs 0 and 1 goes to positions 2y and 2y+1 of
                        // the first row, and runs 2 and 3 go to the same positions of the second.
                        // With y = 1 they land at dstRow0+2, dstRow0+3, dstRow1+2 and dstRow1+3.
                        target = dstRow0 + y * 2;
                        dstValues[target] = srcValues[src0 + y] + offset;
                        dstValues[target + 1] = srcValues[src1 + y] + offset;
                        target = dstRow1 + y * 2;
                        dstValues[target] = srcValues[src2 + y] + offset;
                        dstValues[target + 1] = srcValues[src3 + y] + offset;
                        ++y;
                    }
                } else {
                    dstValues = this.dst;
                    srcValues = this.src;

                    // Same placement as mode 0, but each offset-adjusted value goes through
                    // CubicKernel.transform with scale and mode before it is stored.
                    for (y = 0; y < this.tileHeight; ++y) {
                        target = dstRow0 + y * 2;
                        value = CubicKernel.INSTANCE.transform(srcValues[src0 + y] + offset, this.scale, this.mode);
                        dstValues[target] = value;
                        value = CubicKernel.INSTANCE.transform(srcValues[src1 + y] + offset, this.scale, this.mode);
                        dstValues[target + 1] = value;
                        target = dstRow1 + y * 2;
                        value = CubicKernel.INSTANCE.transform(srcValues[src2 + y] + offset, this.scale, this.mode);
                        dstValues[target] = value;
                        value = CubicKernel.INSTANCE.transform(srcValues[src3 + y] + offset, this.scale, this.mode);
                        dstValues[target + 1] = value;
                    }
                }
            }
        }

    }
}
