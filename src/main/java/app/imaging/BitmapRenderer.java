/*
 * Holds one page's ARGB pixels with their size, mode, diagnosis and margin, and renders them into
 * an Android Bitmap of a requested size. render reuses the source pixels through the platform when
 * the target is at least as large on both axes. Otherwise it downsamples itself, averaging four
 * sampled source pixels per output pixel, and can split tall outputs into four row bands run
 * through DocumentEnhancer. fitRect decides whether the image stretches over the whole target or
 * is centred inside a white border, and render follows the same rule. pipeline is built lazily
 * from the colour bytes and this renderer.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.activation.DialogTask;
import app.convert.ScanFilterMode;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import java.util.Arrays;

public final class BitmapRenderer {
    public final @NotNull String cacheKey;

    public final @NotNull ScanFilterMode mode;

    public final int width;

    public final int height;

    public final @NotNull int[] pixels;

    /**
     * Holds the maskBytes constructor argument; the colorBytes argument is not kept as a field and
     * only reaches the lazy pipeline.
     */
    public final byte data[];

    public final @NotNull PageDiagnosis diagnosis;

    public final float margin;

    /**
     * Kotlin's default lazy runs the DialogTask initializer at most once, on first access, not
     * while the renderer is constructed.
     */
    public final Lazy pipeline;

    public BitmapRenderer(@NotNull String cacheKey, @NotNull ScanFilterMode mode, int width, int height, @NotNull int[] colorArgb, @NotNull PageDiagnosis diagnosis, float margin) {
        // Delegates with no colour bytes and no mask bytes.
        this(cacheKey, mode, width, height, colorArgb, null, diagnosis, margin, null);
    }

    public BitmapRenderer(@NotNull String cacheKey, @NotNull ScanFilterMode mode, int width, int height, @NotNull int[] colorArgb, byte colorBytes[], @NotNull PageDiagnosis diagnosis, float margin, byte maskBytes[]) {
        this.cacheKey = cacheKey;
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.pixels = colorArgb;
        this.diagnosis = diagnosis;
        this.margin = margin;
        this.data = maskBytes;
        DialogTask task = new DialogTask(colorBytes, 1, this);
        Lazy lazy = LazyKt.lazy(task);
        this.pipeline = lazy;
    }

    public final @NotNull Bitmap render(int targetW, int targetH) {
        // Clamping to 1 keeps a zero or negative request to a 1x1 bitmap and keeps the step
        // divisions below away from zero.
        int finalW = Math.max(1, targetW);
        int finalH = Math.max(1, targetH);
        float srcAspect = Math.max(1, this.width);
        float srcAspect2 = Math.max(1, this.height);
        // Flags source and target whose orientations differ by more than 8%; for example, a
        // 1000x600 source (1000 > 648) rendered into 400x800 (800 > 432) flips.
        boolean orientationFlip = (srcAspect > srcAspect2 * 1.08f && finalH > ((float)finalW) * 1.08f)
                || (srcAspect2 > srcAspect * 1.08f && finalW > ((float)finalH) * 1.08f);
        // Only with a near-zero margin and no flip is the image stretched over the whole target,
        // ignoring its aspect ratio.
        boolean fillExactly = margin <= 0.0001f && !orientationFlip;
        Bitmap result;
        // Taken only when neither target axis is smaller than the source; shrinking either axis
        // goes to the manual downsampler below.
        if (finalW >= this.width && finalH >= this.height) {
            result = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            result.setPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
            if (fillExactly) {
                if (finalW == this.width && finalH == this.height) {
                    return result;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(result, finalW, finalH, true);
                // createScaledBitmap can return its input when no scaling is needed, so recycling
                // it then would destroy the returned bitmap.
                if (scaled != result) {
                    result.recycle();
                }
                return scaled;
            }
            Bitmap out = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            // -1 is 0xFFFFFFFF, opaque white, which fills the border around the fitted image.
            canvas.drawColor(-1);
            float[] dst = fitRect(finalW, finalH);
            // Paint flags 6 combine FILTER_BITMAP_FLAG (2) and DITHER_FLAG (4), giving filtered
            // scaling into the fitted rectangle.
            canvas.drawBitmap(result, null, new RectF(dst[0], dst[1], dst[2], dst[3]), new Paint(6));
            result.recycle();
            return out;
        }
        // Output buffer for the downsampling path; this path can still enlarge one axis when only
        // the other shrinks.
        int[] out = new int[finalW * finalH];
        int drawLeft;
        int drawTop;
        int drawRight;
        int drawBottom;
        if (fillExactly) {
            drawLeft = 0;
            drawTop = 0;
            drawRight = finalW;
            drawBottom = finalH;
        } else {
            Arrays.fill(out, -1);
            float[] dstRect = fitRect(finalW, finalH);
            // Rounding and clamping keep the rectangle inside the target with right >= left and
            // bottom >= top, so drawW and drawH are never negative.
            drawLeft = RangesKt.coerceIn(MathKt.roundToInt(dstRect[0]), 0, finalW);
            drawTop = RangesKt.coerceIn(MathKt.roundToInt(dstRect[1]), 0, finalH);
            drawRight = RangesKt.coerceIn(MathKt.roundToInt(dstRect[2]), drawLeft, finalW);
            drawBottom = RangesKt.coerceIn(MathKt.roundToInt(dstRect[3]), drawTop, finalH);
        }
        int drawW = drawRight - drawLeft;
        int drawH = drawBottom - drawTop;
        if (drawW > 0 && drawH > 0) {
            // Source pixels per output pixel. For example, a width of 2000 into drawW 500 gives dx
            // 4 and an offset of 1, so output column 0 centres on sx 2 and samples columns 1 and
            // 3.
            float dx = ((float) this.width) / ((float) drawW);
            float dy = ((float) this.height) / ((float) drawH);
            int[] xLeft = new int[drawW];
            int[] xRight = new int[drawW];
            int maxX = this.width - 1;
            int maxY = this.height - 1;
            float halfStepX = dx * 0.25f;
            float halfStepY = dy * 0.25f;
            // Column sample pairs depend only on x, so they are computed once and shared by every
            // row and band.
            for (int xi = 0; xi < drawW; xi++) {
                float sx = (xi + 0.5f) * dx;
                xLeft[xi] = RangesKt.coerceIn((int) (sx - halfStepX), 0, maxX);
                xRight[xi] = RangesKt.coerceIn((int) (sx + halfStepX), 0, maxX);
            }
            DocumentEnhancer runner = DocumentEnhancer.INSTANCE;
            int[] srcPixels = this.pixels;
            int srcWidth = this.width;
            // Outputs of at least 128 rows go parallel, but a call already running on a
            // RenderThread stays serial.
            if (drawH >= 128 && !(Thread.currentThread() instanceof RenderThread)) {
                // Split the rows into four bands rendered in parallel; on failure render serially.
                int chunkCount = 4;
                // Ceiling division. For example, drawH 130 gives chunk 33 and bands 0-33, 33-66,
                // 66-99 and 99-130, and each band writes only its own rows of out.
                int chunk = (drawH + chunkCount - 1) / chunkCount;
                ArrayList<SmoothTask> tasks = new ArrayList<>(chunkCount);
                for (int t = 0; t < chunkCount; t++) {
                    int start = t * chunk;
                    int end = Math.min(drawH, start + chunk);
                    if (start < end) {
                        tasks.add(new SmoothTask(
                                start, end,
                                dy, halfStepY, maxY,
                                srcWidth, drawTop, finalW, drawLeft,
                                drawW, xLeft, xRight, srcPixels, out
                        ));
                    }
                }
                try {
                    DocumentEnhancer.runAllAndWait(runner, tasks);
                } catch (CancellationException cancel) {
                    throw cancel;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable err) {
                    for (int yi = 0; yi < drawH; yi++) {
                        float sy = (yi + 0.5f) * dy;
                        int yUpPx = RangesKt.coerceIn((int) (sy - halfStepY), 0, maxY) * srcWidth;
                        int yDownPx = RangesKt.coerceIn((int) (sy + halfStepY), 0, maxY) * srcWidth;
                        int dstRow = (drawTop + yi) * finalW + drawLeft;
                        for (int xi = 0; xi < drawW; xi++) {
                            int xL = xLeft[xi];
                            int xR = xRight[xi];
                            int p00 = srcPixels[yUpPx + xL];
                            int p01 = srcPixels[yUpPx + xR];
                            int p10 = srcPixels[yDownPx + xL];
                            int p11 = srcPixels[yDownPx + xR];
                            // When all four samples match, the exact pixel, alpha included, is
                            // copied without blending.
                            if (p00 == p01 && p00 == p10 && p00 == p11) {
                                out[dstRow + xi] = p00;
                                continue;
                            }
                            // Adding 2 before the shift rounds the mean to nearest; channel values
                            // 10, 11, 11, 11 sum to 43, and (43 + 2) >>> 2 gives 11.
                            int r = (((p00 >>> 16) & 0xff) + ((p01 >>> 16) & 0xff) + ((p10 >>> 16) & 0xff) + ((p11 >>> 16) & 0xff) + 2) >>> 2;
                            int g = (((p00 >>> 8) & 0xff) + ((p01 >>> 8) & 0xff) + ((p10 >>> 8) & 0xff) + ((p11 >>> 8) & 0xff) + 2) >>> 2;
                            int b = ((p00 & 0xff) + (p01 & 0xff) + (p10 & 0xff) + (p11 & 0xff) + 2) >>> 2;
                            // Blended pixels are forced fully opaque, so source alpha only
                            // survives on the uniform fast path above.
                            out[dstRow + xi] = 0xff000000 | (r << 16) | (g << 8) | b;
                        }
                    }
                }
            } else {
                // Same sampling as the fallback loop, used for short outputs or when already on a
                // RenderThread.
                for (int yi = 0; yi < drawH; yi++) {
                    float sy = (yi + 0.5f) * dy;
                    int yUpPx = RangesKt.coerceIn((int) (sy - halfStepY), 0, maxY) * srcWidth;
                    int yDownPx = RangesKt.coerceIn((int) (sy + halfStepY), 0, maxY) * srcWidth;
                    int dstRow = (drawTop + yi) * finalW + drawLeft;
                    for (int xi = 0; xi < drawW; xi++) {
                        int xL = xLeft[xi];
                        int xR = xRight[xi];
                        int p00 = srcPixels[yUpPx + xL];
                        int p01 = srcPixels[yUpPx + xR];
                        int p10 = srcPixels[yDownPx + xL];
                        int p11 = srcPixels[yDownPx + xR];
                        if (p00 == p01 && p00 == p10 && p00 == p11) {
                            out[dstRow + xi] = p00;
                            continue;
                        }
                        int r = (((p00 >>> 16) & 0xff) + ((p01 >>> 16) & 0xff) + ((p10 >>> 16) & 0xff) + ((p11 >>> 16) & 0xff) + 2) >>> 2;
                        int g = (((p00 >>> 8) & 0xff) + ((p01 >>> 8) & 0xff) + ((p10 >>> 8) & 0xff) + ((p11 >>> 8) & 0xff) + 2) >>> 2;
                        int b = ((p00 & 0xff) + (p01 & 0xff) + (p10 & 0xff) + (p11 & 0xff) + 2) >>> 2;
                        out[dstRow + xi] = 0xff000000 | (r << 16) | (g << 8) | b;
                    }
                }
            }
        }
        result = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, finalW, 0, 0, finalW, finalH);
        return result;
    }

    /**
     * Returns left, top, right and bottom in target pixels. dstAspect2 holds the target width and
     * dstAspect the target height, each clamped to at least 1. Example: source 2000x1000 into
     * 1000x1500 with margin 0.05 flips orientation, giving an inset of 0.05 * 1000 * 2 = 100 and
     * scale min(900/2000, 1400/1000) = 0.45. That yields a 900x450 image at left 50, top 525.
     */
    public final @NotNull float[] fitRect(int maxW, int maxH) {
        float srcAspect = Math.max(1, this.width), dstAspect = Math.max(1, maxH);
        float srcAspect2 = Math.max(1, this.height), dstAspect2 = Math.max(1, maxW);
        boolean orientationFlip = (srcAspect > srcAspect2 * 1.08f && dstAspect > dstAspect2 * 1.08f)
                || (srcAspect2 > srcAspect * 1.08f && dstAspect2 > dstAspect * 1.08f);
        // Same test as render's fillExactly, so both agree on when the whole target is used.
        if (margin <= 0.0001f && !orientationFlip) {
            return new float[]{0.0f, 0.0f, dstAspect2, dstAspect};
        }
        // A flipped orientation with no margin of its own still gets a border of 0.024 of the
        // target width per side.
        float safe = margin > 0.0001f ? margin : 0.024f;
        // The inset is derived from the target width on both axes.
        float scale = Math.min(
                Math.max(1.0f, dstAspect2 - safe * dstAspect2 * 2.0f) / srcAspect,
                Math.max(1.0f, dstAspect - safe * dstAspect2 * 2.0f) / srcAspect2
        );
        // One scale on both axes preserves the source aspect ratio, and the image is centred in
        // the leftover space.
        float w = srcAspect * scale, h = srcAspect2 * scale;
        float left = (dstAspect2 - w) * 0.5f, top = (dstAspect - h) * 0.5f;
        return new float[]{left, top, left + w, top + h};
    }

}
