package app.imaging;

import android.content.Context;
import android.graphics.Typeface;

import app.activation.TaskRunnable;
import app.convert.FontFamilyKind;
import app.convert.FontLoader;
import app.convert.FontRegistry;
import app.convert.Packed1BitPage;
import app.util.HashUtil;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlin.math.MathKt;

// This file is one section of the DocumentEnhancer class. It covers the shadow correction,
// bilinear channel blend, cubic kernel and binary-mask helpers, the parallel page decoder,
// and the typeface catalog and cache handling.
// Members used here but declared in other sections of the class:
//   public static File getPageCacheDir()
//   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
public final class DocumentEnhancer {

    public static volatile Context appContext;
    public static volatile RenderedPage lastRenderedPage;
    public static volatile CacheListener cacheListener;
    public static volatile FontCatalog fontCatalog;
    public static volatile long generation;
    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();
    public static final String[] DOCUMENT_CLASSES = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};
    public static final Object fontLock = new Object();
    public static final Object cacheLock = new Object();
    public static final Object stateLock = new Object();
    public static volatile Object fontMappings = Collections.emptyMap();
    public static volatile Object fontNames = Collections.emptySet();
    public static volatile boolean prefetchEnabled = true;
    public static final LruMap rendererCache = new LruMap(4, 0.75F, true, 1);
    public static final LruMap pageCache = new LruMap(32, 0.75F, true, 0);
    public static final ExecutorService decodeExecutor = Executors.newFixedThreadPool(4, new WorkerThreadFactory(1));
    public static final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(2));
    public static final Object workLock = new Object();
    public static final AtomicInteger activePrefetches;

    /**
     * Cubic convolution kernel with a = -0.5. It gives 1 at x = 0, 0 at x = 1, 0.5625 at x = 0.5,
     * -0.0625 at x = 1.5, and 0 from x = 2 on.
     */
    public static float cubicKernel(float x) {
        float a = Math.abs(x);
        return a <= 1.0f ? ((1.5f * a) * a) * a + (((-2.5f) * a) * a) + 1.0f :
                a < 2.0f ? (((((-0.5f) * a) * a) * a) + ((2.5f * a) * a)) - (4.0f * a) + 2.0f : 0.0f;
    }

    /**
     * Nearest-neighbour resample. Only the low bit of each mask byte counts. srcW and srcH must be
     * at least 1, and mask must hold srcW * srcH bytes. For example, srcW = 10 and dstW = 4 map x
     * = 3 to source column 7.
     */
    public static boolean[] sampleBinaryMask(byte[] mask, int srcW, int srcH, int dstW, int dstH) {
        boolean[] res = new boolean[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            int sy = Math.min(srcH - 1, srcH * y / dstH);
            int srcRow = sy * srcW;
            int dstRow = y * dstW;
            for (int x = 0; x < dstW; x++) {
                int sx = Math.min(srcW - 1, srcW * x / dstW);
                res[dstRow + x] = (mask[srcRow + sx] & 1) != 0;
            }
        }
        return res;
    }

    /**
     * Interpolates along x on the top and bottom rows, then along y. For example, corners 0, 100,
     * 100, 200 at fractions 0.5, 0.5 give 100.
     */
    public static int blendChannel(int c00, int c10, int c01, int c11, float fracX, float fracY) {
        float inv = 1.0f - fracX;
        float top = (c10 * fracX) + (c00 * inv);
        float bottom = (c11 * fracX) + (c01 * inv);
        return RangesKt.coerceIn(MathKt.roundToInt((bottom * fracY) + (top * (1.0f - fracY))), 0, 255);
    }

    /**
     * Plan boxes are in mask coordinates and are scaled to the pixel grid. lum and px must share
     * one row-major layout of width by height. Each plan darkens its own area, so where plans
     * overlap the scales multiply.
     */
    public static void applyShadowCorrection(float[] lum, int[] px, int width, int height, int maskW, int maskH, List<GrayHighlightBox> plans) {
        // Math.max(1, …) keeps a zero mask size from dividing by zero.
        float sx = (float) width / Math.max(1, maskW);
        float sy = (float) height / Math.max(1, maskH);
        float k0 = 0.25f, k1 = 0.5f, k2 = 0.25f;
        for (GrayHighlightBox plan : plans) {
            int left = RangesKt.coerceIn(MathKt.roundToInt(plan.x * sx), 0, width);
            int top = RangesKt.coerceIn(MathKt.roundToInt(plan.y * sy), 0, height);
            int right = RangesKt.coerceIn(MathKt.roundToInt((plan.x + plan.width) * sx), 0, width);
            int bottom = RangesKt.coerceIn(MathKt.roundToInt((plan.y + plan.height) * sy), 0, height);
            // Boxes smaller than 8 by 6 pixels after scaling are left untouched.
            if (right - left < 8 || bottom - top < 6) continue;
            // Whatever the blend returns, gain stays in 0.855 to 0.905, so one plan never darkens
            // by more than 14.5%.
            float gain = RangesKt.coerceIn(HashUtil.blend(plan.medG, 0.68f, 0.25f, 0.865f), 0.855f, 0.905f);
            // The two blur passes carry the box edge one pixel outward in each direction. Two
            // pixels of padding keeps that falloff inside the local buffers, so it is not cut off.
            int padding = 2;
            int x0 = Math.max(0, left - padding);
            int y0 = Math.max(0, top - padding);
            int x1 = Math.min(width, right + padding);
            int y1 = Math.min(height, bottom + padding);
            int localW = x1 - x0;
            int localH = y1 - y0;
            // 方框内为 1，外侧留出的边距为 0，模糊后得到柔和的边缘
            float[] boxMask = new float[localW * localH];
            int maskBottom = bottom - y0;
            for (int y = top - y0; y < maskBottom; y++) {
                int r = y * localW;
                int maskRight = right - x0;
                for (int x = left - x0; x < maskRight; x++) {
                    boxMask[r + x] = 1.0f;
                }
            }
            float[] blurH = new float[localW * localH];
            for (int y = 0; y < localH; y++) {
                int r = y * localW;
                for (int x = 0; x < localW; x++) {
                    float i0 = boxMask[Math.max(0, x - 1) + r] * k0;
                    float i1 = boxMask[x + r] * k1 + i0;
                    blurH[x + r] = boxMask[Math.min(localW - 1, x + 1) + r] * k2 + i1;
                }
            }
            for (int y = 0; y < localH; y++) {
                int up = Math.max(0, y - 1) * localW;
                int mid = y * localW;
                int down = Math.min(localH - 1, y + 1) * localW;
                for (int x = 0; x < localW; x++) {
                    float vBlur = (blurH[down + x] * k2) + ((blurH[mid + x] * k1) + (blurH[up + x] * k0));
                    // Fully inside the box vBlur is 1 and the scale equals gain, for example 0.88,
                    // a 12% darkening. Outside the falloff vBlur is 0 and pixels are unchanged. On
                    // a box edge vBlur is 0.75, and at a corner 0.5625.
                    float scale = 1.0f - (1.0f - gain) * vBlur;
                    int idx = HashUtil.offset(y0, y, width, x0) + x;
                    lum[idx] = RangesKt.coerceIn(lum[idx] * scale, 0.0f, 1.0f);
                    int c = px[idx];
                    int r = RangesKt.coerceIn(MathKt.roundToInt(((c >>> 16) & 255) * scale), 0, 255);
                    int g = RangesKt.coerceIn(MathKt.roundToInt(((c >>> 8) & 255) * scale), 0, 255);
                    int b = RangesKt.coerceIn(MathKt.roundToInt((c & 255) * scale), 0, 255);
                    // Alpha is always written as opaque, whatever the input alpha was.
                    px[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
    }

    /**
     * For example, a 512 MB max heap with 200 MB total and 50 MB free leaves 362 MB.
     */
    public static long availableMemory() {
        Runtime rt = Runtime.getRuntime();
        return RangesKt.coerceAtLeast(rt.maxMemory() - RangesKt.coerceAtLeast(rt.totalMemory() - rt.freeMemory(), 0L), 0L);
    }

    public static void cacheAndPrefetch(String key, BitmapRenderer renderer) {
        Ref.LongRef ref = new Ref.LongRef();
        synchronized (cacheLock) {
            rendererCache.put(key, renderer);
            // The generation is read under the same lock as the put, so the prefetch task gets the
            // generation that matches this insert.
            ref.element = generation;
        }
        // 检查是否启用预取
        if (!prefetchEnabled) return;
        // 可用内存不足 96MB 时不预取
        if (availableMemory() < 100663296L) return;
        // Incrementing first and then checking caps concurrent prefetches at 3. Going over the cap
        // undoes the increment.
        if (activePrefetches.incrementAndGet() > 3) {
            activePrefetches.decrementAndGet();
            return;
        }
        // A rejected submit releases its slot here. A submitted task keeps the slot, so the task
        // has to release it when it finishes.
        try { prefetchExecutor.execute(new TaskRunnable(renderer, key, ref)); }
        catch (Throwable e) { activePrefetches.decrementAndGet(); }
    }

    public static FontCatalog loadFontCatalog() {
        Context context = appContext;
        Typeface typeface = null;
        if (context == null) {
            return null;
        }
        HashMap registry = FontRegistry.cache;
        Map map = FontLoader.loadMappings(context);
        // An empty result keeps the previous mappings.
        if (!map.isEmpty()) {
            fontMappings = map;
        }
        FontLoader.prepare(context);
        LinkedHashMap map1 = new LinkedHashMap<>();
        for (Triple entry : (List<Triple>) CollectionsKt.listOf(new Triple[]{
                new Triple("\u5b8b\u4f53", "open_serif_sc_regular.ttf", FontFamilyKind.SONGTI_SERIF),
                new Triple("\u5b8b\u4f53\u7c97", "open_serif_sc_bold.ttf", FontFamilyKind.SONGTI_SERIF),
                new Triple("\u6977\u4f53", "open_kaiti_sc.ttf", FontFamilyKind.KAITI),
                new Triple("\u4eff\u5b8b", "open_fangsong_sc.ttf", FontFamilyKind.FANGSONG),
                new Triple("\u9ed1\u4f53", "open_sans_sc_regular.ttf", FontFamilyKind.YAHEI_SANS),
                new Triple("\u9ed1\u4f53\u7c97", "open_sans_sc_bold.ttf", FontFamilyKind.HEITI_HEAVY),
                new Triple("\u7ec6\u9ed1", "open_sans_sc_light.ttf", FontFamilyKind.SANS_LIGHT),
                new Triple("\u897f\u6587\u886c\u7ebf", "open_serif_latin.ttf", null),
                new Triple("\u897f\u6587\u65e0\u886c\u7ebf", "open_sans_latin.ttf", null)})) {
            String name = (String) entry.getFirst();
            String file = (String) entry.getSecond();
            // A font enters the catalog only if it loaded and has a registered typeface. List
            // order is kept.
            if (FontLoader.loadAssetFont(context, file, (FontFamilyKind) entry.getThird())) {
                synchronized (FontRegistry.cache) {
                    Typeface typeface1 = (Typeface) FontRegistry.typefaces.get(file);
                    if (typeface1 != null) {
                        map1.put(name, typeface1);
                    }
                }
            }
        }
        synchronized (FontRegistry.cache) {
            for (Map.Entry entry : (Set<Map.Entry>) FontRegistry.typefaces.entrySet()) {
                String key = (String) entry.getKey();
                Typeface value = (Typeface) entry.getValue();
                // User fonts match the prefix case-insensitively and get a prefixed display name.
                if (StringsKt.startsWith(key, "user_", true) && value != null) {
                    map1.put("\u81ea\u5bfc:" + key, value);
                }
            }
            HashMap typefaces = FontRegistry.typefaces;
            Typeface typeface1 = (Typeface) typefaces.get("__asset_open_pinyin_subset__");
            // The pinyin font is loaded once and cached in the registry. If loading fails, its
            // entry is simply left out.
            if (typeface1 == null) {
                try {
                    Typeface typeface2 = Typeface.createFromAsset(context.getAssets(), "fonts/open_pinyin_subset.ttf");
                    if (typeface2 != null) {
                        typefaces.put("__asset_open_pinyin_subset__", typeface2);
                        typeface = typeface2;
                    }
                } catch (Exception e) {}
                typeface1 = typeface;
            }
            if (typeface1 != null) {
                map1.put("\u5185\u7f6e\u62fc\u97f3", typeface1);
            }
        }
        // The system sans-serif typeface stands in when the bundled sans font is missing.
        if (!map1.containsKey("\u9ed1\u4f53")) {
            Typeface typeface1 = Typeface.SANS_SERIF;
            if (typeface1 != null) {
                map1.put("\u9ed1\u4f53", typeface1);
            }
        }
        FontCatalog catalog;
        synchronized (fontLock) {
            catalog = fontCatalog;
            // 字体集合变化时重建目录并释放旧目录
            if (catalog == null || !fontNames.equals(map1.keySet())) {
                // Only the set of names is compared. Changed typefaces under the same names keep
                // the old catalog. The old catalog is released only after the new one is
                // published.
                FontCatalog created = fontCatalog = new FontCatalog(map1);
                fontNames = new LinkedHashSet<>(map1.keySet());
                if (catalog != null) {
                    catalog.release();
                }
                return created;
            }
        }
        return catalog;
    }

    public static void clearCaches(boolean clearPages) {
        trimCaches();
        if (clearPages) {
            synchronized (cacheLock) {
                pageCache.clear();
            }
        }
        HawkeyeNativeAi.INSTANCE.clearCaches();
    }

    public static void trimCaches() {
        synchronized (cacheLock) {
            rendererCache.clear();
            // 页面缓存只保留最近使用的 4 项
            while (true) {
                LruMap pages = pageCache;
                // Keys are removed from the front of the key order until 4 remain.
                if (pages.size() > 4) {
                    Set set = pages.keySet();
                    String key = (String) CollectionsKt.firstOrNull(set);
                    if (key != null) {
                        pages.remove(key);
                        continue;
                    }
                }
                lastRenderedPage = null;
                break;
            }
        }
        // The listener runs outside cacheLock, so a callback that takes the lock cannot block.
        CacheListener listener = cacheListener;
        if (listener != null) {
            listener.onCachesTrimmed();
        }
    }

    public static void clearPageCacheDir() {
        File file = getPageCacheDir();
        if (file == null) {
            return;
        }
        try {
            // Only direct children are deleted. A failed delete does not stop the rest.
            File[] files = file.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    try {
                        file1.delete();
                    } catch (Throwable e) {}
                }
            }
        } catch (Throwable e) {}
    }

    public static Packed1BitPage decodeInParallel(BitmapRenderer renderer, int w, int h, boolean invert, int threshold, Function0 task, Function1 progress) {
        try {
            task.invoke();
            byte[] bytes = (byte[]) renderer.pipeline.getValue();
            // r is bytes per packed row. For example, w = 100 gives 13.
            int r = (w + 7) / 8;
            // Rows are split into at most 8 bands of ceil(h / 8) rows. For example, h = 10 gives
            // bands of 2 rows and only 5 bands.
            int rPP = (h + 7) / 8;
            ArrayList arrayList = new ArrayList(8);
            for (int idx = 0; idx < 8; idx++) {
                int rs = idx * rPP;
                int re = Math.min(h, rs + rPP);
                // Once the start passes h the later bands would be empty too, so the loop stops.
                if (rs >= re) {
                    break;
                }
                arrayList.add(new MaskRowsTask(task, r, re - rs, renderer, w, rs, h, invert, threshold));
            }
            ArrayList result1 = new ArrayList(h);
            ArrayList result;
            // 已在渲染线程中时直接在当前线程执行，避免占用线程池
            if (Thread.currentThread() instanceof RenderThread) {
                ArrayList arrayList2 = new ArrayList(arrayList.size());
                for (Iterator c0 = arrayList.iterator(); c0.hasNext(); ) {
                    Callable c = (Callable) c0.next();
                    arrayList2.add((TimedList) c.call());
                }
                result = arrayList2;
            } else {
                // 在解码线程池中并行执行，失败时改在当前线程逐个执行
                try {
                    // invokeAll returns futures in task order, so the bands join top to bottom.
                    List futures = decodeExecutor.invokeAll(arrayList);
                    ArrayList causePDes = new ArrayList(futures.size());
                    for (Iterator i$ = futures.iterator(); i$.hasNext(); ) {
                        Future future = (Future) i$.next();
                        causePDes.add((TimedList) future.get());
                    }
                    result = causePDes;
                } catch (Throwable th) {
                    // A cancelled task rethrows here rather than repeating all bands on this
                    // thread. Any other failure reruns every band serially and drops partial
                    // results.
                    task.invoke();
                    {
                        ArrayList arrayList4 = new ArrayList(arrayList.size());
                        for (Iterator it = arrayList.iterator(); it.hasNext(); ) {
                            Callable c2 = (Callable) it.next();
                            arrayList4.add((TimedList) c2.call());
                        }
                        result = arrayList4;
                    }
                }
            }
            long iTotal = 0;
            for (int i3 = 0; i3 < result.size(); i3++) {
                TimedList chunk = (TimedList) result.get(i3);
                result1.addAll(chunk.items);
                iTotal += chunk.timestamp;
                if (progress != null) {
                    // Progress is reported per band as the bands are joined, and reaches 100 on
                    // the last band.
                    int percent = ((i3 + 1) * 100) / Math.max(1, result.size());
                    progress.invoke(percent);
                }
            }
            // The long product keeps w * h from overflowing int. The floor of 1 covers an empty
            // page. For example, a total of 500 over 100 by 10 pixels gives 0.5.
            float avgDepth = (float) iTotal / RangesKt.coerceAtLeast((long) w * (long) h, 1L);
            return new Packed1BitPage(w, h, r, result1, avgDepth);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
