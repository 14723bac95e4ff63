/*
 * Rewrites in place the gray values of rows startRow up to endRow of a width-wide image, so tasks
 * given disjoint row bands can share the same arrays. Each pixel without mask bit 2 is either
 * darkened where srEvidence is high, or lifted out of shadow by a gain. That gain is damped by
 * moire, by ocrLocalScore sampled bilinearly from a coarser grid, and by streakScore when that
 * array is present. localX0Idx, localX1Idx and xWeight supply the column side of that sampling,
 * and the row side is worked out per row.
 */
package app.imaging;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.ranges.RangesKt;

public final class BlendRowTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final float scale;
    public final int srcHeight;
    public final int width;
    public final byte[] mask;
    public final float[] gray;
    public final float[] srEvidence;
    public final float[] blurScore;
    public final float[] shadowScore;
    public final float[] moireScore;
    public final float[] ocrLocalScore;
    public final int maxLocalX;
    public final int[] localX0Idx;
    public final int[] localX1Idx;
    public final float[] xWeight;
    public final float[] streakScore;

    public BlendRowTask(int startRow, int endRow, float scale, int srcHeight, int width, byte[] mask, float[] gray, float[] srEvidence, float[] blurScore, float[] shadowScore, float[] moireScore, float[] ocrLocalScore, int maxLocalX, int[] localX0Idx, int[] localX1Idx, float[] xWeight, float[] streakScore) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.scale = scale;
        this.srcHeight = srcHeight;
        this.width = width;
        this.mask = mask;
        this.gray = gray;
        this.srEvidence = srEvidence;
        this.blurScore = blurScore;
        this.shadowScore = shadowScore;
        this.moireScore = moireScore;
        this.ocrLocalScore = ocrLocalScore;
        this.maxLocalX = maxLocalX;
        this.localX0Idx = localX0Idx;
        this.localX1Idx = localX1Idx;
        this.xWeight = xWeight;
        this.streakScore = streakScore;
    }

    @Override
    public final Object call() {
        int y = this.startRow;
        int yEnd = this.endRow;
        while (y < yEnd) {
            // Maps the output row's centre onto the coarse grid and clamps it. For example, scale
            // 0.25 and y 10 give 2.625 - 0.5 = 2.125, so sy0 is 2, sy1 is 3 and fy is 0.125.
            // srcHeight must be at least 1, because coerceIn throws on an empty range.
            float sy = (((float) y) + 0.5f) * this.scale;
            int srcH = this.srcHeight;
            float syClamp = RangesKt.coerceIn(sy - 0.5f, 0.0f, (float) (srcH - 1));
            int sy0 = (int) syClamp;
            int sy1 = Math.min(srcH - 1, sy0 + 1);
            float fy = syClamp - ((float) sy0);
            int width = this.width;
            int rowBase = y * width;
            for (int x = 0; x < width; x++) {
                int idx = rowBase + x;
                byte m = this.mask[idx];
                // A pixel with mask bit 2 set is left untouched.
                if ((m & 2) == 0) {
                    float origGray = this.gray[idx];
                    float edge = this.srEvidence[idx];
                    // Edge values of 0.62 or more never reach the shadow lift. Only those of 0.65
                    // or more, with gray in (0, 0.135) and blurScore under 0.22, are scaled by
                    // 0.22, so 0.1 becomes 0.022.
                    if (edge >= 0.62f) {
                        if (edge >= 0.65f && origGray > 0.0f && origGray < 0.135f && this.blurScore[idx] < 0.22f) {
                            this.gray[idx] = origGray * 0.22f;
                        }
                    } else if (!(origGray < 0.042f)) {
                        float shadow = this.shadowScore[idx];
                        float moire = this.moireScore[idx];
                        float deshadow = shadow - moire;
                        // Lifting needs shadow minus moire above 0.12 and shadow below 0.64.
                        if (!(deshadow <= 0.12f) && !(shadow >= 0.64f)) {
                            float localScore = DocumentEnhancer.bilerp(this.ocrLocalScore, this.maxLocalX, this.localX0Idx[x], sy0, this.localX1Idx[x], sy1, this.xWeight[x], fy);
                            // Each guard ramps from 0 to 1. For example, shadow 0.4 and moire 0.1
                            // give deshadowT 1 and shadowGuard 1, and localScore 0.2 then gives
                            // localGuard 0.7.
                            float deshadowT = RangesKt.coerceIn((deshadow - 0.12f) / 0.1f, 0.0f, 1.0f);
                            float shadowGuard = RangesKt.coerceIn((0.64f - shadow) / 0.18f, 0.0f, 1.0f) * deshadowT;
                            float localGuard = RangesKt.coerceIn(1.0f - localScore * 1.5f, 0.0f, 1.0f) * shadowGuard;
                            if (!(localGuard <= 0.001f)) {
                                float[] streak = this.streakScore;
                                // A smudge pixel (mask bit 1, gray under 0.2) or a streak pixel
                                // (score over 0.5, gray under 0.17) drops the guard to 0, so the
                                // write keeps origGray clamped to [0, 1].
                                if (streak != null) {
                                    float smudge = (m & 1) != 0 && origGray < 0.2f ? 1.0f : 0.0f;
                                    float streaked = streak[idx] > 0.5f && origGray < 0.17f ? 1.0f : 0.0f;
                                    localGuard *= 1.0f - Math.max(smudge, streaked);
                                }
                                // The gain is 0.64 / shadow, with shadow floored at 0.24 and the
                                // gain kept between 1 and 1.62. With shadow 0.4 and guard 0.7 the
                                // factor is 0.6 * 0.7 + 1 = 1.42, so gray 0.5 becomes 0.71.
                                float lift = RangesKt.coerceIn(0.64f / Math.max(shadow, 0.24f), 1.0f, 1.62f);
                                this.gray[idx] = RangesKt.coerceIn(((lift - 1.0f) * localGuard + 1.0f) * origGray, 0.0f, 1.0f);
                            }
                        }
                    }
                }
            }
            y++;
        }
        return Unit.INSTANCE;
    }
}
