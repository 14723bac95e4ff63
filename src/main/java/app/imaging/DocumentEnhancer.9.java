package app.imaging;

import kotlin.collections.MapsKt;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import kotlin.ranges.RangesKt;
import app.util.HashUtil;

/**
 * Resamplers that turn one float plane or a packed ARGB image into a float image of another size,
 * splitting large images row-wise across worker tasks.
 */
public final class DocumentEnhancer {

    public static volatile long generation;

    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();

    public static final Object primaryLock = new Object();

    public static final Object secondaryLock = new Object();

    public static volatile Object sharedValue = MapsKt.emptyMap();

    public static final LruMap cache = new LruMap(4, 0.75F, true, 1);

    /**
     * Returns a new array of dstW * dstH values, or a copy of src when the size is unchanged, so
     * callers never share the array with src.
     */
    public final float[] resampleFloatPlane(int srcW, int srcH, int dstW, int dstH, float[] src) throws CloneNotSupportedException {
        if (srcW == dstW && srcH == dstH) {
            return src.clone();
        }

        float[] out = new float[dstW * dstH];
        float scaleX = (float) srcW / dstW;
        float scaleY = (float) srcH / dstH;
        // Column sample positions are the same for every row, so they are computed once here and
        // only read by every row and every task.
        int[] xa = new int[dstW];
        int[] xb = new int[dstW];
        float[] xf = new float[dstW];

        for (int x = 0; x < dstW; x++) {
            float sx = HashUtil.sourceCoordinate(x, 0.5f, scaleX, 0.5f);
            sx = RangesKt.coerceIn(sx, 0f, srcW - 1);
            int x0 = (int) sx;
            // On the last column x1 repeats x0, which clamps the edge instead of reading past the
            // row. xf stays in [0, 1).
            int x1 = Math.min(srcW - 1, x0 + 1);
            xa[x] = x0;
            xb[x] = x1;
            xf[x] = sx - x0;
        }

        // A thread that is already a WorkerThread never splits and waits on more jobs.
        if (dstH < 128 || Thread.currentThread() instanceof WorkerThread) {
            // Small images, or already on a worker thread: resample on this thread.
            for (int y = 0; y < dstH; y++) {
                float sy = HashUtil.sourceCoordinate(y, 0.5f, scaleY, 0.5f);
                sy = RangesKt.coerceIn(sy, 0f, srcH - 1);
                int y0 = (int) sy;
                int y1 = Math.min(srcH - 1, y0 + 1);
                float yf = sy - y0;
                int outRow = y * dstW;

                for (int x = 0; x < dstW; x++) {
                    out[outRow + x] = DocumentEnhancer.bilerp(src, srcW, xa[x], y0, xb[x], y1, xf[x], yf);
                }
            }

            return out;
        }

        // Ceiling split into at most four row bands. For example, dstH = 130 gives chunk = 33 and
        // bands 0-33, 33-66, 66-99 and 99-130.
        int tasks = Math.min(4, dstH);
        int chunk = (dstH + tasks - 1) / tasks;
        ArrayList<Object> jobs = new ArrayList<>(tasks);
        for (int i = 0; i < tasks; i++) {
            int startY = i * chunk;
            int endY = Math.min(dstH, startY + chunk);
            // Skips a trailing band that would start past the last row.
            if (startY >= endY) continue;
            jobs.add(new ResampleRowTask(startY, endY, scaleY, srcH, dstW, out, src, srcW, xa, xb, xf));
        }

        // Cancellation and out-of-memory are passed on. Any other failure recomputes every row
        // here. Each output value is fully overwritten, so rows that tasks already wrote come out
        // the same.
        try {
            DocumentEnhancer.runAllAndWait(this, jobs);
        } catch (CancellationException ex) {
            throw ex;
        } catch (OutOfMemoryError ex) {
            throw ex;
        } catch (Throwable ignored) {
            // Fallback to single-threaded bilinear resize when the parallel run fails.
            for (int y = 0; y < dstH; y++) {
                float sy = HashUtil.sourceCoordinate(y, 0.5f, scaleY, 0.5f);

                sy = RangesKt.coerceIn(sy, 0f, srcH - 1);
                int y0 = (int) sy;
                int y1 = Math.min(srcH - 1, y0 + 1);
                float yf = sy - y0;
                int outRow = y * dstW;

                for (int x = 0; x < dstW; x++) {
                    out[outRow + x] = DocumentEnhancer.bilerp(src, srcW, xa[x], y0, xb[x], y1, xf[x], yf);
                }
            }
        }

        return out;
    }

