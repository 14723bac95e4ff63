package app.imaging;

import kotlin.ranges.RangesKt;

/**
 * Zero-mean normalized cross-correlation against a glyph template.
 * Builds a summed-area (integral image) table once at construction so
 * that the patch mean/variance needed for normalization cost O(1) per
 * candidate position. Optionally also builds a 2x2-averaged half-resolution
 * copy with its own tables.
 */
public final class TemplateScorer {

    public final float[] pixels;
    public final int w, h, stride;
    public final double[] integralSum;
    public final double[] integralSumSq;

    /** Wrap pixel data. The array is referenced, not copied. */
    public TemplateScorer(float[] pixels, int w, int h, boolean halfRes) {
        this.pixels = pixels;
        this.w = w;
        this.h = h;
        this.halfRes = halfRes;
        // One extra row and column of zeros, so the four-corner lookup in score needs no edge
        // checks.
        this.stride = w + 1;
        this.integralSum = new double[stride * (h + 1)];
        this.integralSumSq = new double[stride * (h + 1)];
        // Because max starts at 0, maxValue is never negative.
        float max = 0f;
        for (int y = 0; y < h; y++) {
            double rowSum = 0, rowSumSq = 0;
            for (int x = 0; x < w; x++) {
                float v = pixels[y * w + x];
                if (v > max)
                    max = v;
                rowSum += v;
                rowSumSq += (double) v * v;
                // Cell (y+1, x+1) holds the sum over rows 0..y and columns 0..x: the cell above
                // plus this row's prefix.
                integralSum[(y + 1) * stride + x + 1] = integralSum[y * stride + x + 1] + rowSum;
                integralSumSq[(y + 1) * stride + x + 1] = integralSumSq[y * stride + x + 1] + rowSumSq;
            }
        }
        this.maxValue = max;
        // Half resolution needs both sides to be at least 10. Odd sizes drop the last column or
        // row.
        if (halfRes && w >= 10 && h >= 10) {
            this.halfWidth = w / 2;
            this.halfHeight = h / 2;
            this.halfPixels = new float[halfWidth * halfHeight];
            this.halfStride = halfWidth + 1;
            this.halfSum = new double[(halfHeight + 1) * halfStride];
            this.halfSumSq = new double[(halfHeight + 1) * halfStride];
            float halfMax = 0f;
            for (int y = 0; y < halfHeight; y++) {
                int top = y * 2 * w;
                int bottom = w + top;
                double rowSum = 0, rowSumSq = 0;
                for (int x = 0; x < halfWidth; x++) {
                    int x2 = x * 2;
                    // Average of the 2x2 source block.
                    float v = 0.25f * (pixels[top + x2] + pixels[top + x2 + 1] + pixels[bottom + x2] + pixels[bottom + x2 + 1]);
                    if (v > halfMax)
                        halfMax = v;
                    halfPixels[y * halfWidth + x] = v;
                    rowSum += v;
                    rowSumSq += (double) v * v;
                    halfSum[(y + 1) * halfStride + x + 1] = halfSum[y * halfStride + x + 1] + rowSum;
                    halfSumSq[(y + 1) * halfStride + x + 1] = halfSumSq[y * halfStride + x + 1] + rowSumSq;
                }
            }
            this.halfMaxValue = halfMax;
        } else {
            this.halfWidth = 0;
            this.halfHeight = 0;
            this.halfPixels = new float[0];
            // Empty tables when half resolution is off or the image is too small.
            this.halfStride = 1;
            this.halfSum = new double[0];
            this.halfSumSq = new double[0];
            this.halfMaxValue = 0f;
        }
    }

    public int getWidth() {
        return w;
    }

    /**
     * ZNCC of {@code tmpl} placed with its top-left corner at ({@code x}, {@code y}).
     * Returns a value in {@code [-1, 1]}, or {@code -1} when the patch sum does not
     * exceed {@code minMean} per pixel, the patch is degenerate (constant), or an
     * upper bound shows the score cannot reach {@code weightedThreshold}
     * (only checked when {@code weightedThreshold > -0.99}).
     */
    public float score(ScoreGrid tmpl, int x, int y, float minMean, float weightedThreshold) {
        int tw = tmpl.width, th = tmpl.height;
        // Corners of the patch in the padded tables. x + tw must not exceed w, and y + th must not
        // exceed h.
        int br = (y + th) * stride + x + tw;
        int tr = y * stride + x + tw;
        int bl = (y + th) * stride + x;
        int tl = y * stride + x;
        double sum = integralSum[br] - integralSum[tr] - integralSum[bl] + integralSum[tl];
        int n = tw * th;
        if (sum <= n * minMean)
            return -1f;
        double sumSq = integralSumSq[br] - integralSumSq[tr] - integralSumSq[bl] + integralSumSq[tl];
        // Sum of squared deviations from the patch mean, i.e. n times the variance. Pixels 1 and 3
        // give 10 - 16/2 = 2.
        double patchSq = sumSq - sum * sum / n;
        if (patchSq <= 1e-8)
            return -1f;
        float p = (float) sum;
        float norm = (float) Math.sqrt(patchSq) * tmpl.norm;
        // Upper bounds on the template dot product; pixels are bounded by maxPixel.
        final float didgSlack = 1e-4f;
        final boolean didgActive = weightedThreshold > -0.99f;
        final float maxPixel = this.maxValue;
        // Dot product the patch must reach for the score to hit weightedThreshold. It is unused
        // when the check is disabled.
        final float didgRhs = didgActive ? tmpl.mean * p + weightedThreshold * norm : -1e9f;
        if (didgActive && Math.min(tmpl.max * p, tmpl.sum * maxPixel) + didgSlack < didgRhs)
            return -1f;
        // Only templates at least 8 rows tall get the midway check. -1 never matches ky, which
        // disables it.
        final int midRow = (didgActive && th >= 8) ? (th >>> 1) : -1;
        // Four independent accumulators, always combined in the same pairing.
        float d0 = 0f, d1 = 0f, d2 = 0f, d3 = 0f;
        float[] ws = this.pixels, ss = tmpl.values;
        for (int ky = 0; ky < th; ky++) {
            // Halfway down, give up if even maximal pixels under the remaining
            // template mass cannot lift the running dot product to the threshold.
            if (ky == midRow && tmpl.rowSums[ky] * maxPixel + ((d0 + d1) + (d2 + d3)) + didgSlack < didgRhs)
                return -1f;
            int wRow = (y + ky) * w + x;
            int tRow = ky * tw;
            int kx = 0;
            for (; kx + 3 < tw; kx += 4) {
                d0 += ws[wRow + kx] * ss[tRow + kx];
                d1 += ws[wRow + kx + 1] * ss[tRow + kx + 1];
                d2 += ws[wRow + kx + 2] * ss[tRow + kx + 2];
                d3 += ws[wRow + kx + 3] * ss[tRow + kx + 3];
            }
            for (; kx < tw; kx++)
                d0 += ws[wRow + kx] * ss[tRow + kx];
        }
        // Clamped because float rounding can push the ratio slightly past plus or minus 1.
        return RangesKt.coerceIn(((d0 + d1) + (d2 + d3) - tmpl.mean * p) / norm, -1f, 1f);
    }

    public final float[] halfPixels;
    public final int halfWidth, halfHeight, halfStride;
    public final double[] halfSum;
    public final double[] halfSumSq;
    public final float maxValue;
    public final float halfMaxValue;
    public final boolean halfRes;

}
