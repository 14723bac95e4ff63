/*
 * Holds the whole parameter set for CubicKernel.filterBand and runs it on one band of rows per
 * call to accept. Every array and Ref holder is stored by reference, so every task built from the
 * same arguments reads and writes the same buffers. Band i covers [stride*i, min(limit,
 * stride*i+stride)). An index whose start reaches limit runs nothing, so callers may pass more
 * indices than there are bands.
 */
package app.imaging;

import java.util.function.IntConsumer;
import kotlin.jvm.internal.Ref;

public final class FilterBandTask implements IntConsumer {
    public final int stride;
    public final int limit;
    public final float scaleX;
    public final float scaleY;
    public final int width;
    public final int height;
    public final int channels;
    public final boolean[] maskA;
    public final int[] idx;
    public final boolean[] maskB;
    public final float[] weights;
    public final float[] bias;
    public final int[] order;
    /**
     * Holds a Kotlin ObjectRef and not its element, so filterBand receives the holder itself
     * rather than a value fixed when the task was built.
     */
    public final Ref.ObjectRef inA;
    public final Ref.ObjectRef inB;
    public final byte[] bytes;
    public final float[] norm;
    public final boolean flag;
    public final boolean[] maskC;
    public final float[] tA;
    public final float[] tB;
    public final float[] tC;
    public final float[] tD;
    public final float threshold;
    public final Ref.ObjectRef inC;
    public final float[] zBuf;
    public final float[] aBuf;
    public final boolean[] bMask;
    public final Ref.ObjectRef inD;
    public final float[] dBuf;
    public final float[] eBuf;
    public final int levelA;
    public final int levelB;
    public final float[] hBuf;
    public final float[] iBuf;
    /**
     * Holds a BooleanRef, which is passed through to filterBand as a holder in the same way as the
     * ObjectRef fields.
     */
    public final Ref.BooleanRef kernel;

    /**
     * Stores each argument as given. The parameter order differs from the field declaration order,
     * so match arguments by name and not by position.
     */
    public FilterBandTask(
            float scaleX, float scaleY, float threshold,
            int stride, int limit,
            int width, int height, int channels,
            int levelA, int levelB, Ref.BooleanRef kernel,
            Ref.ObjectRef inA, Ref.ObjectRef inB, Ref.ObjectRef inC, Ref.ObjectRef inD,
            boolean flag, byte[] bytes, float[] weights, float[] bias, float[] norm,
            float[] tA, float[] tB, float[] tC, float[] tD,
            float[] zBuf, float[] aBuf, float[] dBuf, float[] eBuf,
            float[] hBuf, float[] iBuf,
            int[] idx, int[] order,
            boolean[] maskA, boolean[] maskB, boolean[] maskC, boolean[] bMask) {
        this.stride = stride;
        this.limit = limit;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.maskA = maskA;
        this.idx = idx;
        this.maskB = maskB;
        this.weights = weights;
        this.bias = bias;
        this.order = order;
        this.inA = inA;
        this.inB = inB;
        this.bytes = bytes;
        this.norm = norm;
        this.flag = flag;
        this.maskC = maskC;
        this.tA = tA;
        this.tB = tB;
        this.tC = tC;
        this.tD = tD;
        this.threshold = threshold;
        this.inC = inC;
        this.zBuf = zBuf;
        this.aBuf = aBuf;
        this.bMask = bMask;
        this.inD = inD;
        this.dBuf = dBuf;
        this.eBuf = eBuf;
        this.levelA = levelA;
        this.levelB = levelB;
        this.hBuf = hBuf;
        this.iBuf = iBuf;
        this.kernel = kernel;
    }

    @Override
    public final void accept(int i) {
        // Example: stride 32 and limit 70. Index 2 gives start 64 and end min(70, 96) = 70. Index
        // 3 gives 96, which is past limit, so it is skipped.
        int bandStart = stride * i;
        if (bandStart < limit) {
            CubicKernel.filterBand(
                    scaleX, scaleY, threshold,
                    width, height, channels,
                    levelA, levelB, bandStart, Math.min(limit, bandStart + stride),
                    kernel, inA, inB, inC, inD, flag, bytes, weights, bias, norm,
                    tA, tB, tC, tD, zBuf, aBuf, dBuf, eBuf, hBuf, iBuf,
                    idx, order, maskA, maskB, maskC, bMask
            );
        }
    }
}
