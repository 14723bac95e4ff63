/*
 * Cleans up a grayscale float image one 64-row tile at a time, reading source and writing the same
 * rows of target on each accept call. The tile plus a 4-row halo decides one of three outcomes. A
 * near-white tile is only snapped. A flat tile is clamped and snapped. Otherwise each pixel with
 * enough 3x3 contrast is pushed toward its local minimum or maximum, following the sign of a
 * smoothed second derivative, and an optional guide image weakens that push where the guide is
 * bright. Each call writes only its own tile rows of target.
 */
package app.imaging;

import app.util.HashUtil;
import kotlin.ranges.RangesKt;
import java.util.function.IntConsumer;

/**
 * Holds the image size, buffers and guide-sampling tables as final fields, so one instance serves
 * any tile index passed to accept. Source and target are row-major with width values per row, and
 * guide rows are guideStride values apart.
 */
public final class EdgeAwareRowFilter implements IntConsumer {
    public final int height;
    public final int width;
    public final float[] source;
    public final float[] target;
    /**
     * When useGuide is false the guide arrays are never read. When directGuide is also true, the
     * guide is read at the same row-major index as source, so it must match the image size.
     */
    public final boolean useGuide;
    public final boolean directGuide;
    /**
     * Maps an output row into guide space in the resampled case; scale 0.5 with pixelY 3 gives
     * guide row 1.25.
     */
    public final float scale;
    public final int guideHeight;
    public final int guideStride;
    public final float[] guide;
    /**
     * Per-column guide tables indexed by output x. indexLow and indexHigh give the two guide
     * columns, and weights gives the fraction taken from indexHigh, so each needs at least width
     * entries.
     */
    public final int[] indexLow;
    public final int[] indexHigh;
    public final float[] weights;

    public EdgeAwareRowFilter(int height, int width, float[] source, float[] target, boolean useGuide, boolean directGuide, float scale, int guideHeight, int guideStride, float[] guide, int[] indexLow, int[] indexHigh, float[] weights) {
        this.height = height;
        this.width = width;
        this.source = source;
        this.target = target;
        this.useGuide = useGuide;
        this.directGuide = directGuide;
        this.scale = scale;
        this.guideHeight = guideHeight;
        this.guideStride = guideStride;
        this.guide = guide;
        this.indexLow = indexLow;
        this.indexHigh = indexHigh;
        this.weights = weights;
    }

