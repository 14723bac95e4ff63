package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import app.compare.SortComparator;
import app.convert.Rendering;
import app.convert.RenderingEnvironment;
import kotlin.text.MatchResult;
import kotlin.Pair;
import app.util.HashUtil;
import app.runtime.EngineEnvironment;
import java.util.List;
import kotlin.text.StringsKt;
import kotlin.text.Regex;
import kotlin.jvm.functions.Function0;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class DocumentEnhancer {

    public static volatile Context appContext;
    public static volatile EngineSession activeSession;
    public static volatile long CACHE_GENERATION;
    public static final DocumentEnhancer DEFAULT = new DocumentEnhancer();

    public static final String[] DOCUMENT_TYPES = {
        "CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
        "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"
    };

    public static final Object stateLock = new Object();
    public static final Object cacheLock = new Object();
    public static final Object pipelineGate = new Object();
    public static final PageLruCache LRU_CACHE = new PageLruCache(4, 0.75F, true, 1);
    public static final PageLruCache CACHE = new PageLruCache(32, 0.75F, true, 0);
    public static final ExecutorService pipelineExecutor =
            Executors.newFixedThreadPool(4, new EngineThreadFactory(1));
    public static final ExecutorService inferenceExecutor =
            Executors.newSingleThreadExecutor(new EngineThreadFactory(2));
    public static final ExecutorService modelLoadExecutor =
            Executors.newFixedThreadPool(2, new EngineThreadFactory(3));
    // Ordered-dither thresholds, indexed by [row & 7][column & 7].
    public static final int[][] DITHER_THRESHOLDS;
    public static final AtomicInteger requestCounter;

    // ── Main entry point ──────────────────────────────────────────────────────

    public static BitmapRenderer processBitmap(Bitmap source,
                                               Rendering.ScanFilterMode mode,
                                               String cacheKey,
                                               boolean recycleSource,
                                               Boolean enhance,
                                               Function0 cancelTask) throws CloneNotSupportedException {
        // When the models cannot be loaded the source is returned untouched, even with
        // recycleSource set.
        if (!loadPipelineModels()) {
            return null;
        }
        if (cancelTask != null) {
            cancelTask.invoke();
        }
        if (cacheKey != null && !cacheKey.isEmpty()) {
            BitmapRenderer cachedRenderer = getCachedPage(cacheKey, mode);
            if (cachedRenderer != null) {
                // A cached page is reused unless it is a CLEAN_WATERMARK result for a watermarked
                // page that still has no data; that case falls through and is processed again.
                if (mode != Rendering.ScanFilterMode.CLEAN_WATERMARK
                        || !cachedRenderer.diagnosis.hasWatermark
                        || cachedRenderer.data != null) {
                    // On a cache hit the caller's source is still recycled when asked, so both
                    // return paths leave ownership the same.
                    if (recycleSource && !source.isRecycled()) {
                        source.recycle();
                    }
                    return cachedRenderer;
                }
            }
        }
        // Mode is part of the label, so one page key cached under two modes gives two separate
        // entries; no key means nothing is cached.
        String cacheLabel = cacheKey != null && !cacheKey.isEmpty()
                ? cacheKey + "|" + mode.name()
                : null;
        // Only one pipeline run proceeds at a time across all callers; the cache is checked again
        // inside because the first check ran unlocked.
        synchronized (pipelineGate) {
            if (cancelTask != null) {
                cancelTask.invoke();
            }
            // Re-check: another caller may have filled the cache while we waited.
            if (cacheKey != null && !cacheKey.isEmpty()) {
                BitmapRenderer cachedRenderer2 = getCachedPage(cacheKey, mode);
                if (cachedRenderer2 != null) {
                    if (mode != Rendering.ScanFilterMode.CLEAN_WATERMARK
                            || !cachedRenderer2.diagnosis.hasWatermark
                            || cachedRenderer2.data != null) {
                        if (recycleSource && !source.isRecycled()) {
                            source.recycle();
                        }
                        return cachedRenderer2;
                    }
                }
            }
            if (cacheLabel != null) {
                // Every cached page except the one about to be produced is evicted before the
                // heavy work starts.
                evictCachedPagesExcept(cacheLabel);
            }
            // A source recycled by someone else while this caller waited yields null.
            if (source.isRecycled()) {
                return null;
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            // Too small to process.
            if (sourceWidth < 32 || sourceHeight < 32) {
                if (recycleSource && !source.isRecycled()) {
                    source.recycle();
                }
                return null;
            }

            // Hardware Bitmaps cannot be read with getPixels(); copy if needed.
            Bitmap workMap = source;
            // If the software copy fails the source is still recycled when requested before
            // returning null.
            if (Build.VERSION.SDK_INT >= 26 && source.getConfig() == Bitmap.Config.HARDWARE) {
                workMap = source.copy(Bitmap.Config.ARGB_8888, false);
                if (workMap == null) {
                    if (recycleSource && !source.isRecycled()) source.recycle();
                    return null;
                }
            }

            // Downscale before reading pixels so the pixel buffer stays bounded.
            Bitmap scaledMap = workMap;
            int[] pixels;
            boolean preserveOriginalTint = mode == Rendering.ScanFilterMode.CLEAN_WATERMARK;
            int pxW = sourceWidth;
            int pxH = sourceHeight;
            try {
                // CLEAN_WATERMARK works at a slightly higher resolution cap.
                int aiMaxPixels = preserveOriginalTint ? 2112 : 2048;
                if (Math.max(pxW, pxH) > aiMaxPixels) {
                    float scaledMapScale = (float) aiMaxPixels / Math.max(pxW, pxH);
                    scaledMap = Bitmap.createScaledBitmap(workMap,
                            Math.max(32, MathKt.roundToInt(pxW * scaledMapScale)),
                            Math.max(32, MathKt.roundToInt(pxH * scaledMapScale)), /*filter*/ true);
                    pxW = scaledMap.getWidth();
                    pxH = scaledMap.getHeight();
                }
                // Because of the cap this product stays under about 4.5 million and cannot
                // overflow an int.
                pixels = new int[pxW * pxH];
                scaledMap.getPixels(pixels, 0, pxW, 0, 0, pxW, pxH);
            } finally {
                // Release intermediate bitmaps, and the source if the caller asked for it.
                if (scaledMap != workMap && scaledMap != source && !scaledMap.isRecycled()) scaledMap.recycle();
                if (workMap != source && !workMap.isRecycled()) workMap.recycle();
                if (recycleSource && !source.isRecycled()) source.recycle();
            }
            // Cancellation is checked again after the pixel copy and before the pipeline runs.
            if (cancelTask != null) cancelTask.invoke();
            BitmapRenderer renderer = DEFAULT.runPipeline(
                    pixels,
                    pxW,
                    pxH,
                    mode,
                    cacheLabel != null ? cacheLabel : "transient",
                    buildTypefaces(),
                    /*durationSec*/ 0f,
                    /*enableCV5*/ true,
                    !Boolean.FALSE.equals(enhance),
                    enhance, cancelTask);
            // The result is stored only when a cache key was given; keyless runs use the
            // "transient" label and are not kept.
            if (cacheLabel != null) cacheAndPrefetch(cacheLabel, renderer);
            return renderer;
        }
    }

    /** Overload that fills defaulted arguments according to {@code defaultsMask}. */
    public static BitmapRenderer processBitmapWithDefaults(Bitmap source,
                                                           Rendering.ScanFilterMode mode,
                                                           String cacheKey,
                                                           Boolean enhance,
                                                           Function0 cancelTask,
                                                           int defaultsMask) throws CloneNotSupportedException {
        return processBitmap(source, mode, cacheKey, /*recycleSource*/ false,
                (defaultsMask & 0x10) != 0 ? null : enhance, cancelTask);
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        EngineEnvironment environment = RenderingEnvironment.current;
        // An existing environment is kept; one is created only when none is set.
        if (RenderingEnvironment.current == null) {
            RenderingEnvironment.current = new EngineEnvironment(3);
        }
        inferenceExecutor.execute(new EngineTask(0));
    }

    /** Drop all cached results. */
    @SuppressWarnings("WeakerAccess")
    public static void clearCaches() {
        synchronized (cacheLock) {
            // The generation bump and both clears happen under one cacheLock hold so they are seen
            // together; file deletion runs outside the lock.
            CACHE_GENERATION += 1L;
            LRU_CACHE.clear();
            CACHE.clear();
        }
        deleteCacheFiles();
    }

    /**
     * Samples edge pixels in the inner area of a luminance plane and returns the median
     * and upper-quartile edge steepness; both are zero when too few edges are found.
     */
    public static Pair measureEdgeSharpness(float[] luma, int width, int height) {
        Float zero = 0.0F;
        if (width >= 64 && height >= 64) {
            // Neighbours up to three pixels away are read, so the right and bottom limits stay at
            // least 3 pixels inside the image.
            int left = HashUtil.fractionAtLeast(width, 6, 100, 3);
            int right = Math.min(width - 3, width * 94 / 100);
            int row = HashUtil.fractionAtLeast(height, 4, 100, 3);
            int bottom = Math.min(height - 3, height * 96 / 100);
            // About 220 rows are scanned; a 1000-pixel-high image gives rows 40 to 960 in steps of
            // 4.
            int rowStep = Math.max(1, (bottom - row) / 220);
            float[] samples = new float[8192];
            int count = 0;
            for (; row < bottom && count < 8192; row += rowStep) {
                int rowStart = row * width;
                int col = left;
                while (col < right && count < 8192) {
                    int index = rowStart + col;
                    float center = luma[index];
                    // Only mid-tones are tested, so flat paper and solid ink never count as edges.
                    if (0.18F <= center && center <= 0.82F) {
                        float west = luma[index - 1];
                        float east = luma[index + 1];
                        float north = luma[index - width];
                        float south = luma[index + width];
                        // The 3-pixel spread must reach 0.18 in one direction before the wider
                        // 7-pixel window is examined.
                        if (Math.max(Math.max(center, Math.max(west, east)) - Math.min(center, Math.min(west, east)),
                                Math.max(center, Math.max(north, south)) - Math.min(center, Math.min(north, south))) >= 0.18F) {
                            float minHorizontal = Math.min(center, Math.min(west, east));
                            float maxHorizontal = Math.max(center, Math.max(west, east));
                            float west2 = luma[index - 2];
                            float east2 = luma[index + 2];
                            float west3 = luma[index - 3];
                            float east3 = luma[index + 3];
                            float wideMinHorizontal = Math.min(minHorizontal,
                                    Math.min(Math.min(west2, east2), Math.min(west3, east3)));
                            float wideMaxHorizontal = Math.max(maxHorizontal,
                                    Math.max(Math.max(west2, east2), Math.max(west3, east3)));
                            float minVertical = Math.min(center, Math.min(north, south));
                            float maxVertical = Math.max(center, Math.max(north, south));
                            int twoRows = width * 2;
                            float north2 = luma[index - twoRows];
                            float south2 = luma[twoRows + index];
                            int threeRows = width * 3;
                            float north3 = luma[index - threeRows];
                            float south3 = luma[index + threeRows];
                            float wideMinVertical = Math.min(minVertical,
                                    Math.min(Math.min(north2, south2), Math.min(north3, south3)));
                            float contrast = Math.max(wideMaxHorizontal - wideMinHorizontal,
                                    Math.max(maxVertical, Math.max(Math.max(north2, south2), Math.max(north3, south3)))
                                            - wideMinVertical);
                            // Sample is the steepest single-pixel step divided by the wide
                            // contrast: near 1 means the edge crosses in one pixel, small values
                            // mean a blurred ramp.
                            if (contrast >= 0.35F) {
                                samples[count] = Math.min(1.0F,
                                        Math.max(Math.max(Math.abs(center - west), Math.abs(center - east)),
                                        Math.max(Math.abs(center - north), Math.abs(center - south))) / contrast);
                                // After a sample two columns are skipped so the same edge is not
                                // counted twice.
                                col += 2;
                                count++;
                                continue;
                            }
                        }
                    }
                    col++;
                }
            }
            // Fewer than 96 samples is treated as no usable edges and returns zeros.
            if (count < 96) {
                return new Pair(zero, zero);
            }
            Arrays.sort(samples, 0, count);
            Float median = samples[count / 2];
            // With 200 samples the median is sorted element 100 and the upper quartile element
            // 150.
            Float upperQuartile = samples[count * 3 / 4];
            return new Pair(median, upperQuartile);
        }
        return new Pair(zero, zero);
    }

    /** Maps any angle to 0, 90, 180 or 270; other angles become 0. */
    public static final int normalizeRotation(int degrees) {
        // Negative angles wrap first: -90 becomes 270; any other angle such as 45 becomes 0.
        int normalized = (degrees % 360 + 360) % 360;
        return normalized != 90 && normalized != 180 && normalized != 270 ? 0 : normalized;
    }

    /** Mean of the RGB channels of a packed colour, in 0..1. */
    public static float brightness(int color) {
        // 765 is three times 255, so white gives 1 and black 0.
        return ((color >>> 16 & 0xff) + (color >>> 8 & 0xff) + (color & 0xff)) / 765.0F;
    }

    public static void preloadModels() {
        if (appContext == null) {
            return;
        }
        HawkeyeNativeAi nativeAi = HawkeyeNativeAi.INSTANCE;
        // Each missing model is queued separately on the two-thread pool, so loads can overlap.
        if (!nativeAi.isModelLoaded(3)) {
            modelLoadExecutor.execute(new EngineTask(1));
        }
        if (!nativeAi.isModelLoaded(4)) {
            modelLoadExecutor.execute(new EngineTask(2));
        }
        if (!nativeAi.isModelLoaded(5)) {
            modelLoadExecutor.execute(new EngineTask(3));
        }
    }

    /** Finds "{key}=N.Nms" in a timing log and returns the value in seconds, formatted. */
    public static final String extractSeconds(String log, String key) {
        // The key is inserted into the pattern unescaped, so any regex characters in it are
        // interpreted.
        MatchResult match = new Regex(key.concat("=([0-9.]+)ms")).find(log, 0);
        if (match == null) {
            return null;
        }
        Double millis = StringsKt.toDoubleOrNull((String) ((List) match.getGroupValues()).get(1));
        // "total=1234.5ms" yields "1.2"; a number that does not parse yields null.
        if (millis != null) {
            Object[] args = new Object[1];
            double value = millis;
            Locale locale = Locale.US;
            args[0] = value / 1000.0;
            return String.format(locale, "%.1f", Arrays.copyOf(args, 1));
        }
        return null;
    }

    /** Nanosecond interval as milliseconds. */
    public static final String formatElapsedMs(long startNanos, long endNanos) {
        return String.format(Locale.US, "%.1f",
                Arrays.copyOf(new Object[]{Double.valueOf((endNanos - startNanos) / 1E06)}, 1));
    }

    /** Bilinear interpolation between four samples of a row-major plane. */
    public static final float bilinearSample(float[] values, int width, int x0, int y0, int x1, int y1,
                                             float fractionX, float fractionY) {
        int row0 = y0 * width;
        float topLeft = values[row0 + x0];
        float inverseX = 1.0F - fractionX;
        // fractionX and fractionY weight the x1 and y1 samples; 0 returns the x0/y0 corner.
        float top = values[row0 + x1] * fractionX + topLeft * inverseX;
        int row1 = y1 * width;
        float bottomLeft = values[x0 + row1] * inverseX;
        return (values[row1 + x1] * fractionX + bottomLeft) * fractionY + (1.0F - fractionY) * top;
    }

    /** Nanosecond interval as milliseconds. */
    public static final String formatDurationMs(long startNanos, long endNanos) {
        return String.format(Locale.US, "%.1f",
                Arrays.copyOf(new Object[]{Double.valueOf((endNanos - startNanos) / 1E06)}, 1));
    }

    /**
     * Walks from the origin in steps of two along (stepX, stepY) and returns the value of the
     * first masked pixel, or 255 when none is found within range or bounds.
     */
    public static final int sampleAlongRay(int maxDistance, int originX, int originY, int width, int height,
                                           boolean[] mask, byte[] values, int stepX, int stepY) {
        // Only even distances are probed, starting at 2; the origin pixel itself is never read.
        int distance = 2;
        int result;
        int index;
        while (true) {
            result = 255;
            if (distance > maxDistance) {
                return result;
            }
            int x = stepX * distance + originX;
            int y = stepY * distance + originY;
            if (x < 0 || x >= width || y < 0 || y >= height) {
                return result;
            }
            index = y * width + x;
            if (mask[index]) {
                break;
            }
            distance += 2;
        }
        result = 0xff & values[index];
        return result;
    }

    /** Nanosecond interval as seconds. */
    public static final String formatElapsedSeconds(long startNanos, long endNanos) {
        return String.format(Locale.US, "%.1f",
                Arrays.copyOf(new Object[]{Double.valueOf((endNanos - startNanos) / 1E09)}, 1));
    }

    public static final float applyTone(float value) {
        return toneCurve(value);
    }

    /** Deletes cache files older than {@code maxAgeMillis} and keeps at most 96 of the rest. */
    public static void pruneCacheFiles(long maxAgeMillis) {
        File directory = getCacheDirectory();
        if (directory == null) {
            return;
        }
        int index;
        ArrayList<File> remaining;
        int excess;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            ArrayList<File> cacheFiles = new ArrayList<>();
            int length = files.length;
            index = 0;
            for (int i = 0; i < length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    String name = file.getName();
                    if (StringsKt.endsWith(name, ".hai", false)) {
                        cacheFiles.add(file);
                    }
                }
            }
            remaining = new ArrayList<>(cacheFiles.size());
            for (File file : cacheFiles) {
                // A maxAgeMillis of zero or less disables age-based deletion; failed deletes are
                // ignored.
                if (maxAgeMillis > 0L && currentTimeMillis - file.lastModified() > maxAgeMillis) {
                    try {
                        file.delete();
                        continue;
                    } catch (Throwable e) {
                        continue;
                    }
                }
                remaining.add(file);
            }
            if (remaining.size() <= 96) {
                return;
            }
            if (remaining.size() > 1) {
                // Files are deleted from the front of this sorted list.
                CollectionsKt.sortWith(remaining, new SortComparator(10));
            }
            // With 100 files left after the age pass, the first 4 are deleted.
            excess = remaining.size() - 96;
        } catch (Throwable e) {
            return;
        }
        for (; index < excess; index++) {
            try {
                remaining.get(index).delete();
            } catch (Throwable e) {}
        }
    }

    /** Runs the tasks on the pipeline pool and waits for all; on failure the rest are cancelled. */
    @SuppressWarnings("unchecked")
    public static final void runParallel(DocumentEnhancer engine, ArrayList tasks) {
        try {
            ArrayList<Future<?>> futures = new ArrayList<>(tasks.size());
            try {
                for (Callable<?> task : (ArrayList<Callable<?>>) tasks) {
                    futures.add(pipelineExecutor.submit(task));
                }
                for (Future<?> future : futures) {
                    future.get();
                }
                return;
            } catch (ExecutionException e) {
                for (Future<?> future : futures) {
                    future.cancel(true);
                }
                Throwable cause = e.getCause();
                // Errors raised by a task are rethrown as themselves; other causes rethrow the
                // ExecutionException wrapper.
                if (cause instanceof CancellationException) {
                    throw cause;
                }
                if (cause instanceof OutOfMemoryError) {
                    throw cause;
                }
                if (cause instanceof Error) {
                    throw cause;
                }
                throw e;
            } catch (InterruptedException e) {
                for (Future<?> future : futures) {
                    future.cancel(true);
                }
                // The interrupt flag is restored before converting the interrupt into a
                // cancellation.
                Thread.currentThread().interrupt();
                throw new CancellationException("Pipeline worker interrupted");
            } catch (Throwable e) {
                for (Future<?> future : futures) {
                    future.cancel(true);
                }
                throw e;
            }
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions without declaring them.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Renders rows [top, top + rows) of the renderer's gray plane into a 1-bit packed band,
     * MSB first, either thresholded or ordered-dithered.
     */
    public static void renderMaskBand(BitmapRenderer renderer, int width, int rows, int top, int pageHeight,
                                      boolean dither, byte[] out, int darkness) {
        // One bit per pixel, rows padded to whole bytes: a width of 203 gives 26 bytes per row.
        int stride = (width + 7) / 8;
        // The band is zeroed first; the byte-wide loop below assigns only non-zero bytes and
        // otherwise relies on this.
        Arrays.fill(out, 0, Math.min(out.length, stride * rows), (byte) 0);
        byte[] plane = (byte[]) renderer.grayPlane.getValue();
        float[] bounds = renderer.contentBounds(width, Math.max(top + rows, pageHeight));
        float boundsLeft = bounds[0];
        float boundsTop = bounds[1];
        float boundsRight = bounds[2];
        float boundsBottom = bounds[3];
        float boundsWidth = Math.max(1.0F, boundsRight - boundsLeft);
        float boundsHeight = Math.max(1.0F, boundsBottom - boundsTop);
        int startX = RangesKt.coerceIn((int) (float) Math.floor(boundsLeft), 0, width);
        int endX = RangesKt.coerceIn((int) (float) Math.ceil(boundsRight), startX, width);
        if (endX <= startX) {
            return;
        }
        int planeWidth = renderer.planeWidth;
        float scaleX = planeWidth / boundsWidth;
        int planeHeight = renderer.planeHeight;
        float scaleY = planeHeight / boundsHeight;
        // Darkness 146 is neutral. The offset is clamped to -65..75 and scaled by 0.75, so
        // darkness 200 gives a bias of 41 and darker output.
        int bias = MathKt.roundToInt(RangesKt.coerceIn(darkness - 146, -65, 75) * 0.75F);
        // The native renderer is tried first; the Java path below runs only when it returns false.
        if (HawkeyeNativeAi.INSTANCE.renderMaskBand(plane, planeWidth, planeHeight, width, rows, top,
                boundsLeft, boundsTop, boundsRight, boundsBottom, dither, bias, out)) {
            return;
        }
        int[] sourceX0 = new int[width];
        int[] sourceX1 = new int[width];
        int[] weightX = new int[width];
        for (int x = startX; x < endX; x++) {
            int lastColumn = planeWidth - 1;
            float sourceX = RangesKt.coerceIn((x + 0.5F - boundsLeft) * scaleX - 0.5F, 0.0F, lastColumn);
            int column = (int) sourceX;
            sourceX0[x] = column;
            sourceX1[x] = Math.min(lastColumn, column + 1);
            // Horizontal weights are in 1/256 steps, 0..256, toward the next source column.
            weightX[x] = RangesKt.coerceIn(MathKt.roundToInt((sourceX - column) * 256.0F), 0, 256);
        }
        // Byte-aligned span in the middle is written a whole byte at a time.
        int alignedStart = startX + 7 & ~7;
        if (alignedStart > endX) {
            alignedStart = endX;
        }
        int alignedEnd = endX & ~7;
        if (alignedEnd < alignedStart) {
            alignedEnd = alignedStart;
        }
        for (int bandRow = 0; bandRow < rows; bandRow++) {
            int y = top + bandRow;
            float centerY = y + 0.5F;
            // Rows whose centre lies outside the content bounds stay blank.
            if (!(centerY < boundsTop) && !(centerY >= boundsBottom)) {
                int lastRow = planeHeight - 1;
                float sourceY = RangesKt.coerceIn((centerY - boundsTop) * scaleY - 0.5F, 0.0F, lastRow);
                int row0 = (int) sourceY;
                int row1 = Math.min(lastRow, row0 + 1);
                int weightY = RangesKt.coerceIn(MathKt.roundToInt((sourceY - row0) * 256.0F), 0, 256);
                int inverseWeightY = 256 - weightY;
                int rowOffset0 = row0 * planeWidth;
                int rowOffset1 = row1 * planeWidth;
                int[] thresholds = DITHER_THRESHOLDS[y & 7];
                int outRow = bandRow * stride;
                for (int x = startX; x < alignedStart; x++) {
                    if (isInkPixel(weightX, sourceX0, sourceX1, plane, rowOffset0, rowOffset1, inverseWeightY,
                            weightY, bias, dither, thresholds, x)) {
                        out[outRow + (x >>> 3)] |= 128 >>> (x & 7);
                    }
                }
                for (int x = alignedStart; x < alignedEnd; x += 8) {
                    int column = sourceX0[x];
                    int lastSourceColumn = sourceX1[x + 7];
                    // Skip the byte when every source pixel under it is near white.
                    while (column <= lastSourceColumn) {
                        // Interpolating values of 248 or more cannot fall below 248, so such a
                        // byte can be skipped.
                        if ((plane[rowOffset0 + column] & 0xff) >= 248 && (plane[rowOffset1 + column] & 0xff) >= 248) {
                            column++;
                            continue;
                        }
                        int bits = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            if (isInkPixel(weightX, sourceX0, sourceX1, plane, rowOffset0, rowOffset1,
                                    inverseWeightY, weightY, bias, dither, thresholds, x + bit)) {
                                bits |= 128 >>> bit;
                            }
                        }
                        if (bits != 0) {
                            out[outRow + (x >>> 3)] = (byte) bits;
                        }
                        // One non-white column is enough to compute the whole byte, after which
                        // the scan stops.
                        break;
                    }
                }
                for (int x = alignedEnd; x < endX; x++) {
                    if (isInkPixel(weightX, sourceX0, sourceX1, plane, rowOffset0, rowOffset1, inverseWeightY,
                            weightY, bias, dither, thresholds, x)) {
                        out[outRow + (x >>> 3)] |= 128 >>> (x & 7);
                    }
                }
            }
        }
    }

    /** Bilinearly samples the gray plane at output column x and decides whether it prints black. */
    public static final boolean isInkPixel(int[] weightX, int[] sourceX0, int[] sourceX1, byte[] plane,
                                           int rowOffset0, int rowOffset1, int inverseWeightY, int weightY,
                                           int bias, boolean dither, int[] thresholds, int x) {
        int weight = weightX[x];
        int inverseWeight = 256 - weight;
        int column0 = sourceX0[x];
        int column1 = sourceX1[x];
        int topLeft = plane[rowOffset0 + column0] & 0xff;
        int topRight = plane[rowOffset0 + column1] & 0xff;
        int bottomLeft = plane[column0 + rowOffset1] & 0xff;
        int gray = ((plane[rowOffset1 + column1] & 0xff) * weight + bottomLeft * inverseWeight >>> 8) * weightY
                + (topRight * weight + topLeft * inverseWeight >>> 8) * inverseWeightY >>> 8;
        boolean ink = false;
        // Pixels at 248 or above are never shifted by the bias, so paper stays white whatever the
        // darkness.
        if (gray < 248) {
            gray = RangesKt.coerceIn(gray - bias, 0, 247);
        }
        // Without dithering a fixed threshold of 165 applies; with dithering the threshold comes
        // from the table by row and column.
        return (dither ? gray < thresholds[x & 7] : gray < 165) ? true : ink;
    }
}