    /**
     * Writes three planes into out, R at 0, G at plane and B at 2 * plane, so out needs at least 3
     * * dstW * dstH entries. Values are in [0, 1], and alpha is never read.
     */
    public final void resampleArgbToPlanar(int[] src, int srcW, int srcH, int dstW, int dstH, float[] out) {
        int plane = dstW * dstH;
        int bOffset = plane * 2;

        // The box filter is used only when both sides shrink. Upscaling, or shrinking along one
        // axis only, falls through to bilinear sampling.
        if (srcW > dstW && srcH > dstH) {
            // Box-filter downscale: horizontal pass into intermediate planes, then vertical pass.
            float scaleX = (float) srcW / (float) dstW;
            float scaleY = (float) srcH / (float) dstH;

            int[] xStart = new int[dstW];
            int[] xEnd = new int[dstW];
            float[] xs = new float[dstW];
            float[] xe = new float[dstW];
            float[] invWx = new float[dstW];

            for (int x = 0; x < dstW; x++) {
                // Destination column x covers the source span [x * scaleX, (x + 1) * scaleX). With
                // srcW = 10 and dstW = 4 (scale 2.5), x = 1 covers 2.5 to 5.0, so pixels 2 to 4
                // are read with weights 0.5, 1 and 1.
                float s = x * scaleX;
                float e = Math.min(srcW, (x + 1) * scaleX);
                xs[x] = s;
                xe[x] = e;
                int iStart = RangesKt.coerceIn((int) s, 0, srcW - 1);
                int iEnd = Math.min(srcW - 1, (int) Math.ceil(e) - 1);
                xStart[x] = iStart;
                xEnd[x] = Math.max(iStart, iEnd);
                // The span width times 255 is folded into the divisor, so the horizontal pass
                // already yields 0 to 1 averages. In the example that is 1 / (2.5 * 255). The
                // floor keeps a zero-width span from dividing by zero.
                invWx[x] = 1f / Math.max(0.00001f, (e - s) * 255f);
            }

            // Intermediate planes are dstW wide and srcH tall, indexed y * dstW + x, and the
            // vertical pass reads them with that same stride.
            float[] interR = new float[dstW * srcH];
            float[] interG = new float[dstW * srcH];
            float[] interB = new float[dstW * srcH];

            // This pass splits on source rows, while the vertical pass below splits on destination
            // rows with a lower threshold.
            if (srcH >= 128 && !(Thread.currentThread() instanceof WorkerThread)) {
                int tasks = Math.min(4, srcH);
                int chunk = (srcH + tasks - 1) / tasks;
                ArrayList<Object> jobs = new ArrayList<>(tasks);
                for (int i = 0; i < tasks; i++) {
                    int startY = i * chunk;
                    int endY = Math.min(srcH, startY + chunk);
                    if (startY >= endY) continue;
                    jobs.add(new ColorSumTask(startY, endY, srcW, dstW, xStart, xEnd, xs, xe, src, invWx, interR, interG, interB));
                }

                try {
                    DocumentEnhancer.runAllAndWait(this, jobs);
                } catch (CancellationException ex) {
                    throw ex;
                } catch (OutOfMemoryError ex) {
                    throw ex;
                } catch (Throwable ignored) {
                    // Horizontal pass on this thread when the parallel run fails.
                    for (int y = 0; y < srcH; y++) {
                        int rowOffset = y * srcW;
                        int dstRow = y * dstW;
                        for (int x = 0; x < dstW; x++) {
                            float s = xs[x];
                            float e = xe[x];
                            int int0 = xStart[x];
                            int int1 = xEnd[x];
                            float sr = 0f;
                            float sg = 0f;
                            float sb = 0f;

                            if (int0 <= int1) {
                                for (int i = int0; i <= int1; i++) {
                                    float cov;
                                    // Inner pixels are fully covered. Only the two end pixels get
                                    // a partial weight, and the weight is floored at 0 so a pixel
                                    // lying outside the span adds nothing.
                                    if (i > int0 && i < int1) {
                                        cov = 1f;
                                    } else {
                                        cov = RangesKt.coerceAtLeast(Math.min(e, i + 1) - Math.max(s, i), 0f);
                                    }

                                    int p = src[rowOffset + i];
                                    sr += ((p >>> 16) & 0xFF) * cov;
                                    sg += ((p >>> 8) & 0xFF) * cov;
                                    sb += (p & 0xFF) * cov;
                                }
                            }

                            float inv = invWx[x];
                            int idx = dstRow + x;
                            interR[idx] = sr * inv;
                            interG[idx] = sg * inv;
                            interB[idx] = sb * inv;
                        }
                    }
                }
            } else {
                for (int y = 0; y < srcH; y++) {
                    int rowOffset = y * srcW;
                    int dstRow = y * dstW;
                    for (int x = 0; x < dstW; x++) {
                        float s = xs[x];
                        float e = xe[x];
                        int int0 = xStart[x];
                        int int1 = xEnd[x];
                        float sr = 0f;
                        float sg = 0f;
                        float sb = 0f;

                        if (int0 <= int1) {
                            for (int i = int0; i <= int1; i++) {
                                float cov;
                                if (i > int0 && i < int1) {
                                    cov = 1f;
                                } else {
                                    cov = RangesKt.coerceAtLeast(Math.min(e, i + 1) - Math.max(s, i), 0f);
                                }

                                int p = src[rowOffset + i];
                                sr += ((p >>> 16) & 0xFF) * cov;
                                sg += ((p >>> 8) & 0xFF) * cov;
                                sb += (p & 0xFF) * cov;
                            }
                        }

                        float inv = invWx[x];
                        int idx = dstRow + x;
                        interR[idx] = sr * inv;
                        interG[idx] = sg * inv;
                        interB[idx] = sb * inv;
                    }
                }
            }

            float[] yStart = new float[dstH];
            float[] yEnd = new float[dstH];
            int[] yStartInt = new int[dstH];
            int[] yEndInt = new int[dstH];
            float[] invWy = new float[dstH];
            for (int y = 0; y < dstH; y++) {
                float s = y * scaleY;
                float e = Math.min(srcH, (y + 1) * scaleY);
                yStart[y] = s;
                yEnd[y] = e;
                int iStart = RangesKt.coerceIn((int) s, 0, srcH - 1);
                int iEnd = Math.min(srcH - 1, (int) Math.ceil(e) - 1);
                yStartInt[y] = iStart;
                yEndInt[y] = Math.max(iStart, iEnd);
                // There is no 255 factor here because the intermediate values are already scaled
                // to [0, 1].
                invWy[y] = 1f / Math.max(0.00001f, e - s);
            }

            if (dstH >= 64 && !(Thread.currentThread() instanceof WorkerThread)) {
                int tasks = Math.min(4, dstH);
                int chunk = (dstH + tasks - 1) / tasks;
                ArrayList<Object> jobs = new ArrayList<>(tasks);
                for (int i = 0; i < tasks; i++) {
                    int startY = i * chunk;
                    int endY = Math.min(dstH, startY + chunk);
                    if (startY >= endY) continue;
                    // The R plane starts at offset 0, followed by G at plane and B at bOffset.
                    jobs.add(new ChannelResampleTask(startY, endY, scaleY, srcH, dstW, interR, interG, interB, out, 0, plane, bOffset));
                }

                try {
                    DocumentEnhancer.runAllAndWait(this, jobs);
                } catch (CancellationException ex) {
                    throw ex;
                } catch (OutOfMemoryError ex) {
                    throw ex;
                } catch (Throwable ignored) {
                    // Vertical pass on this thread when the parallel run fails.
                    for (int y = 0; y < dstH; y++) {
                        float s = yStart[y];
                        float e = yEnd[y];
                        int int0 = yStartInt[y];
                        int int1 = yEndInt[y];
                        float inv = invWy[y];
                        int dstRow = y * dstW;

                        for (int x = 0; x < dstW; x++) {
                            float sr = 0f;
                            float sg = 0f;
                            float sb = 0f;

                            if (int0 <= int1) {
                                for (int i = int0; i <= int1; i++) {
                                    float cov;
                                    if (i > int0 && i < int1) {
                                        cov = 1f;
                                    } else {
                                        cov = RangesKt.coerceAtLeast(Math.min(e, i + 1) - Math.max(s, i), 0f);
                                    }

                                    int idx = i * dstW + x;
                                    sr += interR[idx] * cov;
                                    sg += interG[idx] * cov;
                                    sb += interB[idx] * cov;
                                }
                            }

                            int o = dstRow + x;
                            // The clamp keeps float rounding in the weighted sum from leaving [0,
                            // 1].
                            out[o] = RangesKt.coerceIn(sr * inv, 0f, 1f);
                            out[plane + o] = RangesKt.coerceIn(sg * inv, 0f, 1f);
                            out[bOffset + o] = RangesKt.coerceIn(sb * inv, 0f, 1f);
                        }
                    }
                }
            } else {
                for (int y = 0; y < dstH; y++) {
                    float s = yStart[y];
                    float e = yEnd[y];
                    int int0 = yStartInt[y];
                    int int1 = yEndInt[y];
                    float inv = invWy[y];
                    int dstRow = y * dstW;

                    for (int x = 0; x < dstW; x++) {
                        float sr = 0f;
                        float sg = 0f;
                        float sb = 0f;

                        if (int0 <= int1) {
                            for (int i = int0; i <= int1; i++) {
                                float cov;
                                if (i > int0 && i < int1) {
                                    cov = 1f;
                                } else {
                                    cov = RangesKt.coerceAtLeast(Math.min(e, i + 1) - Math.max(s, i), 0f);
                                }

                                int idx = i * dstW + x;
                                sr += interR[idx] * cov;
                                sg += interG[idx] * cov;
                                sb += interB[idx] * cov;
                            }
                        }

                        int o = dstRow + x;
                        out[o] = RangesKt.coerceIn(sr * inv, 0f, 1f);
                        out[plane + o] = RangesKt.coerceIn(sg * inv, 0f, 1f);
                        out[bOffset + o] = RangesKt.coerceIn(sb * inv, 0f, 1f);
                    }
                }
            }

            return;
        }

        // Otherwise: bilinear sampling straight from the packed pixels.
        float scaleX = (float) srcW / (float) dstW;
        float scaleY = (float) srcH / (float) dstH;
        for (int y = 0; y < dstH; y++) {
            float sy = HashUtil.sourceCoordinate(y, 0.5f, scaleY, 0.5f);
            sy = RangesKt.coerceIn(sy, 0f, srcH - 1);
            int y0 = (int) sy;
            int y1 = Math.min(srcH - 1, y0 + 1);
            float yf = sy - y0;
            int dstRow = y * dstW;

            for (int x = 0; x < dstW; x++) {
                float sx = HashUtil.sourceCoordinate(x, 0.5f, scaleX, 0.5f);
                sx = RangesKt.coerceIn(sx, 0f, srcW - 1);
                int x0 = (int) sx;
                int x1 = Math.min(srcW - 1, x0 + 1);
                float xf = sx - x0;

                int row0 = y0 * srcW;
                int row1 = y1 * srcW;
                int p00 = src[row0 + x0];
                int p10 = src[row0 + x1];
                int p01 = src[row1 + x0];
                int p11 = src[row1 + x1];
                int outIdx = dstRow + x;

                out[outIdx] = DocumentEnhancer.blendChannel((p00 >>> 16) & 0xFF, (p10 >>> 16) & 0xFF, (p01 >>> 16) & 0xFF, (p11 >>> 16) & 0xFF, xf, yf) / 255f;
                out[plane + outIdx] = DocumentEnhancer.blendChannel((p00 >>> 8) & 0xFF, (p10 >>> 8) & 0xFF, (p01 >>> 8) & 0xFF, (p11 >>> 8) & 0xFF, xf, yf) / 255f;
                out[bOffset + outIdx] = DocumentEnhancer.blendChannel(p00 & 0xFF, p10 & 0xFF, p01 & 0xFF, p11 & 0xFF, xf, yf) / 255f;
            }
        }
    }

}
