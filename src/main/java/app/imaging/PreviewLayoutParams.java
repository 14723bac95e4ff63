/*
 * Runs one of three row-band image operations, chosen by kind, for band index i covering
 * [i*stride, min(limit, i*stride+stride)). Kind 0 writes a gradient magnitude into src from buf.
 * Kind 1 writes a per-row distance transform into src from buf. Any other kind reads a Kernel's
 * logits and writes a per-row softmax into buf. Buf is therefore the input for kinds 0 and 1 and
 * the output for the rest.
 */
package app.imaging;

import java.util.function.IntConsumer;
import app.util.HashUtil;

public final class PreviewLayoutParams implements IntConsumer {
    public final int kind;
    public final int stride;
    public final int limit;
    public final int width;
    public final float[] buf;
    /**
     * Typed as Object because it holds a float[] output for kinds 0 and 1 and a Kernel input
     * otherwise. The float[] constructor must therefore get kind 0 or 1, or the cast to Kernel
     * fails.
     */
    public final Object src;

    public PreviewLayoutParams(int stride, int limit, int width, int kind, float[] bufArray, float[] srcArray) {
        this.kind = kind;
        this.stride = stride;
        this.limit = limit;
        this.width = width;
        this.buf = bufArray;
        this.src = srcArray;
    }

    /**
     * Fixes kind to 2, so accept takes the softmax branch with the given Kernel as its source.
     */
    public PreviewLayoutParams(int stride, int limit, int width, Kernel kernel, float[] bufArray) {
        this.kind = 2;
        this.stride = stride;
        this.limit = limit;
        this.width = width;
        this.src = kernel;
        this.buf = bufArray;
    }

    @Override
    public final void accept(int index) {
        int i;
        switch (kind) {
            case 0:
                // gradient magnitude over the interior columns of the band's rows
                i = index * stride;
                if (i < limit) {
                    int end = Math.min(limit, i + stride);
                    // Rows run from i+1 through end inclusive, a shift of one row. Each y needs
                    // rows y-1 and y+1, so limit must stay at or below the row count minus 2.
                    // Columns skip both edges for the same reason.
                    for (int y = i + 1; y < end + 1; y++) {
                        for (int x = 1; x < width - 1; x++) {
                            int o = y * width + x;
                            // The x gradient combines the upper row's left-right difference, the
                            // centre row's neighbours through HashUtil.slopeLimit with factor 2.0,
                            // and the lower row's difference, then scales by 0.125. The y gradient
                            // does the same with columns.
                            float gx0 = buf[o - width + 1] - buf[o - width - 1];
                            float gx = HashUtil.slopeLimit(buf[o + 1], buf[o - 1], 2.0f, gx0);
                            gx = (buf[o + width + 1] - buf[o + width - 1] + gx) * 0.125f;
                            float gy0 = buf[o + width - 1] - buf[o - width - 1];
                            float gy = HashUtil.slopeLimit(buf[o + width], buf[o - width], 2.0f, gy0);
                            gy = (buf[o + width + 1] - buf[o - width + 1] + gy) * 0.125f;
                            ((float[]) src)[o] = (float) Math.hypot(gx, gy);
                        }
                    }
                }
                return;

            case 1:
                // row-wise distance transform: lower envelope of parabolas, then square root
                i = index * stride;
                if (i < limit) {
                    int j = Math.min(limit, i + stride);
                    // The vertex and boundary arrays are allocated once per band and reused for
                    // every row in it.
                    int[] v = new int[width + 1];
                    float[] z = new float[width + 2];
                    while (i < j) {
                        int o = i * width;
                        int k = 0;
                        v[0] = 0;
                        // ±1e12 act as infinite boundaries, so the first parabola owns the whole
                        // row until another one displaces it.
                        z[0] = -1.0e12f;
                        z[1] = 1.0e12f;
                        for (int q = 1; q < width; q++) {
                            float s = 0.0f;
                            for (; k >= 0; k--) {
                                int vk = v[k];
                                // Computes s, where the parabola at q meets the one at v[k], with
                                // buf as each parabola's height. Parabolas whose boundary s does
                                // not exceed are popped.
                                s = ((buf[o + q] + q * q) - (buf[o + vk] + vk * vk)) / (float) (2 * q - 2 * vk);
                                if (s > z[k]) break;
                            }
                            k++;
                            v[k] = q;
                            z[k] = s;
                            z[k + 1] = 1.0e12f;
                        }
                        k = 0;
                        for (int p = 0; p < width; p++) {
                            while (z[k + 1] < p) k++;
                            float d = (float) p - (float) v[k];
                            ((float[]) src)[o + p] = (float) Math.sqrt(Math.max(0.0f, d * d + buf[o + v[k]]));
                        }
                        i++;
                    }
                }
                return;

            default:
                // row-wise softmax
                i = index * stride;
                if (i < limit) {
                    int j = Math.min(limit, i + stride);
                    while (i < j) {
                        int o = i * width;
                        // Subtracting the row maximum keeps every exponent at or below zero, so
                        // exp cannot overflow.
                        float m = -Float.MAX_VALUE;
                        for (int x = 0; x < width; x++) {
                            float v = ((Kernel) src).logits[o + x];
                            if (v > m) m = v;
                        }
                        float sum = 0.0f;
                        for (int x = 0; x < width; x++) {
                            float d = ((Kernel) src).logits[o + x] - m;
                            // Exponents of -18 or below are set to exactly 0. Even the maximum's
                            // own term is 1, so the sum is at least 1 for finite logits.
                            float e = d <= -18.0f ? 0.0f : (float) Math.exp(d);
                            buf[o + x] = e;
                            sum += e;
                        }
                        // The 1e-20 floor keeps a zero or NaN-free degenerate sum from dividing by
                        // zero. For example, logits [1, 1] give 0.5 each.
                        float inv = 1.0f / Math.max(sum, 1.0e-20f);
                        for (int x = 0; x < width; x++) buf[o + x] *= inv;
                        i++;
                    }
                }
        }
    }
}
