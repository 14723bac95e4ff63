/*
 * Turns a band index into an item range and runs one of three CubicKernel passes over it, chosen
 * by kind. Band i covers [i*stride, min(limit, i*stride+stride)), and an index whose start reaches
 * limit does nothing. Kind 1 runs secondBandPass, kind 0 runs firstBandPass, and any other value
 * runs thirdBandPass. The dimensions, span and both arrays are passed to the pass unchanged.
 */
package app.imaging;

import java.util.function.IntConsumer;

public final class BandKernel implements IntConsumer {
    public final int kind;
    public final int stride;
    public final int limit;
    public final int width;
    public final int height;
    public final int depth;
    public final float[] src;
    public final int span;
    public final float[] dst;

    /**
     * Takes kind explicitly, so any of the three passes can be chosen.
     */
    public BandKernel(int stride, int limit, int width, int height, int depth, int span, int kind, float[] srcArray, float[] dstArray) {
        this.kind = kind;
        this.stride = stride;
        this.limit = limit;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.src = srcArray;
        this.span = span;
        this.dst = dstArray;
    }

    /**
     * Fixes kind at 0, so accept on an instance built here always runs firstBandPass.
     */
    public BandKernel(int stride, int limit, int width, int height, int depth, int span, float[] srcArray, float[] dstArray) {
        this.kind = 0;
        this.stride = stride;
        this.limit = limit;
        this.width = width;
        this.height = height;
        this.src = srcArray;
        this.depth = depth;
        this.dst = dstArray;
        this.span = span;
    }

    @Override
    public final void accept(int index) {
        int i;
        switch (this.kind) {
            case 1:
                // Example: stride 16, limit 100, index 6 gives i 96 and the band [96, 100). Index
                // 7 gives 112, which is past limit, so nothing runs.
                i = index * this.stride;
                if (i < this.limit) {
                    int min = Math.min(this.limit, i + this.stride);
                    CubicKernel.secondBandPass(this.width, this.height, this.depth, this.span, i, min, this.src, this.dst);
                    return;
                }
                return;
            // Although default comes before case 0, case 0 is still matched explicitly, so only
            // values other than 0 and 1 reach thirdBandPass.
            default:
                i = index * this.stride;
                if (i < this.limit) {
                    int min = Math.min(this.limit, i + this.stride);
                    CubicKernel.thirdBandPass(this.width, this.height, this.depth, this.span, i, min, this.src, this.dst);
                    return;
                }
                return;
            case 0:
                i = index * this.stride;
                if (i < this.limit) {
                    int min = Math.min(this.limit, i + this.stride);
                    CubicKernel.firstBandPass(this.width, this.height, this.depth, this.span, i, min, this.src, this.dst);
                    return;
                }
                return;
        }
    }
}
