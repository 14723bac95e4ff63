package app.imaging;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import kotlin.collections.SetsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import app.util.HashUtil;

public final class DocumentEnhancer {

    public static volatile long stamp;

    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();

    public static final String[] DOCUMENT_TYPES = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};

    public static final Object LOCK = new Object();

    public static final Object STATE_LOCK = new Object();

    public static volatile Object cachedValue = MapsKt.emptyMap();

    public static volatile Object cachedResult = SetsKt.emptySet();

    public static final LruCache CACHE = new LruCache(4, 0.75F, true, 1);

    // Works on the luminance in place: dark ink on bright surroundings is deepened,
    // shadowed areas are lifted towards the paper brightness.
    public final void enhance(float[] luminance, int width, int height, float[] coarseMap, int coarseWidth,
            int coarseHeight, byte[] flags, boolean useFlagMask, float scale) throws CloneNotSupportedException {
        // The local max and min envelopes, each box-blurred twice, give smoothMax and smoothMin.
        // Their difference is the local contrast used by the lift.
        float[] localMax = slidingMaxFilter(width, height, 9, 9, luminance);
        float[] localMin = slidingMinFilter(width, height, 4, 4, luminance);
        float[] smoothMax = boxBlurTwice(width, localMax, height, 5);
        float[] smoothMin = boxBlurTwice(width, localMin, height, 5);
        int radius = HashUtil.scaledSize(scale, 16.0f, 15);
        float[] wideMax = slidingMaxFilter(width, height, radius, radius, luminance);
        // A radius of 1 is a 3x3 window. The ink test below needs the whole neighbourhood under
        // 0.22, so only stroke interiors are deepened, not their edges.
        float[] nearMax = slidingMaxFilter(width, height, 1, 1, luminance);
        float[] dilatedMask;
        if (useFlagMask) {
            int maskRadius = HashUtil.scaledSize(scale, 2.5f, 2);
            float[] flagMask = new float[width * height];
            // Rows are split across four tasks only when the caller is not already a WorkerThread,
            // so work running inside a task is never split again. The mask uses a higher row
            // threshold (256) than the enhancement pass (128).
            if (height >= 256 && !(Thread.currentThread() instanceof WorkerThread)) {
                int workerCount = 4;
                // Ceiling division, so the four ranges cover every row. For example, height 300
                // gives chunk 75 and ranges 0-75, 75-150, 150-225 and 225-300.
                int chunk = (height + workerCount - 1) / workerCount;
                ArrayList tasks = new ArrayList<>(workerCount);
                for (int i = 0; i < workerCount; i++) {
                    int startRow = i * chunk;
                    int endRow = Math.min(height, startRow + chunk);
                    // Drops ranges that start past the last row, so no task gets an empty span.
                    if (startRow < endRow) {
                        tasks.add(new MaskRowTask(startRow, endRow, width, flags, flagMask, 0));
                    }
                }
                try {
                    // On any failure other than cancellation or out-of-memory, the same mask is
                    // rebuilt serially below. Cancellation and OOM propagate unchanged.
                    runAllAndWait(this, tasks);
                } catch (CancellationException err) {
                    throw err;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable unused) {
                    for (int y = 0; y < height; y++) {
                        int rowBase = y * width;
                        for (int x = 0; x < width; x++) {
                            int idx = rowBase + x;
                            if ((flags[idx] & 1) != 0) {
                                flagMask[idx] = 1f;
                            }
                        }
                    }
                }
            } else {
                for (int y = 0; y < height; y++) {
                    int rowBase = y * width;
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        if ((flags[idx] & 1) != 0) {
                            flagMask[idx] = 1f;
                        }
                    }
                }
            }
            // Grows the bit-1 pixels by maskRadius, so ink right next to a flagged pixel is also
            // shielded from lifting.
            dilatedMask = slidingMaxFilter(width, height, maskRadius, maskRadius, flagMask);
        } else {
            dilatedMask = null;
        }
        // Float ratios from output pixels to coarseMap cells. Width and height must be non-zero.
        float scaleX = (float) coarseWidth / width;
        float scaleY = (float) coarseHeight / height;
        // The coarse-map column indices and weights depend only on x, so they are computed once
        // here and shared by every row and task.
        int[] cx0s = new int[width];
        int[] cx1s = new int[width];
        float[] cxFrac = new float[width];
        for (int x = 0; x < width; x++) {
            float fx = HashUtil.mapCoord(x, 0.5f, scaleX, 0.5f);
            int lastX = coarseWidth - 1;
            float sx = RangesKt.coerceIn(fx, 0f, (float) lastX);
            int x0 = (int) sx;
            cx0s[x] = x0;
            cx1s[x] = Math.min(lastX, x0 + 1);
            cxFrac[x] = sx - (float) x0;
        }
        if (height >= 128 && !(Thread.currentThread() instanceof WorkerThread)) {
            int workerCount = 4;
            int chunk = (height + workerCount - 1) / workerCount;
            ArrayList tasks = new ArrayList<>(workerCount);
            for (int i = 0; i < workerCount; i++) {
                int startRow = i * chunk;
                int endRow = Math.min(height, startRow + chunk);
                if (startRow < endRow) {
                    tasks.add(new EnhanceRowTask(startRow, endRow, scaleY, coarseHeight, width, flags, luminance,
                            wideMax, nearMax, smoothMax, smoothMin, coarseMap, coarseWidth, cx0s, cx1s, cxFrac,
                            dilatedMask));
                }
            }
            try {
                // A failed parallel run falls back to the serial loop below. It reads the same
                // precomputed arrays and writes luminance in place.
                runAllAndWait(this, tasks);
            } catch (CancellationException err) {
                throw err;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable unused) {
                for (int y = 0; y < height; y++) {
                    float fy = HashUtil.mapCoord(y, 0.5f, scaleY, 0.5f);
                    int lastY = coarseHeight - 1;
                    float sy = RangesKt.coerceIn(fy, 0f, (float) lastY);
                    int cy0 = (int) sy;
                    int cy1 = Math.min(lastY, cy0 + 1);
                    float fracY = sy - (float) cy0;
                    int rowBase = y * width;
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        byte flag = flags[idx];
                        // Pixels with flag bit 2 are never modified by either branch.
                        if ((flag & 2) == 0) {
                            float value = luminance[idx];
                            float wide = wideMax[idx];
                            if (wide >= 0.62f) {
                                // Bright surroundings: deepen dark ink
                                if (wide >= 0.65f && value > 0f && value < 0.135f && nearMax[idx] < 0.22f) {
                                    luminance[idx] = value * 0.22f;
                                }
                            } else if (!(value < 0.042f)) {
                                float upper = smoothMax[idx];
                                float contrast = upper - smoothMin[idx];
                                if (!(contrast <= 0.12f) && !(upper >= 0.64f)) {
                                    float coarse = bilerp(coarseMap, coarseWidth, cx0s[x], cy0, cx1s[x], cy1,
                                            cxFrac[x], fracY);
                                    float contrastWeight = HashUtil.ramp(contrast, 0.12f, 0.1f, 0f, 1f);
                                    // Darkness reaches 1 once upper is 0.46 or lower, since (0.64
                                    // - 0.46) / 0.18 = 1.
                                    float darkness = RangesKt.coerceIn((0.64f - upper) / 0.18f, 0f, 1f) * contrastWeight;
                                    // A coarse value of 2/3 or more cancels the lift completely.
                                    // For example, coarse 0.2 keeps 0.7 of the darkness.
                                    float strength = RangesKt.coerceIn(1f - coarse * 1.5f, 0f, 1f) * darkness;
                                    if (!(strength <= 0.001f)) {
                                        if (dilatedMask != null) {
                                            // Both terms are 0 or 1, so strength drops to zero for
                                            // dark flagged pixels (value under 0.2) or dark pixels
                                            // inside the dilated mask (value under 0.17).
                                            strength *= 1f - Math.max((flag & 1) != 0 && value < 0.2f ? 1f : 0f,
                                                    dilatedMask[idx] > 0.5f && value < 0.17f ? 1f : 0f);
                                        }
                                        // Shadowed area: lift towards paper brightness
                                        luminance[idx] = RangesKt.coerceIn(((RangesKt.coerceIn(0.64f / Math.max(upper, 0.24f),
                                                1f, 1.62f) - 1f) * strength + 1f) * value, 0f, 1f);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                float fy = HashUtil.mapCoord(y, 0.5f, scaleY, 0.5f);
                int lastY = coarseHeight - 1;
                float sy = RangesKt.coerceIn(fy, 0f, (float) lastY);
                int cy0 = (int) sy;
                int cy1 = Math.min(lastY, cy0 + 1);
                float fracY = sy - (float) cy0;
                int rowBase = y * width;
                for (int x = 0; x < width; x++) {
                    int idx = rowBase + x;
                    byte flag = flags[idx];
                    if ((flag & 2) == 0) {
                        float value = luminance[idx];
                        float wide = wideMax[idx];
                        if (wide >= 0.62f) {
                            // Bright surroundings: deepen dark ink
                            if (wide >= 0.65f && value > 0f && value < 0.135f && nearMax[idx] < 0.22f) {
                                luminance[idx] = value * 0.22f;
                            }
                        } else if (!(value < 0.042f)) {
                            float upper = smoothMax[idx];
                            float contrast = upper - smoothMin[idx];
                            if (!(contrast <= 0.12f) && !(upper >= 0.64f)) {
                                float coarse = bilerp(coarseMap, coarseWidth, cx0s[x], cy0, cx1s[x], cy1,
                                        cxFrac[x], fracY);
                                float contrastWeight = HashUtil.ramp(contrast, 0.12f, 0.1f, 0f, 1f);
                                float darkness = RangesKt.coerceIn((0.64f - upper) / 0.18f, 0f, 1f) * contrastWeight;
                                float strength = RangesKt.coerceIn(1f - coarse * 1.5f, 0f, 1f) * darkness;
                                if (!(strength <= 0.001f)) {
                                    if (dilatedMask != null) {
                                        strength *= 1f - Math.max((flag & 1) != 0 && value < 0.2f ? 1f : 0f,
                                                dilatedMask[idx] > 0.5f && value < 0.17f ? 1f : 0f);
                                    }
                                    // Shadowed area: lift towards paper brightness
                                    luminance[idx] = RangesKt.coerceIn(((RangesKt.coerceIn(0.64f / Math.max(upper, 0.24f),
                                            1f, 1.62f) - 1f) * strength + 1f) * value, 0f, 1f);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Box-averages the luminance when shrinking in both directions, samples bilinearly otherwise.
    public final float[] downscaleLuminance(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int[] data) {
        float[] output = new float[dstWidth * dstHeight];
        // Bilinear sampling is used if either axis is not shrinking. Only a reduction on both axes
        // takes the area-average path.
        if (srcWidth <= dstWidth || srcHeight <= dstHeight) {
            float scaleX = (float) srcWidth / (float) dstWidth;
            float scaleY = (float) srcHeight / (float) dstHeight;
            for (int y = 0; y < dstHeight; y++) {
                float fy = HashUtil.mapCoord(y, 0.5f, scaleY, 0.5f);
                float sy = RangesKt.coerceIn(fy, 0f, (float) (srcHeight - 1));
                int y0 = (int) sy;
                int y1 = Math.min(srcHeight - 1, y0 + 1);
                float fracY = sy - (float) y0;
                int outBase = y * dstWidth;
                for (int x = 0; x < dstWidth; x++) {
                    float fx = HashUtil.mapCoord(x, 0.5f, scaleX, 0.5f);
                    float sx = RangesKt.coerceIn(fx, 0f, (float) (srcWidth - 1));
                    int x0 = (int) sx;
                    int x1 = Math.min(srcWidth - 1, x0 + 1);
                    int c00 = data[(y0 * srcWidth) + x0];
                    int c10 = data[(y0 * srcWidth) + x1];
                    int c01 = data[(y1 * srcWidth) + x0];
                    int c11 = data[(y1 * srcWidth) + x1];
                    float fracX = sx - (float) x0;
                    int r = blendChannel((c00 >>> 16) & 255, (c10 >>> 16) & 255, (c01 >>> 16) & 255, (c11 >>> 16) & 255, fracX, fracY);
                    int g = blendChannel((c00 >>> 8) & 255, (c10 >>> 8) & 255, (c01 >>> 8) & 255, (c11 >>> 8) & 255, fracX, fracY);
                    // BT.601 luma weights (0.299, 0.587, 0.114). The alpha byte is ignored, and
                    // dividing by 255 maps the result to 0..1.
                    output[outBase + x] = (blendChannel(c00 & 255, c10 & 255, c01 & 255, c11 & 255, fracX, fracY) * 0.114f
                            + (g * 0.587f + r * 0.299f)) / 255f;
                }
            }
            return output;
        }
        // Area averaging is separable. Each source row is first reduced horizontally into partials
        // (srcHeight rows by dstWidth columns), then those rows are averaged vertically.
        float scaleX = (float) srcWidth / (float) dstWidth;
        int[] x0s = new int[dstWidth];
        int[] x1s = new int[dstWidth];
        float[] xStart = new float[dstWidth];
        float[] xEnd = new float[dstWidth];
        float[] xWeightScale = new float[dstWidth];
        for (int x = 0; x < dstWidth; x++) {
            // Each output column covers the source span [ax0, ax1). Example: 1000 to 300 gives
            // scaleX 3.333. Column 1 covers 3.333 to 6.667, so pixels 3 to 6 are read with
            // overlaps 0.667, 1, 1 and 0.667, which sum to the span width 3.333.
            float ax0 = (float) x * scaleX;
            float ax1 = Math.min((float) srcWidth, (float) (x + 1) * scaleX);
            xStart[x] = ax0;
            xEnd[x] = ax1;
            x0s[x] = RangesKt.coerceIn((int) ax0, 0, srcWidth - 1);
            // This is the last pixel the span touches. It is kept at least x0, so every column
            // reads at least one pixel.
            int ex1 = Math.min(srcWidth - 1, (int) (float) Math.ceil(ax1) - 1);
            if (ex1 < x0s[x]) {
                ex1 = x0s[x];
            }
            x1s[x] = ex1;
            // Folds both the span width and the /255 into one factor. The 1e-5 floor prevents
            // division by zero when a span collapses.
            xWeightScale[x] = 1f / Math.max(1.0E-5f, (ax1 - ax0) * 255.0f);
        }
        float[] partials = new float[dstWidth * srcHeight];
        // The horizontal pass splits on source rows (from 128), the vertical pass on output rows
        // (from 64). Both are skipped on WorkerThreads.
        if (srcHeight >= 128 && !(Thread.currentThread() instanceof WorkerThread)) {
            int workerCount = 4;
            int chunk = (srcHeight + workerCount - 1) / workerCount;
            ArrayList tasks = new ArrayList<>(workerCount);
            for (int i = 0; i < workerCount; i++) {
                int startRow = i * chunk;
                int endRow = Math.min(srcHeight, startRow + chunk);
                if (startRow < endRow) {
                    tasks.add(new LuminanceRowTask(startRow, endRow, srcWidth, dstWidth, x0s, x1s, xStart, xEnd, data, partials, xWeightScale));
                }
            }
            try {
                // If the tasks fail for any other reason, every partial row is recomputed serially
                // below.
                runAllAndWait(this, tasks);
            } catch (CancellationException err) {
                throw err;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable unused) {
                for (int y = 0; y < srcHeight; y++) {
                    int srcBase = y * srcWidth;
                    int partialBase = y * dstWidth;
                    for (int x = 0; x < dstWidth; x++) {
                        float sum = 0.0f;
                        int ix0 = x0s[x];
                        int ix1 = x1s[x];
                        float left = xStart[x];
                        float right = xEnd[x];
                        if (ix0 <= ix1) {
                            for (int ix = ix0; ix <= ix1; ix++) {
                                float overlap;
                                // Interior pixels are fully covered. Only the first and last
                                // pixels need a partial overlap.
                                if (ix > ix0 && ix < ix1) {
                                    overlap = 1f;
                                } else {
                                    overlap = RangesKt.coerceAtLeast(Math.min(right, (float) (ix + 1)) - Math.max(left, (float) ix), 0.0f);
                                }
                                int argb = data[srcBase + ix];
                                int r = (argb >>> 16) & 255;
                                int g = (argb >>> 8) & 255;
                                int b = argb & 255;
                                sum += ((float) b * 0.114f + ((float) g * 0.587f + (float) r * 0.299f)) * overlap;
                            }
                        }
                        partials[partialBase + x] = sum * xWeightScale[x];
                    }
                }
            }
        } else {
            for (int y = 0; y < srcHeight; y++) {
                int srcBase = y * srcWidth;
                int partialBase = y * dstWidth;
                for (int x = 0; x < dstWidth; x++) {
                    float sum = 0.0f;
                    int ix0 = x0s[x];
                    int ix1 = x1s[x];
                    float left = xStart[x];
                    float right = xEnd[x];
                    if (ix0 <= ix1) {
                        for (int ix = ix0; ix <= ix1; ix++) {
                            float overlap;
                            if (ix > ix0 && ix < ix1) {
                                overlap = 1f;
                            } else {
                                overlap = RangesKt.coerceAtLeast(Math.min(right, (float) (ix + 1)) - Math.max(left, (float) ix), 0.0f);
                            }
                            int argb = data[srcBase + ix];
                            int r = (argb >>> 16) & 255;
                            int g = (argb >>> 8) & 255;
                            int b = argb & 255;
                            sum += ((float) b * 0.114f + ((float) g * 0.587f + (float) r * 0.299f)) * overlap;
                        }
                    }
                    partials[partialBase + x] = sum * xWeightScale[x];
                }
            }
        }
        // Same span scheme as the columns, but applied to rows of partials. The spans are computed
        // per output row instead of being cached.
        float scaleYOut = (float) srcHeight / (float) dstHeight;
        if (dstHeight >= 64 && !(Thread.currentThread() instanceof WorkerThread)) {
            int workerCount = 4;
            int chunk = (dstHeight + workerCount - 1) / workerCount;
            ArrayList tasks = new ArrayList<>(workerCount);
            for (int i = 0; i < workerCount; i++) {
                int startRow = i * chunk;
                int endRow = Math.min(dstHeight, startRow + chunk);
                if (startRow < endRow) {
                    tasks.add(new ResizeRowTask(startRow, endRow, scaleYOut, srcHeight, dstWidth, partials, output, 0));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException err) {
                throw err;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable unused) {
                for (int y = 0; y < dstHeight; y++) {
                    float top = (float) y * scaleYOut;
                    float bottom = Math.min((float) srcHeight, (float) (y + 1) * scaleYOut);
                    int y0 = RangesKt.coerceIn((int) top, 0, srcHeight - 1);
                    int y1 = Math.min(srcHeight - 1, (int) (float) Math.ceil(bottom) - 1);
                    if (y1 < y0) {
                        y1 = y0;
                    }
                    float invHeight = 1f / Math.max(1.0E-5f, bottom - top);
                    int outBase = y * dstWidth;
                    for (int x = 0; x < dstWidth; x++) {
                        float sum = 0.0f;
                        if (y0 <= y1) {
                            for (int iy = y0; iy <= y1; iy++) {
                                float overlap;
                                if (iy > y0 && iy < y1) {
                                    overlap = 1f;
                                } else {
                                    overlap = RangesKt.coerceAtLeast(Math.min(bottom, (float) (iy + 1)) - Math.max(top, (float) iy), 0.0f);
                                }
                                sum += partials[(iy * dstWidth) + x] * overlap;
                            }
                        }
                        // Partials are already divided by 255, so the sum is close to 0..1. The
                        // clamp absorbs float rounding.
                        output[outBase + x] = RangesKt.coerceIn(sum * invHeight, 0f, 1f);
                    }
                }
            }
        } else {
            for (int y = 0; y < dstHeight; y++) {
                float top = (float) y * scaleYOut;
                float bottom = Math.min((float) srcHeight, (float) (y + 1) * scaleYOut);
                int y0 = RangesKt.coerceIn((int) top, 0, srcHeight - 1);
                int y1 = Math.min(srcHeight - 1, (int) (float) Math.ceil(bottom) - 1);
                if (y1 < y0) {
                    y1 = y0;
                }
                float invHeight = 1f / Math.max(1.0E-5f, bottom - top);
                int outBase = y * dstWidth;
                for (int x = 0; x < dstWidth; x++) {
                    float sum = 0.0f;
                    if (y0 <= y1) {
                        for (int iy = y0; iy <= y1; iy++) {
                            float overlap;
                            if (iy > y0 && iy < y1) {
                                overlap = 1f;
                            } else {
                                overlap = RangesKt.coerceAtLeast(Math.min(bottom, (float) (iy + 1)) - Math.max(top, (float) iy), 0.0f);
                            }
                            sum += partials[(iy * dstWidth) + x] * overlap;
                        }
                    }
                    output[outBase + x] = RangesKt.coerceIn(sum * invHeight, 0f, 1f);
                }
            }
        }
        return output;
    }

}
