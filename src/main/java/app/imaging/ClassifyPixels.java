/*
 * Each pixel falls into one of three cases. Dark neutral background and weak shadows are skipped,
 * which leaves outColors as it was. Light neutral ink that lies between the two masks becomes flat
 * grey. Every other pixel is averaged with its 3x3 neighbourhood, colour-adjusted and blended with
 * hint by its shadow strength. Band buffers are indexed by band row outY, while hint and outColors
 * use the offset from HashUtil.rowOffset.
 */
package app.imaging;

import app.util.HashUtil;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * One row range of the per-pixel classification and recolouring in DocumentEnhancer.enhanceRegion:
 * band rows base+fromRow .. base+toRow-1 of a component's output, read from the band buffers
 * (accR/accG/accB colour sums, gatherer1 closed mask, gatherer2 dilated mask) and written into
 * outColors. enhanceRegion runs it on four row ranges in parallel, or on all rows when it works
 * serially or the parallel run fails.
 */
public final class ClassifyPixels implements Callable {
    /**
     * Half-open range of task rows; each is shifted by base.element to get the absolute row dy.
     */
    public final int fromRow;
    public final int toRow;
    /**
     * Read inside call, so the value at run time, not at construction, sets where the rows start.
     */
    public final Ref.IntRef base;
    /**
     * Subtracted from dy to give the band-buffer row, for example base 100, y2 3 and rowStart 96
     * give dy 103 and outY 7.
     */
    public final int rowStart;
    public final int sMinY;
    public final int srcW;
    public final int sMinX;
    public final int dstW;
    public final int dstH;
    /**
     * Row count of the band buffers; it clamps the neighbour row below the last band row.
     */
    public final int rows;
    public final float[] accR;
    public final float[] accG;
    public final float[] accB;
    public final float[] hint;
    public final float[] gatherer1;
    public final float[] gatherer2;
    public final int[] outColors;

    public ClassifyPixels(int fromRow, int toRow, Ref.IntRef base, int rowStart, int sMinY, int srcW, int sMinX,
            int dstW, int dstH, int rows, float[] accR, float[] accG, float[] accB, float[] hint,
            float[] gatherer1, float[] gatherer2, int[] outColors) {
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.base = base;
        this.rowStart = rowStart;
        this.sMinY = sMinY;
        this.srcW = srcW;
        this.sMinX = sMinX;
        this.dstW = dstW;
        this.dstH = dstH;
        this.rows = rows;
        this.accR = accR;
        this.accG = accG;
        this.accB = accB;
        this.hint = hint;
        this.gatherer1 = gatherer1;
        this.gatherer2 = gatherer2;
        this.outColors = outColors;
    }

