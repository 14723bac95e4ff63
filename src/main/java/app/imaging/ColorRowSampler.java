/*
 * Produces channelStride output samples for each task row in [startRow, endRow), in five planes.
 * Red, green and blue come from a vertical cubic combination of the band planes srcR/srcG/srcB,
 * clamped to the range of four neighbouring srcPixels and scaled to [0,1]. outA and outB2 come
 * from bilinear interpolation of srcA and srcB2. Every output lands at row * channelStride +
 * sample, so the task writes only its own rows. The vertical weights come from
 * DocumentEnhancer.cubicKernel.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.ranges.RangesKt;
import kotlin.Unit;

public final class ColorRowSampler implements Callable {
    public final int startRow;
    public final int endRow;
    public final int offsetX;
    public final int srcWidth;
    public final int dstWidth;
    public final int offsetY;
    public final int srcHeight;
    /**
     * minRow..maxRow is the band of rows held in srcR/srcG/srcB; band row y starts at (y - minRow)
     * * channelStride.
     */
    public final int minRow;
    public final int maxRow;
    public final int channelStride;
    public final int srcStride;
    public final int bufferStride;
    /**
     * Four entries per sample, of which only the middle two (4s+1 and 4s+2) are read, as the
     * srcPixels columns of the clamping neighbourhood.
     */
    public final int[] sampleIndex;
    public final float[] srcR;
    public final float[] srcG;
    public final float[] srcB;
    public final int[] srcPixels;
    public final float[] outR;
    public final float[] outG;
    public final float[] outB;
    /**
     * For each sample, tapA and tapB give two positions within a srcA/srcB2 row, and tapWeight
     * gives the weight of the second; the first gets 1 minus that weight.
     */
    public final int[] tapA;
    public final int[] tapB;
    public final float[] tapWeight;
    public final float[] srcA;
    public final float[] outA;
    public final float[] srcB2;
    public final float[] outB2;

    public ColorRowSampler(
            int startRow,
            int endRow,
            int offsetX,
            int srcWidth,
            int dstWidth,
            int offsetY,
            int srcHeight,
            int minRow,
            int maxRow,
            int channelStride,
            int srcStride,
            int bufferStride,
            int[] sampleIndex,
            float[] srcR,
            float[] srcG,
            float[] srcB,
            int[] srcPixels,
            float[] outR,
            float[] outG,
            float[] outB,
            int[] tapA,
            int[] tapB,
            float[] tapWeight,
            float[] srcA,
            float[] outA,
            float[] srcB2,
            float[] outB2
    ) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.offsetX = offsetX;
        this.srcWidth = srcWidth;
        this.dstWidth = dstWidth;
        this.offsetY = offsetY;
        this.srcHeight = srcHeight;
        this.minRow = minRow;
        this.maxRow = maxRow;
        this.channelStride = channelStride;
        this.srcStride = srcStride;
        this.bufferStride = bufferStride;
        this.sampleIndex = sampleIndex;
        this.srcR = srcR;
        this.srcG = srcG;
        this.srcB = srcB;
        this.srcPixels = srcPixels;
        this.outR = outR;
        this.outG = outG;
        this.outB = outB;
        this.tapA = tapA;
        this.tapB = tapB;
        this.tapWeight = tapWeight;
        this.srcA = srcA;
        this.outA = outA;
        this.srcB2 = srcB2;
        this.outB2 = outB2;
    }

    @Override
    public final Object call() {
        for (int row = startRow; row < endRow; row++) {
            // Maps the task row, shifted by offsetX, to a source position with half-pixel centres,
            // then clamps it so x0 and x1 stay in [0, srcWidth-1]. Example: row 3 with offsetX 0,
            // srcWidth 200 and dstWidth 100 gives 3.5*2-0.5 = 6.5, so x0 is 6, x1 is 7 and fx is
            // 0.5.
            float srcX = (row + offsetX + 0.5F) * srcWidth / dstWidth - 0.5F;
            srcX = RangesKt.coerceIn(srcX, 0.0F, (float) (srcWidth - 1));
            int xi = (int) Math.floor(srcX);
            float fx = srcX - xi;
            float fxInv = 1.0F - fx;
            int x0 = RangesKt.coerceIn(xi, 0, srcWidth - 1);
            int x1 = RangesKt.coerceIn(xi + 1, 0, srcWidth - 1);
            // srcX plus offsetY, clamped to the source height, gives the vertical position. Its
            // floor and fraction choose four band rows, each clamped into [minRow, maxRow] so the
            // band offsets never leave the band.
            float srcY = RangesKt.coerceIn(srcX + offsetY, 0.0F, (float) (srcHeight - 1));
            int yi = (int) Math.floor(srcY);
            float fy = srcY - yi;
            int y0 = RangesKt.coerceIn(yi - 1, minRow, maxRow);
            int y1 = RangesKt.coerceIn(yi, minRow, maxRow);
            int y2 = RangesKt.coerceIn(yi + 1, minRow, maxRow);
            int y3 = RangesKt.coerceIn(yi + 2, minRow, maxRow);
            int b0 = (y0 - minRow) * channelStride;
            int b1 = (y1 - minRow) * channelStride;
            int b2 = (y2 - minRow) * channelStride;
            int b3 = (y3 - minRow) * channelStride;
            // Full-width rows of srcPixels at the two inner taps, used only for the min/max
            // bounds.
            int rowBase1 = y1 * srcStride;
            int rowBase2 = y2 * srcStride;
            float wy0 = DocumentEnhancer.INSTANCE.cubicKernel(fy + 1.0F);
            float wy1 = DocumentEnhancer.INSTANCE.cubicKernel(fy);
            float wy2 = DocumentEnhancer.INSTANCE.cubicKernel(1.0F - fy);
            float wy3 = DocumentEnhancer.INSTANCE.cubicKernel(2.0F - fy);
            int outBase = row * channelStride;
            // srcA and srcB2 are addressed in rows of bufferStride values; x0 and x1 select those
            // rows, and fx blends them.
            int srcX0 = x0 * bufferStride;
            int srcX1 = x1 * bufferStride;

            for (int sample = 0; sample < channelStride; sample++) {
                int idx1 = sampleIndex[sample * 4 + 1];
                int idx2 = sampleIndex[sample * 4 + 2];
                // The band values must share the 0-255 scale of the packed channels, because the
                // sums are clamped against raw channel bytes before the 1/255 scaling.
                float rsum = srcR[b0 + sample] * wy0
                        + srcR[b1 + sample] * wy1
                        + srcR[b2 + sample] * wy2
                        + srcR[b3 + sample] * wy3;
                float gsum = srcG[b0 + sample] * wy0
                        + srcG[b1 + sample] * wy1
                        + srcG[b2 + sample] * wy2
                        + srcG[b3 + sample] * wy3;
                float bsum = srcB[b0 + sample] * wy0
                        + srcB[b1 + sample] * wy1
                        + srcB[b2 + sample] * wy2
                        + srcB[b3 + sample] * wy3;
                // The four neighbouring source pixels bound the bicubic result
                int p00 = srcPixels[rowBase1 + idx1];
                int p01 = srcPixels[rowBase1 + idx2];
                int p10 = srcPixels[rowBase2 + idx1];
                int p11 = srcPixels[rowBase2 + idx2];
                // Example: red neighbours 100, 120, 110 and 130 with rsum 140 clamp to 130, which
                // is stored as 130/255 ≈ 0.51.
                float kmin = Math.min(
                        ((p00 >>> 16) & 255),
                        Math.min(
                                ((p01 >>> 16) & 255),
                                Math.min(
                                        ((p10 >>> 16) & 255),
                                        ((p11 >>> 16) & 255)
                                )
                        )
                );
                float kmax = Math.max(
                        ((p00 >>> 16) & 255),
                        Math.max(
                                ((p01 >>> 16) & 255),
                                Math.max(
                                        ((p10 >>> 16) & 255),
                                        ((p11 >>> 16) & 255)
                                )
                        )
                );
                float gmin = Math.min(
                        ((p00 >>> 8) & 255),
                        Math.min(
                                ((p01 >>> 8) & 255),
                                Math.min(
                                        ((p10 >>> 8) & 255),
                                        ((p11 >>> 8) & 255)
                                )
                        )
                );
                float gmax = Math.max(
                        ((p00 >>> 8) & 255),
                        Math.max(
                                ((p01 >>> 8) & 255),
                                Math.max(
                                        ((p10 >>> 8) & 255),
                                        ((p11 >>> 8) & 255)
                                )
                        )
                );
                float bmin = Math.min(
                        (p00 & 255),
                        Math.min(
                                (p01 & 255),
                                Math.min(
                                        (p10 & 255),
                                        (p11 & 255)
                                )
                        )
                );
                float bmax = Math.max(
                        (p00 & 255),
                        Math.max(
                                (p01 & 255),
                                Math.max(
                                        (p10 & 255),
                                        (p11 & 255)
                                )
                        )
                );
                int out = outBase + sample;

                outR[out] = RangesKt.coerceIn(rsum, kmin, kmax) * 0.003921569F;
                outG[out] = RangesKt.coerceIn(gsum, gmin, gmax) * 0.003921569F;
                outB[out] = RangesKt.coerceIn(bsum, bmin, bmax) * 0.003921569F;
                int ia = tapA[sample];
                int ib = tapB[sample];
                float tb = tapWeight[sample];
                float ta = 1.0F - tb;
                // accA blends the two tap positions within source row x0, and accB does the same
                // in row x1; fx then mixes the pair, so with fx 0.25 outA is 0.75*accA +
                // 0.25*accB.
                float accA = srcA[srcX0 + ia] * ta + srcA[srcX0 + ib] * tb;
                float accB = srcA[srcX1 + ia] * ta + srcA[srcX1 + ib] * tb;

                outA[out] = accA * fxInv + accB * fx;
                // outB2 repeats the same taps and weights on srcB2.
                accA = srcB2[srcX0 + ia] * ta + srcB2[srcX0 + ib] * tb;
                accB = srcB2[srcX1 + ia] * ta + srcB2[srcX1 + ib] * tb;
                outB2[out] = accA * fxInv + accB * fx;
            }
        }

        return Unit.INSTANCE;
    }
}
