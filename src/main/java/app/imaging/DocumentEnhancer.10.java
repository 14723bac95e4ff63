package app.imaging;

import app.util.HashUtil;
import kotlin.ranges.RangesKt;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;

public final class DocumentEnhancer {

    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();
    public static final Object cacheLock = new Object();
    /**
     * volatile makes a handle written by one thread visible to readers on other threads.
     */
    public static volatile EngineHandle instance;

    public static final Object cacheLock2 = new Object();
    public static final Object cacheLock3 = new Object();
    /**
     * volatile makes each single read and write of this long atomic and visible across threads.
     */
    public static volatile long counter;

    public static final AccessOrderedCache lruCache = new AccessOrderedCache(
            4, 0.75f, true, 1);
    public static final AccessOrderedCache largeCache = new AccessOrderedCache(
            32, 0.75f, true, 0);
    public static final Object bufferLock = new Object();

    /**
     * Enhances marked regions of an image. srcPixels (packed ARGB) and baseRestored share a width
     * x height grid with row stride width. hint and outColors are addressed in output space, which
     * is srcW x srcH. Only pixels inside accepted components are written; every other entry of
     * outColors keeps its prior value. baseRestored must hold at least width * height entries.
     */
    public final void enhanceRegion(
            int[] srcPixels,
            float[] baseRestored,
            int width,
            int height,
            float[] hint,
            int[] outColors,
            int srcW,
            int srcH) throws CloneNotSupportedException {
        // The loop only looks for the first value above 0.095. Once one is found, the whole
        // pipeline runs once over the full image and the method returns. If baseRestored is empty
        // or no value passes, outColors is never written.
        for (float score : baseRestored) {
            if (score > 0.095f) {
                int count = width * height;

                // 1) Quality mask
                float[] qualityMask = new float[count];
                // Work is split only for images at least 192 rows tall, and never on a
                // RenderThread. Smaller images and render-thread calls take the serial loop.
                if (height >= 192 && !(Thread.currentThread() instanceof RenderThread)) {
                    // The rows are split into four chunks of ceil(height / 4) rows. A height of
                    // 193 gives chunks of 49 rows, with the last one holding 46. Empty chunks are
                    // skipped.
                    int chunk = ((height + 3) / 4);
                    ArrayList<Object> tasks = new ArrayList<>(4);
                    for (int i = 0; i < 4; ++i) {
                        int y1 = i * chunk;
                        int raYEnd = Math.min(height, y1 + chunk);
                        if (y1 < raYEnd) tasks.add(new ThresholdTask2(y1, raYEnd, width, 1, baseRestored, qualityMask));
                    }
                    try {
                        runAllAndWait(this, tasks);
                    } catch (CancellationException ce) {
                        // Cancellation and out-of-memory propagate unchanged. Any other Throwable,
                        // including other Errors, switches to the serial loop below.
                        throw ce;
                    } catch (OutOfMemoryError oom) {
                        throw oom;
                    } catch (Throwable fallback) {
                        // The fallback recomputes the whole mask on this thread with the same
                        // 0.082 threshold as the serial path.
                        for (int i = 0; i < count; ++i) {
                            if (baseRestored[i] > 0.082f) qualityMask[i] = 1.0f;
                        }
                    }
                } else {
                    // This must match the fallback loop above. Otherwise the result would depend
                    // on whether the tasks failed.
                    for (int i = 0; i < count; ++i) {
                        if (baseRestored[i] > 0.082f) qualityMask[i] = 1.0f;
                    }
                }

                // 2) Mask blur
                int peakRestored = 1;
                float[] maskBlur = boxBlur(width, qualityMask, height, peakRestored);

                // 3) Enhance map
                float[] enhanceMap = new float[count];
                boolean[] foundGlyph = new boolean[4];
                // These thresholds are shared by the task path and both serial loops.
                float peakQuality = 0.095f;
                float enhanceEdge = 0.3f;
                int above = 0;

                if (height >= 192 && !(Thread.currentThread() instanceof RenderThread)) {
                    int chunk = ((height + 3) / 4);
                    ArrayList<Object> tasks = new ArrayList<>(4);
                    for (int i = 0; i < 4; ++i) {
                        int y1 = i * chunk;
                        int raYEnd = Math.min(height, y1 + chunk);
                        if (y1 < raYEnd)
                            tasks.add(new MaskRowTask(y1, raYEnd, width, baseRestored, maskBlur, enhanceMap, foundGlyph, height));
                    }
                    try {
                        runAllAndWait(this, tasks);
                    } catch (CancellationException ce) {
                        throw ce;
                    } catch (OutOfMemoryError oom) {
                        throw oom;
                    } catch (Throwable fallback) {
                        for (int i = 0; i < count; ++i) {
                            if (baseRestored[i] > peakQuality && maskBlur[i] > enhanceEdge) {
                                enhanceMap[i] = 1.0f;
                                above = 1;
                            }
                        }
                        // The serial path records any hit in slot 0, because 0 / max(1, height) is
                        // always 0.
                        if (above != 0) foundGlyph[RangesKt.coerceIn(0 / Math.max(1, height), 0, 3)] = true;
                    }
                } else {
                    for (int i = 0; i < count; ++i) {
                        if (baseRestored[i] > peakQuality && maskBlur[i] > enhanceEdge) {
                            enhanceMap[i] = 1.0f;
                            above = 1;
                        }
                    }
                    if (above != 0) foundGlyph[RangesKt.coerceIn(0 / Math.max(1, height), 0, 3)] = true;
                }

                // If no pixel passed both thresholds, the method returns without touching
                // outColors.
                if (!(foundGlyph[0] || foundGlyph[1] || foundGlyph[2] || foundGlyph[3])) return;

                // 4) Connected components of the dilated enhance map; every accepted component
                // is re-rendered inside its bounding box at output resolution.
                int maxY = 0;
                int queueLen = 1;
                int minY = height;
                // Components are grown on the max-filtered map, so marks separated by small gaps
                // join. strongPixels still counts only pixels of the unfiltered enhanceMap.
                float[] seedBlob = slidingMaxFilter(width, height, 4, 4, enhanceMap);
                boolean[] visited = new boolean[count];
                // A queue of count entries is always enough. visited is set when a pixel is
                // enqueued, so no pixel enters the queue twice.
                int[] queue = new int[count];
                // Math.max(1, ...) avoids division by zero. A width of 500 with srcW 2000 gives sx
                // = 4.
                float sx = (float) srcW / Math.max(1, width);
                float sy = (float) srcH / Math.max(1, height);
                int seed = 0;
                while (seed < count) {
                    // visited persists across seeds, so each pixel joins at most one component.
                    // Pixels of a rejected component also stay visited and are never seeds again.
                    if (!(seedBlob[seed] < 0.5f) && !visited[seed]) {
                        queue[0] = seed;
                        visited[seed] = true;
                        int strongPixels = 0;
                        int softPixels = 0;
                        int maxX = 0;
                        float peakVal = 0.0f;
                        int minX = width;

                        // queueLen grows while this loop runs, so the loop is a breadth-first
                        // flood fill over the 4-neighbourhood.
                        for (int head = 0; head < queueLen; ++head) {
                            int p = queue[head];
                            // Only core pixels of the unfiltered enhanceMap count toward the
                            // 14-pixel minimum.
                            if (enhanceMap[p] > 0.5f) strongPixels++;
                            float value = baseRestored[p];
                            if (value > peakVal) peakVal = value;
                            if (value >= 0.165f) softPixels++;

                            // p is a row-major index with stride width.
                            int y = p / width;
                            int x = p % width;

                            if (x < minX) minX = x;
                            if (x > maxX) maxX = x;
                            if (y < minY) minY = y;
                            if (y > maxY) maxY = y;

                            // 4-neighborhood
                            if (x > 0) {
                                int n = p - 1;
                                if (!visited[n] && seedBlob[n] > 0.5f) {
                                    visited[n] = true;
                                    queue[queueLen++] = n;
                                }
                            }
                            if (x + 1 < width) {
                                int n = p + 1;
                                if (!visited[n] && seedBlob[n] > 0.5f) {
                                    visited[n] = true;
                                    queue[queueLen++] = n;
                                }
                            }
                            if (y > 0) {
                                int n = p - width;
                                if (!visited[n] && seedBlob[n] > 0.5f) {
                                    visited[n] = true;
                                    queue[queueLen++] = n;
                                }
                            }
                            if (y + 1 < height) {
                                int n = p + width;
                                if (!visited[n] && seedBlob[n] > 0.5f) {
                                    visited[n] = true;
                                    queue[queueLen++] = n;
                                }
                            }
                        }

                        // reject small or faint components
                        if (strongPixels >= 14 && !(peakVal < 0.185f) && (!(peakVal < 0.26f) || softPixels >= 18)) {
                            // A component reaches this point only with at least 14 strong pixels
                            // and a peak of at least 0.185. A peak below 0.26 also requires at
                            // least 18 pixels at or above 0.165.
                            int boxMinX = Math.max(0, minX - 3);
                            int boxMinY = Math.max(0, minY - 3);
                            // The padding is 3 pixels on each side. The upper bound adds 4 because
                            // maxX is inclusive and boxMaxX is exclusive: minX 10 and maxX 20 give
                            // 7..24, so regionW is 17.
                            int boxMaxX = Math.min(width, maxX + 4);
                            int boxMaxY = Math.min(height, maxY + 4);

                            // bounding box in output coordinates
                            float boxMinXf = boxMinX;
                            // Flooring the lower bound and ceiling the upper one makes the output
                            // box cover the whole scaled region. With sx = 4, box 7..24 becomes
                            // 28..96, so dstW is 68.
                            int sMinX = Math.max(0, ((int) ((float) Math.floor(boxMinXf * sx))));
                            float boxMinYf = boxMinY;
                            int sMinY = Math.max(0, ((int) ((float) Math.floor(boxMinYf * sy))));
                            int sMaxX = Math.min(srcW, ((int) ((float) Math.ceil(boxMaxX * sx))));
                            int sMaxY = Math.min(srcH, ((int) ((float) Math.ceil(boxMaxY * sy))));
                            int dstW = sMaxX - sMinX;
                            int dstH = sMaxY - sMinY;

                            // A box that collapses after clamping to srcW/srcH produces no output
                            // for this component.
                            if (dstW > 0 && dstH > 0) {
                                int regionW = boxMaxX - boxMinX;
                                int regionH = boxMaxY - boxMinY;

                                float[] enhReg = new float[regionW * regionH];
                                for (int ry = 0; ry < regionH; ++ry) {
                                    int srcRow = HashUtil.rowOffset(boxMinY, ry, width, boxMinX);
                                    int raDst = ry * regionW;
                                    for (int rx = 0; rx < regionW; ++rx) {
                                        // The region mask uses its own threshold of 0.105 on
                                        // baseRestored, independent of the component's core.
                                        if (baseRestored[srcRow + rx] > 0.105f) enhReg[raDst + rx] = 1.0f;
                                    }
                                }
                                int filterRadius = 2;
                                // A max filter followed by a min filter, both with radius 2,
                                // closes small holes and gaps inside the region mask.
                                float[] closed = slidingMinFilter(regionW, regionH,
                                        filterRadius, filterRadius, slidingMaxFilter(regionW, regionH, filterRadius, filterRadius, enhReg));
                                // The dilated mask extends three pixels further. Pixels in this
                                // wider ring that lie outside the closed mask can take the grey
                                // path below.
                                float[] dilated = slidingMaxFilter(regionW, regionH, 3, 3, closed);

                                // horizontal bicubic taps into the source row and bilinear taps into the region masks
                                int taps = 4;
                                int kxTaps = dstW * taps;
                                int[] keepIdx = new int[kxTaps];
                                float[] tapW = new float[kxTaps];
                                int[] keepA = new int[dstW];
                                int[] keepB = new int[dstW];
                                float[] keepC = new float[dstW];
                                for (int dx = 0; dx < dstW; ++dx) {
                                    int lastX = regionW - 1;
                                    // This maps the centre of output column dx into region
                                    // coordinates and clamps it to 0..regionW-1. With regionW 17
                                    // and dstW 68, dx 10 gives 2.125, so keepA is 2, keepB is 3
                                    // and keepC is 0.125. At the right edge keepB clamps to keepA.
                                    float coordX = RangesKt.coerceIn((dx + 0.5f) * regionW / dstW - 0.5f, 0.0f, lastX);
                                    int x0 = (int) Math.floor(coordX);
                                    keepA[dx] = RangesKt.coerceIn(x0, 0, lastX);
                                    keepB[dx] = RangesKt.coerceIn(x0 + 1, 0, lastX);
                                    keepC[dx] = coordX - x0;

                                    int lastSrcX = width - 1;
                                    // Source columns are on the width grid, offset by boxMinX.
                                    // Clamping the four indices to 0..width-1 repeats the edge
                                    // pixels at the image borders.
                                    float srcX = RangesKt.coerceIn(coordX + boxMinXf, 0.0f, lastSrcX);
                                    int srcXi = (int) Math.floor(srcX);
                                    float fracX = srcX - srcXi;
                                    int kx = dx * 4;
                                    keepIdx[kx + 0] = RangesKt.coerceIn(srcXi - 1, 0, lastSrcX);
                                    keepIdx[kx + 1] = RangesKt.coerceIn(srcXi, 0, lastSrcX);
                                    keepIdx[kx + 2] = RangesKt.coerceIn(srcXi + 1, 0, lastSrcX);
                                    keepIdx[kx + 3] = RangesKt.coerceIn(srcXi + 2, 0, lastSrcX);
                                    // The four taps sit at distances fracX + 1, fracX, 1 - fracX
                                    // and 2 - fracX from the sample point. They pair with keepIdx
                                    // entries srcXi - 1 .. srcXi + 2.
                                    tapW[kx + 0] = cubicKernel(fracX + 1.0f);
                                    tapW[kx + 1] = cubicKernel(fracX);
                                    tapW[kx + 2] = cubicKernel(1.0f - fracX);
                                    tapW[kx + 3] = cubicKernel(2.0f - fracX);
                                }

                                // 258 is 256 band rows plus one context row above and one below.
                                // These buffers are reused by every band and indexed by row -
                                // rowStart.
                                int bandSize = Math.min(dstH, 258) * dstW;
                                float[] accR = new float[bandSize];
                                float[] accG = new float[bandSize];
                                float[] accB = new float[bandSize];
                                float[] gatherer1 = new float[bandSize];
                                float[] gatherer2 = new float[bandSize];

                                // output rows are processed in bands of 256 plus one row of context on each side
                                Ref.IntRef base = new Ref.IntRef();
                                // Example with dstH = 600. The bands are [0,256), [256,512) and
                                // [512,600). Their buffered rows are 0..256, 255..512 and
                                // 511..599, so the middle band holds the full 258 rows.
                                while (base.element < dstH) {
                                    int bandEnd = Math.min(dstH, base.element + 256);
                                    int rowStart = Math.max(0, base.element - 1);
                                    int rowEnd = Math.min(dstH, bandEnd + 1);
                                    int rows = rowEnd - rowStart;
                                    float regionHf = regionH;
                                    float dstHf = dstH;
                                    int lastY = regionH - 1;
                                    float lastYf = lastY;
                                    float firstY = RangesKt.coerceIn((rowStart + 0.5f) * regionHf / dstHf - 0.5f, 0.0f, lastYf);
                                    float lastRowY = RangesKt.coerceIn((rowEnd - 1 + 0.5f) * regionHf / dstHf - 0.5f, 0.0f, lastYf);

                                    // source row range needed by this band
                                    int lastSrcY = height - 1;
                                    float lastSrcYf = lastSrcY;
                                    // These are the source rows this band needs: one above the
                                    // first mapped row through two below the last, matching the
                                    // vertical tap span. srcY1 is clamped to at least srcY0, so
                                    // srcRows is at least 1.
                                    int srcY0 = RangesKt.coerceIn((int) Math.floor(RangesKt.coerceIn(boxMinYf + firstY, 0.0f, lastSrcYf)) - 1, 0, lastSrcY);
                                    int srcY1 = RangesKt.coerceIn((int) Math.floor(RangesKt.coerceIn(boxMinYf + lastRowY, 0.0f, lastSrcYf)) + 2, srcY0, lastSrcY);
                                    int srcRows = srcY1 - srcY0 + 1;

                                    // Each gather buffer holds one horizontally resampled row per
                                    // needed source row. It is sized for this band only.
                                    int half = srcRows * dstW;
                                    float[] bufR = new float[half];
                                    float[] bufG = new float[half];
                                    float[] bufB = new float[half];
                                    // This uses the same four-way split as the mask steps, with a
                                    // lower threshold of 48 source rows.
                                    if (srcRows >= 48 && !(Thread.currentThread() instanceof RenderThread)) {
                                        int chunk = ((srcRows + 3) / 4);
                                        ArrayList<Object> tasks = new ArrayList<>(4);
                                        for (int i = 0; i < 4; ++i) {
                                            int start = i * chunk;
                                            int dEnd = Math.min(srcRows, start + chunk);
                                            if (start < dEnd)
                                                tasks.add(new ColorGatherTask(start, dEnd, srcY0, width, dstW, srcPixels, keepIdx, tapW, bufR, bufG, bufB));
                                        }
                                        try {
                                            runAllAndWait(this, tasks);
                                        } catch (CancellationException ce) {
                                            throw ce;
                                        } catch (OutOfMemoryError oom) {
                                            throw oom;
                                        } catch (Throwable fallback) {
                                            for (int dy = 0; dy < srcRows; ++dy) {
                                                int srcRow = (srcY0 + dy) * width;
                                                int out = dy * dstW;
                                                for (int dx = 0; dx < dstW; ++dx) {
                                                    int t = dx * 4;
                                                    int p0 = srcPixels[srcRow + keepIdx[t + 0]];
                                                    int p1 = srcPixels[srcRow + keepIdx[t + 1]];
                                                    int p2 = srcPixels[srcRow + keepIdx[t + 2]];
                                                    int p3 = srcPixels[srcRow + keepIdx[t + 3]];
                                                    float w0 = tapW[t + 0];
                                                    float w1 = tapW[t + 1];
                                                    float w2 = tapW[t + 2];
                                                    float w3 = tapW[t + 3];
                                                    int idx = out + dx;
                                                    // Channels are read from packed ARGB as red at bits
                                                    // 16..23, green at 8..15 and blue at 0..7. Source
                                                    // alpha is ignored.
                                                    bufR[idx] = ((p0 >>> 16) & 255) * w0 + ((p1 >>> 16) & 255) * w1 + ((p2 >>> 16) & 255) * w2 + ((p3 >>> 16) & 255) * w3;
                                                    bufG[idx] = ((p0 >>> 8) & 255) * w0 + ((p1 >>> 8) & 255) * w1 + ((p2 >>> 8) & 255) * w2 + ((p3 >>> 8) & 255) * w3;
                                                    bufB[idx] = ((p0) & 255) * w0 + ((p1) & 255) * w1 + ((p2) & 255) * w2 + ((p3) & 255) * w3;
                                                }
                                            }
                                        }
                                    } else {
                                        for (int dy = 0; dy < srcRows; ++dy) {
                                            int srcRow = (srcY0 + dy) * width;
                                            int out = dy * dstW;
                                            for (int dx = 0; dx < dstW; ++dx) {
                                                int t = dx * 4;
                                                int p0 = srcPixels[srcRow + keepIdx[t + 0]];
                                                int p1 = srcPixels[srcRow + keepIdx[t + 1]];
                                                int p2 = srcPixels[srcRow + keepIdx[t + 2]];
                                                int p3 = srcPixels[srcRow + keepIdx[t + 3]];
                                                float w0 = tapW[t + 0];
                                                float w1 = tapW[t + 1];
                                                float w2 = tapW[t + 2];
                                                float w3 = tapW[t + 3];
                                                int idx = out + dx;
                                                bufR[idx] = ((p0 >>> 16) & 255) * w0 + ((p1 >>> 16) & 255) * w1 + ((p2 >>> 16) & 255) * w2 + ((p3 >>> 16) & 255) * w3;
                                                bufG[idx] = ((p0 >>> 8) & 255) * w0 + ((p1 >>> 8) & 255) * w1 + ((p2 >>> 8) & 255) * w2 + ((p3 >>> 8) & 255) * w3;
                                                bufB[idx] = ((p0) & 255) * w0 + ((p1) & 255) * w1 + ((p2) & 255) * w2 + ((p3) & 255) * w3;
                                            }
                                        }
                                    }

                                    // vertical resample, clamped to the local 2x2 source range, plus mask interpolation
                                    if (rows >= 64 && !(Thread.currentThread() instanceof RenderThread)) {
                                        int chunk = ((rows + 3) / 4);
                                        ArrayList<Object> tasks = new ArrayList<>(4);
                                        for (int i = 0; i < 4; ++i) {
                                            int start = i * chunk;
                                            int dEnd = Math.min(rows, start + chunk);
                                            if (start < dEnd)
                                                tasks.add(new ColorRowSampler(start, dEnd, rowStart, regionH, dstH,
                                                        boxMinY, height, srcY0, srcY1, dstW, width, regionW,
                                                        keepIdx, bufR, bufG, bufB,
                                                        srcPixels, accR, accG, accB,
                                                        keepA, keepB, keepC, closed, gatherer1, dilated, gatherer2));
                                        }
                                        try {
                                            runAllAndWait(this, tasks);
                                        } catch (CancellationException ce) {
                                            throw ce;
                                        } catch (OutOfMemoryError oom) {
                                            throw oom;
                                        } catch (Throwable fallback) {
                                            for (int t = 0; t < rows; ++t) {
                                                float coordY = RangesKt.coerceIn((rowStart + t + 0.5f) * regionHf / dstHf - 0.5f, 0.0f, lastYf);
                                                int y0 = (int) Math.floor(coordY);
                                                float fracY = coordY - y0;
                                                float fracYInv = 1.0f - fracY;
                                                int ya = RangesKt.coerceIn(y0, 0, lastY);
                                                int yb = RangesKt.coerceIn(y0 + 1, 0, lastY);
                                                float srcY = RangesKt.coerceIn(boxMinYf + coordY, 0.0f, lastSrcYf);
                                                int sy0 = (int) Math.floor(srcY);
                                                float fracSrcY = srcY - sy0;
                                                // Row taps are clamped to srcY0..srcY1, which are
                                                // the only rows gathered into bufR/bufG/bufB. Each
                                                // offset (r - srcY0) * dstW therefore stays inside
                                                // the band buffers.
                                                int ra = RangesKt.coerceIn(sy0 - 1, srcY0, srcY1);
                                                int rb = RangesKt.coerceIn(sy0, srcY0, srcY1);
                                                int rc = RangesKt.coerceIn(sy0 + 1, srcY0, srcY1);
                                                int rd = RangesKt.coerceIn(sy0 + 2, srcY0, srcY1);
                                                int oa = (ra - srcY0) * dstW;
                                                int ob = (rb - srcY0) * dstW;
                                                int oc = (rc - srcY0) * dstW;
                                                int od = (rd - srcY0) * dstW;
                                                int rowB = rb * width;
                                                int rowC = rc * width;
                                                float fy0 = clampUnit(fracSrcY + 1.0f);
                                                float fy1 = clampUnit(fracSrcY);
                                                float fy2 = clampUnit(1.0f - fracSrcY);
                                                float fy3 = clampUnit(2.0f - fracSrcY);
                                                int out = t * dstW;
                                                int ba = ya * regionW;
                                                int bb = yb * regionW;
                                                for (int x = 0; x < dstW; ++x) {
                                                    int kx = x * 4;
                                                    int k1 = keepIdx[kx + 1];
                                                    int k2 = keepIdx[kx + 2];
                                                    int o0 = oa + x;
                                                    int o1 = ob + x;
                                                    int o2 = oc + x;
                                                    int o3 = od + x;
                                                    float r = bufR[o0] * fy0 + bufR[o1] * fy1 + bufR[o2] * fy2 + bufR[o3] * fy3;
                                                    float g = bufG[o0] * fy0 + bufG[o1] * fy1 + bufG[o2] * fy2 + bufG[o3] * fy3;
                                                    float b = bufB[o0] * fy0 + bufB[o1] * fy1 + bufB[o2] * fy2 + bufB[o3] * fy3;
                                                    int c00 = srcPixels[rowB + k1];
                                                    int c01 = srcPixels[rowB + k2];
                                                    int c10 = srcPixels[rowC + k1];
                                                    int c11 = srcPixels[rowC + k2];
                                                    // The interpolated colour is clamped to the
                                                    // per-channel range of the 2x2 nearest source
                                                    // pixels. This keeps the four-tap sum from
                                                    // overshooting past its neighbours near sharp edges.
                                                    float rMin = Math.min(Math.min((c00 >>> 16) & 255, (c01 >>> 16) & 255), Math.min((c10 >>> 16) & 255, (c11 >>> 16) & 255));
                                                    float rMax = Math.max(Math.max((c00 >>> 16) & 255, (c01 >>> 16) & 255), Math.max((c10 >>> 16) & 255, (c11 >>> 16) & 255));
                                                    float gMin = Math.min(Math.min((c00 >>> 8) & 255, (c01 >>> 8) & 255), Math.min((c10 >>> 8) & 255, (c11 >>> 8) & 255));
                                                    float gMax = Math.max(Math.max((c00 >>> 8) & 255, (c01 >>> 8) & 255), Math.max((c10 >>> 8) & 255, (c11 >>> 8) & 255));
                                                    float bMin = Math.min(Math.min((c00) & 255, (c01) & 255), Math.min((c10) & 255, (c11) & 255));
                                                    float bMax = Math.max(Math.max((c00) & 255, (c01) & 255), Math.max((c10) & 255, (c11) & 255));
                                                    int idx = out + x;
                                                    // 3.921569E-3 is 1/255, which brings the 0..255
                                                    // channels into 0..1 for classification.
                                                    accR[idx] = RangesKt.coerceIn(r, rMin, rMax) * 3.921569E-3f;
                                                    accG[idx] = RangesKt.coerceIn(g, gMin, gMax) * 3.921569E-3f;
                                                    accB[idx] = RangesKt.coerceIn(b, bMin, bMax) * 3.921569E-3f;
                                                    int sx0 = keepA[x];
                                                    int sx1 = keepB[x];
                                                    float sxf = keepC[x];
                                                    float sxi = 1.0f - sxf;
                                                    int ia = ba + sx0;
                                                    int ib = ba + sx1;
                                                    int ic = bb + sx0;
                                                    int id = bb + sx1;
                                                    // This is a bilinear sample of the closed and
                                                    // dilated region masks at the same output pixel. It
                                                    // uses keepA/keepB/keepC horizontally and
                                                    // ya/yb/fracY vertically.
                                                    gatherer1[idx] = ((closed[ia] * sxi + closed[ib] * sxf) * fracYInv + (closed[ic] * sxi + closed[id] * sxf) * fracY);
                                                    gatherer2[idx] = ((dilated[ia] * sxi + dilated[ib] * sxf) * fracYInv + (dilated[ic] * sxi + dilated[id] * sxf) * fracY);
                                                }
                                            }
                                        }
                                    } else {
                                        // This must stay identical to the fallback loop above.
                                        for (int t = 0; t < rows; ++t) {
                                            float coordY = RangesKt.coerceIn((rowStart + t + 0.5f) * regionHf / dstHf - 0.5f, 0.0f, lastYf);
                                            int y0 = (int) Math.floor(coordY);
                                            float fracY = coordY - y0;
                                            float fracYInv = 1.0f - fracY;
                                            int ya = RangesKt.coerceIn(y0, 0, lastY);
                                            int yb = RangesKt.coerceIn(y0 + 1, 0, lastY);
                                            float srcY = RangesKt.coerceIn(boxMinYf + coordY, 0.0f, lastSrcYf);
                                            int sy0 = (int) Math.floor(srcY);
                                            float fracSrcY = srcY - sy0;
                                            int ra = RangesKt.coerceIn(sy0 - 1, srcY0, srcY1);
                                            int rb = RangesKt.coerceIn(sy0, srcY0, srcY1);
                                            int rc = RangesKt.coerceIn(sy0 + 1, srcY0, srcY1);
                                            int rd = RangesKt.coerceIn(sy0 + 2, srcY0, srcY1);
                                            int oa = (ra - srcY0) * dstW;
                                            int ob = (rb - srcY0) * dstW;
                                            int oc = (rc - srcY0) * dstW;
                                            int od = (rd - srcY0) * dstW;
                                            int rowB = rb * width;
                                            int rowC = rc * width;
                                            float fy0 = clampUnit(fracSrcY + 1.0f);
                                            float fy1 = clampUnit(fracSrcY);
                                            float fy2 = clampUnit(1.0f - fracSrcY);
                                            float fy3 = clampUnit(2.0f - fracSrcY);
                                            int out = t * dstW;
                                            int ba = ya * regionW;
                                            int bb = yb * regionW;
                                            for (int x = 0; x < dstW; ++x) {
                                                int kx = x * 4;
                                                int k1 = keepIdx[kx + 1];
                                                int k2 = keepIdx[kx + 2];
                                                int o0 = oa + x;
                                                int o1 = ob + x;
                                                int o2 = oc + x;
                                                int o3 = od + x;
                                                float r = bufR[o0] * fy0 + bufR[o1] * fy1 + bufR[o2] * fy2 + bufR[o3] * fy3;
                                                float g = bufG[o0] * fy0 + bufG[o1] * fy1 + bufG[o2] * fy2 + bufG[o3] * fy3;
                                                float b = bufB[o0] * fy0 + bufB[o1] * fy1 + bufB[o2] * fy2 + bufB[o3] * fy3;
                                                int c00 = srcPixels[rowB + k1];
                                                int c01 = srcPixels[rowB + k2];
                                                int c10 = srcPixels[rowC + k1];
                                                int c11 = srcPixels[rowC + k2];
                                                float rMin = Math.min(Math.min((c00 >>> 16) & 255, (c01 >>> 16) & 255), Math.min((c10 >>> 16) & 255, (c11 >>> 16) & 255));
                                                float rMax = Math.max(Math.max((c00 >>> 16) & 255, (c01 >>> 16) & 255), Math.max((c10 >>> 16) & 255, (c11 >>> 16) & 255));
                                                float gMin = Math.min(Math.min((c00 >>> 8) & 255, (c01 >>> 8) & 255), Math.min((c10 >>> 8) & 255, (c11 >>> 8) & 255));
                                                float gMax = Math.max(Math.max((c00 >>> 8) & 255, (c01 >>> 8) & 255), Math.max((c10 >>> 8) & 255, (c11 >>> 8) & 255));
                                                float bMin = Math.min(Math.min((c00) & 255, (c01) & 255), Math.min((c10) & 255, (c11) & 255));
                                                float bMax = Math.max(Math.max((c00) & 255, (c01) & 255), Math.max((c10) & 255, (c11) & 255));
                                                int idx = out + x;
                                                accR[idx] = RangesKt.coerceIn(r, rMin, rMax) * 3.921569E-3f;
                                                accG[idx] = RangesKt.coerceIn(g, gMin, gMax) * 3.921569E-3f;
                                                accB[idx] = RangesKt.coerceIn(b, bMin, bMax) * 3.921569E-3f;
                                                int sx0 = keepA[x];
                                                int sx1 = keepB[x];
                                                float sxf = keepC[x];
                                                float sxi = 1.0f - sxf;
                                                int ia = ba + sx0;
                                                int ib = ba + sx1;
                                                int ic = bb + sx0;
                                                int id = bb + sx1;
                                                gatherer1[idx] = ((closed[ia] * sxi + closed[ib] * sxf) * fracYInv + (closed[ic] * sxi + closed[id] * sxf) * fracY);
                                                gatherer2[idx] = ((dilated[ia] * sxi + dilated[ib] * sxf) * fracYInv + (dilated[ic] * sxi + dilated[id] * sxf) * fracY);
                                            }
                                        }
                                    }

                                    // per-pixel classification and recoloring into the output
                                    int rawRowsWritten = bandEnd - base.element;
                                    // Only the band's own rows, base .. bandEnd - 1, are
                                    // classified and written. The context rows are read for
                                    // neighbour averages only, so no output row is written twice
                                    // across bands.
                                    if (rawRowsWritten >= 64 && !(Thread.currentThread() instanceof RenderThread)) {
                                        int chunk = ((rawRowsWritten + 3) / 4);
                                        ArrayList<Object> tasks = new ArrayList<>(4);
                                        for (int i = 0; i < 4; ++i) {
                                            int start = i * chunk;
                                            int dEnd = Math.min(rawRowsWritten, start + chunk);
                                            if (start < dEnd) {
                                                tasks.add(new ClassifyPixels(
                                                        start, dEnd, base, rowStart, sMinY, srcW, sMinX, dstW, dstH, rows,
                                                        accR, accG, accB, hint, gatherer1, gatherer2, outColors));
                                            }
                                        }
                                        try {
                                            runAllAndWait(this, tasks);
                                        } catch (CancellationException ce) {
                                            throw ce;
                                        } catch (OutOfMemoryError oom) {
                                            throw oom;
                                        } catch (Throwable fallback) {
                                            for (int y2 = 0; y2 < rawRowsWritten; ++y2) {
                                                int dy = base.element + y2;
                                                // outY indexes the band buffers, which start at
                                                // rowStart. With base 256 and rowStart 255, output
                                                // row 256 is buffer row 1.
                                                int outY = dy - rowStart;
                                                int srcRow = HashUtil.rowOffset(sMinY, dy, srcW, sMinX);
                                                int ro = outY * dstW;

                                                // The full 3x3 neighbourhood exists only when both
                                                // dy - 1 and dy + 1 fall inside the component's
                                                // output. The band's context rows make sure those
                                                // rows are in the buffers: rowStart <= base - 1 and
                                                // rowEnd >= bandEnd + 1.
                                                boolean hasUp = (dy > 0 && dy + 1 < dstH);
                                                int uo = outY > 0 ? (outY - 1) * dstW : 0;
                                                int nextY = outY + 1;
                                                // On the last buffered row dn falls back to that
                                                // row. The fast path never uses it there, because
                                                // hasUp excludes the last row.
                                                int dn = nextY < rows ? nextY * dstW : (rows - 1) * dstW;

                                                for (int outX = 0; outX < dstW; ++outX) {
                                                    int c = ro + outX;

                                                    float br = accR[c];
                                                    float bg = accG[c];
                                                    float bb = accB[c];
                                                    float colorPower = Math.max(br, Math.max(bg, bb)) - Math.min(br, Math.min(bg, bb));
                                                    // These are Rec. 601 luma weights applied to 0..1
                                                    // channels.
                                                    float brightness = 0.299f * br + 0.587f * bg + 0.114f * bb;

                                                    int outIdx = srcRow + outX;
                                                    float hintVal = hint[outIdx];

                                                    float shadeA = gatherer1[c];
                                                    float shadeB = gatherer2[c];

                                                    // Dark, nearly neutral pixels with a low hint count
                                                    // as background. Their strength is forced to 0, so
                                                    // they are left untouched.
                                                    boolean isPureBackground = (colorPower < 0.105f) && (brightness < 0.45f) && (hintVal < 0.360f);
                                                    // neutral light pixel inside the dilated mask but outside the closed one: plain grey
                                                    boolean overexposedInk = !isPureBackground
                                                            && (shadeB > 0.35f) && (shadeA <= 0.35f)
                                                            && (colorPower < 0.12f)
                                                            && (brightness >= 0.58f)
                                                            && (hintVal < brightness - 0.16f);
                                                    // Light, neutral pixels that lie in the dilated ring
                                                    // but outside the closed mask are written as opaque
                                                    // grey at their own brightness. The rest of the
                                                    // pipeline is skipped for them.
                                                    if (overexposedInk) {
                                                        // A brightness of 0.7 gives 178.5 before rounding.
                                                        int ink = RangesKt.coerceIn(MathKt.roundToInt(brightness * 255.0f), 0, 255);
                                                        outColors[outIdx] = (255 << 24) | (ink << 16) | (ink << 8) | ink;
                                                        continue;
                                                    }

                                                    float shadowStrength = HashUtil.normalizeClamped(colorPower, 0.115f, 0.105f, 0.0f, 1.0f);

                                                    if (isPureBackground) shadowStrength = 0.0f;
                                                    else if (shadeA > 0.35f && brightness < 0.94f) shadowStrength = Math.max(shadowStrength, shadeA);

                                                    // Pixels with strength at or below 0.05 keep their
                                                    // previous output value.
                                                    if (shadowStrength <= 0.05f) continue;

                                                    float ar, ag, ab;
                                                    // The fast path needs all eight neighbours. Edge
                                                    // pixels average only the in-range neighbours.
                                                    boolean fastPath = hasUp && (outX > 0) && (outX + 1 < dstW);

                                                    if (fastPath) {
                                                        int u = uo + (outX - 1), uu = uo + outX, uuu = uo + (outX + 1);
                                                        int l = ro + (outX - 1), rr = ro + (outX + 1);
                                                        int d = dn + (outX - 1), dd = dn + outX, ddd = dn + (outX + 1);

                                                        float sumR = accR[u] + accR[uu] + accR[uuu] + accR[l] + br + accR[rr] + accR[d] + accR[dd] + accR[ddd];
                                                        float sumG = accG[u] + accG[uu] + accG[uuu] + accG[l] + bg + accG[rr] + accG[d] + accG[dd] + accG[ddd];
                                                        float sumB = accB[u] + accB[uu] + accB[uuu] + accB[l] + bb + accB[rr] + accB[d] + accB[dd] + accB[ddd];

                                                        // 0.11111111 is 1/9, the mean of the nine samples.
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

                                                        // cnt is never 0 because the centre pixel is always
                                                        // in range. A single-row, single-column output gives
                                                        // cnt = 1.
                                                        float inv = 1.0f / cnt;
                                                        ar = sumR2 * inv;
                                                        ag = sumG2 * inv;
                                                        ab = sumB2 * inv;
                                                    }

                                                    float smoothedR = RangesKt.coerceIn(HashUtil.mix(br, ar, 0.38f, br), 0.0f, 1.0f);
                                                    float smoothedG = RangesKt.coerceIn(HashUtil.mix(bg, ag, 0.38f, bg), 0.0f, 1.0f);
                                                    float smoothedB = RangesKt.coerceIn(HashUtil.mix(bb, ab, 0.38f, bb), 0.0f, 1.0f);

                                                    float maxSm = Math.max(smoothedR, Math.max(smoothedG, smoothedB));
                                                    float minSm = Math.min(smoothedR, Math.min(smoothedG, smoothedB));

                                                    // Smoothed chroma ramps from 0.16 to 0.40. A spread
                                                    // of 0.28 gives mask1 = 0.5.
                                                    float mask1 = RangesKt.coerceIn((maxSm - minSm - 0.16f) / 0.24f, 0.0f, 1.0f);
                                                    // smoothedR/G/B are clamped to 0..1, so depth stays
                                                    // between 0 and 0.11, with the maximum at minSm =
                                                    // 0.5 and mask1 = 1. minSm 0.5 with mask1 0.5 gives
                                                    // 0.055, and cleaned stays at or above about 0.906.
                                                    float depth = minSm * 0.22f * (RangesKt.coerceIn((0.78f - minSm) / 0.28f, 0.0f, 1.0f) * mask1);
                                                    float cleaned = Math.max(0.35f, 1.0f - 0.85f * depth);

                                                    float adjR = HashUtil.normalizeClamped(smoothedR, depth, cleaned, 0.0f, 1.0f);
                                                    float adjG = HashUtil.normalizeClamped(smoothedG, depth, cleaned, 0.0f, 1.0f);
                                                    float adjB = HashUtil.normalizeClamped(smoothedB, depth, cleaned, 0.0f, 1.0f);

                                                    float gray = (adjR + adjG + adjB) / 3.0f;
                                                    adjR = RangesKt.coerceIn(HashUtil.mix(adjR, gray, 1.14f, gray), 0.0f, 1.0f);
                                                    adjG = RangesKt.coerceIn(HashUtil.mix(adjG, gray, 1.14f, gray), 0.0f, 1.0f);
                                                    adjB = RangesKt.coerceIn(HashUtil.mix(adjB, gray, 1.14f, gray), 0.0f, 1.0f);

                                                    if (brightness < 0.60f && hintVal < 0.55f) {
                                                        float dark = HashUtil.normalizeClamped(0.60f, brightness, 0.22f, 0.0f, 1.0f);
                                                        // The hint term is capped at 0.16. With dark at 1
                                                        // the factor is therefore no lower than 1 - 0.16 *
                                                        // 0.32 = 0.9488.
                                                        float darkFactor = 1.0f - RangesKt.coerceIn((0.55f - hintVal) * 0.35f, 0.0f, 0.16f) * dark * 0.32f;
                                                        adjR = RangesKt.coerceIn(adjR * darkFactor, 0.0f, 1.0f);
                                                        adjG = RangesKt.coerceIn(adjG * darkFactor, 0.0f, 1.0f);
                                                        adjB = RangesKt.coerceIn(adjB * darkFactor, 0.0f, 1.0f);
                                                    }

                                                    float blend = shadowStrength;
                                                    // The result mixes the adjusted colour with the hint
                                                    // as a grey level. Strength 0.6, adjR 0.8 and hint
                                                    // 0.5 give 0.48 + 0.2 = 0.68, or about 173.
                                                    float keepTint = (1.0f - blend) * hintVal;

                                                    int ri = RangesKt.coerceIn(MathKt.roundToInt((adjR * blend + keepTint) * 255.0f), 0, 255);
                                                    int gi = RangesKt.coerceIn(MathKt.roundToInt((adjG * blend + keepTint) * 255.0f), 0, 255);
                                                    int bi = RangesKt.coerceIn(MathKt.roundToInt((blend * adjB + keepTint) * 255.0f), 0, 255);

                                                    // Written pixels are always fully opaque.
                                                    outColors[outIdx] = (255 << 24) | (ri << 16) | (gi << 8) | bi;
                                                }
                                            }
                                        }
                                    } else {
                                        // This must stay identical to the fallback loop above.
                                        for (int y3 = 0; y3 < rawRowsWritten; ++y3) {
                                            int dy = base.element + y3;
                                            int outY = dy - rowStart;
                                            int srcRow = HashUtil.rowOffset(sMinY, dy, srcW, sMinX);
                                            int ro = outY * dstW;

                                            boolean hasUp = (dy > 0 && dy + 1 < dstH);
                                            int uo = outY > 0 ? (outY - 1) * dstW : 0;
                                            int nextY = outY + 1;
                                            int dn = nextY < rows ? nextY * dstW : (rows - 1) * dstW;

                                            for (int outX = 0; outX < dstW; ++outX) {
                                                int c = ro + outX;

                                                float br = accR[c];
                                                float bg = accG[c];
                                                float bb = accB[c];
                                                float colorPower = Math.max(br, Math.max(bg, bb)) - Math.min(br, Math.min(bg, bb));
                                                float brightness = 0.299f * br + 0.587f * bg + 0.114f * bb;

                                                int outIdx = srcRow + outX;
                                                float hintVal = hint[outIdx];

                                                float shadeA = gatherer1[c];
                                                float shadeB = gatherer2[c];

                                                boolean isPureBackground = (colorPower < 0.105f) && (brightness < 0.45f) && (hintVal < 0.360f);
                                                // neutral light pixel inside the dilated mask but outside the closed one: plain grey
                                                boolean overexposedInk = !isPureBackground
                                                        && (shadeB > 0.35f) && (shadeA <= 0.35f)
                                                        && (colorPower < 0.12f)
                                                        && (brightness >= 0.58f)
                                                        && (hintVal < brightness - 0.16f);
                                                if (overexposedInk) {
                                                    int ink = RangesKt.coerceIn(MathKt.roundToInt(brightness * 255.0f), 0, 255);
                                                    outColors[outIdx] = (255 << 24) | (ink << 16) | (ink << 8) | ink;
                                                    continue;
                                                }

                                                float shadowStrength = HashUtil.normalizeClamped(colorPower, 0.115f, 0.105f, 0.0f, 1.0f);

                                                if (isPureBackground) shadowStrength = 0.0f;
                                                else if (shadeA > 0.35f && brightness < 0.94f) shadowStrength = Math.max(shadowStrength, shadeA);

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

                                                    float inv = 1.0f / cnt;
                                                    ar = sumR2 * inv;
                                                    ag = sumG2 * inv;
                                                    ab = sumB2 * inv;
                                                }

                                                float smoothedR = RangesKt.coerceIn(HashUtil.mix(br, ar, 0.38f, br), 0.0f, 1.0f);
                                                float smoothedG = RangesKt.coerceIn(HashUtil.mix(bg, ag, 0.38f, bg), 0.0f, 1.0f);
                                                float smoothedB = RangesKt.coerceIn(HashUtil.mix(bb, ab, 0.38f, bb), 0.0f, 1.0f);

                                                float maxSm = Math.max(smoothedR, Math.max(smoothedG, smoothedB));
                                                float minSm = Math.min(smoothedR, Math.min(smoothedG, smoothedB));

                                                float mask1 = RangesKt.coerceIn((maxSm - minSm - 0.16f) / 0.24f, 0.0f, 1.0f);
                                                float depth = minSm * 0.22f * (RangesKt.coerceIn((0.78f - minSm) / 0.28f, 0.0f, 1.0f) * mask1);
                                                float cleaned = Math.max(0.35f, 1.0f - 0.85f * depth);

                                                float adjR = HashUtil.normalizeClamped(smoothedR, depth, cleaned, 0.0f, 1.0f);
                                                float adjG = HashUtil.normalizeClamped(smoothedG, depth, cleaned, 0.0f, 1.0f);
                                                float adjB = HashUtil.normalizeClamped(smoothedB, depth, cleaned, 0.0f, 1.0f);

                                                float gray = (adjR + adjG + adjB) / 3.0f;
                                                adjR = RangesKt.coerceIn(HashUtil.mix(adjR, gray, 1.14f, gray), 0.0f, 1.0f);
                                                adjG = RangesKt.coerceIn(HashUtil.mix(adjG, gray, 1.14f, gray), 0.0f, 1.0f);
                                                adjB = RangesKt.coerceIn(HashUtil.mix(adjB, gray, 1.14f, gray), 0.0f, 1.0f);

                                                if (brightness < 0.60f && hintVal < 0.55f) {
                                                    float dark = HashUtil.normalizeClamped(0.60f, brightness, 0.22f, 0.0f, 1.0f);
                                                    float darkFactor = 1.0f - RangesKt.coerceIn((0.55f - hintVal) * 0.35f, 0.0f, 0.16f) * dark * 0.32f;
                                                    adjR = RangesKt.coerceIn(adjR * darkFactor, 0.0f, 1.0f);
                                                    adjG = RangesKt.coerceIn(adjG * darkFactor, 0.0f, 1.0f);
                                                    adjB = RangesKt.coerceIn(adjB * darkFactor, 0.0f, 1.0f);
                                                }

                                                float blend = shadowStrength;
                                                float keepTint = (1.0f - blend) * hintVal;

                                                int ri = RangesKt.coerceIn(MathKt.roundToInt((adjR * blend + keepTint) * 255.0f), 0, 255);
                                                int gi = RangesKt.coerceIn(MathKt.roundToInt((adjG * blend + keepTint) * 255.0f), 0, 255);
                                                int bi = RangesKt.coerceIn(MathKt.roundToInt((blend * adjB + keepTint) * 255.0f), 0, 255);

                                                outColors[outIdx] = (255 << 24) | (ri << 16) | (gi << 8) | bi;
                                            }
                                        }
                                    }
                                    // base must stay at the band start until classification
                                    // finishes. The tasks read base.value, so it is advanced only
                                    // here.
                                    base.element = bandEnd;
                                }
                            }
                        }
                    }
                    // minY, maxY and queueLen live outside the per-seed block and are reset here.
                    // queueLen returns to 1 because queue[0] receives the next seed. minX and maxX
                    // are reset inside the block instead.
                    seed++;
                    minY = height;
                    maxY = 0;
                    queueLen = 1;
                }
                // Only the first qualifying score triggers the pipeline. The method ends here
                // after one full pass.
                return;
            }
        }
    }
}