    @Override
    public final Object call() {
        Ref.IntRef base = this.base;
        int rowStart = this.rowStart;
        int sMinY = this.sMinY;
        int srcW = this.srcW;
        int sMinX = this.sMinX;
        int dstW = this.dstW;
        int dstH = this.dstH;
        int rows = this.rows;
        float[] accR = this.accR;
        float[] accG = this.accG;
        float[] accB = this.accB;
        float[] hint = this.hint;
        float[] gatherer1 = this.gatherer1;
        float[] gatherer2 = this.gatherer2;
        int[] outColors = this.outColors;
        for (int y2 = this.fromRow; y2 < this.toRow; ++y2) {
                // dy drives the interior test and the rowOffset lookup; outY indexes
                // accR/accG/accB and the two masks.
                int dy = base.element + y2;
                int outY = dy - rowStart;
                int srcRow = HashUtil.rowOffset(sMinY, dy, srcW, sMinX);
                int ro = outY * dstW;

                // Interior test on the destination height; together with the outX bounds it picks
                // the unrolled 3x3 average.
                boolean hasUp = (dy > 0 && dy + 1 < dstH);
                // Row above, clamped to band row 0 at the top.
                int uo = outY > 0 ? (outY - 1) * dstW : 0;
                int nextY = outY + 1;
                // Row below, clamped to the last band row, for example rows 8 and outY 7 give 7 *
                // dstW.
                int dn = nextY < rows ? nextY * dstW : (rows - 1) * dstW;

                for (int outX = 0; outX < dstW; ++outX) {
                    int c = ro + outX;

                    float br = accR[c];
                    float bg = accG[c];
                    float bb = accB[c];
                    // Chroma is the channel spread (max - min), and brightness uses the
                    // 0.299/0.587/0.114 luma weights.
                    float colorPower = Math.max(br, Math.max(bg, bb)) - Math.min(br, Math.min(bg, bb));
                    float brightness = 0.299f * br + 0.587f * bg + 0.114f * bb;

                    int outIdx = srcRow + outX;
                    float hintVal = hint[outIdx];

                    float shadeA = gatherer1[c];
                    float shadeB = gatherer2[c];

                    // Example: br = bg = bb = 0.3 with hint 0.2 gives chroma 0 and brightness 0.3,
                    // so the pixel counts as background, its strength becomes 0 and it is skipped.
                    boolean isPureBackground = (colorPower < 0.105f) && (brightness < 0.45f) && (hintVal < 0.360f);
                    // neutral light pixel inside the dilated mask but outside the closed one: plain grey
                    boolean overexposedInk = !isPureBackground
                            && (shadeB > 0.35f) && (shadeA <= 0.35f)
                            && (colorPower < 0.12f)
                            && (brightness >= 0.58f)
                            && (hintVal < brightness - 0.16f);
                    // Written as opaque grey at its own brightness, for example 0.8 * 255 = 204
                    // gives 0xFFCCCCCC; no smoothing or blending follows.
                    if (overexposedInk) {
                        int ink = RangesKt.coerceIn(MathKt.roundToInt(brightness * 255.0f), 0, 255);
                        outColors[outIdx] = (255 << 24) | (ink << 16) | (ink << 8) | ink;
                        continue;
                    }

                    // Strength starts from chroma. Background forces it to 0, and a closed-mask
                    // value above 0.35 on a pixel below 0.94 brightness raises it to at least
                    // shadeA.
                    float shadowStrength = HashUtil.normalizeClamped(colorPower, 0.115f, 0.105f, 0.0f, 1.0f);

                    if (isPureBackground) shadowStrength = 0.0f;
                    else if (shadeA > 0.35f && brightness < 0.94f) shadowStrength = Math.max(shadowStrength, shadeA);

                    // Weak pixels keep whatever outColors already holds at outIdx.
                    if (shadowStrength <= 0.05f) continue;

                    float ar, ag, ab;
                    boolean fastPath = hasUp && (outX > 0) && (outX + 1 < dstW);

                    if (fastPath) {
                        int u = uo + (outX - 1), uu = uo + outX, uuu = uo + (outX + 1);
                        int l = ro + (outX - 1), rr = ro + (outX + 1);
                        int d = dn + (outX - 1), dd = dn + outX, ddd = dn + (outX + 1);

                        float sumR = accR[u] + accR[uu] + accR[uuu] + accR[l] + br + accR[rr] + accR[d] + accR[dd] + accR[ddd];
                        float sumG = accG[u] + accG[uu] + accG[uuu] + accG[l] + bg + accG[rr] + accG[d] + accG[dd] + accG[ddd];
                        float sumB = accB[u] + accB[uu] + accB[uuu] + accB[l] + bb + accB[rr] + accB[d] + accB[dd] + accB[ddd];

                        // 0.11111111 is 1/9, the mean of the nine cells, with the centre taken
                        // from br/bg/bb.
                        ar = sumR * 0.11111111f;
                        ag = sumG * 0.11111111f;
                        ab = sumB * 0.11111111f;
                    } else {
                        int y0 = Math.max(0, outY - 1);
                        int y1 = Math.min(rows - 1, nextY);
                        int x0 = Math.max(0, outX - 1);
                        int x1 = Math.min(dstW - 1, outX + 1);

                        float sumR2 = 0.0f, sumG2 = 0.0f, sumB2 = 0.0f;
                        int cnt = 0;

                        for (int a = y0; a <= y1; ++a) {
                            int base2 = a * dstW;
                            for (int b = x0; b <= x1; ++b) {
                                int id = base2 + b;
                                sumR2 += accR[id];
                                sumG2 += accG[id];
                                sumB2 += accB[id];
                                cnt++;
                            }
                        }

                        // The window is clipped at band edges, for example a top-left pixel sums a
                        // 2x2 window, so cnt is 4; cnt is at least 1 because the pixel itself is
                        // always inside.
                        float inv = 1.0f / cnt;
                        ar = sumR2 * inv;
                        ag = sumG2 * inv;
                        ab = sumB2 * inv;
                    }

                    // Each channel is mixed with its neighbourhood mean at weight 0.38 by
                    // HashUtil.mix and kept in [0, 1].
                    float smoothedR = RangesKt.coerceIn(HashUtil.mix(br, ar, 0.38f, br), 0.0f, 1.0f);
                    float smoothedG = RangesKt.coerceIn(HashUtil.mix(bg, ag, 0.38f, bg), 0.0f, 1.0f);
                    float smoothedB = RangesKt.coerceIn(HashUtil.mix(bb, ab, 0.38f, bb), 0.0f, 1.0f);

                    float maxSm = Math.max(smoothedR, Math.max(smoothedG, smoothedB));
                    float minSm = Math.min(smoothedR, Math.min(smoothedG, smoothedB));

                    // mask1 ramps from 0 to 1 as the smoothed chroma goes from 0.16 to 0.40.
                    // Example: minSm 0.5 with mask1 1 gives ramp (0.78 - 0.5) / 0.28 = 1, depth
                    // 0.11 and cleaned max(0.35, 0.9065) = 0.9065.
                    float mask1 = RangesKt.coerceIn((maxSm - minSm - 0.16f) / 0.24f, 0.0f, 1.0f);
                    float depth = minSm * 0.22f * (RangesKt.coerceIn((0.78f - minSm) / 0.28f, 0.0f, 1.0f) * mask1);
                    float cleaned = Math.max(0.35f, 1.0f - 0.85f * depth);

                    // Each channel is renormalised between depth and cleaned by
                    // HashUtil.normalizeClamped.
                    float adjR = HashUtil.normalizeClamped(smoothedR, depth, cleaned, 0.0f, 1.0f);
                    float adjG = HashUtil.normalizeClamped(smoothedG, depth, cleaned, 0.0f, 1.0f);
                    float adjB = HashUtil.normalizeClamped(smoothedB, depth, cleaned, 0.0f, 1.0f);

                    // Each channel is moved relative to the channel mean by HashUtil.mix with
                    // factor 1.14, then clamped.
                    float gray = (adjR + adjG + adjB) / 3.0f;
                    adjR = RangesKt.coerceIn(HashUtil.mix(adjR, gray, 1.14f, gray), 0.0f, 1.0f);
                    adjG = RangesKt.coerceIn(HashUtil.mix(adjG, gray, 1.14f, gray), 0.0f, 1.0f);
                    adjB = RangesKt.coerceIn(HashUtil.mix(adjB, gray, 1.14f, gray), 0.0f, 1.0f);

                    // Darkening applies only to dark, low-hint pixels. The cut is at most 0.16 * 1
                    // * 0.32 = 0.0512, so darkFactor stays at or above 0.9488.
                    if (brightness < 0.60f && hintVal < 0.55f) {
                        float dark = HashUtil.normalizeClamped(0.60f, brightness, 0.22f, 0.0f, 1.0f);
                        float darkFactor = 1.0f - RangesKt.coerceIn((0.55f - hintVal) * 0.35f, 0.0f, 0.16f) * dark * 0.32f;
                        adjR = RangesKt.coerceIn(adjR * darkFactor, 0.0f, 1.0f);
                        adjG = RangesKt.coerceIn(adjG * darkFactor, 0.0f, 1.0f);
                        adjB = RangesKt.coerceIn(adjB * darkFactor, 0.0f, 1.0f);
                    }

                    float blend = shadowStrength;
                    // Final channel = adj * strength + (1 - strength) * hint. Example: strength
                    // 0.5, adjR 0.9 and hint 0.4 give 0.65, which is 165.75 and rounds to 166.
                    float keepTint = (1.0f - blend) * hintVal;

                    int ri = RangesKt.coerceIn(MathKt.roundToInt((adjR * blend + keepTint) * 255.0f), 0, 255);
                    int gi = RangesKt.coerceIn(MathKt.roundToInt((adjG * blend + keepTint) * 255.0f), 0, 255);
                    int bi = RangesKt.coerceIn(MathKt.roundToInt((blend * adjB + keepTint) * 255.0f), 0, 255);

                    // Always written fully opaque.
                    outColors[outIdx] = (255 << 24) | (ri << 16) | (gi << 8) | bi;
                }
        }
        // Returns Unit because the Callable is consumed as a Kotlin task with no result.
        return Unit.INSTANCE;
    }
}