    /**
     * Processes one tile index. Every exit path ends with the same rule: values at or above 0.992
     * become exactly 1.0.
     */
    @Override
    public final void accept(int tile) {
        // Tiles are 64 rows high; a 4-row halo feeds the neighbourhood filters.
        int tileStart = tile * 64;
        // The last tile is cut at height. With height 150 and tile 2: tileStart 128, tileEnd 150,
        // halo window rows 124 to 150, safeHeight 26, and the tile starting at local row 4 with 22
        // rows.
        int tileEnd = Math.min(this.height, tileStart + 64);
        int safeStart = Math.max(0, tileStart - 4);
        int safeEnd = Math.min(this.height, tileEnd + 4);
        int safeHeight = safeEnd - safeStart;
        int localTileStart = tileStart - safeStart;
        int localTileHeight = tileEnd - tileStart;
        // Ends as the smallest source value in the tile and halo, starting from 1.0, so the
        // near-white exit needs every value in the window to be at least 0.985.
        float maxContrast = 1.0f;
        for (int cy = safeStart; cy < safeEnd; cy++) {
            int rowIdx = cy * this.width;
            for (int x = 0; x < this.width; x++) {
                float val = this.source[rowIdx + x];
                if (val < maxContrast) {
                    maxContrast = val;
                }
            }
        }
        // Nearly white tile: only snap bright pixels to white.
        if (maxContrast >= 0.985f) {
            // Every value here is at least 0.985, so no clamp is needed. Values from 0.992 up,
            // including any above 1.0, become 1.0, and values between 0.985 and 0.992 pass
            // through.
            for (int cy = tileStart; cy < tileEnd; cy++) {
                int rowIdx = cy * this.width;
                for (int x = 0; x < this.width; x++) {
                    int idx = rowIdx + x;
                    float v = this.source[idx];
                    if (v >= 0.992f) {
                        v = 1.0f;
                    }
                    this.target[idx] = v;
                }
            }
            return;
        }
        // The scratch buffers cover only the halo window and are indexed by local row times width.
        // They are allocated per call, so tiles share no mutable scratch state.
        int count = safeHeight * this.width;
        float[] smoothHorizontal = new float[count];
        float[] localMin = new float[count];
        float[] localMax = new float[count];
        float[] verticalSmooth = new float[count];
        float[] verticalMin = new float[count];
        float[] verticalMax = new float[count];
        for (int cy = 0; cy < safeHeight; cy++) {
            int inRow = (safeStart + cy) * this.width;
            int outRow = cy * this.width;
            // Horizontal 3-tap smoothing uses weights 0.15574, 0.68852 and 0.15574, which sum to
            // 1.0, so flat areas keep their value. Column 0 repeats itself as its missing left
            // neighbour, and reading inRow + 1 needs a width of at least 2.
            smoothHorizontal[outRow] = (this.source[inRow] * 0.68852f) + ((this.source[inRow] + this.source[inRow + 1]) * 0.15574f);
            localMin[outRow] = Math.min(this.source[inRow], this.source[inRow + 1]);
            localMax[outRow] = Math.max(this.source[inRow], this.source[inRow + 1]);
            // Interior columns use their real left and right neighbours for the smoothed value and
            // for the 1x3 minimum and maximum.
            for (int x = 1; x < this.width - 1; x++) {
                int idx = inRow + x;
                smoothHorizontal[outRow + x] = (this.source[idx] * 0.68852f) + ((this.source[idx - 1] + this.source[idx + 1]) * 0.15574f);
                localMin[outRow + x] = Math.min(this.source[idx - 1], Math.min(this.source[idx], this.source[idx + 1]));
                localMax[outRow + x] = Math.max(this.source[idx - 1], Math.max(this.source[idx], this.source[idx + 1]));
            }
            int lastIdx = this.width - 1;
            int srcLast = inRow + lastIdx;
            // The last column repeats itself as its missing right neighbour, mirroring column 0.
            smoothHorizontal[outRow + lastIdx] = (this.source[srcLast] * 0.68852f) + ((this.source[srcLast - 1] + this.source[srcLast]) * 0.15574f);
            localMin[outRow + lastIdx] = Math.min(this.source[srcLast - 1], this.source[srcLast]);
            localMax[outRow + lastIdx] = Math.max(this.source[srcLast - 1], this.source[srcLast]);
        }
        float localGradientPeak = 0.0f;
        for (int cy = 0; cy < safeHeight; cy++) {
            // Applies the same 3-tap weights vertically and widens min/max to a 3x3 window.
            // rowDown is clamped to the last window row, so edge rows of the window reuse their
            // own row instead of reading past the scratch buffers.
            int rowUp = HashUtil.offsetBefore(cy, 1, 0, this.width);
            int curRow = cy * this.width;
            int rowDown = Math.min(safeHeight - 1, cy + 1) * this.width;
            // Halo rows still get smoothed values and min/max, but only tile rows count toward
            // localGradientPeak, so contrast lying only in the halo cannot block the flat-tile
            // exit.
            boolean inTileRow = cy >= localTileStart && cy < localTileStart + localTileHeight;
            for (int x = 0; x < this.width; x++) {
                int outputIdx = curRow + x;
                int upIdx = rowUp + x;
                int downIdx = rowDown + x;
                verticalSmooth[outputIdx] = (smoothHorizontal[outputIdx] * 0.68852f) + ((smoothHorizontal[upIdx] + smoothHorizontal[downIdx]) * 0.15574f);
                float mn = Math.min(localMin[upIdx], Math.min(localMin[outputIdx], localMin[downIdx]));
                float mx = Math.max(localMax[upIdx], Math.max(localMax[outputIdx], localMax[downIdx]));
                verticalMin[outputIdx] = mn;
                verticalMax[outputIdx] = mx;
                if (inTileRow) {
                    float range = mx - mn;
                    if (range > localGradientPeak) {
                        localGradientPeak = range;
                    }
                }
            }
        }
        // Flat tile: clamp and snap only.
        if (localGradientPeak <= 0.05f) {
            // No 3x3 range inside the tile exceeds 0.05 here, so each tile pixel is only clamped
            // to [0, 1] and snapped.
            for (int cy = tileStart; cy < tileEnd; cy++) {
                int rowIdx = cy * this.width;
                for (int x = 0; x < this.width; x++) {
                    int idx = rowIdx + x;
                    float v = RangesKt.coerceIn(this.source[idx], 0.0f, 1.0f);
                    if (v >= 0.992f) {
                        v = 1.0f;
                    }
                    this.target[idx] = v;
                }
            }
            return;
        }
        // Builds the gradient of the smoothed window. Edge columns go through
        // PhotoEngine.derivativeX and derivativeY; interior columns use a 3x3 stencil.
        float[] tangentX = new float[count];
        float[] tangentY = new float[count];
        for (int cy = 0; cy < safeHeight; cy++) {
            int rowUp = HashUtil.offsetBefore(cy, 1, 0, this.width);
            int curRow = cy * this.width;
            int rowDown = Math.min(safeHeight - 1, cy + 1) * this.width;
            tangentX[curRow] = PhotoEngine.derivativeX(this.width, safeHeight, cy, 0, verticalSmooth);
            tangentY[curRow] = PhotoEngine.derivativeY(this.width, safeHeight, cy, 0, verticalSmooth);
            for (int x = 1; x < this.width - 1; x++) {
                int outputIdx = curRow + x;
                int up = rowUp + x;
                int upRight = up + 1;
                int upLeft = up - 1;
                int down = rowDown + x;
                int downRight = down + 1;
                int downLeft = down - 1;
                // For tangentX, the up-row and down-row horizontal differences are combined with
                // the centre-row difference, which goes through HashUtil.weightedDifference with
                // factor 2.0, and the sum is scaled by 0.125. tangentY does the same with the left
                // and right column vertical differences and the centre column.
                float dxUp = verticalSmooth[upRight] - verticalSmooth[upLeft];
                float gxUp = HashUtil.weightedDifference(verticalSmooth[outputIdx + 1], verticalSmooth[outputIdx - 1], 2.0f, dxUp);
                float dxDown = verticalSmooth[downRight] - verticalSmooth[downLeft];
                tangentX[outputIdx] = (dxDown + gxUp) * 0.125f;
                float dyLeft = verticalSmooth[downLeft] - verticalSmooth[upLeft];
                float gyLeft = HashUtil.weightedDifference(verticalSmooth[down], verticalSmooth[up], 2.0f, dyLeft);
                float gyRight = verticalSmooth[downRight] - verticalSmooth[upRight];
                tangentY[outputIdx] = (gyLeft + gyRight) * 0.125f;
            }
            int lastIdx = curRow + (this.width - 1);
            tangentX[lastIdx] = PhotoEngine.derivativeX(this.width, safeHeight, cy, this.width - 1, verticalSmooth);
            tangentY[lastIdx] = PhotoEngine.derivativeY(this.width, safeHeight, cy, this.width - 1, verticalSmooth);
        }
        // tileRow indexes the window-local buffers, while pixelY indexes source and target.
        for (int localY = 0; localY < localTileHeight; localY++) {
            int pixelY = tileStart + localY;
            int tileRow = localTileStart + localY;
            int outputRowIdx = pixelY * this.width;
            int tileRowIdx = tileRow * this.width;
            int guideLow = 0;
            int guideHigh = 0;
            float guideTile = 0.0f;
            if (this.useGuide && !this.directGuide) {
                // Aligns pixel centres, then interpolates between the floor row and the next one,
                // with guideTile as the fraction; guideY 1.25 gives rows 1 and 2 at weight 0.25.
                // The clamp keeps both rows inside the guide. This is computed once per row and
                // reused for every column.
                float guideY = ((pixelY + 0.5f) * this.scale) - 0.5f;
                float clampedY = RangesKt.coerceIn(guideY, 0.0f, this.guideHeight - 1);
                int guideRowLow = (int) clampedY;
                int guideRowHigh = Math.min(this.guideHeight - 1, guideRowLow + 1);
                guideTile = clampedY - guideRowLow;
                guideLow = guideRowLow * this.guideStride;
                guideHigh = guideRowHigh * this.guideStride;
            }
            for (int x = 0; x < this.width; x++) {
                int tileIdx = tileRowIdx + x;
                float lo = verticalMin[tileIdx];
                float hi = verticalMax[tileIdx];
                float localContrast = hi - lo;
                // A 3x3 range of 0.05001 or less gets only clamp and snap, as in the flat-tile
                // path.
                if (localContrast <= 0.05001f) {
                    int outIdx = outputRowIdx + x;
                    float v = RangesKt.coerceIn(this.source[outIdx], 0.0f, 1.0f);
                    if (v >= 0.992f) {
                        v = 1.0f;
                    }
                    this.target[outIdx] = v;
                } else {
                    // Contrast strength ramps from 0 at a range of 0.05 to 1 at 0.15; a range of
                    // 0.08 gives 0.3.
                    float guideWeight = RangesKt.coerceIn((localContrast - 0.050f) * 10.0f, 0.0f, 1.0f);
                    if (this.useGuide) {
                        float cpuGuide;
                        if (this.directGuide) {
                            cpuGuide = this.guide[outputRowIdx + x];
                        } else {
                            // Bilinear sample of the guide at this pixel.
                            int guideX = this.indexLow[x];
                            int guideXHigh = this.indexHigh[x];
                            float guideXWeight = this.weights[x];
                            float guideTopA = this.guide[guideLow + guideX];
                            float guideTopB = this.guide[guideLow + guideXHigh];
                            float guideTop = (guideTopA * (1.0f - guideXWeight)) + (guideTopB * guideXWeight);
                            float guideBottomA = this.guide[guideX + guideHigh];
                            float guideBottomB = this.guide[guideXHigh + guideHigh];
                            float guideBottom = (guideBottomA * (1.0f - guideXWeight)) + (guideBottomB * guideXWeight);
                            cpuGuide = (guideTop * (1.0f - guideTile)) + (guideBottom * guideTile);
                        }
                        // Brighter guide values weaken the adjustment. A guide of 0.25 multiplies
                        // the weight by 0.7, and any guide at or above 1/1.2 removes it entirely.
                        guideWeight *= RangesKt.coerceIn(1.0f - (cpuGuide * 1.2f), 0.0f, 1.0f);
                    }
                    // A weight this small would barely move the value, so such pixels take the
                    // clamp-and-snap path and skip the neighbourhood work.
                    if (guideWeight <= 1.0E-4f) {
                        int outIdx = outputRowIdx + x;
                        float v = RangesKt.coerceIn(this.source[outIdx], 0.0f, 1.0f);
                        if (v >= 0.992f) {
                            v = 1.0f;
                        }
                        this.target[outIdx] = v;
                    } else {
                        // These rows are derived from pixelY against the full image height, so the
                        // ring can read source rows beyond the halo window. Columns are clamped to
                        // 0 and width - 1.
                        int rowUp2 = HashUtil.offsetBefore(pixelY, 2, 0, this.width);
                        int rowDown2 = HashUtil.offsetAfter(pixelY, 2, this.height - 1, this.width);
                        int rowUp = HashUtil.offsetBefore(pixelY, 1, 0, this.width);
                        int rowDown = HashUtil.offsetAfter(pixelY, 1, this.height - 1, this.width);

                        // Darkest value in a ring around the pixel, including the local minimum.
                        int xLeft = Math.max(0, x - 1);
                        int xRight = Math.min(this.width - 1, x + 1);
                        float darkestN = lo;
                        darkestN = Math.min(darkestN, this.source[rowUp2 + xLeft]);
                        darkestN = Math.min(darkestN, this.source[rowUp2 + x]);
                        darkestN = Math.min(darkestN, this.source[rowUp2 + xRight]);
                        darkestN = Math.min(darkestN, this.source[rowDown2 + xLeft]);
                        darkestN = Math.min(darkestN, this.source[rowDown2 + x]);
                        darkestN = Math.min(darkestN, this.source[rowDown2 + xRight]);
                        int xLeft2 = Math.max(0, x - 2);
                        int xRight2 = Math.min(this.width - 1, x + 2);
                        darkestN = Math.min(darkestN, this.source[rowUp + xLeft2]);
                        darkestN = Math.min(darkestN, this.source[outputRowIdx + xLeft2]);
                        darkestN = Math.min(darkestN, this.source[rowDown + xLeft2]);
                        darkestN = Math.min(darkestN, this.source[rowUp + xRight2]);
                        darkestN = Math.min(darkestN, this.source[outputRowIdx + xRight2]);
                        darkestN = Math.min(darkestN, this.source[rowDown + xRight2]);
                        // Second derivatives of the gradient field, read from the window buffers:
                        // fxX is the x-derivative of tangentX, sxX the y-derivative of tangentX,
                        // and sxY the y-derivative of tangentY.
                        float fxX = PhotoEngine.derivativeX(this.width, safeHeight, tileRow, x, tangentX);
                        float sxX = PhotoEngine.derivativeY(this.width, safeHeight, tileRow, x, tangentX);
                        float sxY = PhotoEngine.derivativeY(this.width, safeHeight, tileRow, x, tangentY);
                        float tx = tangentX[tileIdx];
                        float ty = tangentY[tileIdx];
                        float txSq = tx * tx;
                        float tySq = ty * ty;
                        // The 1e-07 term keeps energy positive, so the division by energy below
                        // never divides by zero on a flat gradient.
                        float energy = txSq + tySq + 1e-07f;
                        // Multiplying by 16.666668 divides the gradient magnitude by 0.06. A
                        // magnitude of 0.03 gives coherence 0.5, and 0.06 or more gives 1.
                        float coherence = RangesKt.coerceIn((float) Math.sqrt(energy) * 16.666668f, 0.0f, 1.0f);
                        // Blend of the isotropic second derivative and the one along the gradient direction.
                        float fields = ((fxX + sxY) * 0.55f * (1.0f - coherence)) + ((tySq * sxY + (tx * 2.0f * ty * sxX + txSq * fxX)) / energy * coherence);
                        // tanh maps the field into (-1, 1). A positive value feeds outlineWeight
                        // and a negative one feeds shadingWeight, so at most one of the two is
                        // nonzero.
                        float localSign = (float) Math.tanh(fields * 9.0f);
                        float outlineWeight = Math.max(localSign, 0.0f);
                        float shadingWeight = Math.max(-localSign, 0.0f);
                        int outIdx = outputRowIdx + x;
                        float base = this.source[outIdx];
                        // Outline pixels move down toward lo scaled by 0.72 when the ring holds a
                        // value below 0.42, or by 0.88 otherwise. Example: base 0.6, lo 0.3,
                        // darkestN 0.35 and full weights give a target of 0.216, so the result is
                        // 0.6 - 0.384 * 0.4 = 0.4464.
                        float chromaPeel = base - (Math.max(base - (lo * (darkestN < 0.42f ? 0.72f : 0.88f)), 0.0f) * (0.4f * guideWeight * outlineWeight));
                        // Shading pixels move up toward the 3x3 maximum. Example: base 0.6, hi 0.9
                        // and full weights give 0.6 + 0.3 * 0.368 = 0.7104. When outlineWeight is
                        // positive, shadingWeight is zero and this term adds nothing.
                        float outlineHints = chromaPeel + (Math.max(hi - chromaPeel, 0.0f) * (0.368f * guideWeight * shadingWeight));
                        float v = RangesKt.coerceIn(outlineHints, 0.0f, 1.0f);
                        if (v >= 0.992f) {
                            v = 1.0f;
                        }
                        this.target[outIdx] = v;
                    }
                }
            }
        }
    }
}
