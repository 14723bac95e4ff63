package app.imaging;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import kotlin.jvm.internal.Ref;
import ocr.OcrKeys;
import app.convert.ScanFilterMode;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.math.MathKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.TextStreamsKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import android.os.Build;
import app.compare.SortComparator;
import app.convert.RenderingEnvironment;
import kotlin.text.MatchResult;
import app.util.HashUtil;
import app.runtime.EngineEnvironment;
import java.util.List;
import kotlin.text.StringsKt;
import kotlin.text.Regex;
import kotlin.jvm.functions.Function0;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import kotlin.ranges.RangesKt;
import android.graphics.Typeface;
import app.activation.TaskRunnable;
import app.convert.DocumentConverter;
import app.convert.FontFamily;
import app.convert.Packed1BitPage;
import kotlin.jvm.functions.Function1;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import kotlin.Triple;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.ranges.IntProgression;
import kotlin.collections.ArraysKt;

/**
 * Static holder for model loading, the page cache and pixel lookup tables. All state is shared
 * across threads through volatile fields and the lock objects below.
 */
public final class DocumentEnhancer {

    /**
     * volatile makes a handle written by one thread visible to readers on other threads.
     */
    public static volatile TextBitmapRenderer fontCatalog;

    public static volatile Object fontNames = Collections.emptySet();
    /**
     * Fallback font files still missing (file name to FontFamily), left here for MainActivity to
     * hand to the font download task; emptied when taken.
     */
    public static volatile Object sentinel = MapsKt.emptyMap();

    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();
    public static final DocumentEnhancer DEFAULT = INSTANCE;

    public static final Object cacheLock = new Object();
    public static final Object cacheLock2 = new Object();
    public static final Object pipelineGate = new Object();
    public static final Object fontLock = new Object();
    public static volatile boolean cacheEnabled = true;
    public static volatile boolean prefetchEnabled = true;
    public static volatile boolean modelsLoaded;
    public static volatile Context appContext;
    public static volatile OcrReconstructor loader;
    /**
     * volatile makes each single read and write of this long atomic and visible across threads.
     */
    public static volatile long counter;
    public static volatile boolean lowMemory;

    public static final ExecutorService decodeExecutor =
            Executors.newFixedThreadPool(4, new WorkerThreadFactory(1));
    public static final ExecutorService singleExecutor =
            Executors.newSingleThreadExecutor(new WorkerThreadFactory(2));

    /**
     * Runs the parallel detection load in ensureModels.
     */
    public static final ExecutorService workerPool =
            Executors.newFixedThreadPool(2, new WorkerThreadFactory(3));
    // The pieces of this class named the same pools and caches differently; the other names stay
    // and refer to the same objects.
    public static final ExecutorService pipelineExecutor =
            decodeExecutor;
    public static final ExecutorService inferenceExecutor =
            singleExecutor;
    public static final ExecutorService modelLoadExecutor =
            workerPool;
    public static final ExecutorService prefetchExecutor = singleExecutor;

    public static final BoundedCache lruCache = new BoundedCache(4, 0.75f, true, 1);
    public static final BoundedCache largeCache = new BoundedCache(32, 0.75f, true, 0);
    public static final BoundedCache LRU_CACHE = lruCache;
    public static final BoundedCache CACHE = largeCache;
    public static final BoundedCache rendererCache = lruCache;
    public static final BoundedCache pageCache = largeCache;

    public static final AtomicInteger activePrefetches = new AtomicInteger(0);

    public static volatile RasterPlan activeRequest;
    public static final Object deblurLock = new Object();

    public static final String[] documentTypes = {
            "CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"
    };

    /**
     * Indexed only by gray values 0 to 249; 250 and above bypass it and become 255, so it must
     * hold at least 250 entries. Each entry is narrowed to a byte, so only its low 8 bits reach
     * the output.
     */
    public static final int[] gammaTable = new int[256];
    static {
        // Exponent 1.22 darkens midtones while keeping both ends fixed: 0 stays 0, 255 stays 255,
        // and 128 becomes about 110.
        for (int i = 0; i < 256; i++) {
            double v = Math.pow(i / 255.0, 1.22);
            gammaTable[i] = Math.max(0, Math.min(255, MathKt.roundToInt(v * 255.0)));
        }
    }

    // Ordered-dither thresholds, indexed by [row & 7][column & 7].
    public static final int[][] ditherMatrix = new int[8][8];
    static {
        int[][] o8 = {
            {48,16,32,52,50,18,34,54},{44,0,4,20,46,2,6,22},
            {28,12,8,36,30,14,10,38},{60,40,24,56,62,42,26,58},
            {51,19,35,55,49,17,33,53},{47,3,7,23,45,1,5,21},
            {31,15,11,39,29,13,9,37},{63,43,27,59,61,41,25,57}
        };
        // Maps each rank 0..63 of o8 to a threshold centred in its 1/64 band, then clamps it to
        // 53..248. For example, rank 32 gives ceil(32.5 * 3.984) = 130, rank 0 gives 2 (raised to
        // 53), and rank 63 gives 254 (lowered to 248).
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                ditherMatrix[y][x] = Math.max(53, Math.min(248,
                        (int)Math.ceil((o8[y][x] + 0.5) * (255.0 / 64.0))));
    }
    public static final int[][] DITHER_THRESHOLDS = ditherMatrix;

    public static final Object detLock = new Object();
    public static final Object bufferLock = new Object();

    // Fields the pieces declared and nothing reads.
    public static volatile Object defaultStateA = MapsKt.emptyMap();
    public static volatile Object defaultStateB = SetsKt.emptySet();
    public static volatile Object defaultState = MapsKt.emptyMap();
    public static volatile Object lazyValue = MapsKt.emptyMap();
    public static volatile Object cachedValue = MapsKt.emptyMap();
    public static volatile Object cachedResult = SetsKt.emptySet();
    public static volatile Object sharedValue = MapsKt.emptyMap();
    public static volatile Object primaryValue = MapsKt.emptyMap();
    public static volatile Object secondaryValue = SetsKt.emptySet();
    public static final Object cacheLock3 = new Object();
    public static final Object stateLock = new Object();
    public static final Object workLock = new Object();
    public static final Object firstLock = new Object();
    public static final Object secondLock = new Object();
    public static final Object thirdLock = new Object();
    public static final Object fourthLock = new Object();
    public static final Object LOCK = new Object();
    public static final Object STATE_LOCK = new Object();
    public static final Object primaryLock = new Object();
    public static final Object secondaryLock = new Object();
    public static final Object lock = new Object();
    public static final Object SENTINEL = new Object();
    public static final String[] DOCUMENT_TYPES = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};
    public static final String[] TYPES = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};
    public static final String[] DOCUMENT_CLASSES = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};
    public static final String[] documentClassLabels = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};

    /**
     * Double-checked on the volatile modelsLoaded. Without a context it returns false and caches
     * nothing, so a later call retries. On any failure modelsLoaded stays false. A retry skips
     * models that isModelLoaded already reports and builds loader only if it is still null.
     */
    public static boolean loadPipelineModels() {
        if (modelsLoaded) return true;
        Context ctx = appContext;
        if (ctx == null) return false;
        synchronized (cacheLock) {
            if (modelsLoaded) return true;
            try {
                // init runs on every attempt that reaches this point, before any model is loaded.
                HawkeyeNativeAi.INSTANCE.init(ctx.getCacheDir().getAbsolutePath());
                AssetManager am = ctx.getAssets();
                Pair[] modelLoads = {
                        new Pair(Integer.valueOf(0), "models/doc_quad_net.onnx"),
                        new Pair(Integer.valueOf(1), "models/doc_osd_scene.onnx"),
                        new Pair(Integer.valueOf(2), "models/doc_illumination_unet.onnx")
                };
                for (Object entry : CollectionsKt.listOf(modelLoads)) {
                    Pair tuple = (Pair) entry;
                    int id = ((Number) tuple.getFirst()).intValue();
                    String assetPath = (String) tuple.getSecond();
                    if (HawkeyeNativeAi.INSTANCE.isModelLoaded(id)) continue;
                    byte[] data;
                    try (InputStream is = am.open(assetPath)) {
                        data = ByteStreamsKt.readBytes(is);
                    }
                    HawkeyeNativeAi.INSTANCE.loadModel(id, data);
                }
                if (loader == null) {
                    ArrayList vocab;
                    try (InputStream is = am.open("models/ocr_keys_v1.txt")) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8),
                                8192)) {
                            String text = TextStreamsKt.readText(br);
                            vocab = OcrKeys.splitToList(text);
                        }
                    }
                    loader = new OcrReconstructor(vocab);
                }
                modelsLoaded = true;
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Each model loader has its own lock, so detection, recognition and deblur can load
     * concurrently. loadModel's result is returned as is, and any exception yields false.
     */
    public static boolean loadDetModel() {
        if (HawkeyeNativeAi.INSTANCE.isModelLoaded(4)) return true;
        Context ctx = appContext;
        if (ctx == null) return false;
        synchronized (detLock) {
            if (HawkeyeNativeAi.INSTANCE.isModelLoaded(4)) return true;
            try {
                byte[] data;
                try (InputStream is = ctx.getAssets().open("models/doc_ocr_det.onnx")) {
                    data = ByteStreamsKt.readBytes(is);
                }
                return HawkeyeNativeAi.INSTANCE.loadModel(4, data);
            } catch (Throwable t) {
                return false;
            }
        }
    }

    public static boolean loadRecModel() {
        if (HawkeyeNativeAi.INSTANCE.isModelLoaded(5)) return true;
        Context ctx = appContext;
        if (ctx == null) return false;
        synchronized (bufferLock) {
            if (HawkeyeNativeAi.INSTANCE.isModelLoaded(5)) return true;
            try {
                byte[] data;
                try (InputStream is = ctx.getAssets().open("models/doc_ocr_rec.onnx")) {
                    data = ByteStreamsKt.readBytes(is);
                }
                return HawkeyeNativeAi.INSTANCE.loadModel(5, data);
            } catch (Throwable t) {
                return false;
            }
        }
    }

    public static boolean loadDeblurModel() {
        if (HawkeyeNativeAi.INSTANCE.isModelLoaded(3)) return true;
        Context ctx = appContext;
        if (ctx == null) return false;
        synchronized (deblurLock) {
            if (HawkeyeNativeAi.INSTANCE.isModelLoaded(3)) return true;
            try {
                byte[] data;
                try (InputStream is = ctx.getAssets().open("models/doc_deblur_sr_x2.onnx")) {
                    data = ByteStreamsKt.readBytes(is);
                }
                return HawkeyeNativeAi.INSTANCE.loadModel(3, data);
            } catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Recognition is always required; detection only when isFullEnhance is set. Returns true only
     * if every required model ended up loaded.
     */
    public static boolean ensureModels(boolean isFullEnhance) {
        boolean detNeeded = isFullEnhance;
        boolean detLoaded = detNeeded && HawkeyeNativeAi.INSTANCE.isModelLoaded(4);
        boolean recLoaded = HawkeyeNativeAi.INSTANCE.isModelLoaded(5);
        boolean detDone = !detNeeded || detLoaded;
        boolean recDone = recLoaded;
        if (detDone && recDone) return true;

        // Load both OCR models in parallel when neither is ready yet
        if (detNeeded && !detDone && !recDone) {
            // Detection loads on workerPool while recognition loads on this thread.
            Future<Boolean> detF = workerPool.submit(() -> loadDetModel());
            boolean recOk = loadRecModel();
            boolean detOk;
            try {
                detOk = detF.get();
            } catch (Throwable t) {
                // If the future fails or is interrupted, detection is retried here. loadDetModel
                // rechecks under detLock, so a load the worker already finished is not repeated.
                detOk = loadDetModel();
            }
            return detOk && recOk;
        }

        boolean detOk2;
        if (!detNeeded) {
            detOk2 = true;
        } else {
            detOk2 = loadDetModel();
        }
        boolean recOk2 = loadRecModel();
        return detOk2 && recOk2;
    }

    /**
     * Lookup goes through three tiers: lruCache holds decoded pages, largeCache holds compressed
     * entries, then the disk file. The key includes the filter mode, so one page under two filters
     * occupies two entries, and mode must not be null. Decoding runs outside cacheLock2 so other
     * lookups are not blocked.
     */
    public static BitmapRenderer getCachedPage(String cacheKey, ScanFilterMode mode) {
        if (cacheKey == null || cacheKey.length() == 0) return null;
        String lruKey = cacheKey + "|" + mode.name();
        Object compressed;
        synchronized (cacheLock2) {
            BitmapRenderer hot = (BitmapRenderer) lruCache.get(lruKey);
            if (hot != null) return hot;
            compressed = largeCache.get(lruKey);
        }
        if (compressed != null) {
            BitmapRenderer decoded = decodeEntry((EncodedPage) compressed);
            if (decoded != null) {
                synchronized (cacheLock2) {
                    lruCache.put(lruKey, decoded);
                }
                return decoded;
            }
        }
        EncodedPage disk = readFromDiskCache(lruKey);
        if (disk == null) return null;
        BitmapRenderer decoded;
        synchronized (cacheLock2) {
            // The disk entry is promoted to largeCache even if decoding it then fails.
            largeCache.put(lruKey, disk);
        }
        decoded = decodeEntry(disk);
        if (decoded != null) {
            synchronized (cacheLock2) {
                lruCache.put(lruKey, decoded);
            }
            return decoded;
        }
        return null;
    }

    private static EncodedPage readFromDiskCache(String lruKey) {
        File file = getPageCacheFile(lruKey);
        // Files shorter than 64 bytes are rejected before opening, since they cannot hold a header
        // plus a JPEG of at least 64 bytes.
        if (file == null || !file.isFile() || file.length() < 64) return null;
        try {
            // Fields must be read in exactly the order the writer emits them. Any change to the
            // layout must be made on both sides together.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 32768))) {
                // File header magic
                if (in.readInt() != 0x48414936) return null;
                String storedKey = in.readUTF();
                // File names are a truncated hash, so the stored key is compared to catch a
                // collision. A mismatch returns null but leaves the file in place.
                if (!Objects.equals(storedKey, lruKey)) return null;
                String filterName = in.readUTF();
                ScanFilterMode diskMode;
                try {
                    diskMode = ScanFilterMode.valueOf(filterName);
                } catch (Throwable t) {
                    return null;
                }
                int diskWidth = in.readInt();
                int diskHeight = in.readInt();
                float diskDeskew = in.readFloat();
                String diagHint = in.readUTF();
                int diagCap = in.readInt();
                boolean diagInverted = in.readBoolean();
                String diagReason = in.readUTF();
                boolean diagOcclusion = in.readBoolean();
                int diagTypeIdx = in.readInt();
                float diagConf = in.readFloat();
                int diagLineCount = in.readInt();
                float diagMeanHeight = in.readFloat();
                float diagSpaceRatio = in.readFloat();
                float diagSlope = in.readFloat();
                boolean diagLooksEnScanned = in.readBoolean();
                int diagSlopeDir = in.readInt();
                String diagLabel = in.readUTF();
                long diagInkSignal = in.readLong();
                int diagWidth = diskWidth;
                int diagHeight = diskHeight;
                // Fields not stored on disk are filled with an empty list and an empty string. Width
                // and height come from the page header.
                PageDiagnosis diag = new PageDiagnosis(
                        diagHint, diagCap, diagInverted, diagReason, diagOcclusion,
                        diagTypeIdx, diagConf, diagLineCount, diagMeanHeight,
                        diagSpaceRatio, diagSlope, diagLooksEnScanned, diagSlopeDir,
                        diagLabel, diagInkSignal, CollectionsKt.emptyList(), "");
                int jpegLen = in.readInt();
                // The JPEG must be 64 bytes up to 32 MiB. The mask is either 0 (absent) or 1 byte
                // up to 8 MiB. Out-of-range lengths return null before anything is allocated.
                if (jpegLen < 64 || jpegLen >= 0x2000001) return null;
                byte[] jpeg = new byte[jpegLen];
                in.readFully(jpeg);
                int maskLen = in.readInt();
                byte[] mask = null;
                if (maskLen != 0) {
                    if (maskLen < 1 || maskLen >= 8388609) return null;
                    mask = new byte[maskLen];
                    in.readFully(mask);
                }
                // Touching the timestamp marks the file as recently used.
                file.setLastModified(System.currentTimeMillis());
                return new EncodedPage(storedKey, diskMode, diagWidth, diagHeight, diag, diskDeskew, jpeg, mask);
            }
        } catch (Throwable ioe) {
            try {
                // Any read failure, including a truncated file, deletes the file so the next
                // lookup misses instead of failing again.
                file.delete();
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    /**
     * Any failure other than OutOfMemoryError clears cacheEnabled, so every later call returns
     * null at once. An OOM only skips this page.
     */
    public static EncodedPage encodeJpegPage(BitmapRenderer src) {
        if (!cacheEnabled) return null;
        try {
            Bitmap bmp = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888);
            if (bmp == null) {
                cacheEnabled = false;
                return null;
            }
            boolean compressed = false;
            // Initial capacity is one byte per eight pixels, at least 64 KiB. A 2000x3000 page
            // starts at 750,000 bytes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(
                    Math.max(65536, src.width * src.height / 8));
            try {
                bmp.setPixels(src.pixels, 0, src.width, 0, 0, src.width, src.height);
                compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            } finally {
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            byte[] jpeg = bos.toByteArray();
            if (!compressed || jpeg.length < 64) {
                cacheEnabled = false;
                return null;
            }
            // src.data is stored alongside the JPEG after passing through deflate.
            byte[] mask = deflate(src.data);
            return new EncodedPage(src.cacheKey, src.mode, src.width, src.height,
                    src.diagnosis, src.margin, jpeg, mask);
        } catch (OutOfMemoryError oom) {
            return null;
        } catch (Throwable t) {
            cacheEnabled = false;
            return null;
        }
    }

    /**
     * Returns null when there is no context or the directory could not be created. The mkdirs
     * result is ignored; isDirectory decides.
     */
    public static File getPageCacheDir() {
        Context ctx = appContext;
        if (ctx == null) return null;
        File dir = new File(ctx.getCacheDir(), "hawkeye_ai_pages_v2");
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Throwable t) {
                return null;
            }
        }
        return dir.isDirectory() ? dir : null;
    }

    /**
     * The name is the first 20 of the 32 SHA-256 bytes as 40 lowercase hex characters, plus
     * ".hai". Locale.US keeps the digits ASCII. Any failure, including a null key, is rethrown
     * unchecked.
     */
    public static File getPageCacheFile(String cacheKey) {
        try {
            File dir = getPageCacheDir();
            if (dir == null) return null;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(cacheKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(40);
            for (int i = 0; i < 20; i++) {
                sb.append(String.format(Locale.US, "%02x", hash[i] & 0xFF));
            }
            String name = sb.toString();
            return new File(dir, name.concat(".hai"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * With caching enabled, every in-memory page except keepKey is dropped. With caching disabled,
     * entries are removed only until fewer than two remain, non-keepKey entries first.
     * activeRequest is cleared when it belongs to a different page.
     */
    public static void evictCachedPagesExcept(String keepKey) {
        synchronized (cacheLock2) {
            int maxSize = cacheEnabled ? 1 : 2;
            while (lruCache.size() >= maxSize) {
                String toRemove = null;
                for (Object k : lruCache.keySet()) {
                    if (!Objects.equals((String) k, keepKey)) {
                        toRemove = (String) k;
                        break;
                    }
                }
                if (toRemove == null) break;
                lruCache.remove(toRemove);
            }
            if (activeRequest != null) {
                RasterPlan req = activeRequest;
                String reqKey = req != null ? req.cacheKey : null;
                if (!Objects.equals(reqKey, keepKey)) {
                    activeRequest = null;
                }
            }
        }
    }

    /**
     * Adds one kernel row to the running r, g and b sums. The four pixels at s[i1+idx]..s[i4+idx]
     * are weighted horizontally by w1, u, v and w2, and the whole row by w0. Alpha (bits 24-31) is
     * ignored.
     */
    public static final void accumulateBicubicRow(int[] s, int i1, int i2, int i3, int i4,
            Ref.FloatRef rR, float w1, float u, float v, float w2,
            Ref.FloatRef gR, Ref.FloatRef bR, int idx, float w0) {
        int p1 = s[i1 + idx], p2 = s[i2 + idx], p3 = s[i3 + idx], p4 = s[i4 + idx];
        rR.element += w0 * (w1 * ((p1 >>> 16) & 0xFF) + u * ((p2 >>> 16) & 0xFF)
                + v * ((p3 >>> 16) & 0xFF) + w2 * ((p4 >>> 16) & 0xFF));
        gR.element += w0 * (w1 * ((p1 >>> 8) & 0xFF) + u * ((p2 >>> 8) & 0xFF)
                + v * ((p3 >>> 8) & 0xFF) + w2 * ((p4 >>> 8) & 0xFF));
        bR.element += w0 * (w1 * (p1 & 0xFF) + u * (p2 & 0xFF)
                + v * (p3 & 0xFF) + w2 * (p4 & 0xFF));
    }

    /**
     * Keys cubic kernel with a = -0.75. The weight is 1 at 0, 0 at every other integer, and 0 for
     * |x| >= 2. For a sample half a pixel off, the four weights are -0.09375, 0.59375, 0.59375 and
     * -0.09375, which sum to 1. Because of the negative lobes, accumulated sums can fall outside
     * 0..255.
     */
    public static final float cubicWeight(float x) {
        float a = Math.abs(x);
        if (a <= 1f) return (1.25f * a - 2.25f) * a * a + 1f;
        if (a < 2f) return (((-0.75f * a + 3.75f) * a) - 6f) * a + 3f;
        return 0f;
    }

    // ── Main entry point ──────────────────────────────────────────────────────

    public static BitmapRenderer processBitmap(Bitmap source,
                                               ScanFilterMode mode,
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
                if (mode != ScanFilterMode.CLEAN_WATERMARK
                        || !cachedRenderer.diagnosis.watermarkRemoved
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
                    if (mode != ScanFilterMode.CLEAN_WATERMARK
                            || !cachedRenderer2.diagnosis.watermarkRemoved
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
            boolean preserveOriginalTint = mode == ScanFilterMode.CLEAN_WATERMARK;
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
                    loadFontCatalog(),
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
                                                           ScanFilterMode mode,
                                                           String cacheKey,
                                                           Boolean enhance,
                                                           Function0 cancelTask,
                                                           int defaultsMask) throws CloneNotSupportedException {
        return processBitmap(source, mode, cacheKey, /*recycleSource*/ false,
                (defaultsMask & 0x10) != 0 ? null : enhance, cancelTask);
    }

    /**
     * The AI page pipeline behind processBitmap. px holds w x h ARGB pixels (it may be changed);
     * mode selects the work through ModeSwitchMap: case 1 (SMART_OPTIMIZE) flattens the
     * illumination to white paper and deepens the text, case 2 (CLEAN_WATERMARK) removes a light
     * overlay and keeps the page's own tint; both first turn the page upright and crop it.
     *
     * <ol>
     * <li>Orientation and document type (analyzeOrientation), then the rotation.</li>
     * <li>Perspective crop (detectAndRectify; needs model 0).</li>
     * <li>CLEAN_WATERMARK: cleanWatermarks, whose transparency mask becomes the result's data when
     * something was removed; its gray boxes are kept visible by applyShadowCorrection.</li>
     * <li>Illumination: enhancePage (model 2), then the paper level estimated from a closed,
     * blurred luminance map divides out shadows, and enhance() lifts deep shadow and deepens ink
     * (with enhance set; SMART_OPTIMIZE only).</li>
     * <li>Blur check (measureEdgeSharpness); a soft page goes through deblurUpscale2x when model 3 is
     * there.</li>
     * <li>Text: with enableCV5 and the OCR models, the reconstructor redraws recognised lines.</li>
     * </ol>
     * The steps before the mode-specific work are kept in activeRequest, so running the same label
     * again starts from the upright, cropped page. Timings are kept as "step=N.Nms" entries.
     */
    public final BitmapRenderer runPipeline(int[] px, int w, int h, ScanFilterMode mode, String label,
            TextBitmapRenderer fonts, float durationSec, boolean enableCV5, boolean enhance, Boolean enhanceArg,
            Function0 cancel) throws CloneNotSupportedException {
        long start = System.nanoTime();
        long[] lap = {start};
        StringBuilder timing = new StringBuilder();
        int modeCase = ModeSwitchMap.$SwitchMap$app$convert$ScanFilterMode[mode.ordinal()];
        OsdSceneResult osd;
        int rotation;
        boolean cropped;
        RasterPlan previous = activeRequest;
        if (previous != null && label.equals(previous.cacheKey) && previous.plan != null) {
            px = previous.baseColorArgb.clone();
            w = previous.baseWidth;
            h = previous.baseHeight;
            osd = previous.plan;
            rotation = isValidRotation(osd.chosenCw);
            cropped = previous.flagged;
            lapTime(timing, "reuse", lap);
        } else {
            osd = analyzeOrientation(px, w, h, true);
            lapTime(timing, "osd", lap);
            checkCancel(cancel);
            rotation = isValidRotation(osd.chosenCw);
            if (rotation != 0) {
                Triple turned = rotate(px, w, h, rotation);
                px = (int[]) turned.getFirst();
                w = ((Number) turned.getSecond()).intValue();
                h = ((Number) turned.getThird()).intValue();
            }
            Triple rectified = detectAndRectify(w, h, px);
            cropped = rectified != null;
            if (cropped) {
                px = (int[]) rectified.getFirst();
                w = ((Number) rectified.getSecond()).intValue();
                h = ((Number) rectified.getThird()).intValue();
            }
            lapTime(timing, "geometry", lap);
        }
        checkCancel(cancel);
        float[] baseGray = luminance(px, w, h);
        activeRequest = new RasterPlan(label, mode, 1f, w, h, w, h, cropped, osd, null, true, false, baseGray,
                px.clone(), new float[0], new byte[0], timing.toString());

        byte[] wmMask = null;
        WatermarkStats wm = new WatermarkStats(false, 0, 0f, 0, Collections.emptyList());
        if (modeCase == 2) {
            wmMask = new byte[w * h];
            wm = HawkeyeNativeAi.INSTANCE.cleanWatermarks(px, w, h, wmMask);
            lapTime(timing, "watermark", lap);
            checkCancel(cancel);
        }

        Triple lit = enhancePage(px, w, h, osd.sceneName, osd.blurScore, false);
        px = (int[]) lit.getFirst();
        float[] textProb = (float[]) lit.getSecond();
        float[] bgProb = (float[]) lit.getThird();
        float[] lum = luminance(px, w, h);
        if (modeCase != 2 && enhance) {
            flattenIllumination(px, lum, w, h, textProb, bgProb);
        }
        if (!wm.grayBoxes.isEmpty()) {
            applyShadowCorrection(lum, px, w, h, w, h, wm.grayBoxes);
        }
        lapTime(timing, "illumination", lap);
        checkCancel(cancel);

        boolean usedSr = false;
        Pair sharpness = measureEdgeSharpness(lum, w, h);
        float median = ((Number) sharpness.getFirst()).floatValue();
        if (median > 0f && median < 0.45f && Math.max(w, h) <= 1400 && loadDeblurModel()) {
            float[] up = HawkeyeNativeAi.INSTANCE.deblurUpscale2x(lum, w, h);
            if (up != null && up.length == 4 * w * h) {
                float[] back = new float[w * h];
                int stride = 16;
                CubicKernel.parallelFor((h + stride - 1) / stride,
                        new ResampleBandTask(stride, h, 2 * w, 2 * h, 1, up, w, h, back, 0));
                applyLuminance(px, lum, back);
                lum = back;
                usedSr = true;
            }
        }
        lapTime(timing, "sharpness", lap);
        checkCancel(cancel);

        int glyphs = 0;
        String dominantFont = "";
        List lineStyles = Collections.emptyList();
        OcrReconstructor ocr = loader;
        if (enableCV5 && ocr != null && ensureModels(true)) {
            try {
                Triple text = ocr.reconstruct(px, lum, w, h, wmMask, fonts, cancel);
                glyphs = ((Number) text.getFirst()).intValue();
                dominantFont = (String) text.getSecond();
                lineStyles = (List) text.getThird();
            } catch (CancellationException e) {
                throw e;
            } catch (Throwable t) {
                if (t.getCause() instanceof CancellationException) {
                    throw (CancellationException) t.getCause();
                }
            }
            lapTime(timing, "text", lap);
        }

        long elapsed = (System.nanoTime() - start) / 1000000L;
        timing.append("total=").append(formatElapsedMs(start, System.nanoTime())).append("ms");
        PageDiagnosis diagnosis = new PageDiagnosis(HawkeyeNativeAi.backendName, rotation, cropped, osd.sceneName,
                wm.watermarkDetected, wm.regime, wm.coveragePct, wm.grayBoxCount, osd.blurScore, osd.shadowScore,
                osd.moireScore, usedSr, glyphs, dominantFont, elapsed, lineStyles, timing.toString());
        byte[] data = modeCase == 2 && wm.watermarkDetected ? wmMask : null;
        return new BitmapRenderer(label, mode, w, h, px, null, diagnosis, cropped ? 0.024f : 0f, data);
    }

    private static void checkCancel(Function0 cancel) {
        if (cancel != null) {
            cancel.invoke();
        }
    }

    private static void lapTime(StringBuilder timing, String step, long[] lap) {
        long now = System.nanoTime();
        timing.append(step).append('=').append(formatDurationMs(lap[0], now)).append("ms ");
        lap[0] = now;
    }

    /** Rec. 601 luma of every pixel, 0..1, computed a band of rows at a time with StatsTask. */
    private static float[] luminance(int[] px, int w, int h) {
        Ref.IntRef width = new Ref.IntRef();
        width.element = w;
        Ref.IntRef height = new Ref.IntRef();
        height.element = h;
        Ref.ObjectRef rgb = new Ref.ObjectRef();
        rgb.element = px;
        Ref.ObjectRef lum = new Ref.ObjectRef();
        lum.element = new float[w * h];
        Ref.ObjectRef sat = new Ref.ObjectRef();
        sat.element = new float[w * h];
        Ref.ObjectRef blend = new Ref.ObjectRef();
        blend.element = new float[w * h];
        float[] hist = new float[4];
        ArrayList tasks = new ArrayList(4);
        int chunk = (h + 3) / 4;
        for (int i = 0; i < 4; i++) {
            int s = i * chunk;
            int e = Math.min(h, s + chunk);
            if (s < e) {
                tasks.add(new StatsTask(s, e, width, rgb, lum, sat, blend, height, hist));
            }
        }
        if (h >= 128 && !(Thread.currentThread() instanceof WorkerThread)) {
            runAllAndWait(INSTANCE, tasks);
        } else {
            for (Object t : tasks) {
                ((StatsTask) t).call();
            }
        }
        return (float[]) lum.element;
    }

    /**
     * Whitens the paper: the paper level is the luminance closed (sliding maximum) over about a
     * fortieth of the page and blurred, on a quarter-size map; every pixel is divided by it, so a
     * shadow or a tinted sheet comes out white while ink keeps its contrast. enhance() then lifts
     * what is left in deep shadow and deepens ink on white, kept away from figures (1 - text - paper
     * probability of the illumination model, zero without it) and from saturated marks (flag bit 1).
     * Near-white results snap to white. lum is updated with px.
     */
    private void flattenIllumination(int[] px, float[] lum, int w, int h, float[] textProb, float[] bgProb)
            throws CloneNotSupportedException {
        int sw = Math.max(8, w / 4);
        int sh = Math.max(8, h / 4);
        float[] small = downscaleLuminance(w, h, sw, sh, px);
        int r = Math.max(3, Math.min(sw, sh) / 40);
        float[] paperSmall = boxBlurTwice(sw, slidingMaxFilter(sw, sh, r, r, small), sh, r);
        float[] paper = resampleFloatPlane(sw, sh, w, h, paperSmall);
        float[] flat = new float[w * h];
        byte[] flags = new byte[w * h];
        for (int i = 0; i < flat.length; i++) {
            float p = Math.max(0.25f, paper[i]);
            flat[i] = Math.min(1f, lum[i] / p);
            int c = px[i];
            int sat = Math.max(c >>> 16 & 0xff, Math.max(c >>> 8 & 0xff, c & 0xff))
                    - Math.min(c >>> 16 & 0xff, Math.min(c >>> 8 & 0xff, c & 0xff));
            if (sat > 56) {
                flags[i] = 1;
            }
        }
        float[] figures = new float[196608];
        for (int i = 0; i < figures.length; i++) {
            figures[i] = Math.max(0f, Math.min(1f, 1f - textProb[i] - bgProb[i]));
            if (textProb[i] == 0f && bgProb[i] == 0f) {
                figures[i] = 0f;
            }
        }
        enhance(flat, w, h, figures, 384, 512, flags, false, Math.max(w, h) / 1000f);
        for (int i = 0; i < flat.length; i++) {
            if (flat[i] >= 0.93f) {
                flat[i] = 1f;
            }
        }
        applyLuminance(px, lum, flat);
        System.arraycopy(flat, 0, lum, 0, flat.length);
    }

    /** Scales each pixel's RGB so its luminance goes from before[i] to after[i] (white stays white). */
    private static void applyLuminance(int[] px, float[] before, float[] after) {
        for (int i = 0; i < px.length; i++) {
            if (after[i] >= 1f) {
                px[i] = 0xffffffff;
                continue;
            }
            float gain = after[i] / Math.max(1f / 255f, before[i]);
            int c = px[i];
            int r = Math.min(255, Math.round((c >>> 16 & 0xff) * gain));
            int g = Math.min(255, Math.round((c >>> 8 & 0xff) * gain));
            int b = Math.min(255, Math.round((c & 0xff) * gain));
            px[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
    }

    /** The float form of the gamma table's curve: v^1.22 on 0..1, so 0 and 1 stay put. */
    public static float toneCurve(float value) {
        return (float) Math.pow(Math.max(0f, Math.min(1f, value)), 1.22);
    }

    /**
     * Gets the models warm once the pipeline models are in: queues the deblur and OCR model loads
     * on the preload pool (preloadModels), so the first page does not wait for them.
     */
    public static void warmUpNativeAi() {
        preloadModels();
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
            counter += 1L;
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
    public static final int isValidRotation(int degrees) {
        // Negative angles wrap first: -90 becomes 270; any other angle such as 45 becomes 0.
        int normalized = (degrees % 360 + 360) % 360;
        return normalized != 90 && normalized != 180 && normalized != 270 ? 0 : normalized;
    }

    /** Mean of the RGB channels of a packed colour, in 0..1. */
    public static float brightnessOf(int color) {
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
    public static final float bilerp(float[] values, int width, int x0, int y0, int x1, int y1,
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
    public static final int findEdgeValue(int maxDistance, int originX, int originY, int width, int height,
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
    public static void pruneOldFiles(long maxAgeMillis) {
        File directory = getPageCacheDir();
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
    public static final void runAllAndWait(DocumentEnhancer engine, ArrayList tasks) {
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
    public static void renderMask(BitmapRenderer renderer, int width, int rows, int top, int pageHeight,
                                      boolean dither, byte[] out, int darkness) {
        // One bit per pixel, rows padded to whole bytes: a width of 203 gives 26 bytes per row.
        int stride = (width + 7) / 8;
        // The band is zeroed first; the byte-wide loop below assigns only non-zero bytes and
        // otherwise relies on this.
        Arrays.fill(out, 0, Math.min(out.length, stride * rows), (byte) 0);
        byte[] plane = (byte[]) renderer.pipeline.getValue();
        float[] bounds = renderer.fitRect(width, Math.max(top + rows, pageHeight));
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
        int planeWidth = renderer.width;
        float scaleX = planeWidth / boundsWidth;
        int planeHeight = renderer.height;
        float scaleY = planeHeight / boundsHeight;
        // Darkness 146 is neutral. The offset is clamped to -65..75 and scaled by 0.75, so
        // darkness 200 gives a bias of 41 and darker output.
        int bias = MathKt.roundToInt(RangesKt.coerceIn(darkness - 146, -65, 75) * 0.75F);
        // The native renderer is tried first; the Java path below runs only when it returns false.
        if (HawkeyeNativeAi.INSTANCE.renderBand1Bit(plane, planeWidth, planeHeight, width, rows, top,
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

    /**
     * Static-only holder. removeWatermarkBand edits the given bitmap in place, one row at a time.
     */
    // Removes a semi-transparent watermark from one horizontal band of the image. wmTransU8 holds the
    // watermark's transparency (255 = untouched) on a padW x padH grid that spans the whole image.
    public static void removeWatermarkBand(Bitmap bandBitmap, int bandTop, int imageHeight, byte[] wmTransU8,
            int padW, int padH, int T, int[] wmArgb, Function0 task) {
        // bandTop is this band's first row in the whole image. T shifts grayCap and the lower
        // bound of the faint-stroke test.
        int width = bandBitmap.getWidth();
        int height = bandBitmap.getHeight();
        // Returns without touching the bitmap if the band or the grid is empty, or if wmTransU8 is
        // shorter than padW * padH.
        if (width > 0 && height > 0 && width > 0 && height > 0 && padW > 0 && padH > 0) {
            int length = wmTransU8.length;
            int maskSize = padW * padH;
            if (length >= maskSize) {
                int hasArgb;
                // Colour data is used only when it covers the whole grid. Otherwise hasArgb is 0,
                // which turns off the watermark-colour checks, forceWhite and paper tint.
                if (wmArgb != null && wmArgb.length >= maskSize) {
                    hasArgb = 1;
                } else {
                    hasArgb = 0;
                }
                // Grid rows span the whole image, so rows are scaled against the image height.
                // Taking the max keeps the band's last row inside the mapping even if imageHeight
                // is smaller than bandTop + height. Example: padH 100 over 2000 rows gives scaleY
                // 0.05, and image row 1000 lands near grid row 50.
                int fullHeight = Math.max(bandTop + height, imageHeight);
                // A grid row counts as marked if any of its cells is below 255. Image rows whose
                // two grid rows are both unmarked are never loaded or written.
                boolean[] rowHasWatermark = new boolean[padH];
                int anyWatermark = 0;
                for (int row = 0; row < padH; row++) {
                    int rowOffset = row * padW;
                    for (int col = 0; col < padW; col++) {
                        if ((wmTransU8[rowOffset + col] & 0xff) < 255) {
                            rowHasWatermark[row] = true;
                            anyWatermark = 1;
                            break;
                        }
                    }
                }
                // If the whole grid is 255 the bitmap is left untouched.
                if (anyWatermark != 0) {
                    float scaleX = (float) padW / width;
                    float scaleY = (float) padH / fullHeight;
                    int maxCol = padW - 1;
                    float maxColF = maxCol;
                    int maxRow = padH - 1;
                    float maxRowF = maxRow;
                    int[] col0 = new int[width];
                    int[] col1 = new int[width];
                    int[] colWeight = new int[width];
                    // These are per-column lookups shared by every row: the two neighbouring grid
                    // columns and the 0..256 fixed-point weight of the second one. At the right
                    // edge col1 equals col0, so the edge column is simply repeated.
                    for (int x = 0; x < width; x++) {
                        float srcX = RangesKt.coerceIn(HashUtil.mapPixelCenter(x, 0.5F, scaleX, 0.5F), 0.0F, maxColF);
                        int x0 = (int) srcX;
                        col0[x] = x0;
                        col1[x] = Math.min(maxCol, x0 + 1);
                        colWeight[x] = RangesKt.coerceIn((int) HashUtil.fraction(srcX, x0, 256.0F, 0.5F), 0, 256);
                    }
                    // The neighbourhood radii grow with image width. Example: width 4000 gives 2,
                    // 5 and 9. Width 8000 gives 5, 10 and 16.
                    int nearRadius = Math.max(2, width / 1600);
                    int midRadius = Math.max(5, width / 800);
                    int farRadius = Math.max(9, width / 480);
                    // the row ring buffer is a power of two large enough for the widest vertical window
                    int ringSize = 32;
                    int wideRadius;
                    while (true) {
                        wideRadius = farRadius * 2;
                        if (ringSize >= wideRadius + 8) {
                            break;
                        }
                        ringSize <<= 1;
                    }
                    int ringMask = ringSize - 1;
                    int[][] rowPixels = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        rowPixels[slot] = new int[width];
                    }
                    // Slots start at 255, which reads as white luma, white corrected value and no
                    // watermark until a row is loaded into them.
                    int[][] rowLuma = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        int[] filled = new int[width];
                        for (int k = 0; k < width; k++) {
                            filled[k] = 255;
                        }
                        rowLuma[slot] = filled;
                    }
                    int[][] rowCorrected = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        int[] filled = new int[width];
                        for (int k = 0; k < width; k++) {
                            filled[k] = 255;
                        }
                        rowCorrected[slot] = filled;
                    }
                    int[][] rowTrans = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        int[] filled = new int[width];
                        for (int k = 0; k < width; k++) {
                            filled[k] = 255;
                        }
                        rowTrans[slot] = filled;
                    }
                    boolean[] slotHasWatermark = new boolean[ringSize];
                    int[] outRow = new int[width];
                    // This is the gray level that detected strokes are darkened to. Example: T =
                    // 120 gives 106.
                    int grayCap = RangesKt.coerceIn(T - 14, 88, 132);
                    // This is the last band row held in the ring, or -1 when none is.
                    int loadedRow = -1;
                    for (int y = 0; y < height; y++) {
                        int wmRow0 = (int) RangesKt.coerceIn(HashUtil.mapPixelCenter(bandTop + y, 0.5F, scaleY, 0.5F), 0.0F, maxRowF);
                        int wmRow1 = Math.min(maxRow, wmRow0 + 1);
                        // This uses the same grid-row mapping as the loader below. Only rows that
                        // touch a marked grid row are processed.
                        if (rowHasWatermark[wmRow0] || rowHasWatermark[wmRow1]) {
                            int yFarUp = y - farRadius;
                            int firstNeeded = yFarUp - 1;
                            // Once rows have been skipped, the ring may lag behind. The window for
                            // row y starts at y - farRadius, so loading jumps to that row (or row
                            // 0). It never moves backwards, so no row is ever loaded twice.
                            loadedRow = loadedRow < firstNeeded ? Math.max(-1, firstNeeded) : loadedRow;
                            int yFarDown = y + farRadius;
                            int lastRow = height - 1;
                            // Loading stops at the band's last row. Neighbours past either band
                            // edge are clamped to the edge row instead of reading adjacent bands.
                            int loadUntil = RangesKt.coerceIn(yFarDown, 0, lastRow);
                            // load rows into the ring buffer down to the lowest row the vertical window reaches
                            while (loadedRow < loadUntil) {
                                loadedRow++;
                                // task.checkpoint is called once per 64 loaded rows: rows 0, 64,
                                // 128 and so on.
                                if ((loadedRow & 0x3f) == 0) {
                                    task.invoke();
                                }
                                int slot = loadedRow & ringMask;
                                float srcY = RangesKt.coerceIn(HashUtil.mapPixelCenter(bandTop + loadedRow, 0.5F, scaleY, 0.5F), 0.0F, maxRowF);
                                int srcRow0 = (int) srcY;
                                int srcRow1 = Math.min(maxRow, srcRow0 + 1);
                                boolean hasWm;
                                if (!rowHasWatermark[srcRow0] && !rowHasWatermark[srcRow1]) {
                                    hasWm = false;
                                } else {
                                    hasWm = true;
                                }
                                slotHasWatermark[slot] = hasWm;
                                int[] pixels = rowPixels[slot];
                                int[] luma = rowLuma[slot];
                                int[] corrected = rowCorrected[slot];
                                int[] trans = rowTrans[slot];
                                bandBitmap.getPixels(pixels, 0, width, 0, loadedRow, width, 1);
                                // Unmarked rows still need luma and corrected values, because they
                                // act as neighbours for marked rows. Here corrected equals luma
                                // and trans is 255.
                                if (!hasWm) {
                                    Arrays.fill(trans, 255);
                                    for (int x = 0; x < width; x++) {
                                        int argb = pixels[x];
                                        // The luma weights 77, 150 and 29 (red, green, blue) add
                                        // up to 256, approximating the BT.601 weights. Shifting
                                        // right by 8 therefore keeps the result in 0..255, and
                                        // pure white gives 255.
                                        corrected[x] = luma[x] = (argb & 0xff) * 29
                                                + ((argb >>> 8 & 0xff) * 150 + (argb >>> 16 & 0xff) * 77) >>> 8;
                                    }
                                } else {
                                    // bilinear sample of the watermark transparency, using only non-opaque taps
                                    int rowWeight = RangesKt.coerceIn((int) HashUtil.fraction(srcY, srcRow0, 256.0F, 0.5F), 0, 256);
                                    int invRowWeight = 256 - rowWeight;
                                    int offset0 = srcRow0 * padW;
                                    int offset1 = srcRow1 * padW;
                                    for (int x = 0; x < width; x++) {
                                        int argb = pixels[x];
                                        int gray = (argb & 0xff) * 29
                                                + ((argb >>> 8 & 0xff) * 150 + (argb >>> 16 & 0xff) * 77) >>> 8;
                                        luma[x] = gray;
                                        int c0 = col0[x];
                                        int c1 = col1[x];
                                        byte b00 = wmTransU8[offset0 + c0];
                                        int t00 = b00 & 0xff;
                                        byte b01 = wmTransU8[offset0 + c1];
                                        int t01 = b01 & 0xff;
                                        byte b10 = wmTransU8[offset1 + c0];
                                        int t10 = b10 & 0xff;
                                        byte b11 = wmTransU8[offset1 + c1];
                                        int t11 = b11 & 0xff;
                                        // The AND of the four bytes is 255 only when all four taps
                                        // are 255. In that case the pixel is left as it is.
                                        if ((b01 & b00 & b10 & b11 & 0xff) == 255) {
                                            trans[x] = 255;
                                            corrected[x] = gray;
                                        } else {
                                            int wx = colWeight[x];
                                            int invWx = 256 - wx;
                                            int weightSum;
                                            int weightedSum;
                                            // This is bilinear interpolation of the transparency,
                                            // but taps at 255 (no watermark) are left out and the
                                            // rest are renormalised by weightSum. This keeps the
                                            // clear surroundings from diluting the watermark edge.
                                            // With all four taps in, the weights add up to 256 *
                                            // 256 = 65536. Adding weightSum >>> 1 before dividing
                                            // rounds to nearest.
                                            if (t00 < 255) {
                                                weightSum = invWx * invRowWeight;
                                                weightedSum = t00 * weightSum;
                                            } else {
                                                weightSum = 0;
                                                weightedSum = 0;
                                            }
                                            if (t01 < 255) {
                                                int w = wx * invRowWeight;
                                                weightSum += w;
                                                weightedSum = w * t01 + weightedSum;
                                            }
                                            if (t10 < 255) {
                                                int w = invWx * rowWeight;
                                                weightSum += w;
                                                weightedSum = w * t10 + weightedSum;
                                            }
                                            if (t11 < 255) {
                                                int w = wx * rowWeight;
                                                weightSum += w;
                                                weightedSum = w * t11 + weightedSum;
                                            }
                                            int transparency;
                                            if (weightSum > 0) {
                                                // The result must stay below 255 so the pixel still
                                                // counts as marked, and above zero because it is the
                                                // divisor just below.
                                                transparency = RangesKt.coerceIn((weightedSum + (weightSum >>> 1)) / weightSum, 115, 254);
                                            } else {
                                                // If no tap below 255 carries any weight, for
                                                // example when the weight sits entirely on a clear
                                                // corner, the darkest of the four taps is used
                                                // instead.
                                                transparency = RangesKt.coerceIn(Math.min(Math.min(t00, t01), Math.min(t10, t11)), 115, 254);
                                            }
                                            trans[x] = transparency;
                                            // This undoes the watermark's darkening, treated as
                                            // gray * transparency / 255, with rounding and a cap
                                            // at white. Example: gray 180 and transparency 200
                                            // give (45900 + 100) / 200 = 230.
                                            corrected[x] = Math.min(255, (gray * 255 + (transparency >>> 1)) / transparency);
                                        }
                                    }
                                }
                            }
                            // Every row up to y has already been loaded at this point, and a row
                            // is only written after it is loaded. So all neighbour reads below see
                            // the band's original pixels, never output written for earlier rows.
                            int slot = y & ringMask;
                            if (slotHasWatermark[slot]) {
                                int[] pixels = rowPixels[slot];
                                int[] luma = rowLuma[slot];
                                int[] corrected = rowCorrected[slot];
                                int[] trans = rowTrans[slot];
                                int yUp1 = y - 1;
                                // Neighbour rows are clamped into the band and then mapped to ring
                                // slots. Each lookup below picks the sample 1, nearRadius,
                                // midRadius or farRadius away.
                                int[] lumaUp1 = rowLuma[Math.max(0, yUp1) & ringMask];
                                int yDown1 = y + 1;
                                int[] lumaDown1 = rowLuma[Math.min(lastRow, yDown1) & ringMask];
                                int yUpNear = y - nearRadius;
                                int[] lumaUpNear = rowLuma[Math.max(0, yUpNear) & ringMask];
                                int yDownNear = y + nearRadius;
                                int[] lumaDownNear = rowLuma[Math.min(lastRow, yDownNear) & ringMask];
                                int yUpMid = y - midRadius;
                                int[] lumaUpMid = rowLuma[Math.max(0, yUpMid) & ringMask];
                                int yDownMid = y + midRadius;
                                int[] lumaDownMid = rowLuma[Math.min(lastRow, yDownMid) & ringMask];
                                int[] lumaUpFar = rowLuma[Math.max(0, yFarUp) & ringMask];
                                int[] lumaDownFar = rowLuma[Math.min(lastRow, yFarDown) & ringMask];
                                int[] corrUp1 = rowCorrected[Math.max(0, yUp1) & ringMask];
                                int[] corrDown1 = rowCorrected[Math.min(lastRow, yDown1) & ringMask];
                                int[] corrUpNear = rowCorrected[Math.max(0, yUpNear) & ringMask];
                                int[] corrDownNear = rowCorrected[Math.min(lastRow, yDownNear) & ringMask];
                                int[] corrUpMid = rowCorrected[Math.max(0, yUpMid) & ringMask];
                                int[] corrDownMid = rowCorrected[Math.min(lastRow, yDownMid) & ringMask];
                                int[] corrUpFar = rowCorrected[Math.max(0, yFarUp) & ringMask];
                                int[] corrDownFar = rowCorrected[Math.min(lastRow, yFarDown) & ringMask];
                                int wmOffset0 = wmRow0 * padW;
                                int wmOffset1 = wmRow1 * padW;
                                int changed = 0;
                                for (int x = 0; x < width; x++) {
                                    // A trans value of 255 means the pixel lies outside the
                                    // watermark and is copied unchanged.
                                    int alpha = trans[x];
                                    int argb = pixels[x];
                                    if (alpha >= 255) {
                                        outRow[x] = argb;
                                    } else {
                                        int red = argb >>> 16 & 0xff;
                                        int green = argb >>> 8 & 0xff;
                                        int blue = argb & 0xff;
                                        int gray = luma[x];
                                        int chroma = Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
                                        // Pixels with luma 105 or darker are kept as they are.
                                        if (gray <= 105) {
                                            outRow[x] = argb;
                                        } else {
                                            int colorful;
                                            // This starts from the pixel's own chroma. When colour
                                            // data exists, it is replaced by the watermark's
                                            // chroma at the four surrounding grid points.
                                            if (chroma >= 14) {
                                                colorful = 1;
                                            } else {
                                                colorful = 0;
                                            }
                                            int forceWhite;
                                            int paperTint;
                                            int tintCap;
                                            if (hasArgb != 0) {
                                                // inspect the watermark's own colour at the four surrounding grid points
                                                int c0 = col0[x];
                                                int c1 = col1[x];
                                                int argb00 = wmArgb[wmOffset0 + c0];
                                                int argb01 = wmArgb[wmOffset0 + c1];
                                                int argb10 = wmArgb[wmOffset1 + c0];
                                                int argb11 = wmArgb[wmOffset1 + c1];
                                                int maxLuma = 0;
                                                int minLuma = 255;
                                                int maxChroma = 0;
                                                for (int corner = 0; corner < 4; corner++) {
                                                    int cornerArgb;
                                                    if (corner != 0) {
                                                        if (corner != 1) {
                                                            if (corner != 2) {
                                                                cornerArgb = argb11;
                                                            } else {
                                                                cornerArgb = argb10;
                                                            }
                                                        } else {
                                                            cornerArgb = argb01;
                                                        }
                                                    } else {
                                                        cornerArgb = argb00;
                                                    }
                                                    int cornerRed = cornerArgb >>> 16 & 0xff;
                                                    int cornerGreen = cornerArgb >>> 8 & 0xff;
                                                    int cornerBlue = cornerArgb & 0xff;
                                                    int cornerChroma = Math.max(cornerRed, Math.max(cornerGreen, cornerBlue))
                                                            - Math.min(cornerRed, Math.min(cornerGreen, cornerBlue));
                                                    int cornerLuma = cornerBlue * 29 + (cornerGreen * 150 + cornerRed * 77) >>> 8;
                                                    if (cornerChroma > maxChroma) {
                                                        maxChroma = cornerChroma;
                                                    }
                                                    if (cornerLuma < minLuma) {
                                                        minLuma = cornerLuma;
                                                    }
                                                    if (cornerLuma > maxLuma) {
                                                        maxLuma = cornerLuma;
                                                    }
                                                }
                                                if (maxChroma > 13) {
                                                    colorful = 1;
                                                } else {
                                                    colorful = 0;
                                                }
                                                // forceWhite marks a coloured pixel under a
                                                // watermark that is neutral and very light at all
                                                // four corners (luma 240 or more). Such a pixel
                                                // becomes white.
                                                if (chroma >= 14 && colorful == 0 && minLuma >= 240) {
                                                    forceWhite = 1;
                                                } else {
                                                    forceWhite = 0;
                                                }
                                                // paperTint marks a neutral mid-light watermark
                                                // whose corner lumas are 150..235 and within 30 of
                                                // each other. Such pixels are lifted only up to
                                                // maxLuma + 4, never past 238, and skip the stroke
                                                // checks. Example: maxLuma 200 gives tintCap 204.
                                                if (colorful == 0 && maxChroma <= 14 && 165 <= maxLuma && maxLuma < 235 && minLuma >= 150
                                                        && maxLuma - minLuma <= 30) {
                                                    maxLuma += 4;
                                                    tintCap = Math.min(238, maxLuma);
                                                    paperTint = 1;
                                                } else {
                                                    tintCap = 255;
                                                    paperTint = 0;
                                                }
                                            } else {
                                                forceWhite = 0;
                                                tintCap = 255;
                                                paperTint = 0;
                                            }
                                            // This is the colour branch: chroma of 34 or more, or
                                            // of 15 or more when the watermark itself is known to
                                            // be coloured.
                                            if (chroma >= 34 || chroma >= 15 && colorful != 0 && hasArgb != 0) {
                                                if (forceWhite != 0) {
                                                    // The value -1 is 0xFFFFFFFF, opaque white.
                                                    outRow[x] = -1;
                                                    // changed is set only when the output differs from
                                                    // the input, so a row with no real change is never
                                                    // written back.
                                                    if (argb == -1) {
                                                        continue;
                                                    }
                                                    changed = 1;
                                                    continue;
                                                }
                                                if (colorful != 0) {
                                                    // Each channel is divided by the transparency
                                                    // separately, so hue is kept. Example: red 200 at
                                                    // alpha 230 gives (51000 + 115) / 230 = 222.
                                                    int half = alpha >>> 1;
                                                    int outRed = Math.min(255, (red * 255 + half) / alpha);
                                                    int outGreen = Math.min(255, (green * 255 + half) / alpha);
                                                    if ((outRow[x] = Math.min(255, (blue * 255 + half) / alpha)
                                                            | (outRed << 16 | 0xff000000 | outGreen << 8)) == argb) {
                                                        continue;
                                                    }
                                                    changed = 1;
                                                    continue;
                                                }
                                            }
                                            int corrGray = corrected[x];
                                            // dark pixels that look like thin text strokes keep their ink instead of being lifted
                                            textCheck: {
                                                // The stroke checks run only for mid-gray pixels,
                                                // outside paper tint, that are either fairly neutral
                                                // or under a neutral watermark.
                                                if (paperTint == 0 && (gray <= 212 && corrGray <= 234 && (chroma <= 28 || colorful == 0))) {
                                                    int left1 = Math.max(0, x - 1);
                                                    int lastCol = width - 1;
                                                    int right1 = Math.min(lastCol, x + 1);
                                                    int leftNear = Math.max(0, x - nearRadius);
                                                    int rightNear = Math.min(lastCol, x + nearRadius);
                                                    int leftMid = Math.max(0, x - midRadius);
                                                    int rightMid = Math.min(lastCol, x + midRadius);
                                                    int leftFar = Math.max(0, x - farRadius);
                                                    int rightFar = Math.min(lastCol, x + farRadius);
                                                    // A fairly bright candidate is treated as ink only
                                                    // if some sample in the cross around it is 148 or
                                                    // darker. Without such a sample the block is left
                                                    // and the pixel is lifted. Horizontally the cross
                                                    // reaches wideRadius, but vertically only farRadius,
                                                    // because the ring holds no rows beyond that.
                                                    if (gray > 176 || corrGray > 220) {
                                                        int leftWide = Math.max(0, x - wideRadius);
                                                        int rightWide = Math.min(lastCol, x + wideRadius);
                                                        if (Math.min(Math.min(Math.min(luma[leftNear], luma[rightNear]),
                                                                Math.min(Math.min(luma[leftMid], luma[rightMid]),
                                                                Math.min(Math.min(luma[leftFar], luma[rightFar]),
                                                                Math.min(luma[leftWide], luma[rightWide])))),
                                                                Math.min(Math.min(lumaUpNear[x], lumaDownNear[x]),
                                                                Math.min(Math.min(lumaUpMid[x], lumaDownMid[x]),
                                                                Math.min(lumaUpFar[x], lumaDownFar[x])))) > 148) {
                                                            break textCheck;
                                                        }
                                                    }
                                                    int upLumaMax = Math.max(Math.max(lumaUp1[x], lumaUpNear[x]),
                                                            Math.max(lumaUpMid[x], lumaUpFar[x]));
                                                    int downLumaMax = Math.max(Math.max(lumaDown1[x], lumaDownNear[x]),
                                                            Math.max(lumaDownMid[x], lumaDownFar[x]));
                                                    int leftLumaMax = Math.max(Math.max(luma[left1], luma[leftNear]),
                                                            Math.max(luma[leftMid], luma[leftFar]));
                                                    int rightLumaMax = Math.max(Math.max(luma[right1], luma[rightNear]),
                                                            Math.max(luma[rightMid], luma[rightFar]));
                                                    // Each peak is the brighter side's maximum on the
                                                    // dimmer side. A line needs brighter paper on both
                                                    // sides, not just one.
                                                    int vertLumaPeak = Math.min(upLumaMax, downLumaMax);
                                                    int horLumaPeak = Math.min(leftLumaMax, rightLumaMax);
                                                    int upCorrMax = Math.max(Math.max(corrUp1[x], corrUpNear[x]),
                                                            Math.max(corrUpMid[x], corrUpFar[x]));
                                                    int downCorrMax = Math.max(Math.max(corrDown1[x], corrDownNear[x]),
                                                            Math.max(corrDownMid[x], corrDownFar[x]));
                                                    int leftCorrMax = Math.max(Math.max(corrected[left1], corrected[leftNear]),
                                                            Math.max(corrected[leftMid], corrected[leftFar]));
                                                    int rightCorrMax = Math.max(Math.max(corrected[right1], corrected[rightNear]),
                                                            Math.max(corrected[rightMid], corrected[rightFar]));
                                                    int vertCorrPeak = Math.min(upCorrMax, downCorrMax);
                                                    int horCorrPeak = Math.min(leftCorrMax, rightCorrMax);
                                                    int hLineStrong;
                                                    // hLineStrong marks a pixel that is no brighter than
                                                    // the rows directly above and below it. It also
                                                    // needs paper at least 8 (or 16) brighter
                                                    // vertically, left and right neighbours of similar
                                                    // darkness, and corrected paper that reaches 214.
                                                    if (gray <= Math.min(lumaUp1[x], lumaDown1[x]) + 2
                                                            && (Math.min(Math.max(lumaUp1[x], lumaUpNear[x]),
                                                            Math.max(lumaDown1[x], lumaDownNear[x])) >= gray + 8
                                                            || vertLumaPeak >= gray + 16) && vertLumaPeak - gray >= 14
                                                            && Math.min(luma[left1], luma[right1]) <= gray + 12 && (corrGray
                                                            <= Math.min(corrUp1[x], corrDown1[x]) + 3 && vertCorrPeak >= 214
                                                            && vertCorrPeak - corrGray >= 15)) {
                                                        hLineStrong = 1;
                                                    } else {
                                                        hLineStrong = 0;
                                                    }
                                                    int hLineSoft;
                                                    // This is a looser form of the test for thinner or
                                                    // fainter horizontal strokes. It is checked only
                                                    // when the strong test failed.
                                                    if (hLineStrong == 0 && gray <= 184 && corrGray <= 220
                                                            && gray <= Math.min(lumaUp1[x], lumaDown1[x]) + 9
                                                            && (Math.min(Math.max(corrUpNear[x], corrUpMid[x]),
                                                            Math.max(corrDownNear[x], corrDownMid[x])) >= 222 && vertLumaPeak - gray >= 16
                                                            && vertCorrPeak - corrGray >= 18
                                                            && Math.max(luma[left1], luma[right1]) <= gray + 14)) {
                                                        hLineSoft = 1;
                                                    } else {
                                                        hLineSoft = 0;
                                                    }
                                                    int vLineStrong;
                                                    // These are the same two tests with the axes
                                                    // swapped, for vertical strokes.
                                                    if (gray <= Math.min(luma[left1], luma[right1]) + 2
                                                            && ((Math.min(Math.max(luma[left1], luma[leftNear]),
                                                            Math.max(luma[right1], luma[rightNear])) >= gray + 8
                                                            || horLumaPeak >= gray + 16) && horLumaPeak - gray >= 14
                                                            && Math.min(lumaUp1[x], lumaDown1[x]) <= gray + 12
                                                            && corrGray <= Math.min(corrected[left1], corrected[right1]) + 3
                                                            && horCorrPeak >= 214 && horCorrPeak - corrGray >= 15)) {
                                                        vLineStrong = 1;
                                                    } else {
                                                        vLineStrong = 0;
                                                    }
                                                    int vLineSoft;
                                                    if (vLineStrong == 0 && gray <= 184 && corrGray <= 220
                                                            && gray <= Math.min(luma[left1], luma[right1]) + 9
                                                            && (Math.min(Math.max(corrected[leftNear], corrected[leftMid]),
                                                            Math.max(corrected[rightNear], corrected[rightMid])) >= 222 && horLumaPeak - gray >= 16
                                                            && horCorrPeak - corrGray >= 18
                                                            && Math.max(lumaUp1[x], lumaDown1[x]) <= gray + 14)) {
                                                        vLineSoft = 1;
                                                    } else {
                                                        vLineSoft = 0;
                                                    }
                                                    int junction;
                                                    // junction marks a dark pixel with dark neighbours
                                                    // both sideways and vertically, and bright corrected
                                                    // paper in at least two of the four diagonal
                                                    // corners. This is where strokes cross or turn. It
                                                    // counts as vertical.
                                                    if (hLineStrong == 0 && hLineSoft == 0 && vLineStrong == 0 && vLineSoft == 0 && gray <= 172
                                                            && corrGray <= 214) {
                                                        int darkSideways = luma[left1] <= 174 && luma[leftNear] <= 178
                                                                || luma[right1] <= 174 && luma[rightNear] <= 178 ? 1 : 0;
                                                        int darkVertical = lumaUp1[x] <= 174 && lumaUpNear[x] <= 178
                                                                || lumaDown1[x] <= 174 && lumaDownNear[x] <= 178 ? 1 : 0;
                                                        if (darkSideways != 0 && darkVertical != 0) {
                                                            int brightCorners;
                                                            if (Math.max(corrUpNear[leftNear], corrUpMid[leftMid]) >= 224) {
                                                                brightCorners = 1;
                                                            } else {
                                                                brightCorners = 0;
                                                            }
                                                            if (Math.max(corrUpNear[rightNear], corrUpMid[rightMid]) >= 224) {
                                                                brightCorners++;
                                                            }
                                                            if (Math.max(corrDownNear[leftNear], corrDownMid[leftMid]) >= 224) {
                                                                brightCorners++;
                                                            }
                                                            if (Math.max(corrDownNear[rightNear], corrDownMid[rightMid]) >= 224) {
                                                                brightCorners++;
                                                            }
                                                            if (brightCorners >= 2) {
                                                                junction = 1;
                                                            } else {
                                                                junction = 0;
                                                            }
                                                        } else {
                                                            junction = 0;
                                                        }
                                                    } else {
                                                        junction = 0;
                                                    }
                                                    int onHorizontal;
                                                    if (hLineStrong == 0 && hLineSoft == 0) {
                                                        onHorizontal = 0;
                                                    } else {
                                                        onHorizontal = 1;
                                                    }
                                                    int onVertical;
                                                    if (vLineStrong == 0 && vLineSoft == 0 && junction == 0) {
                                                        onVertical = 0;
                                                    } else {
                                                        onVertical = 1;
                                                    }
                                                    // Diagonal A compares against the up-right and
                                                    // down-left samples, so it matches a line running
                                                    // from up-left to down-right. Diagonal B is the
                                                    // mirror case.
                                                    int upRightLumaMax = Math.max(Math.max(lumaUp1[right1], lumaUpNear[rightNear]),
                                                            Math.max(lumaUpMid[rightMid], lumaUpFar[rightFar]));
                                                    int downLeftLumaMax = Math.max(Math.max(lumaDown1[left1], lumaDownNear[leftNear]),
                                                            Math.max(lumaDownMid[leftMid], lumaDownFar[leftFar]));
                                                    int upRightCorrMax = Math.max(Math.max(corrUp1[right1], corrUpNear[rightNear]),
                                                            Math.max(corrUpMid[rightMid], corrUpFar[rightFar]));
                                                    int downLeftCorrMax = Math.max(Math.max(corrDown1[left1], corrDownNear[leftNear]),
                                                            Math.max(corrDownMid[leftMid], corrDownFar[leftFar]));
                                                    int diagALumaPeak = Math.min(upRightLumaMax, downLeftLumaMax);
                                                    int diagACorrPeak = Math.min(upRightCorrMax, downLeftCorrMax);
                                                    int upLeftLumaMax = Math.max(Math.max(lumaUp1[left1], lumaUpNear[leftNear]),
                                                            Math.max(lumaUpMid[leftMid], lumaUpFar[leftFar]));
                                                    int downRightLumaMax = Math.max(Math.max(lumaDown1[right1], lumaDownNear[rightNear]),
                                                            Math.max(lumaDownMid[rightMid], lumaDownFar[rightFar]));
                                                    int upLeftCorrMax = Math.max(Math.max(corrUp1[left1], corrUpNear[leftNear]),
                                                            Math.max(corrUpMid[leftMid], corrUpFar[leftFar]));
                                                    int downRightCorrMax = Math.max(Math.max(corrDown1[right1], corrDownNear[rightNear]),
                                                            Math.max(corrDownMid[rightMid], corrDownFar[rightFar]));
                                                    int diagBLumaPeak = Math.min(upLeftLumaMax, downRightLumaMax);
                                                    int diagBCorrPeak = Math.min(upLeftCorrMax, downRightCorrMax);
                                                    int onDiagonal;
                                                    if (onHorizontal == 0 && onVertical == 0 && gray <= 176 && corrGray <= 216) {
                                                        int diagA = gray <= Math.min(lumaUp1[right1], lumaDown1[left1]) + 3
                                                                && diagALumaPeak - gray >= 18
                                                                && Math.max(lumaUp1[left1], lumaDown1[right1]) <= gray + 14
                                                                && corrGray <= Math.min(corrUp1[right1], corrDown1[left1]) + 3
                                                                && diagACorrPeak >= 222 && diagACorrPeak - corrGray >= 20 ? 1 : 0;
                                                        int diagB = gray <= Math.min(lumaUp1[left1], lumaDown1[right1]) + 3
                                                                && diagBLumaPeak - gray >= 18
                                                                && Math.max(lumaUp1[right1], lumaDown1[left1]) <= gray + 14
                                                                && corrGray <= Math.min(corrUp1[left1], corrDown1[right1]) + 3
                                                                && diagBCorrPeak >= 222 && diagBCorrPeak - corrGray >= 20 ? 1 : 0;
                                                        if (diagA != 0 || diagB != 0) {
                                                            onDiagonal = 1;
                                                        } else {
                                                            onDiagonal = 0;
                                                        }
                                                    } else {
                                                        onDiagonal = 0;
                                                    }
                                                    int faintStroke;
                                                    // faintStroke applies only to pixels at least 26
                                                    // darker than the transparency, no brighter than
                                                    // 172, with corrected gray in [T - 6, 197). Example:
                                                    // T = 150 and alpha 200 allow gray up to 172 and
                                                    // corrected gray 144..196.
                                                    if (onHorizontal == 0 && onVertical == 0 && onDiagonal == 0
                                                            && gray <= Math.min(172, alpha - 26)
                                                            && (T - 6 <= corrGray && corrGray < 197 ? 1 : 0) != 0) {
                                                        int acrossH;
                                                        if (corrGray <= Math.min(corrected[left1], corrected[right1]) + 6
                                                                && Math.min(Math.min(corrected[left1], corrected[right1]),
                                                                Math.min(corrected[leftNear], corrected[rightNear])) >= 92
                                                                && (horCorrPeak >= 224 && horCorrPeak - corrGray >= 30 && horLumaPeak - gray >= 20)) {
                                                            acrossH = 1;
                                                        } else {
                                                            acrossH = 0;
                                                        }
                                                        int acrossV;
                                                        if (corrGray <= Math.min(corrUp1[x], corrDown1[x]) + 6
                                                                && (Math.min(Math.min(corrUp1[x], corrDown1[x]),
                                                                Math.min(corrUpNear[x], corrDownNear[x])) >= 92
                                                                && (vertCorrPeak >= 224 && vertCorrPeak - corrGray >= 30 && vertLumaPeak - gray >= 20))) {
                                                            acrossV = 1;
                                                        } else {
                                                            acrossV = 0;
                                                        }
                                                        int acrossDiagA;
                                                        if (corrGray <= Math.min(corrUp1[right1], corrDown1[left1]) + 6
                                                                && (Math.min(Math.min(corrUp1[right1], corrDown1[left1]),
                                                                Math.min(corrUpNear[rightNear], corrDownNear[leftNear])) >= 92 && diagACorrPeak >= 224
                                                                && diagACorrPeak - corrGray >= 30 && diagALumaPeak - gray >= 20)) {
                                                            acrossDiagA = 1;
                                                        } else {
                                                            acrossDiagA = 0;
                                                        }
                                                        int acrossDiagB = corrGray <= Math.min(corrUp1[left1], corrDown1[right1]) + 6
                                                                && Math.min(Math.min(corrUp1[left1], corrDown1[right1]),
                                                                Math.min(corrUpNear[leftNear], corrDownNear[rightNear])) >= 92 && diagBCorrPeak >= 224
                                                                && diagBCorrPeak - corrGray >= 30 && diagBLumaPeak - gray >= 20 ? 1 : 0;
                                                        faintStroke = acrossH == 0 && acrossV == 0 && acrossDiagA == 0 && acrossDiagB == 0 ? 0 : 1;
                                                    } else {
                                                        faintStroke = 0;
                                                    }
                                                    if (onHorizontal != 0 || onVertical != 0 || onDiagonal != 0 || faintStroke != 0) {
                                                        // Detected ink is written as a neutral gray no
                                                        // lighter than grayCap. Example: gray 150 with
                                                        // grayCap 120 gives 0xFF787878.
                                                        int ink = Math.min(gray, grayCap);
                                                        changed = (outRow[x] = ink
                                                                | (ink << 16 | 0xff000000 | ink << 8)) != argb ? 1
                                                                : changed;
                                                        continue;
                                                    }
                                                }
                                            }
                                            // Pixels whose corrected gray reaches 222 and are
                                            // neutral, or lie under a neutral watermark, become
                                            // pure white, and so do forceWhite pixels. Paper-tint
                                            // pixels never do.
                                            if (paperTint == 0 && (forceWhite != 0 || corrGray >= 222 && (chroma <= 24 || colorful == 0))) {
                                                outRow[x] = -1;
                                                if (argb == -1) {
                                                    continue;
                                                }
                                            } else {
                                                // Only paper tint keeps its cap. Every other lifted
                                                // pixel may reach 255.
                                                if (paperTint == 0) {
                                                    tintCap = 255;
                                                }
                                                int half = alpha >>> 1;
                                                int outRed = Math.min(tintCap, (red * 255 + half) / alpha);
                                                int outGreen = Math.min(tintCap, (green * 255 + half) / alpha);
                                                if ((outRow[x] = Math.min(tintCap, (blue * 255 + half) / alpha)
                                                        | (outRed << 16 | 0xff000000 | outGreen << 8)) == argb) {
                                                    continue;
                                                }
                                            }
                                            changed = 1;
                                        }
                                    }
                                }
                                // Only rows with at least one changed pixel are written back.
                                if (changed != 0) {
                                    bandBitmap.setPixels(outRow, 0, width, 0, y, width, 1);
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    // This file is one section of the DocumentEnhancer class. It covers the shadow correction,
    // bilinear channel blend, cubic kernel and binary-mask helpers, the parallel page decoder,
    // and the typeface catalog and cache handling.
    // Members used here but declared in other sections of the class:
    //   public static File getPageCacheDir()
    //   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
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
            ref.element = counter;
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

    public static TextBitmapRenderer loadFontCatalog() {
        Context context = appContext;
        Typeface typeface = null;
        if (context == null) {
            return null;
        }
        HashMap registry = DocumentConverter.styleCache;
        Map map = DocumentConverter.buildFallbackFonts(context);
        // An empty result keeps the previous mappings.
        if (!map.isEmpty()) {
            sentinel = map;
        }
        DocumentConverter.loadFontIndex(context);
        LinkedHashMap map1 = new LinkedHashMap<>();
        for (Triple entry : (List<Triple>) CollectionsKt.listOf(new Triple[]{
                new Triple("\u5b8b\u4f53", "open_serif_sc_regular.ttf", FontFamily.SONGTI_SERIF),
                new Triple("\u5b8b\u4f53\u7c97", "open_serif_sc_bold.ttf", FontFamily.SONGTI_SERIF),
                new Triple("\u6977\u4f53", "open_kaiti_sc.ttf", FontFamily.KAITI),
                new Triple("\u4eff\u5b8b", "open_fangsong_sc.ttf", FontFamily.FANGSONG),
                new Triple("\u9ed1\u4f53", "open_sans_sc_regular.ttf", FontFamily.YAHEI_SANS),
                new Triple("\u9ed1\u4f53\u7c97", "open_sans_sc_bold.ttf", FontFamily.HEITI_HEAVY),
                new Triple("\u7ec6\u9ed1", "open_sans_sc_light.ttf", FontFamily.SANS_LIGHT),
                new Triple("\u897f\u6587\u886c\u7ebf", "open_serif_latin.ttf", null),
                new Triple("\u897f\u6587\u65e0\u886c\u7ebf", "open_sans_latin.ttf", null)})) {
            String name = (String) entry.getFirst();
            String file = (String) entry.getSecond();
            // A font enters the catalog only if it loaded and has a registered typeface. List
            // order is kept.
            if (DocumentConverter.loadCachedTypeface(context, file, (FontFamily) entry.getThird())) {
                synchronized (DocumentConverter.styleCache) {
                    Typeface typeface1 = (Typeface) DocumentConverter.lineCache.get(file);
                    if (typeface1 != null) {
                        map1.put(name, typeface1);
                    }
                }
            }
        }
        synchronized (DocumentConverter.styleCache) {
            for (Map.Entry entry : (Set<Map.Entry>) (Set) DocumentConverter.lineCache.entrySet()) {
                String key = (String) entry.getKey();
                Typeface value = (Typeface) entry.getValue();
                // User fonts match the prefix case-insensitively and get a prefixed display name.
                if (StringsKt.startsWith(key, "user_", true) && value != null) {
                    map1.put("\u81ea\u5bfc:" + key, value);
                }
            }
            HashMap typefaces = DocumentConverter.lineCache;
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
        TextBitmapRenderer catalog;
        synchronized (fontLock) {
            catalog = fontCatalog;
            // 字体集合变化时重建目录并释放旧目录
            if (catalog == null || !fontNames.equals(map1.keySet())) {
                // Only the set of names is compared. Changed typefaces under the same names keep
                // the old catalog. The old catalog is released only after the new one is
                // published.
                TextBitmapRenderer created = fontCatalog = new TextBitmapRenderer(map1);
                fontNames = new LinkedHashSet<>(map1.keySet());
                if (catalog != null) {
                    catalog.releaseAll();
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
        HawkeyeNativeAi.INSTANCE.trimArena();
    }

    public static void trimCaches() {
        synchronized (cacheLock) {
            rendererCache.clear();
            // 页面缓存只保留最近使用的 4 项
            while (true) {
                BoundedCache pages = pageCache;
                // Keys are removed from the front of the key order until 4 remain.
                if (pages.size() > 4) {
                    Set set = pages.keySet();
                    String key = (String) CollectionsKt.firstOrNull(set);
                    if (key != null) {
                        pages.remove(key);
                        continue;
                    }
                }
                activeRequest = null;
                break;
            }
        }
        // The listener runs outside cacheLock, so a callback that takes the lock cannot block.
        OcrReconstructor listener = loader;
        if (listener != null) {
            listener.release();
        }
    }

    public static void deleteCacheFiles() {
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
            throw sneakyThrow(t);
        }
    }

    public static final AxisPairScore analyzeImage(int width, int height, float matrix00, int scaleX, float translateX, int translateY, int[] pixels, List<String> glyphs, int matrix11) {
        // Any angle other than 90 or 270, 180 included, is sampled without rotation. In every
        // branch srcX spans 0..height-1 and srcY spans 0..width-1.
        int outW = (matrix11 != 90 && matrix11 != 270) ? height : width;
        int outH = (matrix11 != 90 && matrix11 != 270) ? width : height;
        // Grayscale buffer sampled from the source pixels, rotated by matrix11 degrees.
        float[] gray = new float[outW * outH];
        DocumentEnhancer documentEnhancer = INSTANCE;
        // Splitting happens only on a thread that is not a WorkerThread, so band tasks are not
        // split again. Band is ceil(outH/4): outH 130 gives bands of 33, 33, 33 and 31 rows.
        if (outH >= 128 && !(Thread.currentThread() instanceof WorkerThread)) {
            int band = (outH + 3) / 4;
            ArrayList tasks = new ArrayList<>(4);
            for (int idx = 0; idx < 4; idx++) {
                int startY = idx * band;
                int endY = Math.min(outH, startY + band);
                if (startY < endY) {
                    tasks.add(new RotateSampleTask(startY, endY, outW, matrix11, width, height, matrix00, scaleX, translateX, translateY, pixels, gray));
                }
            }
            try {
                runAllAndWait(documentEnhancer, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable th) {
                // Parallel sampling failed; sample everything on the calling thread.
                for (int y = 0; y < outH; y++) {
                    int row = y * outW;
                    for (int x = 0; x < outW; x++) {
                        int srcX;
                        int srcY;
                        if (matrix11 != 90) {
                            if (matrix11 != 270) {
                                srcX = x;
                                srcY = y;
                            } else {
                                srcX = height - 1 - y;
                                srcY = x;
                            }
                        } else {
                            srcY = width - 1 - x;
                            srcX = y;
                        }
                        // Nearest-neighbour lookup at pixel centres. srcX scales by matrix00 into
                        // a column clamped to 0..scaleX-1, and srcY scales by translateX into a
                        // row clamped to 0..translateY-1. scaleX is also the row stride of pixels.
                        int fx0 = RangesKt.coerceIn((int) ((srcX + 0.5f) * matrix00), 0, scaleX - 1);
                        int rr = pixels[RangesKt.coerceIn((int) ((srcY + 0.5f) * translateX), 0, translateY - 1) * scaleX + fx0];
                        // Weights 77/150/29 sum to 256, so white (255 per channel) gives 65280 and
                        // maps to 1.0. Bits 16-23 are red and bits 0-7 are blue.
                        gray[row + x] = ((rr & 255) * 29 + (((rr >>> 8) & 255) * 150 + ((rr >>> 16) & 255) * 77))
                                / 65280.0f;
                    }
                }
            }
        } else {
            for (int y = 0; y < outH; y++) {
                int row = y * outW;
                for (int x = 0; x < outW; x++) {
                    int srcX;
                    int srcY;
                    if (matrix11 != 90) {
                        if (matrix11 != 270) {
                            srcX = x;
                            srcY = y;
                        } else {
                            srcX = height - 1 - y;
                            srcY = x;
                        }
                    } else {
                        srcY = width - 1 - x;
                        srcX = y;
                    }
                    int fx0 = RangesKt.coerceIn((int) ((srcX + 0.5f) * matrix00), 0, scaleX - 1);
                    int rr = pixels[RangesKt.coerceIn((int) ((srcY + 0.5f) * translateX), 0, translateY - 1) * scaleX + fx0];
                    gray[row + x] = ((rr & 255) * 29 + (((rr >>> 8) & 255) * 150 + ((rr >>> 16) & 255) * 77))
                            / 65280.0f;
                }
            }
        }
        // Margins skip the image border; outW 720 gives marginX 40. Below a 48 by 32 inner area
        // the method returns null, unlike the false result for a page with no strips.
        int marginX = Math.max(4, outW / 18);
        int marginY = Math.max(4, outH / 22);
        int innerW = outW - marginX * 2;
        if (innerW >= 48 && outH - marginY * 2 >= 32) {
            // Per-row horizontal edge counts and strengths.
            int[] rowEdges = new int[outH];
            float[] rowEdgeW = new float[outH];
            int rowEnd = outH - marginY;
            for (int rowStart = marginY; rowStart < rowEnd; rowStart++) {
                int rowOffset = rowStart * outW;
                int rowW = outW - marginX - 1;
                int edgeCount = 0;
                float edgeW = 0.0f;
                // marginX is at least 4, so idx-1 and idx+1 stay inside the row.
                for (int x = marginX; x < rowW; x++) {
                    int idx = rowOffset + x;
                    float gx = Math.abs(gray[idx + 1] - gray[idx - 1]);
                    if (gx > 0.055f) {
                        edgeCount++;
                        edgeW += gx;
                    }
                }
                rowEdges[rowStart] = edgeCount;
                rowEdgeW[rowStart] = edgeW;
            }
            int[] smoothed = new int[outH];
            int lx = outH - 1;
            for (int x = 1; x < lx; x++) {
                // Uses 1-2-1 smoothing over 4; the shift applies to the whole sum. smoothed[0] and
                // smoothed[outH-1] stay 0, and margin rows contribute zero counts.
                smoothed[x] = rowEdges[x - 1] + rowEdges[x] * 2 + rowEdges[x + 1] >>> 2;
            }
            int textRowMin = HashUtil.computeThreshold(innerW, 28, 1000, 6);
            // Runs of text-like rows, allowing single-row gaps.
            ArrayList runs = new ArrayList<>();
            int y = marginY;
            while (y < rowEnd) {
                if (smoothed[y] >= textRowMin) {
                    int runEnd = y + 1;
                    while (runEnd < rowEnd) {
                        if (smoothed[runEnd] >= textRowMin) {
                            runEnd++;
                            continue;
                        }
                        int next = runEnd + 1;
                        // A single weak row is bridged only when the row after it is strong.
                        // runEnd += 2 then never passes rowEnd.
                        if (next >= rowEnd || smoothed[next] < textRowMin) {
                            break;
                        }
                        runEnd += 2;
                    }
                    int runH = runEnd - y;
                    // Runs of 9 to 56 rows are kept whole, and taller runs are cut into 26-row
                    // slices. A slice starts only if 12 rows remain and is kept at 10 or more. So
                    // a 60-row run yields rows 0-26 and 26-52, and its last 8 rows are dropped.
                    if (runH <= 56) {
                        if (runH >= 9) {
                            runs.add(new Pair(Integer.valueOf(y), Integer.valueOf(runEnd)));
                        }
                    } else {
                        int cut = y;
                        while (cut + 12 <= runEnd) {
                            int next = cut + 26;
                            int cutEnd = Math.min(runEnd, next);
                            if (cutEnd - cut >= 10) {
                                runs.add(new Pair(Integer.valueOf(cut), Integer.valueOf(cutEnd)));
                            }
                            cut = next;
                        }
                    }
                    y = runEnd;
                    continue;
                }
                y++;
            }
            ArrayList strongGray = new ArrayList<>();
            Iterator iterator = runs.iterator();
            while (iterator.hasNext()) {
                Pair run = (Pair) iterator.next();
                int y0 = ((Number) run.getFirst()).intValue();
                int y1 = ((Number) run.getSecond()).intValue();
                int h = y1 - y0;
                // The window is 16 times the run height, at least 96 and at most innerW; a 10-row
                // run gives 160.
                int window = Math.min(innerW, Math.max(96, h * 16));
                float[] colEdges = new float[innerW];
                float gradientSum = 0.0f;
                for (int r = y0; r < y1; r++) {
                    int rowOffset = r * outW;
                    // gradientSum uses the whole row's edge strength, not just the chosen window.
                    gradientSum += rowEdgeW[r];
                    int lastX = innerW - 1;
                    for (int x = 0; x < lastX; x++) {
                        int idx = rowOffset + marginX + x;
                        float gx = Math.abs(gray[idx + 1] - gray[idx]);
                        if (gx > 0.05f) {
                            colEdges[x] += gx;
                        }
                    }
                }
                float bestSum = 0.0f;
                float colRun = 0.0f;
                int bestStart = 0;
                for (int x = 0; x < innerW; x++) {
                    colRun += colEdges[x];
                    if (x >= window) {
                        colRun -= colEdges[x - window];
                    }
                    int start = Math.max(0, x - window + 1);
                    // The strict comparison keeps the earliest window on ties. bestSum stays 0
                    // when no column has edges.
                    if (colRun > bestSum) {
                        bestStart = start;
                        bestSum = colRun;
                    }
                }
                if (bestSum >= 1.2f) {
                    int best0 = bestStart;
                    int best1 = Math.min(innerW, window + best0) - 1;
                    while (best0 < best1 && colEdges[best0] < 0.06f) {
                        best0++;
                    }
                    while (best1 > best0 && colEdges[best1] < 0.06f) {
                        best1--;
                    }
                    int left = marginX + best0;
                    int right = best1 + marginX + 1;
                    // A strip must be at least twice as wide as tall and at least 40 columns. Its
                    // score is divided by sqrt(h), and heights 12 to 44 get 1.15 against 0.85
                    // otherwise.
                    if (right - left >= Math.max(40, h * 2)) {
                        float weight = 12 <= h && h < 45 ? 1.15f : 0.85f;
                        strongGray.add(new CandStrip(gradientSum / (float) Math.sqrt((float) h) * weight, left, y0, right, y1));
                    }
                }
            }
            if (strongGray.isEmpty()) {
                return new AxisPairScore(false, 0.0f, 0, 0, 0.0f, 0, 0);
            }
            if (strongGray.size() > 1) {
                CollectionsKt.sortWith(strongGray, new SortComparator(11));
            }
            List topStrips = CollectionsKt.take(strongGray, 4);
            HashMap<Character, Integer> glyphHits = new HashMap<>();
            HashMap<Character, Integer> glyphHitsMirror = new HashMap<>();
            int hitCountMirror = 0;
            int hitCount = 0;
            float scoreSum = 0.0f;
            float scoreSumMirror = 0.0f;
            for (CandStrip strip : (List<CandStrip>) topStrips) {
                int stripY1 = strip.y1;
                int stripY0 = strip.y0;
                int h2 = stripY1 - stripY0;
                int padY = Math.max(2, h2 / 6);
                int padX = Math.max(4, h2 / 3);
                int y02 = Math.max(0, stripY0 - padY);
                int y12 = Math.min(outH, strip.y1 + padY);
                int x02 = Math.max(0, strip.x0 - padX);
                int x12 = Math.min(outW, strip.x1 + padX);
                int patchH = y12 - y02;
                int patchW = x12 - x02;
                if (patchH >= 8 && patchW >= 24) {
                    int wh = patchH * patchW;
                    float[] patch = new float[wh];
                    // Values in [0,1] round to bins 0..512, hence 513 bins.
                    int[] hist = new int[513];
                    for (int y7 = 0; y7 < patchH; y7++) {
                        int srcOffset = HashUtil.gridIndex(y02, y7, outW, x02);
                        int dstOffset = y7 * patchW;
                        for (int x8 = 0; x8 < patchW; x8++) {
                            float value = gray[srcOffset + x8];
                            patch[dstOffset + x8] = value;
                            hist[(int) (RangesKt.coerceIn(value, 0.0f, 1.0f) * 512.0f + 0.5f)]++;
                        }
                    }
                    // Stretch contrast between the 8th and 88th percentiles.
                    float last = wh - 1;
                    // Ranks count from 0 to wh-1, so a 40 by 100 patch gives targets 319 and 3519.
                    // pHigh never lands before pLow's bin.
                    int lowTarget = (int) (0.08f * last);
                    int highTarget = (int) (last * 0.88f);
                    int cum = 0;
                    boolean lowFound = false;
                    float pLow = 0.0f;
                    float pHigh = 1.0f;
                    int b = 0;
                    while (true) {
                        if (b >= 513) {
                            break;
                        }
                        cum += hist[b];
                        if (!lowFound && cum > lowTarget) {
                            pLow = b / 512.0f;
                            lowFound = true;
                        }
                        if (cum > highTarget) {
                            pHigh = b / 512.0f;
                            break;
                        }
                        b++;
                    }
                    float span = pHigh - pLow;
                    // A span under 0.07 would need a gain above about 13, so such flat patches
                    // keep their values.
                    if (span >= 0.07f) {
                        float gain = 0.94f / span;
                        for (int i9 = 0; i9 < wh; i9++) {
                            patch[i9] = RangesKt.coerceIn(HashUtil.applyLevels(patch[i9], pLow, gain, 0.05f), 0.0f, 1.0f);
                        }
                    }
                    float targetH = 48;
                    float patchWF = patchW;
                    float patchHF = patchH;
                    // The patch is rescaled to 48 rows with proportional width, clamped to
                    // 32..384. A 40 by 300 patch becomes 360 wide.
                    int targetW = Math.max(32, (int) (float) Math.ceil(targetH * patchWF / patchHF));
                    if (targetW > 384) {
                        targetW = 384;
                    }
                    // strideB rounds the width up to a multiple of 8. One plane is strideB*48 =
                    // strideA*384 floats, and planeSize holds three. Columns from targetW to
                    // strideB stay zero.
                    int strideA = (targetW + 7) / 8;
                    int strideB = strideA * 8;
                    int planeStride = strideA * 384;
                    int planeSize = strideA * 1152;
                    // Three identical planes; planeB holds the image rotated by 180 degrees.
                    float[] planeA = new float[planeSize];
                    float[] planeB = new float[planeSize];
                    int[] xIdx0 = new int[targetW];
                    int[] xIdx1 = new int[targetW];
                    float[] xT = new float[targetW];
                    for (int x10 = 0; x10 < targetW; x10++) {
                        int maxX = patchW - 1;
                        // Pixel-centre mapping, clamped so both bilinear neighbours stay inside
                        // the patch.
                        float sxF = RangesKt.coerceIn((x10 + 0.5f) * patchWF / targetW - 0.5f, 0.0f, maxX);
                        int ix = (int) sxF;
                        xIdx0[x10] = ix;
                        xIdx1[x10] = Math.min(maxX, ix + 1);
                        xT[x10] = sxF - ix;
                    }
                    for (int yPatch = 0; yPatch < 48; yPatch++) {
                        int maxY = patchH - 1;
                        float syF = RangesKt.coerceIn((yPatch + 0.5f) * patchHF / targetH - 0.5f, 0.0f, maxY);
                        int iy0 = (int) syF;
                        int yNext = Math.min(maxY, iy0 + 1);
                        float yT = syF - iy0;
                        int offsetA = yPatch * strideB;
                        int offsetB = (47 - yPatch) * strideB;
                        int y0Src = iy0 * patchW;
                        int y1Src = yNext * patchW;
                        for (int x11 = 0; x11 < targetW; x11++) {
                            int x0Patch = xIdx0[x11];
                            int x1Patch = xIdx1[x11];
                            float xT2 = xT[x11];
                            float v0 = patch[y0Src + x1Patch] * xT2 + patch[y0Src + x0Patch] * (1.0f - xT2);
                            float v1 = patch[y1Src + x1Patch] * xT2 + patch[y1Src + x0Patch] * (1.0f - xT2);
                            // Maps gray from [0,1] to [-1,1].
                            float value = (v1 * yT + (1.0f - yT) * v0 - 0.5f) * 2.0f;
                            int idxA = offsetA + x11;
                            planeA[idxA] = value;
                            planeA[planeStride + idxA] = value;
                            // The third plane starts two plane strides in.
                            int secondPlane = strideA * 768;
                            planeA[secondPlane + idxA] = value;
                            // The mirrored column plus the flipped row offset give the 180-degree
                            // turn.
                            int mx = targetW - 1 - x11 + offsetB;
                            planeB[mx] = value;
                            planeB[planeStride + mx] = value;
                            planeB[secondPlane + mx] = value;
                        }
                    }
                    HawkeyeNativeAi aiPipeline = HawkeyeNativeAi.INSTANCE;
                    Pair a2 = scoreCharacters(glyphs, aiPipeline.recognizeTopK(planeA, strideB, 1), targetW, strideB, glyphHits);
                    float scoreA = ((Number) a2.getFirst()).floatValue();
                    int hitsA = ((Number) a2.getSecond()).intValue();
                    scoreSum += scoreA;
                    hitCount += hitsA;
                    // The upright reading is already convincing and the rotated pass has found
                    // nothing, so the rotated pass and the remaining strips are skipped. On the
                    // first strip hitCountMirror is always 0 here.
                    if (hitCountMirror == 0 && hitCount >= 7 && glyphHits.size() >= 5 && scoreSum >= 5.2f) {
                        break;
                    }
                    Pair b2 = scoreCharacters(glyphs, aiPipeline.recognizeTopK(planeB, strideB, 1), targetW, strideB, glyphHitsMirror);
                    float scoreB = ((Number) b2.getFirst()).floatValue();
                    int hitsB = ((Number) b2.getSecond()).intValue();
                    scoreSumMirror += scoreB;
                    hitCountMirror += hitsB;
                    // Stop once one orientation clearly wins. That means enough hits and distinct
                    // glyphs with none on the other side, or a score above four times the other
                    // plus 2.5 (6.0 beats a mirror score of 0.8, since 4*0.8+2.5 = 5.7).
                    if (hitCount >= 4 && glyphHits.size() >= 3 && scoreSum >= 3.0f && hitCountMirror == 0
                            || hitCountMirror >= 4 && glyphHitsMirror.size() >= 3 && scoreSumMirror >= 3.0f && hitCount == 0
                            || hitCount >= 6 && glyphHits.size() >= 4 && scoreSum >= 4.5f && scoreSum > scoreSumMirror * 4.0f + 2.5f
                            || hitCountMirror >= 6 && glyphHitsMirror.size() >= 4 && scoreSumMirror >= 4.5f && scoreSumMirror > 4.0f * scoreSum + 2.5f) {
                        break;
                    }
                }
            }
            return new AxisPairScore(true, scoreSum, hitCount, glyphHits.size(), scoreSumMirror, hitCountMirror, glyphHitsMirror.size());
        }
        return null;
    }

    public static void reset() {
        synchronized (cacheLock2) {
            counter += 1L;
            lruCache.clear();
            largeCache.clear();
            activeRequest = null;
        }
        // The volatile is read once, so a concurrent change cannot null it between check and call.
        // release runs outside the lock.
        OcrReconstructor loaderRef = loader;
        if (loaderRef != null) {
            loaderRef.release();
        }
    }

    /**
     * Returns (score sum, hit count) for one recognition result and updates hitCounts in place.
     */
    public static final Pair scoreCharacters(List<String> glyphs, float[] topK, int patchW, int stride, HashMap<Character, Integer> hitCounts) {
        float scoreSum = 0.0f;
        Float zeroScore = 0.0f;
        Integer zeroHits = 0;
        // topK holds (token id, score) pairs, and a trailing odd value is ignored. limit drops to
        // computeThreshold's result when that is smaller.
        if (topK != null && topK.length >= 2) {
            int limit = topK.length / 2;
            if (limit <= 0) {
                return new Pair(zeroScore, zeroHits);
            }
            int threshold = HashUtil.computeThreshold(limit, patchW, stride, 1);
            if (threshold <= limit) {
                limit = threshold;
            }
            int i = 0;
            int hits = 0;
            while (i < limit) {
                int tokenId = (int) topK[i * 2];
                float score = topK[i * 2 + 1];
                // Token 0 and ids past the glyph list never score and advance by one entry.
                if (tokenId > 0 && tokenId < glyphs.size()) {
                    // Merge consecutive entries of the same token, keeping the best score.
                    while (++i < limit) {
                        int next = i * 2;
                        if ((int) topK[next] != tokenId) {
                            break;
                        }
                        float nextScore = topK[next + 1];
                        if (nextScore > score) {
                            score = nextScore;
                        }
                    }
                    // Only merged scores of 0.56 or more count, and only single-character glyphs.
                    if (score >= 0.56f) {
                        String glyph = glyphs.get(tokenId);
                        if (glyph.length() == 1) {
                            char ch = glyph.charAt(0);
                            // Rejected glyphs are mostly ones that look alike or turn into each
                            // other at 180 degrees (0, 8, o, s, x, z, 6 and 9, 一, 十, 田) plus
                            // punctuation. Only CJK ideographs from U+4E00 to U+9FFF and the
                            // listed Latin letters and digits can count, so each hit says
                            // something about orientation.
                            if (!StringsKt.contains("一二三十口日田目中王干工八人入〇○01689oOsSxXzZIl|-_—.=+:;,.，。、；：（）()[]【】\"'“”‘’*★☆/\\<>《》",
                                    ch, false) && ('\u4e00' <= ch && ch < '\ua000'
                                    || StringsKt.contains("23457abcdefgkmnpqrtuwyACDEFGHJKLMNPQRTUVWXY", ch, false))) {
                                Integer previous = hitCounts.get(ch);
                                int count;
                                if (previous != null) {
                                    count = previous;
                                } else {
                                    count = 0;
                                }
                                // A character scores at most twice per map. The map is shared by
                                // every strip of one orientation, so one repeated letter cannot
                                // dominate the sum.
                                if (count < 2) {
                                    hitCounts.put(ch, count + 1);
                                    scoreSum += score;
                                    hits++;
                                }
                            }
                        }
                    }
                    // i has already moved past the merged run, so no extra increment.
                    continue;
                }
                i++;
            }
            return new Pair(Float.valueOf(scoreSum), Integer.valueOf(hits));
        }
        return new Pair(zeroScore, zeroHits);
    }

    public static int countPeaks(float[] values) {
        int n = values.length;
        if (n < 12) {
            return 0;
        }
        float[] s = new float[n];
        s[0] = (values[0] * 0.75f) + (values[1] * 0.25f);
        for (int i = 1; i < n - 1; i++) {
            s[i] = (values[i - 1] * 0.25f) + (values[i] * 0.5f) + (values[i + 1] * 0.25f);
        }
        s[n - 1] = (values[n - 2] * 0.25f) + (values[n - 1] * 0.75f);
        // The noise floor is the running minimum outside peaks. It restarts at the value where
        // each peak ends.
        float noise = s[0];
        int maxWidth = Math.max(28, n / 9);
        int peaks = 0;
        boolean inPeak = false;
        float peak = 0.0f;
        int width = 0;
        for (int i2 = 0; i2 < n; i2++) {
            float v = s[i2];
            if (!inPeak) {
                if (v < noise) {
                    noise = v;
                }
                // A peak starts above 0.014 and above 2.2 times the floor plus 0.008. A floor of
                // 0.01 needs more than 0.03.
                if (v > 0.014f && v > (2.2f * noise) + 0.008f) {
                    inPeak = true;
                    peak = v;
                    width = 1;
                }
            } else {
                if (v > peak) {
                    peak = v;
                }
                width++;
                // A peak ends below 42% of its maximum, never below 0.012. It counts only if at
                // most max(28, n/9) samples wide, and a peak still open at the end is not counted.
                if (v < Math.max(0.012f, peak * 0.42f)) {
                    if (width <= maxWidth) {
                        peaks++;
                    }
                    inPeak = false;
                    noise = v;
                }
            }
        }
        return peaks;
    }

    // Writes the entry to a temporary file first, then moves it over the cache file.
    @SuppressWarnings("deprecation")
    public static void saveEntry(String dir, EncodedPage entry) {
        File target = getPageCacheFile(dir);
        if (target == null) return;

        File tmp = new File(target.getParentFile(), HashUtil.concat(target.getName(), ".tmp"));
        try {
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(tmp), 32768));
            try {
                // The fields below make up the file format, and a reader must take them in exactly
                // this order. The leading int marks the format.
                out.writeInt(1212238134);
                out.writeUTF(entry.cacheKey);
                out.writeUTF(entry.mode.name());
                out.writeInt(entry.width);
                out.writeInt(entry.height);
                out.writeFloat(entry.scale);
                PageDiagnosis d = entry.diagnosis;
                out.writeUTF(d.backend);
                out.writeInt(d.appliedOrientCw);
                out.writeBoolean(d.cropTriggered);
                out.writeUTF(d.sceneName);
                out.writeBoolean(d.watermarkRemoved);
                out.writeInt(d.watermarkRegime);
                out.writeFloat(d.watermarkCoveragePct);
                out.writeInt(d.grayBoxCount);
                out.writeFloat(d.blurScore);
                out.writeFloat(d.shadowScore);
                out.writeFloat(d.moireScore);
                out.writeBoolean(d.usedDeblurSr2x);
                out.writeInt(d.reconstructedGlyphs);
                out.writeUTF(d.dominantFontLabel);
                out.writeLong(d.elapsedMs);
                byte[] packed = entry.imageData;
                out.writeInt(packed.length);
                out.write(packed);
                byte[] alpha = entry.maskData;
                // A missing or empty mask is written as length 0 with no bytes after it, and
                // decodeEntry reads that back as no mask.
                out.writeInt(alpha != null ? alpha.length : 0);
                if (alpha != null && alpha.length != 0) {
                    out.write(alpha);
                }
            } catch (Throwable th) {
                try {
                    CloseableKt.closeFinally(out, th);
                } catch (Throwable th2) {
                }
                throw th;
            }
            CloseableKt.closeFinally(out, null);
            // The old file is deleted first because renameTo can fail when the destination exists.
            // If the rename still fails, the temp file is copied over the target and then deleted.
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                FilesKt.copyTo(tmp, target, true, 8192);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
            // Pruning runs only after the new entry is in place.
            pruneOldFiles(0L);
        } catch (Throwable th3) {
            try {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            } catch (Throwable th4) {
            }
        }
    }

    public static BitmapRenderer decodeEntry(EncodedPage page) {
        int w;
        int h;
        int[] argb;
        byte[] alpha;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Without this, density scaling could change the pixel count so that it no longer
            // matches the mask.
            opts.inScaled = false;
            byte[] packedData = page.imageData;
            Bitmap bmp = BitmapFactory.decodeByteArray(packedData, 0, packedData.length, opts);
            if (bmp == null) return null;
            w = bmp.getWidth();
            h = bmp.getHeight();
            if (w <= 0 || h <= 0) {
                bmp.recycle();
                return null;
            }
            argb = new int[w * h];
            bmp.getPixels(argb, 0, w, 0, 0, w, h);
            bmp.recycle();
            byte[] compressed = page.maskData;
            if (compressed == null || compressed.length == 0 || argb.length <= 0) {
                alpha = null;
            } else {
                // A mask that cannot be read leaves the image without one.
                try {
                    byte[] candidate = new byte[argb.length];
                    InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed));
                    try {
                        int offset = 0;
                        while (true) {
                            if (offset >= candidate.length) {
                                break;
                            }
                            int read = in.read(candidate, offset, candidate.length - offset);
                            if (read > 0) {
                                offset += read;
                            } else {
                                break;
                            }
                        }
                        // The mask must hold exactly one byte per pixel, w*h in total. A shorter
                        // stream drops the mask, and bytes past w*h are never read.
                        if (offset != candidate.length) {
                            candidate = null;
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(in, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(in, null);
                    alpha = candidate;
                } catch (Throwable th) {
                    alpha = null;
                }
            }
        } catch (Throwable th) {
            return null;
        }
        try {
            return new BitmapRenderer(page.cacheKey, page.mode, w, h, argb, null, page.diagnosis, page.scale, alpha);
        } catch (Throwable th) {
            return null;
        }
    }

    public static Bitmap loadBitmap(File dir, int maxSide) {
        Bitmap bitmap = null;
        try {
            return decodeSampled(dir, maxSide);
        } catch (OutOfMemoryError e) {
            // Retried below at a smaller size once memory has been freed.
        } catch (Throwable th3) {
            return bitmap;
        }
        // This is reached only after an OutOfMemoryError, because any other failure has already
        // returned null.
        trimCaches();
        System.gc();
        try {
            // The retry is capped at 1500 px on the longest side, and a second failure returns
            // null.
            bitmap = decodeSampled(dir, Math.min(maxSide, 1500));
        } catch (Throwable th2) {
        }
        return bitmap;
    }

    /**
     * Returns null when neither decode path produces a bitmap.
     */
    public static final Bitmap decodeSampled(File file, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int outWidth = bounds.outWidth;
        int outHeight = bounds.outHeight;
        if (outWidth > 0 && outHeight > 0) {
            // Power-of-two subsampling until the image is at most twice the requested size.
            int sample = 1;
            // For example, 6000x4000 with maxSide 1000 gives 6000 > 2000 at sample 1 and 3000 >
            // 2000 at sample 2, while 1500 fits at sample 4. That decodes to 1500x1000 before the
            // final resize.
            while (Math.max(outWidth / sample, outHeight / sample) > maxSide * 2) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap full = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (full != null) {
                // 1 is the EXIF default orientation, so a missing or unreadable tag leaves the
                // image unrotated.
                int degrees = 1;
                try {
                    degrees = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                } catch (Throwable th) {
                }
                Matrix m = new Matrix();
                // Only orientations 2, 3, 4, 6 and 8 change the matrix, and any other value leaves
                // the pixels as decoded.
                switch (degrees) {
                    case 2:
                        m.preScale(-1.0f, 1.0f);
                        break;
                    case 3:
                        m.postRotate(180.0f);
                        break;
                    case 4:
                        m.preScale(1.0f, -1.0f);
                        break;
                    case 6:
                        m.postRotate(90.0f);
                        break;
                    case 8:
                        m.postRotate(270.0f);
                        break;
                }
                if (!m.isIdentity()) {
                    Bitmap rotated = Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), m, true);
                    Intrinsics.checkNotNullExpressionValue(rotated, "createBitmap(...)");
                    // createBitmap can return its input bitmap, and that one must not be recycled.
                    if (rotated != full) {
                        full.recycle();
                    }
                    full = rotated;
                }
                int longest = Math.max(full.getWidth(), full.getHeight());
                if (longest > maxSide) {
                    // This uses the rotated dimensions, so maxSide limits the longest side as
                    // displayed.
                    float scale = (float) maxSide / Math.max(full.getWidth(), full.getHeight());
                    Bitmap resized = Bitmap.createScaledBitmap(full,
                            HashUtil.scaleDimension(full.getWidth(), scale, 32),
                            HashUtil.scaleDimension(full.getHeight(), scale, 32), true);
                    Intrinsics.checkNotNullExpressionValue(resized, "createScaledBitmap(...)");
                    if (resized != full) {
                        full.recycle();
                    }
                    full = resized;
                }
                return full;
            }
        }
        // This is reached when the bounds could not be read or the decode returned null. The
        // ImageDecoder fallback exists only from API 28.
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        try {
            ImageDecoder.Source source2 = ImageDecoder.createSource(file);
            Intrinsics.checkNotNullExpressionValue(source2, "createSource(...)");
            return ImageDecoder.decodeBitmap(source2, new ScaleDownListener(maxSide));
        } catch (Throwable th2) {
            return null;
        }
    }

    /**
     * Compresses at level 1, which favours speed over size. Null or empty input, and any failure,
     * give null, which saveEntry stores as a zero-length mask.
     */
    public static byte[] deflate(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(data.length, 32768));
            DeflaterOutputStream out = new DeflaterOutputStream(buffer, new Deflater(1));
            try {
                out.write(data);
            } catch (Throwable th) {
                try {
                    CloseableKt.closeFinally(out, th);
                } catch (Throwable th2) {
                }
                return null;
            }
            CloseableKt.closeFinally(out, null);
            return buffer.toByteArray();
        } catch (Throwable th3) {
            return null;
        }
    }

    /**
     * Enhances scanned page images with the help of the native AI model.
     */
    public final Triple enhancePage(int[] pixels, int width, int height, String docType, float photoConfidence, boolean debugEdges) throws CloneNotSupportedException {
        HawkeyeNativeAi ai = HawkeyeNativeAi.INSTANCE;
        if (!ai.isModelLoaded(2)) {
            // Without the model, a copy of the input is returned with zero-filled 384x512
            // probability maps.
            return new Triple(pixels.clone(), new float[196608], new float[196608]);
        }
        // 384x512 planar RGB input for the model
        float[] netRgb = new float[589824];
        resampleArgbToPlanar(pixels, width, height, 384, 512, netRgb);
        // These hold the resampled original planes R, G and B, stored in that order in netRgb.
        float[] origR = ArraysKt.copyOfRange(netRgb, 0, 196608);
        float[] origG = ArraysKt.copyOfRange(netRgb, 196608, 393216);
        float[] origB = ArraysKt.copyOfRange(netRgb, 393216, 589824);
        float[] nets = ai.runModel(2, netRgb, 512, 384);
        // Five planes of 196608 are needed: background R, G and B, then text and background
        // probabilities. Shorter or null output falls through to the unchanged copy returned at
        // the end.
        if (nets != null && nets.length >= 983040) {
            Ref.ObjectRef nr = new Ref.ObjectRef();
            nr.element = boxBlurTwice(384, ArraysKt.copyOfRange(nets, 0, 196608), 512, 8);
            Ref.ObjectRef ng = new Ref.ObjectRef();
            ng.element = boxBlurTwice(384, ArraysKt.copyOfRange(nets, 196608, 393216), 512, 8);
            Ref.ObjectRef nb = new Ref.ObjectRef();
            nb.element = boxBlurTwice(384, ArraysKt.copyOfRange(nets, 393216, 589824), 512, 8);
            float[] textProb = ArraysKt.copyOfRange(nets, 589824, 786432);
            float[] bgProb = ArraysKt.copyOfRange(nets, 786432, 983040);
            if (photoConfidence < 0.16F && !Intrinsics.areEqual(docType, "SHADOWED_PHOTO_DOC")
                    && !Intrinsics.areEqual(docType, "MOIRE_OR_FAINT_DOC")) {
                // sample bright, neutral, non-text pixels (every fourth one)
                float[] samplesR = new float[49156];
                float[] samplesG = new float[49156];
                float[] samplesB = new float[49156];
                IntProgression range = RangesKt.step(RangesKt.until(0, 196608), 4);
                int idx = range.getFirst();
                int last = range.getLast();
                int step = range.getStep();
                int count;
                if (step > 0 && idx <= last || step < 0 && last <= idx) {
                    count = 0;
                    while (true) {
                        float r = origR[idx];
                        float g = origG[idx];
                        float b = origB[idx];
                        float chroma = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                        if (0.114F * b + (0.587F * g + 0.299F * r) > 0.85F && chroma < 0.16F && textProb[idx] < 0.25F
                                && bgProb[idx] < 0.25F) {
                            samplesR[count] = r;
                            samplesG[count] = g;
                            samplesB[count] = b;
                            count++;
                        }
                        if (idx == last) {
                            break;
                        }
                        idx += step;
                    }
                } else {
                    count = 0;
                }
                flatBackground: {
                    // 17203 is 35% of the 49152 positions sampled (every fourth of 196608), so the
                    // background is measured only when enough of the page is bright, neutral and
                    // free of text.
                    if (count >= 17203) {
                        Arrays.sort(samplesR, 0, count);
                        Arrays.sort(samplesG, 0, count);
                        Arrays.sort(samplesB, 0, count);
                        int lim = count - 1;
                        // Percentile indices into the sorted samples. With count 20000, lim is
                        // 19999, giving p15 = 2999, p65 = 12999 and p85 = 16999.
                        int p15 = lim * 15 / 100;
                        int p65 = lim * 65 / 100;
                        int p85 = lim * 85 / 100;
                        // These are 65th-percentile values, not medians.
                        float medR = samplesR[p65];
                        float medG = samplesG[p65];
                        float medB = samplesB[p65];
                        // The widest 15th-to-85th percentile range among the three channels. Below
                        // 0.045 the paper colour counts as uniform.
                        float vSpread = Math.max(samplesR[p85] - samplesR[p15],
                                Math.max(samplesG[p85] - samplesG[p15], samplesB[p85] - samplesB[p15]));
                        float dynamicHL = Math.min(medR, Math.min(medG, medB));
                        // a uniform, bright paper background: flatten it towards its measured colour
                        if (vSpread < 0.045F && dynamicHL >= 0.84F) {
                            // The clamp band runs from 0.025 below to 0.006 above the measured
                            // colour. The low end never drops below 0.82 and the high end never
                            // exceeds 1.0.
                            float clampR1 = Math.max(0.82F, medR - 0.025F);
                            float clampG1 = Math.max(0.82F, medG - 0.025F);
                            float clampB1 = Math.max(0.82F, medB - 0.025F);
                            float clampR2 = Math.min(1.0F, medR + 0.006F);
                            float clampG2 = Math.min(1.0F, medG + 0.006F);
                            float clampB2 = Math.min(1.0F, medB + 0.006F);
                            float hfR = Math.max(0.84F, medR - 0.008F);
                            float hfG = Math.max(0.84F, medG - 0.008F);
                            float hfB = Math.max(0.84F, medB - 0.008F);
                            float[] trueNetRgb = new float[196608];
                            for (int i = 0; i < 196608; i++) {
                                trueNetRgb[i] = RangesKt.coerceIn(origR[i], clampR1, clampR2);
                            }
                            float[] smTrueNetRgb = boxBlurTwice(384, trueNetRgb, 512, 14);
                            float[] trueNetRgb2 = new float[196608];
                            for (int i = 0; i < 196608; i++) {
                                trueNetRgb2[i] = RangesKt.coerceIn(origG[i], clampG1, clampG2);
                            }
                            float[] smTrueNetRgb2 = boxBlurTwice(384, trueNetRgb2, 512, 14);
                            float[] trueNetRgb3 = new float[196608];
                            for (int i = 0; i < 196608; i++) {
                                trueNetRgb3[i] = RangesKt.coerceIn(origB[i], clampB1, clampB2);
                            }
                            float[] smTrueNetRgb3 = boxBlurTwice(384, trueNetRgb3, 512, 14);
                            for (int i = 0; i < 196608; i++) {
                                // The model estimate is clamped near the paper colour. It then
                                // gets 25% weight against 75% from the smoothed, clamped original.
                                float pR = RangesKt.coerceIn(((float[]) nr.element)[i], hfR - 0.015F, clampR2);
                                float pG = RangesKt.coerceIn(((float[]) ng.element)[i], hfG - 0.015F, clampG2);
                                float pB = RangesKt.coerceIn(((float[]) nb.element)[i], hfB - 0.015F, clampB2);
                                ((float[]) nr.element)[i] = smTrueNetRgb[i] * 0.75F + pR * 0.25F;
                                ((float[]) ng.element)[i] = smTrueNetRgb2[i] * 0.75F + pG * 0.25F;
                                ((float[]) nb.element)[i] = smTrueNetRgb3[i] * 0.75F + pB * 0.25F;
                            }
                            // Leaving the block here skips the screenshot brightening below, so
                            // that step runs only when too few samples were found or the
                            // background was not uniform and bright enough.
                            break flatBackground;
                        }
                    }
                    // Screenshots get a background of at least 0.965 from the original and at
                    // least 0.982 from the model, mixed 70/30.
                    if (Intrinsics.areEqual(docType, "CLEAN_SCREENSHOT") && photoConfidence < 0.14F) {
                        float[] floorR = new float[196608];
                        for (int i = 0; i < 196608; i++) {
                            floorR[i] = Math.max(origR[i], 0.965F);
                        }
                        float[] smFloorR = boxBlurTwice(384, floorR, 512, 14);
                        float[] floorG = new float[196608];
                        for (int i = 0; i < 196608; i++) {
                            floorG[i] = Math.max(origG[i], 0.965F);
                        }
                        float[] smFloorG = boxBlurTwice(384, floorG, 512, 14);
                        float[] floorB = new float[196608];
                        for (int i = 0; i < 196608; i++) {
                            floorB[i] = Math.max(origB[i], 0.965F);
                        }
                        float[] smFloorB = boxBlurTwice(384, floorB, 512, 14);
                        for (int i = 0; i < 196608; i++) {
                            float[] estR = (float[]) nr.element;
                            float r = Math.max(estR[i], 0.982F) * 0.3F;
                            estR[i] = smFloorR[i] * 0.7F + r;
                            float[] estG = (float[]) ng.element;
                            float g = Math.max(estG[i], 0.982F) * 0.3F;
                            estG[i] = smFloorG[i] * 0.7F + g;
                            float[] estB = (float[]) nb.element;
                            float b = Math.max(estB[i], 0.982F) * 0.3F;
                            estB[i] = smFloorB[i] * 0.7F + b;
                        }
                    }
                }
            } else if (photoConfidence >= 0.16F) {
                // A max filter followed by a min filter over the same 11x11 window, then blurred,
                // gives a smooth estimate from the original.
                float[] smOrigR = boxBlurTwice(384, slidingMinFilter(384, 512, 11, 11, slidingMaxFilter(384, 512, 11, 11, origR)), 512, 8);
                float[] smOrigG = boxBlurTwice(384, slidingMinFilter(384, 512, 11, 11, slidingMaxFilter(384, 512, 11, 11, origG)), 512, 8);
                float[] smOrigB = boxBlurTwice(384, slidingMinFilter(384, 512, 11, 11, slidingMaxFilter(384, 512, 11, 11, origB)), 512, 8);
                for (int i = 0; i < 196608; i++) {
                    // Where text or background probability is high, the model estimate is kept.
                    // Elsewhere 40% of the filtered original is mixed in. For example, a
                    // probability of 0.5 gives shadowP 0.7.
                    float shadowP = RangesKt.coerceIn(Math.max(textProb[i], bgProb[i]) * 1.4F, 0.0F, 1.0F);
                    float[] estR = (float[]) nr.element;
                    float r = estR[i];
                    float keep = 1.0F - shadowP;
                    estR[i] = (smOrigR[i] * 0.4F + r * 0.6F) * keep + shadowP * r;
                    float[] estG = (float[]) ng.element;
                    float g = estG[i];
                    estG[i] = (smOrigG[i] * 0.4F + g * 0.6F) * keep + shadowP * g;
                    float[] estB = (float[]) nb.element;
                    float b = estB[i];
                    estB[i] = (smOrigB[i] * 0.4F + b * 0.6F) * keep + shadowP * b;
                }
            }
            // brightness relative to the estimated background
            float[] bright = new float[196608];
            for (int i = 0; i < 196608; i++) {
                // The 0.25 floor keeps a dark background estimate from inflating the ratio. The
                // result is clamped to 0..1.
                bright[i] = RangesKt.coerceIn((origR[i] + origG[i] + origB[i]) / 3.0F
                        / Math.max(0.25F, (((float[]) nr.element)[i] + ((float[]) ng.element)[i] + ((float[]) nb.element)[i]) / 3.0F),
                        0.0F, 1.0F);
            }
            float[] mean = boxBlur(384, bright, 512, 3);
            float[] t2Sq = new float[196608];
            for (int i = 0; i < 196608; i++) {
                float v = bright[i] - mean[i];
                t2Sq[i] = v * v;
            }
            // Local variance: the box-blurred squared deviation from the local mean.
            float[] naturalnessVariance = boxBlur(384, t2Sq, 512, 3);
            float[] naturalnessMask = new float[196608];
            for (int i = 0; i < 196608; i++) {
                float v = bright[i];
                // Marks mid-tone pixels whose surroundings vary little.
                naturalnessMask[i] = v > 0.62F && v < 0.925F && naturalnessVariance[i] < 0.006F ? 1.0F : 0.0F;
            }
            float[] naturalness = boxBlur(384, slidingMinFilter(384, 512, 4, 4, slidingMaxFilter(384, 512, 4, 4, naturalnessMask)), 512, 2);
            float[] satNet = new float[196608];
            for (int i = 0; i < 196608; i++) {
                float nOgR = RangesKt.coerceIn(origR[i] / Math.max(((float[]) nr.element)[i], 0.2F), 0.0F, 1.0F);
                float nOgG = RangesKt.coerceIn(origG[i] / Math.max(((float[]) ng.element)[i], 0.2F), 0.0F, 1.0F);
                float nOgB = RangesKt.coerceIn(origB[i] / Math.max(((float[]) nb.element)[i], 0.2F), 0.0F, 1.0F);
                // Colour spread of the background-normalised original. A spread of 0.14 maps to 0
                // and 0.30 maps to 1.
                satNet[i] = RangesKt.coerceIn((Math.max(nOgR, Math.max(nOgG, nOgB)) - Math.min(nOgR, Math.min(nOgG, nOgB)) - 0.14F) / 0.16F,
                        0.0F, 1.0F);
            }
            float[] stampProb = slidingMaxFilter(384, 512, 1, 1, satNet);
            for (int i = 0; i < 196608; i++) {
                // These maps are changed in place and are the ones returned, so callers get the
                // model's probabilities merged with the flat mid-tone mask and the saturation
                // mask.
                textProb[i] = RangesKt.coerceIn(Math.max(textProb[i], naturalness[i]), 0.0F, 1.0F);
                bgProb[i] = RangesKt.coerceIn(Math.max(bgProb[i], stampProb[i]), 0.0F, 1.0F);
            }
            int[] out = new int[width * height];
            // Scale factors map output coordinates to the 384x512 estimate grid.
            float colScale = (float) 384 / width;
            float rowScale = (float) 512 / height;
            int[] col0 = new int[width];
            int[] col1 = new int[width];
            float[] frac = new float[width];
            for (int x = 0; x < width; x++) {
                // A column is clamped to 0..383. At the right edge c1 equals c0, so interpolation
                // reuses the last column.
                float cx = RangesKt.coerceIn(HashUtil.mapCoord(x, 0.5F, colScale, 0.5F), 0.0F, 383);
                int c0 = (int) cx;
                col0[x] = c0;
                col1[x] = Math.min(383, c0 + 1);
                frac[x] = cx - c0;
            }
            // Calls made on a WorkerThread, or with fewer than 192 rows, process every row on the
            // calling thread.
            if (height >= 192 && !(Thread.currentThread() instanceof WorkerThread)) {
                // split the rows into four bands processed in parallel
                int chunk = (height + 3) / 4;
                ArrayList<RowTask> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int r0 = t * chunk;
                    int r1 = Math.min(height, r0 + chunk);
                    if (r0 < r1) {
                        tasks.add(new RowTask(r0, r1, rowScale, width, pixels, col0, col1, frac, nr, ng, nb, out));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException e) {
                    throw e;
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Throwable e) {
                    // parallel run failed: redo all rows on this thread
                    for (int y = 0; y < height; y++) {
                        float ny = RangesKt.coerceIn(HashUtil.mapCoord(y, 0.5F, rowScale, 0.5F), 0.0F, 511);
                        int y0 = (int) ny;
                        int y1 = Math.min(511, y0 + 1);
                        float fy = ny - y0;
                        int yOff = y * width;
                        for (int x = 0; x < width; x++) {
                            int pos = yOff + x;
                            int p = pixels[pos];
                            int c0 = col0[x];
                            int c1 = col1[x];
                            float fx = frac[x];
                            // A floor of 0.18 on the background estimate limits how far dark areas
                            // can be brightened.
                            float estBgR = Math.max(0.18F, bilerp((float[]) nr.element, 384, c0, y0, c1, y1, fx, fy));
                            float estBgG = Math.max(0.18F, bilerp((float[]) ng.element, 384, c0, y0, c1, y1, fx, fy));
                            float estBgB = Math.max(0.18F, bilerp((float[]) nb.element, 384, c0, y0, c1, y1, fx, fy));
                            // 0.003921569 is 1/255. A channel value of 200 over a background of
                            // 0.8 gives 0.784 / 0.8 = 0.98, which rounds to 250.
                            int outR = (int) (RangesKt.coerceIn((p >>> 16 & 0xff) * 0.003921569F / estBgR, 0.0F, 1.0F) * 255.0F + 0.5F);
                            int outG = (int) (RangesKt.coerceIn((p >>> 8 & 0xff) * 0.003921569F / estBgG, 0.0F, 1.0F) * 255.0F + 0.5F);
                            int outB = (int) (RangesKt.coerceIn((p & 0xff) * 0.003921569F / estBgB, 0.0F, 1.0F) * 255.0F + 0.5F);
                            // Alpha is always forced to opaque, whatever the input alpha was.
                            out[pos] = (-16777216) | (outR << 16) | (outG << 8) | outB;
                        }
                    }
                }
            } else {
                // This loop must stay identical to the fallback loop above and to RowTask, or the
                // output would depend on which path ran.
                for (int y2 = 0; y2 < height; y2++) {
                    float ny2 = RangesKt.coerceIn(HashUtil.mapCoord(y2, 0.5F, rowScale, 0.5F), 0.0F, 511);
                    int y02 = (int) ny2;
                    int y12 = Math.min(511, y02 + 1);
                    float fy2 = ny2 - y02;
                    int yOff2 = y2 * width;
                    for (int x2 = 0; x2 < width; x2++) {
                        int pos = yOff2 + x2;
                        int p = pixels[pos];
                        int c02 = col0[x2];
                        int c12 = col1[x2];
                        float fx2 = frac[x2];
                        float estBgR2 = Math.max(0.18F, bilerp((float[]) nr.element, 384, c02, y02, c12, y12, fx2, fy2));
                        float estBgG2 = Math.max(0.18F, bilerp((float[]) ng.element, 384, c02, y02, c12, y12, fx2, fy2));
                        float estBgB2 = Math.max(0.18F, bilerp((float[]) nb.element, 384, c02, y02, c12, y12, fx2, fy2));
                        int outR2 = (int) (RangesKt.coerceIn((p >>> 16 & 0xff) * 0.003921569F / estBgR2, 0.0F, 1.0F) * 255.0F + 0.5F);
                        int outG2 = (int) (RangesKt.coerceIn((p >>> 8 & 0xff) * 0.003921569F / estBgG2, 0.0F, 1.0F) * 255.0F + 0.5F);
                        int outB2 = (int) (RangesKt.coerceIn((p & 0xff) * 0.003921569F / estBgB2, 0.0F, 1.0F) * 255.0F + 0.5F);
                        out[pos] = (-16777216) | (outR2 << 16) | (outG2 << 8) | outB2;
                    }
                }
            }
            // paint near-white page borders fully white
            if (!debugEdges && width >= 64 && height >= 64) {
                for (int side = 0; side < 2; side++) {
                    int yConst = side == 0 ? 4 : height - 5;
                    int count = 0;
                    for (int x3 = 0; x3 < width; x3++) {
                        if (brightnessOf(out[yConst * width + x3]) > 0.94F) {
                            count++;
                        }
                    }
                    if (count >= width * 90 / 100) {
                        for (int band = 0; band < 2; band++) {
                            int targetY = side == 0 ? band : height - 1 - band;
                            for (int x4 = 0; x4 < width; x4++) {
                                out[targetY * width + x4] = -1;
                            }
                        }
                    }
                }
                for (int side2 = 0; side2 < 2; side2++) {
                    int xConst = side2 == 0 ? 4 : width - 5;
                    int count2 = 0;
                    for (int y3 = 0; y3 < height; y3++) {
                        if (brightnessOf(out[y3 * width + xConst]) > 0.94F) {
                            count2++;
                        }
                    }
                    if (count2 >= height * 90 / 100) {
                        for (int band2 = 0; band2 < 2; band2++) {
                            int targetX = side2 == 0 ? band2 : width - 1 - band2;
                            for (int y4 = 0; y4 < height; y4++) {
                                out[y4 * width + targetX] = -1;
                            }
                        }
                    }
                }
            }
            // The pixels are in the original width x height, while both maps remain 384x512.
            return new Triple(out, textProb, bgProb);
        }
        return new Triple(pixels.clone(), new float[196608], new float[196608]);
    }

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
                        tasks.add(new PixelRowTask(startRow, endRow, width, flags, flagMask, 0));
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
                    tasks.add(new BlendRowTask(startRow, endRow, scaleY, coarseHeight, width, flags, luminance,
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
                    tasks.add(new ResampleTask(startRow, endRow, scaleYOut, srcHeight, dstWidth, partials, output, 0));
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

    /**
     * Resamplers that turn one float plane or a packed ARGB image into a float image of another size,
     * splitting large images row-wise across worker tasks.
     */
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
                                                float fy0 = cubicKernel(fracSrcY + 1.0f);
                                                float fy1 = cubicKernel(fracSrcY);
                                                float fy2 = cubicKernel(1.0f - fracSrcY);
                                                float fy3 = cubicKernel(2.0f - fracSrcY);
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
                                            float fy0 = cubicKernel(fracSrcY + 1.0f);
                                            float fy1 = cubicKernel(fracSrcY);
                                            float fy2 = cubicKernel(1.0f - fracSrcY);
                                            float fy3 = cubicKernel(2.0f - fracSrcY);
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
                                            new ClassifyPixels(0, rawRowsWritten, base, rowStart, sMinY, srcW, sMinX, dstW, dstH, rows,
                                                    accR, accG, accB, hint, gatherer1, gatherer2, outColors).call();
                                        }
                                    } else {
                                        new ClassifyPixels(0, rawRowsWritten, base, rowStart, sMinY, srcW, sMinX, dstW, dstH, rows,
                                                accR, accG, accB, hint, gatherer1, gatherer2, outColors).call();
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

    /**
     * Rotates a row-major w×h ARGB buffer by a multiple of 90 degrees, clockwise for positive
     * angles. Any other angle returns the input array itself, with its own dimensions, and makes
     * no copy.
     */
    public final Triple rotate(int[] argb, int w, int h, int degrees) {
        // Normalizes into 0..359 so that negative and large angles match the cases below. For
        // example, -90 becomes 270 and 450 becomes 90.
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees == 90) {
            int[] dst = new int[h * w];
            // Only images with at least 128 rows are split into tasks. On a WorkerThread the work
            // always runs serially here, so a worker never fans out more tasks and then waits on
            // them.
            if (h >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
                // This is the ceiling of h/4, so four ranges cover every row. For example, h=130
                // gives chunk 33 and the ranges 0-33, 33-66, 66-99 and 99-130.
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(h, y0 + chunk);
                    // The check skips empty trailing ranges, so no task gets y0 >= y1.
                    if (y0 < y1) tasks.add(new TransposeRangeTask(y0, y1, w, h, dst, h, argb));
                }
                // Cancellation and OutOfMemoryError propagate. Any other failure redoes the whole
                // rotation serially, and that pass writes every dst entry, so partial output from
                // failed tasks is overwritten.
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    // The 32×32 tiles keep both the row reads and the column writes, which are h
                    // apart, within a small working set.
                    int tile = 32;
                    for (int y0 = 0; y0 < h; y0 += tile) {
                        int y1 = Math.min(h, y0 + tile);
                        for (int x0 = 0; x0 < w; x0 += tile) {
                            int x1 = Math.min(w, x0 + tile);
                            for (int y = y0; y < y1; y++) {
                                int srcRow = y * w;
                                int dstCol = h - 1 - y;
                                for (int x = x0; x < x1; x++) {
                                    // Source (x, y) lands at row x, column h-1-y of an output
                                    // whose rows are h long, so the top source row becomes the
                                    // right column.
                                    dst[x * h + dstCol] = argb[srcRow + x];
                                }
                            }
                        }
                    }
                }
            } else {
                int tile = 32;
                for (int y0 = 0; y0 < h; y0 += tile) {
                    int y1 = Math.min(h, y0 + tile);
                    for (int x0 = 0; x0 < w; x0 += tile) {
                        int x1 = Math.min(w, x0 + tile);
                        for (int y = y0; y < y1; y++) {
                            int srcRow = y * w;
                            int dstCol = h - 1 - y;
                            for (int x = x0; x < x1; x++) {
                                dst[x * h + dstCol] = argb[srcRow + x];
                            }
                        }
                    }
                }
            }
            // A quarter turn swaps width and height, so h is passed where w was.
            return new Triple(dst, h, w);
        }
        if (degrees == 180) {
            int n = w * h;
            int[] dst = new int[n];
            if (h >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(h, y0 + chunk);
                    if (y0 < y1) tasks.add(new RotateRangeTask(y0, y1, w, dst, argb, n));
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    // A half turn reverses the flat array. With w=3 and h=2, index 0 at (0,0)
                    // swaps with index 5 at (2,1).
                    for (int i = 0; i < n; i++) {
                        dst[i] = argb[n - 1 - i];
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    dst[i] = argb[n - 1 - i];
                }
            }
            // A half turn keeps the dimensions.
            return new Triple(dst, w, h);
        }
        if (degrees == 270) {
            int[] dst = new int[h * w];
            if (h >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(h, y0 + chunk);
                    if (y0 < y1) tasks.add(new RotateRangeTask(y0, y1, w, dst, h, argb));
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    int tile = 32;
                    for (int y0 = 0; y0 < h; y0 += tile) {
                        int y1 = Math.min(h, y0 + tile);
                        for (int x0 = 0; x0 < w; x0 += tile) {
                            int x1 = Math.min(w, x0 + tile);
                            for (int y = y0; y < y1; y++) {
                                int srcRow = y * w;
                                for (int x = x0; x < x1; x++) {
                                    // Source (x, y) lands at row w-1-x, column y, so the left
                                    // source column becomes the bottom row. This is a
                                    // counterclockwise quarter turn.
                                    dst[(w - 1 - x) * h + y] = argb[srcRow + x];
                                }
                            }
                        }
                    }
                }
            } else {
                int tile = 32;
                for (int y0 = 0; y0 < h; y0 += tile) {
                    int y1 = Math.min(h, y0 + tile);
                    for (int x0 = 0; x0 < w; x0 += tile) {
                        int x1 = Math.min(w, x0 + tile);
                        for (int y = y0; y < y1; y++) {
                            int srcRow = y * w;
                            for (int x = x0; x < x1; x++) {
                                dst[(w - 1 - x) * h + y] = argb[srcRow + x];
                            }
                        }
                    }
                }
            }
            return new Triple(dst, h, w);
        }
        // The same array is returned, so writes to the result also change argb.
        return new Triple(argb, w, h);
    }

    /** Separable box blur: a horizontal pass into a temporary buffer, then a vertical pass. */
    public final float[] boxBlur(int w, float[] srcFloat, int h, int r) throws CloneNotSupportedException {
        // r <= 0 returns a copy, never srcFloat itself. Each window is clamped to the image, and
        // each output is divided by the real sample count, so edges average fewer pixels instead
        // of padding.
        if (r <= 0) {
            return srcFloat.clone();
        }
        int size = w * h;
        float[] temp = new float[size];

        // The horizontal pass is split by rows once there are at least 64 of them.
        if (h >= (1 << 6) && !(Thread.currentThread() instanceof WorkerThread)) {
            int chunk = (h + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int t = 0; t < 4; t++) {
                int yStart = t * chunk;
                int yEnd = Math.min(h, yStart + chunk);
                if (yStart < yEnd) tasks.add(new RowWindowTask(yStart, yEnd, w, r, 0, srcFloat, temp));
            }
            // As in rotate, any failure other than cancellation or OutOfMemoryError recomputes the
            // full pass serially. That pass writes every temp entry.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable fallback) {
                int x1 = Math.min(w - 1, r);
                for (int y = 0; y < h; y++) {
                    int row = y * w;
                    float sum = 0f;
                    int count = 0;
                    for (int x = 0; x <= x1; x++) {
                        sum += srcFloat[row + x];
                        count++;
                    }
                    for (int x = 0; x < w; x++) {
                        temp[row + x] = sum / count;
                        int addX = x + r + 1;
                        int subX = x - r;
                        if (addX < w) {
                            sum += srcFloat[row + addX];
                            count++;
                        }
                        if (subX >= 0) {
                            sum -= srcFloat[row + subX];
                            count--;
                        }
                    }
                }
            }
        } else {
            // This keeps the first window inside the row when r >= w. For example, w=3 and r=5
            // gives x1=2 and count 3.
            int x1 = Math.min(w - 1, r);
            for (int y = 0; y < h; y++) {
                int row = y * w;
                float sum = 0f;
                int count = 0;
                for (int x = 0; x <= x1; x++) {
                    sum += srcFloat[row + x];
                    count++;
                }
                for (int x = 0; x < w; x++) {
                    // The average is stored before the window slides. With w=5 and r=2, x=0
                    // averages 0..2 (count 3), x=1 averages 0..3 (4), x=2 averages 0..4 (5), and
                    // x=3 averages 1..4 (4).
                    temp[row + x] = sum / count;
                    int addX = x + r + 1;
                    int subX = x - r;
                    if (addX < w) {
                        sum += srcFloat[row + addX];
                        count++;
                    }
                    if (subX >= 0) {
                        sum -= srcFloat[row + subX];
                        count--;
                    }
                }
            }
        }

        float[] dst = new float[size];
        // The vertical pass is split only when w >= 128. It works on 64-column blocks, handed out
        // to at most four tasks as consecutive runs of perCore blocks.
        if (w >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
            int blockW = 64;
            // This is the ceiling of w/64. For example, w=200 gives 4 blocks, the last one 8
            // columns wide.
            int numBlocks = (w + blockW - 1) / blockW;
            int cores = Math.min(4, numBlocks);
            int perCore = HashUtil.splitCount(numBlocks, cores, 1, cores);
            ArrayList<Runnable> tasks = new ArrayList<>(cores);
            for (int t = 0; t < cores; t++) {
                int blkStart = t * perCore;
                int blkEnd = Math.min(numBlocks, blkStart + perCore);
                if (blkStart < blkEnd) tasks.add(new ColumnWindowTask(blkStart, blkEnd, w, h, r, w, temp, dst));
            }
            // Any failure other than cancellation or OutOfMemoryError recomputes the vertical pass
            // serially. That pass writes every dst entry.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable fallback) {
                int colBlk = 64;
                for (int x0 = 0; x0 < w; x0 += colBlk) {
                    int x1 = Math.min(w, x0 + colBlk);
                    int bw = x1 - x0;
                    float[] colSum = new float[bw];
                    int y1 = Math.min(h - 1, r);
                    int count = y1 + 1;
                    for (int y = 0; y <= y1; y++) {
                        int srcRow = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            colSum[x] += temp[srcRow + x];
                        }
                    }
                    for (int y = 0; y < h; y++) {
                        int outRow = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            dst[outRow + x] = colSum[x] / count;
                        }
                        int addY = y + r + 1;
                        int subY = y - r;
                        if (addY < h) {
                            int addRow = addY * w + x0;
                            for (int x = 0; x < bw; x++) {
                                colSum[x] += temp[addRow + x];
                            }
                            count++;
                        }
                        if (subY >= 0) {
                            int subRow = subY * w + x0;
                            for (int x = 0; x < bw; x++) {
                                colSum[x] -= temp[subRow + x];
                            }
                            count--;
                        }
                    }
                }
            }
        } else {
            int colBlk = 64;
            for (int x0 = 0; x0 < w; x0 += colBlk) {
                int x1 = Math.min(w, x0 + colBlk);
                int bw = x1 - x0;
                // colSum keeps one running sum per column of the block. Each row slice read is
                // contiguous, instead of stepping w floats per sample.
                float[] colSum = new float[bw];
                int y1 = Math.min(h - 1, r);
                // The count is shared by every column in the block, because it depends only on how
                // many rows the window covers.
                int count = y1 + 1;
                for (int y = 0; y <= y1; y++) {
                    int srcRow = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        colSum[x] += temp[srcRow + x];
                    }
                }
                for (int y = 0; y < h; y++) {
                    int outRow = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        dst[outRow + x] = colSum[x] / count;
                    }
                    int addY = y + r + 1;
                    int subY = y - r;
                    if (addY < h) {
                        int addRow = addY * w + x0;
                        for (int x = 0; x < bw; x++) {
                            colSum[x] += temp[addRow + x];
                        }
                        count++;
                    }
                    if (subY >= 0) {
                        int subRow = subY * w + x0;
                        for (int x = 0; x < bw; x++) {
                            colSum[x] -= temp[subRow + x];
                        }
                        count--;
                    }
                }
            }
        }
        return dst;
    }

    /** Separable sliding-window maximum, each pass using a monotonic deque of indices. */
    public final float[] slidingMaxFilter(int w, int h, int rx, int ry, float[] gray) throws CloneNotSupportedException {
        float[] rowMax;
        // The output at x is the maximum over x-rx..x+rx, clamped to the row. When rx <= 0 the
        // horizontal pass is skipped.
        if (rx > 0) {
            rowMax = new float[w * h];
            if (h >= (1 << 6) && !(Thread.currentThread() instanceof WorkerThread)) {
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int yStart = t * chunk;
                    int yEnd = Math.min(h, yStart + chunk);
                    if (yStart < yEnd)
                        tasks.add(new RowWindowTask(yStart, yEnd, w, rx, 1, gray, rowMax));
                }
                // Any failure other than cancellation or OutOfMemoryError redoes the horizontal
                // pass serially. That pass writes every rowMax entry.
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    int[] deque = new int[w + 2];
                    for (int y = 0; y < h; y++) {
                        int rowBase = y * w;
                        int end = w + rx;
                        int dqHead = 0;
                        int dqTail = 0;
                        for (int i = 0; i < end; i++) {
                            if (i < w) {
                                float curValue = gray[rowBase + i];
                                while (dqTail > dqHead && gray[deque[dqTail - 1] + rowBase] <= curValue) {
                                    dqTail--;
                                }
                                deque[dqTail++] = i;
                            }
                            int outIdx = i - rx;
                            if (outIdx >= 0) {
                                int outLim = outIdx - rx;
                                while (dqHead < dqTail && deque[dqHead] < outLim) {
                                    dqHead++;
                                }
                                rowMax[outIdx + rowBase] = gray[deque[dqHead] + rowBase];
                            }
                        }
                    }
                }
            } else {
                // Each index is pushed at most once per row, so w+2 slots always suffice. Values
                // along the deque never increase from head to tail.
                int[] deque = new int[w + 2];
                for (int y = 0; y < h; y++) {
                    int rowBase = y * w;
                    // The loop runs rx steps past the row end to emit the last rx outputs. The
                    // output for outIdx is written once i reaches outIdx+rx, after its whole
                    // window has been read.
                    int end = w + rx;
                    int dqHead = 0;
                    int dqTail = 0;
                    for (int i = 0; i < end; i++) {
                        if (i < w) {
                            float curValue = gray[rowBase + i];
                            // Popping on equal values keeps the newer index, which stays in the
                            // window longer.
                            while (dqTail > dqHead && gray[deque[dqTail - 1] + rowBase] <= curValue) {
                                dqTail--;
                            }
                            deque[dqTail++] = i;
                        }
                        int outIdx = i - rx;
                        if (outIdx >= 0) {
                            int outLim = outIdx - rx;
                            // Indices left of outIdx-rx are dropped. The deque is never empty at
                            // the read, because the last pushed index, min(i, w-1), is at least
                            // outIdx and is never evicted.
                            while (dqHead < dqTail && deque[dqHead] < outLim) {
                                dqHead++;
                            }
                            rowMax[outIdx + rowBase] = gray[deque[dqHead] + rowBase];
                        }
                    }
                }
            }
        } else {
            // The copy ensures the result never aliases gray, even when both radii are zero.
            rowMax = gray.clone();
        }

        // With no vertical radius, the horizontal result is returned as is.
        if (ry <= 0) {
            return rowMax;
        }

        float[] out = new float[w * h];
        // The vertical pass is split only when w >= 64, using 32-column blocks.
        if (w >= (1 << 6) && !(Thread.currentThread() instanceof WorkerThread)) {
            int blockW = 32;
            int numBlocks = (w + blockW - 1) / 32;
            int cores = Math.min(4, numBlocks);
            int perCore = HashUtil.splitCount(numBlocks, cores, 1, cores);
            ArrayList<Runnable> tasks = new ArrayList<>(cores);
            for (int t = 0; t < cores; t++) {
                int blkStart = t * perCore;
                int blkEnd = Math.min(numBlocks, blkStart + perCore);
                if (blkStart < blkEnd) tasks.add(new ColumnWindowTask(blkStart, blkEnd, w, h, w, ry, 1, rowMax, out));
            }
            // Any failure other than cancellation or OutOfMemoryError recomputes every block
            // serially. That pass fills all of out.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable fallback) {
                for (int x0 = 0; x0 < w; x0 += blockW) {
                    int x1 = Math.min(w, x0 + blockW);
                    int bw = x1 - x0;
                    float[] transp = new float[bw * h];
                    float[] slidingMax = new float[bw * h];
                    for (int y = 0; y < h; y++) {
                        int srcOff = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            transp[x * h + y] = rowMax[srcOff + x];
                        }
                    }
                    int[] deque = new int[h + 2];
                    for (int x = 0; x < bw; x++) {
                        int rowBase = x * h;
                        int dqHead = 0;
                        int dqTail = 0;
                        int end = h + ry;
                        for (int i = 0; i < end; i++) {
                            if (i < h) {
                                float curValue = transp[rowBase + i];
                                while (dqTail > dqHead && transp[rowBase + deque[dqTail - 1]] <= curValue) {
                                    dqTail--;
                                }
                                deque[dqTail++] = i;
                            }
                            int outIdx = i - ry;
                            if (outIdx >= 0) {
                                int outLim = outIdx - ry;
                                while (dqHead < dqTail && deque[dqHead] < outLim) {
                                    dqHead++;
                                }
                                slidingMax[rowBase + outIdx] = transp[rowBase + deque[dqHead]];
                            }
                        }
                    }
                    for (int y = 0; y < h; y++) {
                        int outOff = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            out[outOff + x] = slidingMax[x * h + y];
                        }
                    }
                }
            }
        } else {
            int blockW = 32;
            for (int x0 = 0; x0 < w; x0 += blockW) {
                int x1 = Math.min(w, x0 + blockW);
                int bw = x1 - x0;
                // The block is transposed so that each column becomes contiguous and the same
                // deque loop applies with length h. The result is transposed back into out at the
                // end.
                float[] transp = new float[bw * h];
                float[] slidingMax = new float[bw * h];
                for (int y = 0; y < h; y++) {
                    int srcOff = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        transp[x * h + y] = rowMax[srcOff + x];
                    }
                }
                // One deque serves every column, because head and tail reset per column.
                int[] deque = new int[h + 2];
                for (int x = 0; x < bw; x++) {
                    int rowBase = x * h;
                    int dqHead = 0;
                    int dqTail = 0;
                    int end = h + ry;
                    for (int i = 0; i < end; i++) {
                        if (i < h) {
                            float curValue = transp[rowBase + i];
                            while (dqTail > dqHead && transp[rowBase + deque[dqTail - 1]] <= curValue) {
                                dqTail--;
                            }
                            deque[dqTail++] = i;
                        }
                        int outIdx = i - ry;
                        if (outIdx >= 0) {
                            int outLim = outIdx - ry;
                            while (dqHead < dqTail && deque[dqHead] < outLim) {
                                dqHead++;
                            }
                            slidingMax[rowBase + outIdx] = transp[rowBase + deque[dqHead]];
                        }
                    }
                }
                for (int y = 0; y < h; y++) {
                    int outOff = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        out[outOff + x] = slidingMax[x * h + y];
                    }
                }
            }
        }
        return out;
    }

    /**
     * Two box passes give triangular weights in the interior, spanning 4r+1 pixels. For example,
     * r=1 weights the neighbours 1,2,3,2,1 over 9.
     */
    public final float[] boxBlurTwice(int w, float[] srcFloat, int h, int r) throws CloneNotSupportedException {
        return boxBlur(w, boxBlur(w, srcFloat, h, r), h, r);
    }

    /**
     * Separable sliding-window minimum over a width x height image: rows with radiusX,
     * then columns with radiusY, each pass using a monotonic index deque.
     */
    public final float[] slidingMinFilter(int width, int height, int radiusX, int radiusY, float[] src) throws CloneNotSupportedException {
        float[] result;
        float[] rowPass;
        if (radiusX > 0) {
            rowPass = new float[width * height];
            // Work is split only when the caller is not already a WorkerThread. Code running on a
            // worker filters inline instead.
            if (height >= 64 && !(Thread.currentThread() instanceof WorkerThread)) {
                // This is ceiling division into four bands; height 100 gives 25 rows per task.
                int rowsPerTask = (height + 3) / 4;
                ArrayList tasks = new ArrayList<>(4);
                for (int task = 0; task < 4; ++task) {
                    int start = task * rowsPerTask;
                    int end = Math.min(height, start + rowsPerTask);
                    if (start < end) {
                        tasks.add(new RowWindowTask(start, end, width, radiusX, 2, src, rowPass));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException ce) {
                    throw ce;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable error) {
                    // Parallel run failed: redo the row pass on this thread.
                    int[] deque = new int[width + 2];
                    for (int y = 0; y < height; ++y) {
                        int rowOffset = y * width;
                        int head = 0;
                        int tail = 0;
                        int limit = width + radiusX;
                        // The scan runs radiusX past the row end so the last outputs get written,
                        // since output out is produced once x reaches out + radiusX. With width 5
                        // and radiusX 2, x runs 0..6 and out runs 0..4.
                        for (int x = 0; x < limit; ++x) {
                            float value;
                            if (x < width) {
                                value = src[rowOffset + x];
                                // Popping on >= keeps deque values strictly increasing from head
                                // to tail, so the head is always the window minimum. Among equal
                                // values the newest index survives, because it leaves the window
                                // last.
                                while (tail > head && src[rowOffset + deque[tail - 1]] >= value) {
                                    --tail;
                                }
                                deque[tail++] = x;
                            }
                            int out = x - radiusX;
                            if (out >= 0) {
                                // Windows are clamped at the row edges: a negative windowStart
                                // evicts nothing, so out 0 with radiusX 2 takes the minimum of
                                // indices 0..2.
                                int windowStart = out - radiusX;
                                while (head < tail && deque[head] < windowStart) {
                                    ++head;
                                }
                                rowPass[rowOffset + out] = src[rowOffset + deque[head]];
                            }
                        }
                    }
                }
            } else {
                int[] deque = new int[width + 2];
                for (int y = 0; y < height; ++y) {
                    int rowOffset = y * width;
                    int head = 0;
                    int tail = 0;
                    int limit = width + radiusX;
                    for (int x = 0; x < limit; ++x) {
                        float value;
                        if (x < width) {
                            value = src[rowOffset + x];
                            while (tail > head && src[rowOffset + deque[tail - 1]] >= value) {
                                --tail;
                            }
                            deque[tail++] = x;
                        }
                        int out = x - radiusX;
                        if (out >= 0) {
                            int windowStart = out - radiusX;
                            while (head < tail && deque[head] < windowStart) {
                                ++head;
                            }
                            rowPass[rowOffset + out] = src[rowOffset + deque[head]];
                        }
                    }
                }
            }
        } else {
            // A zero or negative radiusX skips the row pass. The copy means the returned array is
            // never src, even when both radii skip filtering.
            rowPass = (float[]) src.clone();
        }
        if (radiusY > 0) {
            result = new float[width * height];
            if (width >= 64 && !(Thread.currentThread() instanceof WorkerThread)) {
                // Columns are handled in blocks of 32; width 100 gives 4 blocks, the last holding
                // 4 columns. The task ranges below count blocks, not columns.
                int blockCount = (width + 31) / 32;
                int taskCount = Math.min(4, blockCount);
                int blocksPerTask = HashUtil.chunkSize(blockCount, taskCount, 1, taskCount);
                ArrayList tasks = new ArrayList<>(taskCount);
                for (int task = 0; task < taskCount; ++task) {
                    int start = task * blocksPerTask;
                    int end = Math.min(blockCount, start + blocksPerTask);
                    if (start < end) {
                        tasks.add(new ColumnWindowTask(start, end, width, height, width, radiusY, 2, rowPass, result));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException ce) {
                    throw ce;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable error) {
                    // Parallel run failed: redo the column pass on this thread, 32 columns at a time.
                    for (int blockStart = 0; blockStart < width; blockStart += 32) {
                        int blockEnd = Math.min(width, blockStart + 32);
                        int blockWidth = blockEnd - blockStart;
                        int blockSize = blockWidth * height;
                        float[] transposed = new float[blockSize];
                        float[] filtered = new float[blockSize];
                        for (int y = 0; y < height; ++y) {
                            int rowOffset = y * width + blockStart;
                            for (int column = 0; column < blockWidth; ++column) {
                                transposed[column * height + y] = rowPass[rowOffset + column];
                            }
                        }
                        int[] deque = new int[height + 2];
                        for (int column = 0; column < blockWidth; ++column) {
                            int columnOffset = column * height;
                            int head = 0;
                            int tail = 0;
                            int limit = height + radiusY;
                            for (int y = 0; y < limit; ++y) {
                                float value;
                                if (y < height) {
                                    value = transposed[columnOffset + y];
                                    while (tail > head && transposed[columnOffset + deque[tail - 1]] >= value) {
                                        --tail;
                                    }
                                    deque[tail++] = y;
                                }
                                int out = y - radiusY;
                                if (out >= 0) {
                                    int windowStart = out - radiusY;
                                    while (head < tail && deque[head] < windowStart) {
                                        ++head;
                                    }
                                    filtered[columnOffset + out] = transposed[columnOffset + deque[head]];
                                }
                            }
                        }
                        for (int y = 0; y < height; ++y) {
                            int rowOffset = y * width + blockStart;
                            for (int column = 0; column < blockWidth; ++column) {
                                result[rowOffset + column] = filtered[column * height + y];
                            }
                        }
                    }
                }
            } else {
                for (int blockStart = 0; blockStart < width; blockStart += 32) {
                    int blockEnd = Math.min(width, blockStart + 32);
                    int blockWidth = blockEnd - blockStart;
                    int blockSize = blockWidth * height;
                    float[] transposed = new float[blockSize];
                    float[] filtered = new float[blockSize];
                    for (int y = 0; y < height; ++y) {
                        int rowOffset = y * width + blockStart;
                        for (int column = 0; column < blockWidth; ++column) {
                            // Transposing the block makes each column contiguous, so the column
                            // scan matches the row pass with height in place of width.
                            transposed[column * height + y] = rowPass[rowOffset + column];
                        }
                    }
                    int[] deque = new int[height + 2];
                    for (int column = 0; column < blockWidth; ++column) {
                        int columnOffset = column * height;
                        int head = 0;
                        int tail = 0;
                        int limit = height + radiusY;
                        for (int y = 0; y < limit; ++y) {
                            float value;
                            if (y < height) {
                                value = transposed[columnOffset + y];
                                while (tail > head && transposed[columnOffset + deque[tail - 1]] >= value) {
                                    --tail;
                                }
                                deque[tail++] = y;
                            }
                            int out = y - radiusY;
                            if (out >= 0) {
                                int windowStart = out - radiusY;
                                while (head < tail && deque[head] < windowStart) {
                                    ++head;
                                }
                                filtered[columnOffset + out] = transposed[columnOffset + deque[head]];
                            }
                        }
                    }
                    for (int y = 0; y < height; ++y) {
                        int rowOffset = y * width + blockStart;
                        for (int column = 0; column < blockWidth; ++column) {
                            result[rowOffset + column] = filtered[column * height + y];
                        }
                    }
                }
            }
        } else {
            // With radiusY zero or negative, the row-pass array is returned as is.
            result = rowPass;
        }
        return result;
    }

    /**
     * Turns an ARGB page image into one gray byte per pixel. When a matching mask is given, it also
     * darkens gray strokes and whitens bright gaps near mask edges.
     */
    /**
     * Returns width * height bytes in row-major order, with 0xFF for white. argb must hold at
     * least width * height pixels in the same layout, and its alpha byte is never read. A mask is
     * used only when its length is exactly width * height. Otherwise, including null, the result
     * is the plain tone-mapped gray with no edge work. Mask bytes are read unsigned, and 255
     * counts as fully opaque.
     */
    public final byte[] processArgb(int[] argb, int width, int height, byte[] mask) {
        Intrinsics.checkNotNullParameter(argb, "argb");
        // A zero or negative dimension returns an empty array, not null, before argb is indexed.
        if (width <= 0 || height <= 0) {
            return new byte[0];
        }
        int size = width * height;
        boolean hasMask = mask != null && mask.length == size;
        byte[] luma = new byte[size];
        byte[] chroma = new byte[size];
        // Tall images are split into four row bands that run in parallel.
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            // band is height / 4 rounded up. A height of 1000 gives four bands of 250 rows, and a
            // height of 257 gives 65, 65, 65 and 62 rows. The start < end check drops any band
            // that would be empty.
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new PixelPassTask(start, end, width, argb, luma, chroma, 0));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                // Cancellation and OutOfMemoryError propagate to the caller. Any other failure
                // falls through to the serial retry below.
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                // The parallel run failed: redo the whole pass on this thread.
                for (int y = 0; y < height; y++) {
                    // The retry writes every index of luma and chroma, so whatever a failed band
                    // already stored is overwritten, not merged.
                    int rowBase = y * width;
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        int pixel = argb[idx];
                        int red = pixel >>> 16 & 0xff;
                        int green = pixel >>> 8 & 0xff;
                        int blue = pixel & 0xff;
                        // Shift binds looser than +, so the whole weighted sum is divided by 256.
                        // The weights 77 + 150 + 29 sum to 256, so white stays 255 and gray never
                        // exceeds 255. Pure red gives 77 * 255 = 19635, and 19635 >>> 8 = 76.
                        int gray = blue * 29 + (green * 150 + red * 77) >>> 8;
                        int max = Math.max(red, Math.max(green, blue));
                        int min = Math.min(red, Math.min(green, blue));
                        int spread = max - min;
                        // Pull dark, saturated pixels toward their darkest channel.
                        if (spread >= 42 && gray < 158 && min < 92) {
                            // Each ramp is 0 at its threshold and 1 past it, and the product is
                            // capped at 0.72, so at least 28% of the original gray survives. For
                            // example, (200, 40, 40) has gray 88, min 40 and spread 160; all three
                            // ramps are 1, so gray becomes round(0.72 * 40 + 0.28 * 88) = 53.
                            float weight = RangesKt.coerceIn((158 - gray) / 56.0F, 0.0F, 1.0F)
                                    * RangesKt.coerceIn((92 - min) / 40.0F, 0.0F, 1.0F)
                                    * RangesKt.coerceIn((spread - 42) / 58.0F, 0.0F, 1.0F) * 0.72F;
                            gray = MathKt.roundToInt(min * weight + (1.0F - weight) * gray);
                        }
                        luma[idx] = (byte) RangesKt.coerceIn(gray, 0, 255);
                        // spread, the max minus the min channel, is kept as a saturation measure.
                        // Later passes use it to leave colored pixels alone.
                        chroma[idx] = (byte) RangesKt.coerceIn(spread, 0, 255);
                    }
                }
            }
        } else {
            // Serial path, taken for images under 256 rows or when the caller is already a
            // RenderThread. It computes the same as the fallback above, so a change to one must be
            // made to both.
            for (int y = 0; y < height; y++) {
                int rowBase = y * width;
                for (int x = 0; x < width; x++) {
                    int idx = rowBase + x;
                    int pixel = argb[idx];
                    int red = pixel >>> 16 & 0xff;
                    int green = pixel >>> 8 & 0xff;
                    int blue = pixel & 0xff;
                    int gray = blue * 29 + (green * 150 + red * 77) >>> 8;
                    int max = Math.max(red, Math.max(green, blue));
                    int min = Math.min(red, Math.min(green, blue));
                    int spread = max - min;
                    // Pull dark, saturated pixels toward their darkest channel.
                    if (spread >= 42 && gray < 158 && min < 92) {
                        float weight = RangesKt.coerceIn((158 - gray) / 56.0F, 0.0F, 1.0F)
                                * RangesKt.coerceIn((92 - min) / 40.0F, 0.0F, 1.0F)
                                * RangesKt.coerceIn((spread - 42) / 58.0F, 0.0F, 1.0F) * 0.72F;
                        gray = MathKt.roundToInt(min * weight + (1.0F - weight) * gray);
                    }
                    luma[idx] = (byte) RangesKt.coerceIn(gray, 0, 255);
                    chroma[idx] = (byte) RangesKt.coerceIn(spread, 0, 255);
                }
            }
        }
        int[] table = gammaTable;
        // Without a usable mask, the result is just the tone curve applied to luma.
        if (!hasMask) {
            byte[] result = new byte[size];
            if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
                int band = (height + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int part = 0; part < 4; part++) {
                    int start = part * band;
                    int end = Math.min(height, start + band);
                    if (start < end) {
                        tasks.add(new PixelRowTask(start, end, width, luma, result, 1));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException e) {
                    throw e;
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Throwable e) {
                    for (int idx = 0; idx < size; idx++) {
                        int value = luma[idx] & 0xff;
                        // Byte -1 is 0xFF. Gray of 250 and above snaps to full white regardless of
                        // the table.
                        result[idx] = value >= 250 ? (byte) -1 : (byte) table[value];
                    }
                }
            } else {
                // Same mapping as the fallback loop above.
                for (int idx = 0; idx < size; idx++) {
                    int value = luma[idx] & 0xff;
                    result[idx] = value >= 250 ? (byte) -1 : (byte) table[value];
                }
            }
            return result;
        }
        Intrinsics.checkNotNull(mask);
        // Marks pixels that lie within 3 pixels of a not fully opaque mask pixel.
        boolean[] nearEdge = new boolean[size];
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new ChunkFilterTask(start, end, width, height, mask, nearEdge, 0));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                for (int y = 0; y < height; y++) {
                    int rowBase = y * width;
                    // The window is 7 by 7 and clipped at the image border, so pixels near the
                    // border check fewer neighbours.
                    int top = Math.max(0, y - 3);
                    int bottom = Math.min(height - 1, y + 3);
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        // A pixel whose own mask value is below 255 is marked without scanning its
                        // window.
                        if ((mask[idx] & 0xff) < 255) {
                            nearEdge[idx] = true;
                        } else {
                            int left = Math.max(0, x - 3);
                            int right = Math.min(width - 1, x + 3);
                            boolean found;
                            if (top <= bottom) {
                                int row = top;
                                found = false;
                                while (true) {
                                    int scanBase = row * width;
                                    if (left <= right) {
                                        int col = left;
                                        while (true) {
                                            if ((mask[scanBase + col] & 0xff) < 255) {
                                                found = true;
                                                break;
                                            }
                                            if (col == right) {
                                                break;
                                            }
                                            col++;
                                        }
                                    }
                                    if (found || row == bottom) {
                                        break;
                                    }
                                    row++;
                                }
                            } else {
                                found = false;
                            }
                            nearEdge[idx] = found;
                        }
                    }
                }
            }
        } else {
            // Same window test as the fallback above; a change to one must be made to both.
            for (int y = 0; y < height; y++) {
                int rowBase = y * width;
                int top = Math.max(0, y - 3);
                int bottom = Math.min(height - 1, y + 3);
                for (int x = 0; x < width; x++) {
                    int idx = rowBase + x;
                    if ((mask[idx] & 0xff) < 255) {
                        nearEdge[idx] = true;
                    } else {
                        int left = Math.max(0, x - 3);
                        int right = Math.min(width - 1, x + 3);
                        boolean found;
                        if (top <= bottom) {
                            int row = top;
                            found = false;
                            while (true) {
                                int scanBase = row * width;
                                if (left <= right) {
                                    int col = left;
                                    while (true) {
                                        if ((mask[scanBase + col] & 0xff) < 255) {
                                            found = true;
                                            break;
                                        }
                                        if (col == right) {
                                            break;
                                        }
                                        col++;
                                    }
                                }
                                if (found || row == bottom) {
                                    break;
                                }
                                row++;
                            }
                        } else {
                            found = false;
                        }
                        nearEdge[idx] = found;
                    }
                }
            }
        }
        float minSide = Math.min(width, height);
        // The search radius grows with the shorter side and is clamped to 3..6. A 1000 px side
        // gives about 2.6, raised to 3; a 3000 px side gives about 7.9, capped at 6. Because it is
        // at least 3, the directional search loops always run.
        int radius = Math.max(3, Math.min(6, MathKt.roundToInt(minSide / 380.0F)));
        // Reads in this pass come only from luma and writes go only to smoothed, so no pixel sees
        // an already darkened neighbour and the outcome does not depend on scan or band order.
        // Pixels outside nearEdge keep their luma value through this copy.
        byte[] smoothed = Arrays.copyOf(luma, size);
        Intrinsics.checkNotNullExpressionValue(smoothed, "copyOf(...)");
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new EdgeSmoothTask(start, end, width, height, nearEdge, luma, chroma, radius, smoothed));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                new EdgeSmoothTask(0, height, width, height, nearEdge, luma, chroma, radius, smoothed).call();
            }
        } else {
            new EdgeSmoothTask(0, height, width, height, nearEdge, luma, chroma, radius, smoothed).call();
        }
        // Cleanup probe distances also scale with the shorter side. A 1000 px side gives 1000 /
        // 220, about 4.5, which the clamp holds at 4 or more, and 1000 / 85, about 11.8, raised to
        // 12. minReach never exceeds farReach, because the ranges 4..9 and 12..28 do not overlap.
        int minReach = Math.max(4, Math.min(9, MathKt.roundToInt(minSide / 220.0F)));
        int farReach = Math.max(12, Math.min(28, MathKt.roundToInt(minSide / 85.0F)));
        byte[] result = new byte[size];
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new MaskCleanupTask(start, end, width, height, smoothed, nearEdge, chroma, minReach, radius,
                            farReach, result));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                new MaskCleanupTask(0, height, width, height, smoothed, nearEdge, chroma, minReach, radius, farReach, result).call();
            }
        } else {
            new MaskCleanupTask(0, height, width, height, smoothed, nearEdge, chroma, minReach, radius, farReach, result).call();
        }
        return result;
    }

    /**
     * Rewrites ink in place around each region, padded by a margin that scales with sx. inkMax is
     * only ever raised, never lowered.
     */
    public final void refineRegions(float[] ink, float[] inkMax, float[] spread, int width, int height, List regions, float sx) throws CloneNotSupportedException {
        float outerRadiusRaw = sx * 3.5f;

        // pad and blurRadius share one formula with a minimum of 3. An sx of 2 gives 7.
        int pad = Math.max(3, MathKt.roundToInt(outerRadiusRaw));

        int innerRadius = HashUtil.scaledRadius(sx, 1.5f, 1);

        int filamentRadius = HashUtil.scaledRadius(sx, 2.5f, 2);

        int strokeSearchRadius = HashUtil.scaledRadius(sx, 7.0f, 7);

        int blurRadius = Math.max(3, MathKt.roundToInt(outerRadiusRaw));

        Iterator iterator = regions.iterator();
        while (true) {
            if (iterator.hasNext()) {
                GrayHighlightBox next = (GrayHighlightBox) iterator.next();
                int rx = next.x;
                int rw = next.width;
                // Boxes narrower than 8 or shorter than 6 are left untouched.
                if (rw >= 8 && next.height >= 6) {
                    int ry = next.y;
                    int rh = next.height;
                    int y0 = Math.max(0, ry - pad);
                    int y1 = Math.min(height, ry + rh + pad);
                    int x0 = Math.max(0, rx - pad);
                    int x1 = Math.min(width, rw + rx + pad);
                    int cw = x1 - x0;
                    int ch = y1 - y0;
                    if (cw > 0) {
                        if (ch > 0) {
                            int area = cw * ch;
                            // Snapshots of ink and spread, so every pass reads unmodified values
                            // while results go to rectifiedLocal.
                            float[] origIns = new float[area];
                            float[] origSpread = new float[area];
                            for (int row = 0; row < ch; row++) {
                                int sourceOffset = HashUtil.rowOffset(y0, row, width, x0);
                                for (int column = 0; column < cw; column++) {
                                    int destinationIndex = (row * cw) + column;
                                    int sourceIndex = sourceOffset + column;
                                    origIns[destinationIndex] = ink[sourceIndex];
                                    origSpread[destinationIndex] = spread[sourceIndex];
                                }
                            }
                            int localX = rx - x0;
                            int localY = ry - y0;
                            // Clips the box to the crop when it reaches past the image edge.
                            int localWidth = Math.min(rw, cw - localX);
                            int localHeight = Math.min(rh, ch - localY);
                            if (localWidth > 2) {
                                if (localHeight > 2) {
                                    int localArea = localWidth * localHeight;
                                    float[] localIns = new float[localArea];
                                    float[] binary = new float[localArea];
                                    float[] weight = new float[localArea];
                                    float medianInk = next.medG;
                                    // Pixels below min(0.5, 0.7·medG) count as structure. A medG
                                    // of 0.6 gives a threshold of 0.42.
                                    float structureThreshold = Math.min(0.5f, medianInk * 0.7f);
                                    for (int row2 = 0; row2 < localHeight; row2++) {
                                        for (int column2 = 0; column2 < localWidth; column2++) {
                                            float inkValue = origIns[localX + column2 + ((localY + row2) * cw)];
                                            int localIndex = (row2 * localWidth) + column2;
                                            localIns[localIndex] = inkValue;
                                            binary[localIndex] = inkValue < structureThreshold ? 1.0f : 0.0f;
                                            weight[localIndex] = RangesKt.coerceIn(inkValue, medianInk - 0.04f, medianInk + 0.06f);
                                        }
                                    }
                                    // A result below 0.5 means no structure pixel lies within
                                    // innerRadius.
                                    float[] closedThreshold = slidingMaxFilter(localWidth, localHeight, innerRadius, innerRadius, binary);
                                    float[] structureScore = slidingMaxFilter(localWidth, localHeight, strokeSearchRadius, strokeSearchRadius, weight);
                                    // A max filter, then a min filter over the stroke radius, then
                                    // two box blurs give a smooth local base level for
                                    // normalising.
                                    float[] structureBase = boxBlurTwice(localWidth, slidingMinFilter(localWidth, localHeight, strokeSearchRadius, strokeSearchRadius, structureScore), localHeight, blurRadius);
                                    // Starting from the original copy keeps the pad ring unchanged
                                    // except where the filament pass below overwrites it.
                                    float[] rectifiedLocal = (float[]) origIns.clone();
                                    for (int row3 = 0; row3 < localHeight; row3++) {
                                        for (int column3 = 0; column3 < localWidth; column3++) {
                                            int localIndex2 = (row3 * localWidth) + column3;
                                            float originalInk = localIns[localIndex2];
                                            // Pixels at 0.5 or above with no structure nearby are
                                            // set to 1.0.
                                            if (closedThreshold[localIndex2] < 0.5f && originalInk >= 0.5f) {
                                                rectifiedLocal[localX + column3 + ((localY + row3) * cw)] = 1.0f;
                                            } else {
                                                // The 0.45 floor caps the gain at about 2.2. Next
                                                // comes a stretch of (v − 0.04) / 0.88. For example,
                                                // 0.5 / 0.8 = 0.625 becomes about 0.665.
                                                float local = originalInk / Math.max(structureBase[localIndex2], 0.45f);
                                                rectifiedLocal[localX + column3 + ((localY + row3) * cw)] = RangesKt.coerceIn((RangesKt.coerceIn(local, 0.0f, 1.0f) - 0.04f) / 0.88f, 0.0f, 1.0f);
                                            }
                                        }
                                    }
                                    float[] lineRegionMask = new float[area];
                                    for (int row4 = localY; row4 < localY + localHeight; row4++) {
                                        for (int column4 = localX; column4 < localX + localWidth; column4++) {
                                            lineRegionMask[(row4 * cw) + column4] = 1.0f;
                                        }
                                    }
                                    // Nonzero only within innerRadius of the box, so the filament
                                    // pass reaches just the ring around it.
                                    float[] lineRegionNearby = slidingMaxFilter(cw, ch, innerRadius, innerRadius, lineRegionMask);
                                    float[] intensityMask = new float[area];
                                    for (int intensityIndex = 0; intensityIndex < area; intensityIndex++) {
                                        intensityMask[intensityIndex] = origIns[intensityIndex] < 0.62f ? 1.0f : 0.0f;
                                    }
                                    float[] nearbyIntensityDilatedMask = slidingMaxFilter(cw, ch, filamentRadius, filamentRadius, intensityMask);
                                    for (int filamentIndex = 0; filamentIndex < area; filamentIndex++) {
                                        // Ring pixels set to 1.0 need three things: no value under
                                        // 0.62 within filamentRadius, a value of at least 0.56,
                                        // and spread under 0.095.
                                        if (lineRegionNearby[filamentIndex] > 0.5f && lineRegionMask[filamentIndex] < 0.5f && nearbyIntensityDilatedMask[filamentIndex] < 0.5f && origIns[filamentIndex] >= 0.56f && origSpread[filamentIndex] < 0.095f) {
                                            rectifiedLocal[filamentIndex] = 1.0f;
                                        }
                                    }
                                    // The whole padded crop is written back, including the ring,
                                    // not just the box.
                                    for (int row5 = 0; row5 < ch; row5++) {
                                        int destinationOffset = HashUtil.rowOffset(y0, row5, width, x0);
                                        for (int column5 = 0; column5 < cw; column5++) {
                                            float rectifiedValue = rectifiedLocal[(row5 * cw) + column5];
                                            int outputIndex = destinationOffset + column5;
                                            ink[outputIndex] = rectifiedValue;
                                            if (rectifiedValue > inkMax[outputIndex]) {
                                                inkMax[outputIndex] = rectifiedValue;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                return;
            }
        }
    }
    /**
     * Returns a perspective-corrected, fully opaque copy of the page, or null when the model is
     * not loaded, the image is under 160 pixels on a side, or any geometry or mask check fails.
     */
    public final Triple detectAndRectify(int width, int height, int[] argb) {
        float borderRatio;
        if (!HawkeyeNativeAi.INSTANCE.isModelLoaded(0)) {
            return null;
        }
        if (width < 160 || height < 160) {
            return null;
        }
        // The border band is 2% of each dimension and at least 2 pixels. A 1000-pixel-tall image
        // gives 20 rows top and bottom.
        int borderY = Math.max(2, (int) (height * 0.02f));
        int borderX = Math.max(2, (int) (width * 0.02f));
        int sampledPixels = 0;
        int brightBorderPixels = 0;
        for (int y = 0; y < borderY; y++) {
            int topOffset = y * width;
            int bottomOffset = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                if (brightnessOf(argb[topOffset + x]) > 0.88f) {
                    brightBorderPixels++;
                }
                if (brightnessOf(argb[bottomOffset + x]) > 0.88f) {
                    brightBorderPixels++;
                }
                sampledPixels += 2;
            }
        }
        // The side columns skip the top and bottom bands, so corner pixels are counted only once.
        for (int y2 = borderY; y2 < height - borderY; y2++) {
            int rowOffset = y2 * width;
            for (int x2 = 0; x2 < borderX; x2++) {
                if (brightnessOf(argb[rowOffset + x2]) > 0.88f) {
                    brightBorderPixels++;
                }
                if (brightnessOf(argb[(rowOffset + width) - 1 - x2]) > 0.88f) {
                    brightBorderPixels++;
                }
                sampledPixels += 2;
            }
        }
        if (sampledPixels > 0) {
            borderRatio = (float) brightBorderPixels / sampledPixels;
        } else {
            borderRatio = 0.0f;
        }
        // A border that is more than 86% bright returns null before the model runs.
        if (borderRatio > 0.86f) {
            return null;
        }
        // 196608 = 3 × 256 × 256: a planar three-channel input at the model's fixed 256x256 size.
        float[] input = new float[196608];
        resampleArgbToPlanar(argb, width, height, 256, 256, input);
        float[] output = HawkeyeNativeAi.INSTANCE.runModel(0, input, 256, 256);
        if (output == null) {
            return null;
        }
        // 20480 = 5 × 4096: one 64x64 mask channel followed by four 64x64 corner heatmaps.
        if (output.length < 20480) {
            return null;
        }
        float[][] normalizedCorners = {new float[2], new float[2], new float[2], new float[2]};
        float minimumCornerConfidence = 1.0f;
        // The peak cell of each corner heatmap is refined to a 5x5 weighted centroid and then
        // normalised to 0..1 by dividing by 63. Near the grid edge, clamping makes border cells
        // count more than once.
        for (int corner = 0; corner < 4; corner++) {
            int channelOffset = (corner + 1) * 4096;
            float bestConfidence = -1.0f;
            int bestIndex = 0;
            for (int cell = 0; cell < 4096; cell++) {
                float value = output[channelOffset + cell];
                if (value > bestConfidence) {
                    bestConfidence = value;
                    bestIndex = cell;
                }
            }
            // Only the weakest corner's peak is checked against 0.34, so one vague corner rejects
            // the whole quad.
            if (bestConfidence < minimumCornerConfidence) {
                minimumCornerConfidence = bestConfidence;
            }
            int bestY = bestIndex / 64;
            int bestX = bestIndex % 64;
            float sumWeights = 0.0f;
            float weightedX = 0.0f;
            float weightedY = 0.0f;
            for (int y = -2; y < 3; y++) {
                int sampleY = RangesKt.coerceIn(bestY + y, 0, 63);
                for (int x = -2; x < 3; x++) {
                    int sampleX = RangesKt.coerceIn(bestX + x, 0, 63);
                    float weight = Math.max(0.0f, output[sampleY * 64 + channelOffset + sampleX]);
                    sumWeights += weight;
                    weightedX += sampleX * weight;
                    weightedY += sampleY * weight;
                }
            }
            // If every weight in the window is zero or negative, the raw peak cell is used
            // instead.
            if (sumWeights > 1.0E-5f) {
                normalizedCorners[corner][0] = (weightedX / sumWeights) / 63.0f;
                normalizedCorners[corner][1] = (weightedY / sumWeights) / 63.0f;
            } else {
                normalizedCorners[corner][0] = bestX / 63.0f;
                normalizedCorners[corner][1] = bestY / 63.0f;
            }
        }
        if (minimumCornerConfidence < 0.34f) {
            return null;
        }
        float signedArea = 0.0f;
        // Every vertex must turn the same way (cross product above 1e-4), so the quad is convex
        // with one fixed winding. The opposite corner order is rejected, not reordered. Edges must
        // also span at least 0.12 of the frame, and each angle must lie between 42 and 138
        // degrees.
        for (int i = 0; i < 4; i++) {
            float ax = normalizedCorners[i][0];
            float ay = normalizedCorners[i][1];
            float bx = normalizedCorners[(i + 1) & 3][0];
            float by = normalizedCorners[(i + 1) & 3][1];
            float cx = normalizedCorners[(i + 2) & 3][0];
            float cy = normalizedCorners[(i + 2) & 3][1];
            float cross = ((bx - ax) * (cy - by)) - ((by - ay) * (cx - bx));
            if (cross <= 1.0E-4f) {
                return null;
            }
            signedArea += (ax * by) - (bx * ay);
            float inward1X = ay - by;
            float inward1Y = ax - bx;
            float inward2X = cy - by;
            float inward2Y = cx - bx;
            float edgeACurrent = (float) Math.hypot(inward1X, inward1Y);
            float edgeBCurrent = (float) Math.hypot(inward2X, inward2Y);
            if (edgeACurrent < 0.12f || edgeBCurrent < 0.12f) {
                return null;
            }
            double angle = Math.toDegrees(Math.acos(RangesKt.coerceIn(((inward1X * inward2X) + (inward1Y * inward2Y)) / (edgeACurrent * edgeBCurrent), -1.0f, 1.0f)));
            if (angle < 42.0d || angle > 138.0d) {
                return null;
            }
        }
        // Shoelace area in normalised units. The quad must cover between 16% and 94.5% of the
        // frame.
        float area = Math.abs(signedArea) * 0.5f;
        if (area < 0.16f || area > 0.945f) {
            return null;
        }
        float[][] corners = new float[4][];
        for (int i2 = 0; i2 < 4; i2++) {
            corners[i2] = new float[]{normalizedCorners[i2][0] * 63.0f, normalizedCorners[i2][1] * 63.0f};
        }
        // The document mask in channel 0 must be high inside the detected quad and clearly lower outside it.
        float outsideSum = 0.0f;
        float insideSum = 0.0f;
        int outsideCount = 0;
        int insideCount = 0;
        for (int py = 0; py < 64; py++) {
            for (int px = 0; px < 64; px++) {
                float value = output[((py * 64) + px) + 0];
                boolean isInside = true;
                for (int c = 0; c < 4; c++) {
                    float[] current = corners[c];
                    float[] next = corners[(c + 1) & 3];
                    // This half-plane test uses the same winding as the convexity check. A cell is
                    // inside only if no edge puts it more than 0.001 on the outer side.
                    if (((py - current[1]) * (next[0] - current[0])) - ((px - current[0]) * (next[1] - current[1])) < -0.001f) {
                        isInside = false;
                    }
                }
                if (isInside) {
                    insideSum += value;
                    insideCount++;
                } else {
                    outsideSum += value;
                    outsideCount++;
                }
            }
        }
        float insideDensity = insideCount > 0 ? insideSum / insideCount : 0.0f;
        if (insideDensity < 0.65f) {
            return null;
        }
        // With no outside cells, the outside mean defaults to 1.0. The contrast check then fails
        // unless the inside mean is at least 1.38.
        if ((insideDensity - (outsideCount > 0 ? outsideSum / outsideCount : 1.0f)) < 0.38f) {
            return null;
        }
        float[][] quad = new float[4][];
        for (int i3 = 0; i3 < 4; i3++) {
            quad[i3] = new float[]{normalizedCorners[i3][0] * (width - 1), normalizedCorners[i3][1] * (height - 1)};
        }
        float centerX = 0.0f;
        float centerY = 0.0f;
        for (int i4 = 0; i4 < 4; i4++) {
            centerX += quad[i4][0] * 0.25f;
            centerY += quad[i4][1] * 0.25f;
        }
        // Each corner is passed through ColorBlend.scaleAround with factor 0.985 about the corner
        // centroid.
        for (int i5 = 0; i5 < 4; i5++) {
            quad[i5][0] = HashUtil.scaleAround(quad[i5][0], centerX, 0.985f, centerX);
            quad[i5][1] = HashUtil.scaleAround(quad[i5][1], centerY, 0.985f, centerY);
        }
        float topWidth = (float) Math.hypot(quad[1][0] - quad[0][0], quad[1][1] - quad[0][1]);
        float bottomWidth = (float) Math.hypot(quad[2][0] - quad[3][0], quad[2][1] - quad[3][1]);
        float leftHeight = (float) Math.hypot(quad[3][0] - quad[0][0], quad[3][1] - quad[0][1]);
        float rightHeight = (float) Math.hypot(quad[2][0] - quad[1][0], quad[2][1] - quad[1][1]);
        // Output size averages opposite edges, with at least 64 pixels per side. For example, top
        // 800 and bottom 780 give a width of 790.
        int targetWidth = Math.max(64, MathKt.roundToInt((topWidth + bottomWidth) * 0.5f));
        int targetHeight = Math.max(64, MathKt.roundToInt((leftHeight + rightHeight) * 0.5f));
        // Destination corners run top-left, top-right, bottom-right, bottom-left. Corner heatmaps
        // 1 to 4 must come in that order, or the output comes out mirrored or rotated.
        float[][] destination = {new float[]{0.0f, 0.0f}, new float[]{targetWidth - 1, 0.0f}, new float[]{targetWidth - 1, targetHeight - 1}, new float[]{0.0f, targetHeight - 1}};
        double[][] matrix = new double[8][];
        for (int i6 = 0; i6 < 8; i6++) {
            matrix[i6] = new double[9];
        }
        // Each corner adds two rows of an 8x9 augmented system for the homography that maps output
        // pixels back to source pixels, with h8 fixed at 1. The rows encode h0·x + h1·y + h2 −
        // h6·x·X − h7·y·X = X, and the same for Y with h3..h5.
        for (int i7 = 0; i7 < 4; i7++) {
            double destX = destination[i7][0];
            double destY = destination[i7][1];
            double sourceX = quad[i7][0];
            double sourceY = quad[i7][1];
            int row1 = i7 * 2;
            matrix[row1][0] = destX;
            matrix[row1][1] = destY;
            double[] dArr = matrix[row1];
            dArr[2] = 1.0d;
            dArr[6] = (-sourceX) * destX;
            dArr[7] = (-sourceX) * destY;
            dArr[8] = sourceX;
            double[] dArr2 = matrix[row1 + 1];
            dArr2[3] = destX;
            dArr2[4] = destY;
            dArr2[5] = 1.0d;
            dArr2[6] = (-sourceY) * destX;
            dArr2[7] = (-sourceY) * destY;
            dArr2[8] = sourceY;
        }
        // Gauss-Jordan elimination with partial pivoting; a near-zero pivot means no homography fits the corners.
        int eliminated = 0;
        while (true) {
            if (eliminated < 8) {
                int pivot = eliminated;
                for (int row = eliminated + 1; row < 8; row++) {
                    if (Math.abs(matrix[row][eliminated]) > Math.abs(matrix[pivot][eliminated])) {
                        pivot = row;
                    }
                }
                // Pivots below 1e-11 end detection with null rather than dividing by them.
                if (Math.abs(matrix[pivot][eliminated]) < 1.0E-11d) {
                    return null;
                }
                double[] temp = matrix[eliminated];
                matrix[eliminated] = matrix[pivot];
                matrix[pivot] = temp;
                double pivotValue = matrix[eliminated][eliminated];
                for (int col = eliminated; col < 9; col++) {
                    double[] dArr3 = matrix[eliminated];
                    dArr3[col] = dArr3[col] / pivotValue;
                }
                for (int row2 = 0; row2 < 8; row2++) {
                    if (row2 != eliminated) {
                        double factor = matrix[row2][eliminated];
                        if (Math.abs(factor) > 1.0E-15d) {
                            for (int col2 = eliminated; col2 < 9; col2++) {
                                double[] dArr4 = matrix[row2];
                                dArr4[col2] = dArr4[col2] - (matrix[eliminated][col2] * factor);
                            }
                        }
                    }
                }
                eliminated++;
            } else {
                double[] solution = new double[9];
                for (int k = 0; k < 9; k++) {
                    solution[k] = k < 8 ? matrix[k][8] : 1.0d;
                }
                int[] rectified = new int[targetWidth * targetHeight];
                double h0 = solution[0];
                double h1 = solution[1];
                double h2 = solution[2];
                double h3 = solution[3];
                double h4 = solution[4];
                double h5 = solution[5];
                double h6 = solution[6];
                double h7 = solution[7];
                double h8 = solution[8];
                // The homography is stepped along each row by adding h0, h3 and h6 per column,
                // instead of multiplying out every pixel.
                for (int ty = 0; ty < targetHeight; ty++) {
                    int rowStart = ty * targetWidth;
                    double rowBaseX = (h1 * ty) + h2;
                    double rowBaseY = (h4 * ty) + h5;
                    double rowBaseW = (h7 * ty) + h8;
                    double currentX = rowBaseX;
                    double currentY = rowBaseY;
                    double currentW = rowBaseW;
                    for (int tx = 0; tx < targetWidth; tx++) {
                        // A near-zero w is not divided by. The unscaled coordinates are used and
                        // then clamped into the image.
                        double inverseW = Math.abs(currentW) > 1.0E-9d ? 1.0d / currentW : 1.0d;
                        float sourceX2 = RangesKt.coerceIn((float) (currentX * inverseW), 0.0f, width - 1);
                        float sourceY2 = RangesKt.coerceIn((float) (currentY * inverseW), 0.0f, height - 1);
                        int x02 = (int) sourceX2;
                        int x12 = Math.min(width - 1, x02 + 1);
                        int y02 = (int) sourceY2;
                        int y12 = Math.min(height - 1, y02 + 1);
                        int p00 = argb[(y02 * width) + x02];
                        int p10 = argb[(y02 * width) + x12];
                        int p01 = argb[(y12 * width) + x02];
                        int p11 = argb[(y12 * width) + x12];
                        float tx2 = sourceX2 - x02;
                        float ty2 = sourceY2 - y02;
                        // The output is always fully opaque. Source alpha is dropped, and each
                        // colour channel is blended bilinearly on its own.
                        rectified[rowStart + tx] = ((-16777216) | (blendChannel((p00 >>> 16) & 255, (p10 >>> 16) & 255, (p01 >>> 16) & 255, (p11 >>> 16) & 255, tx2, ty2) << 16) | (blendChannel((p00 >>> 8) & 255, (p10 >>> 8) & 255, (p01 >>> 8) & 255, (p11 >>> 8) & 255, tx2, ty2) << 8) | blendChannel(p00 & 255, p10 & 255, p01 & 255, p11 & 255, tx2, ty2));
                        currentX += h0;
                        currentY += h3;
                        currentW += h6;
                    }
                }
                return new Triple(rectified, targetWidth, targetHeight);
            }
        }
    }

    // Scan-document scene analysis: page orientation and document type.
    public final OsdSceneResult analyzeOrientation(int[] argb, int sw, int sh, boolean rotate) throws CloneNotSupportedException {
        // Scale so the shorter side maps to about 380; max(1, ...) keeps a zero-sized side from
        // dividing by zero. Example: 1140x760 gives s = 0.5 and 570x380 = 216600 cells, under the
        // cap.
        float s = 380.0F / Math.max(1, Math.min(sw, sh));
        double sd = s;
        double area = sh * sd * (sw * sd);
        // Cap the working area at 480000 cells; multiplying s by sqrt(cap/area) shrinks both sides
        // so their product lands on the cap. Example: 3000x600 at s≈0.633 gives about 1900x380 =
        // 722000, so s shrinks by sqrt(0.665)≈0.815.
        if (area > 480000.0) {
            s *= (float) Math.sqrt(480000.0 / area);
        }
        float swf = sw;
        int gw = HashUtil.alignedSize(swf, s, 32);
        float shf = sh;
        int gh = HashUtil.alignedSize(shf, s, 32);
        float[] lum = downscaleLuminance(sw, sh, gw, gh, argb);
        // Morphological closing minus the image leaves dark strokes (text) as positive values.
        float[] con = slidingMinFilter(gw, gh, 7, 7, slidingMaxFilter(gw, gh, 7, 7, lum));
        int n = gw * gh;
        float[] mask = new float[n];
        for (int i = 0; i < n; i++) {
            // Subtracting 0.06 ignores faint contrast such as paper texture; the clamp keeps the
            // mask in [0, 1].
            mask[i] = RangesKt.coerceIn(con[i] - lum[i] - 0.06F, 0.0F, 1.0F);
        }
        int ek = HashUtil.alignedSize(Math.min(gw, gh), 0.045F, 6);
        // Long horizontal and vertical runs (rules, borders) are removed from the stroke mask.
        float[] horizontalHigh = slidingMaxFilter(gw, gh, ek, 0, slidingMinFilter(gw, gh, ek, 0, mask));
        float[] verticalHigh = slidingMaxFilter(gw, gh, 0, ek, slidingMinFilter(gw, gh, 0, ek, mask));
        float[] g = new float[n];
        for (int i = 0; i < n; i++) {
            // Strokes that survive an opening along either axis are subtracted, so text remains
            // while ruled lines drop toward zero.
            g[i] = Math.max(0.0F, mask[i] - Math.max(horizontalHigh[i], verticalHigh[i]));
        }

        // Trim a 6% margin (at least 2 cells) from each edge so borders do not feed the profiles.
        int vy = Math.max(2, (int) (gh * 0.06F));
        int vx = Math.max(2, (int) (gw * 0.06F));
        int vh = Math.max(4, gh - vy * 2);
        int vw = Math.max(4, gw - vx * 2);
        float[] horizontalProfile = new float[vh];
        float[] verticalProfile = new float[vw];
        for (int y = 0; y < vh; y++) {
            int off = HashUtil.gridIndex(vy, y, gw, vx);
            float sum = 0.0F;
            for (int x = 0; x < vw; x++) {
                float v = g[off + x];
                sum += v;
                verticalProfile[x] += v;
            }
            // Row means form the horizontal profile; column sums build up in verticalProfile and
            // are divided by vh below.
            horizontalProfile[y] = sum / vw;
        }
        for (int x = 0; x < vw; x++) {
            verticalProfile[x] /= (float) vh;
        }
        // Mean squared step of each projection profile; text lines make the profile across them oscillate.
        int hLast = vh - 1;
        // The 1e-8 floor keeps energyRatio finite when a profile is flat.
        float verticalEnergy = 1e-08F;
        float horizontalEnergy = 1e-08F;
        for (int y = 0; y < hLast; y++) {
            float d = horizontalProfile[y + 1] - horizontalProfile[y];
            horizontalEnergy += d * d / hLast;
        }
        int vLast = vw - 1;
        for (int x = 0; x < vLast; x++) {
            float d = verticalProfile[x + 1] - verticalProfile[x];
            verticalEnergy += d * d / vLast;
        }
        // A ratio above 1 means the row profile varies more, that is, text lines run horizontally.
        float energyRatio = horizontalEnergy / verticalEnergy;
        countPeaks(horizontalProfile);
        // Only the vertical profile's peak count is used; it gates the 90/270 decisions.
        int peaks = countPeaks(verticalProfile);

        // Defaults apply when the model is not ready or returns too few values: fully upright,
        // uniform type scores, fixed scene values.
        float[] eq = new float[4];
        for (int i = 0; i < 4; i++) {
            eq[i] = i == 0 ? 1.0F : 0.0F;
        }
        float[] typeScores = new float[5];
        for (int i = 0; i < 5; i++) {
            typeScores[i] = 0.2F;
        }
        float[] sceneOutputs = {0.25F, 0.1F, 0.05F};
        if (HawkeyeNativeAi.INSTANCE.isModelLoaded(1)) {
            // Six 192x192 planes: the whole page in the first three, a detail crop in the last three.
            float[] input = new float[221184];
            resampleArgbToPlanar(argb, sw, sh, 192, 192, input);
            // The detail crop uses a scale where the shorter side is about 920; cw x ch is a
            // virtual image, and only a 192x192 window of it is sampled.
            float cs = 920.0F / Math.max(1, Math.min(sw, sh));
            int cw = HashUtil.alignedSize(swf, cs, 192);
            int ch = HashUtil.alignedSize(shf, cs, 192);
            // The edge search grid is 1/8 of the crop-scale image, at least 24 cells per side; the
            // best cell times 8 maps back below.
            int bw = Math.max(24, cw / 8);
            int bh = Math.max(24, ch / 8);
            float[] small = downscaleLuminance(sw, sh, bw, bh, argb);
            float[] edges = new float[bw * bh];
            // Sobel gradient magnitude with mirrored borders.
            for (int y = 0; y < bh; y++) {
                // Borders mirror to the second row or column; the min and max keep a one-cell grid
                // in range.
                int up = y > 0 ? y - 1 : Math.min(1, bh - 1);
                int down = y + 1 < bh ? y + 1 : Math.max(0, bh - 2);
                int rowUp = up * bw;
                int rowMid = y * bw;
                int rowDown = down * bw;
                for (int x = 0; x < bw; x++) {
                    int left = x > 0 ? x - 1 : Math.min(1, bw - 1);
                    int right = x + 1 < bw ? x + 1 : Math.max(0, bw - 2);
                    float upRight = small[rowUp + right];
                    float upLeft = small[rowUp + left];
                    float gx = HashUtil.weightedDiff(small[rowMid + right], small[rowMid + left], 2.0F, upRight - upLeft);
                    float downRight = small[right + rowDown];
                    float downLeft = small[rowDown + left];
                    float gy = downRight - upRight
                            + HashUtil.weightedDiff(small[rowDown + x], small[rowUp + x], 2.0F, downLeft - upLeft);
                    float absX = Math.abs(downRight - downLeft + gx);
                    edges[x + rowMid] = Math.abs(gy) + absX;
                }
            }
            float[] blurred = boxBlur(bw, edges, bh, 7);
            // Skip a 10% border so frame edges cannot win; if the grid is too small the crop stays
            // centred.
            int y0 = Math.max(1, bh / 10);
            int x0 = Math.max(1, bw / 10);
            int cx = cw / 2;
            int cy = ch / 2;
            int yEnd = bh - y0;
            if (yEnd > y0) {
                int xEnd = bw - x0;
                if (xEnd > x0) {
                    int bestX = bw / 2;
                    int bestY = bh / 2;
                    float best = -1.0F;
                    for (int y = y0; y < yEnd; y++) {
                        int row = y * bw;
                        for (int x = x0; x < xEnd; x++) {
                            float v = blurred[row + x];
                            if (v > best) {
                                bestY = y;
                                bestX = x;
                                best = v;
                            }
                        }
                    }
                    cx = bestX * 8;
                    cy = bestY * 8;
                }
            }
            // The crop is centred on the strongest edge region.
            int left = RangesKt.coerceIn(cx - 96, 0, Math.max(0, cw - 192));
            int top = RangesKt.coerceIn(cy - 96, 0, Math.max(0, ch - 192));
            float sx = swf / cw;
            float sy = shf / ch;
            if (cs < 1.0F) {
                // Downscaling: area-weighted average.
                for (int y = 0; y < 192; y++) {
                    int dy = top + y;
                    float y0f = dy * sy;
                    // Each output pixel covers source span [dy*sy, (dy+1)*sy), clipped at the
                    // image edge. Example: sy = 2.5 and dy = 3 cover 7.5 to 10, which is rows 7, 8
                    // and 9 with weights 0.5, 1 and 1.
                    float y1f = Math.min(shf, (dy + 1) * sy);
                    int maxY = sh - 1;
                    int py0 = RangesKt.coerceIn((int) y0f, 0, maxY);
                    int py1 = Math.min(maxY, (int) Math.ceil(y1f) - 1);
                    // Keep at least one source row when the span is degenerate.
                    if (py1 < py0) {
                        py1 = py0;
                    }
                    for (int x = 0; x < 192; x++) {
                        int dx = left + x;
                        float x0f = dx * sx;
                        float x1f = Math.min(swf, (dx + 1) * sx);
                        int maxX = sw - 1;
                        int px0 = RangesKt.coerceIn((int) x0f, 0, maxX);
                        int px1 = Math.min(maxX, (int) Math.ceil(x1f) - 1);
                        if (px1 < px0) {
                            px1 = px0;
                        }
                        float r = 0.0F, gv = 0.0F, b = 0.0F, ww = 0.0F;
                        for (int iy = py0; iy <= py1; iy++) {
                            float wy = RangesKt.coerceAtLeast(Math.min(y1f, iy + 1) - Math.max(y0f, iy), 0.0F);
                            if (wy <= 0.0F) {
                                continue;
                            }
                            int row = iy * sw;
                            for (int ix = px0; ix <= px1; ix++) {
                                float wx = RangesKt.coerceAtLeast(Math.min(x1f, ix + 1) - Math.max(x0f, ix), 0.0F);
                                if (wx <= 0.0F) {
                                    continue;
                                }
                                float f = wx * wy;
                                int p = argb[row + ix];
                                r += ((p >>> 16) & 0xff) * f;
                                ww += f;
                                gv += ((p >>> 8) & 0xff) * f;
                                b += (p & 0xff) * f;
                            }
                        }
                        int i = y * 192 + x;
                        // iw folds the 1/255 normalisation into the weight division; with no
                        // coverage the sums are near zero and the fallback is plain 1/255.
                        float iw = ww > 1e-06F ? 1.0F / (ww * 255.0F) : 0.003921569F;
                        // Crop planes start at 110592 = 3 x 36864 (192x192), after the three
                        // whole-page planes; green and blue follow at 36864 steps.
                        input[110592 + i] = RangesKt.coerceIn(r * iw, 0.0F, 1.0F);
                        input[147456 + i] = RangesKt.coerceIn(gv * iw, 0.0F, 1.0F);
                        input[184320 + i] = RangesKt.coerceIn(iw * b, 0.0F, 1.0F);
                    }
                }
            } else {
                // Upscaling: bicubic.
                int[] xi0 = new int[192], xi1 = new int[192], xi2 = new int[192], xi3 = new int[192];
                float[] wx0 = new float[192], wx1 = new float[192], wx2 = new float[192], wx3 = new float[192];
                for (int x = 0; x < 192; x++) {
                    float fx = HashUtil.mapCoord(left + x, 0.5F, sx, 0.5F);
                    int ix = (int) Math.floor(fx);
                    float dx = fx - ix;
                    int mx = sw - 1;
                    // Clamped indices repeat edge pixels for taps outside the image.
                    xi0[x] = RangesKt.coerceIn(ix - 1, 0, mx);
                    xi1[x] = RangesKt.coerceIn(ix, 0, mx);
                    xi2[x] = RangesKt.coerceIn(ix + 1, 0, mx);
                    xi3[x] = RangesKt.coerceIn(ix + 2, 0, mx);
                    wx0[x] = cubicWeight(dx + 1.0F);
                    wx1[x] = cubicWeight(dx);
                    wx2[x] = cubicWeight(1.0F - dx);
                    wx3[x] = cubicWeight(2.0F - dx);
                }
                for (int y = 0; y < 192; y++) {
                    float fy = HashUtil.mapCoord(top + y, 0.5F, sy, 0.5F);
                    int iy = (int) Math.floor(fy);
                    float dy = fy - iy;
                    int my = sh - 1;
                    int a = RangesKt.coerceIn(iy - 1, 0, my) * sw;
                    int b = RangesKt.coerceIn(iy, 0, my) * sw;
                    int c = RangesKt.coerceIn(iy + 1, 0, my) * sw;
                    int d = RangesKt.coerceIn(iy + 2, 0, my) * sw;
                    float w0 = cubicWeight(dy + 1.0F);
                    float w1 = cubicWeight(dy);
                    float w2 = cubicWeight(1.0F - dy);
                    float w3 = cubicWeight(2.0F - dy);
                    int off = y * 192;
                    for (int x = 0; x < 192; x++) {
                        int cx0 = xi0[x], cx1 = xi1[x], cx2 = xi2[x], cx3 = xi3[x];
                        float px0 = wx0[x], px1 = wx1[x], px2 = wx2[x], px3 = wx3[x];
                        // Fresh accumulators per output pixel; each call adds one source row
                        // weighted by w0 to w3.
                        Ref.FloatRef rr = new Ref.FloatRef();
                        Ref.FloatRef gg = new Ref.FloatRef();
                        Ref.FloatRef bb = new Ref.FloatRef();
                        accumulateBicubicRow(argb, cx0, cx1, cx2, cx3, rr, px0, px1, px2, px3, gg, bb, a, w0);
                        accumulateBicubicRow(argb, cx0, cx1, cx2, cx3, rr, px0, px1, px2, px3, gg, bb, b, w1);
                        accumulateBicubicRow(argb, cx0, cx1, cx2, cx3, rr, px0, px1, px2, px3, gg, bb, c, w2);
                        accumulateBicubicRow(argb, cx0, cx1, cx2, cx3, rr, px0, px1, px2, px3, gg, bb, d, w3);
                        int i = off + x;
                        // Bicubic weights can overshoot 0 to 255, so the clamp also trims ringing.
                        input[110592 + i] = RangesKt.coerceIn(rr.element * 0.003921569F, 0.0F, 1.0F);
                        input[147456 + i] = RangesKt.coerceIn(gg.element * 0.003921569F, 0.0F, 1.0F);
                        input[184320 + i] = RangesKt.coerceIn(bb.element * 0.003921569F, 0.0F, 1.0F);
                    }
                }
            }
            // Output: 4 orientation scores, 5 document type scores, 3 scene values.
            float[] sceneOut = HawkeyeNativeAi.INSTANCE.detectScene(input);
            // Model values are used only when at least 12 come back; otherwise the defaults stand.
            if (sceneOut != null && sceneOut.length >= 12) {
                for (int i = 0; i < 4; i++) {
                    eq[i] = sceneOut[i];
                }
                for (int i = 0; i < 5; i++) {
                    typeScores[i] = sceneOut[i + 4];
                }
                for (int i = 0; i < 3; i++) {
                    // Scene values are clamped to [0, 1]; orientation and type scores are used
                    // raw.
                    sceneOutputs[i] = RangesKt.coerceIn(sceneOut[i + 9], 0.0F, 1.0F);
                }
            }
        }
        // Index 2 (ILLUSTRATED_MIXED) is compared against the best of the other four types.
        float otherTypes = Math.max(Math.max(typeScores[0], typeScores[1]), Math.max(typeScores[3], typeScores[4]));
        boolean illustrated = typeScores[2] > 0.65F && otherTypes < 0.25F;
        // Portrait pages (height over 1.08 x width) need one more peak to count as having strips.
        int minPeaks = shf > swf * 1.08F ? 6 : 5;
        boolean hasStrips = peaks >= minPeaks;
        int rotation;
        if (!rotate) {
            rotation = 0;
        } else if (energyRatio > 1.3F) {
            float upsideDown = eq[2];
            rotation = upsideDown > eq[0] && upsideDown > 0.56F ? 180 : 0;
        } else if (energyRatio < 0.77F && hasStrips) {
            rotation = eq[1] >= eq[3] ? 90 : 270;
        } else {
            // Ambiguous case: take the best model class if it scores above 0.5; ties keep the
            // lower index, so 0 wins ties.
            int best = 0;
            for (int i = 1; i < 4; i++) {
                if (eq[i] > eq[best]) {
                    best = i;
                }
            }
            float bestScore = eq[best];
            rotation = bestScore > 0.5F ? best * 90 : 0;
            // A sideways result is dropped on pages with few peaks that look illustrated, or that
            // are already portrait without a confident score.
            if ((rotation == 90 || rotation == 270) && peaks < 4 && (illustrated || sh >= sw && bestScore < 0.82F)) {
                rotation = 0;
            }
        }
        // Template matching confirms or vetoes the classifier's rotation.
        templateCheck: {
            // Runs only when rotation is enabled and a non-zero rotation is proposed.
            if (rotate && rotation != 0) {
                float conf = sceneOutputs[0];
                OcrReconstructor renderer = DocumentEnhancer.loader;
                List templates = renderer != null ? renderer.entries : null;
                if (ensureModels(false) && templates != null && templates.size() >= 100) {
                    // first is the proposed sideways angle, or 0 for a 180 proposal; second is
                    // always its opposite.
                    int first = rotation == 180 ? 0 : rotation;
                    int second = (first + 180) % 360;
                    // Work at most 960 on the longer side; the cap of 1 means small images are
                    // never upscaled.
                    float cs0 = Math.min(1.0F, (float) 960 / Math.max(1, Math.max(sw, sh)));
                    int cgw = HashUtil.alignedSize(swf, cs0, 32);
                    int cgh = HashUtil.alignedSize(shf, cs0, 32);
                    float csx = swf / cgw;
                    float csy = shf / cgh;
                    AxisPairScore score = analyzeImage(cgh, cgw, csx, sw, csy, sh, argb, templates, first);
                    if (score != null) {
                        // Nothing was found at the proposed angle. A 180 survives only with eq[2]
                        // of at least 0.94 and conf of at least 0.45; a sideways result is
                        // re-tested at 0.
                        if (!score.hasStrips) {
                            if (rotation != 180) {
                                if ((rotation != 90 && rotation != 270) || peaks >= 5
                                        || (!illustrated && !(conf < 0.45F) && !(Math.max(eq[1], eq[3]) < 0.78F))) {
                                    AxisPairScore alt = analyzeImage(cgh, cgw, csx, sw, csy, sh, argb, templates, 0);
                                    if (alt != null && alt.hasStrips) {
                                        if (alt.hitsA >= 2 && alt.uniqA >= 2 && alt.scoreA >= alt.scoreB) {
                                            rotation = 0;
                                            break templateCheck;
                                        }
                                        // Flipping to 180 needs more hits and a larger margin than
                                        // keeping 0, so 0 wins close calls.
                                        if (alt.hitsB >= 3 && alt.uniqB >= 3 && alt.scoreB > alt.scoreA * 1.3F + 0.85F) {
                                            rotation = 180;
                                            break templateCheck;
                                        }
                                    }
                                    if (Math.max(eq[1], eq[3]) < 0.65F) {
                                        rotation = 0;
                                    }
                                } else {
                                    rotation = 0;
                                }
                            } else if (!(eq[2] < 0.94F) && !(conf < 0.45F)) {
                                rotation = 180;
                            } else {
                                rotation = 0;
                            }
                        } else {
                            float sa = score.scoreA;
                            int ha = score.hitsA;
                            int ua = score.uniqA;
                            float sb = score.scoreB;
                            int hb = score.hitsB;
                            int ub = score.uniqB;
                            // The opposite angle needs two hits, two unique hits and a margin: sb
                            // must exceed 1.25*sa + 0.75, so sa = 2 needs sb above 3.25.
                            boolean oppositeWins = hb >= 2 && ub >= 2 && sb > sa * 1.25F + 0.75F;
                            if (rotation != 180) {
                                int maxHits = Math.max(ha, hb);
                                int maxUniq = Math.max(ua, ub);
                                if (peaks >= 5 || (maxHits != 0 && (!illustrated || maxUniq >= 3))
                                        || (!(conf < 0.45F) && !illustrated && !(Math.max(eq[1], eq[3]) < 0.78F))) {
                                    // With fewer than 3 hits, a re-test at 0 may override the
                                    // sideways result.
                                    if (maxHits < 3) {
                                        AxisPairScore alt = analyzeImage(cgh, cgw, csx, sw, csy, sh, argb, templates, 0);
                                        if (alt != null) {
                                            float maxScore = Math.max(sa, sb);
                                            if (alt.hitsA >= 2 && alt.uniqA >= 2 && alt.scoreA > maxScore * 1.25F + 0.75F
                                                    && alt.scoreA >= alt.scoreB) {
                                                rotation = 0;
                                            } else if (alt.hitsB >= 3 && alt.uniqB >= 3
                                                    && alt.scoreB > Math.max(alt.scoreA, maxScore) * 1.3F + 0.85F) {
                                                rotation = 180;
                                            } else if (maxHits < 2 && alt.hitsA < 2 && alt.hitsB < 2
                                                    && Math.max(eq[1], eq[3]) < 0.65F) {
                                                rotation = 0;
                                            } else {
                                                rotation = oppositeWins ? second : first;
                                            }
                                        } else if (maxHits < 2 && Math.max(eq[1], eq[3]) < 0.65F) {
                                            rotation = 0;
                                        } else {
                                            rotation = oppositeWins ? second : first;
                                        }
                                    } else {
                                        rotation = oppositeWins ? second : first;
                                    }
                                } else {
                                    rotation = 0;
                                }
                            } else if (hb >= 3 && ub >= 3 && sb > sa * 1.3F + 0.85F
                                    || ha == 0 && hb == 0 && eq[2] >= 0.95F && conf >= 0.45F) {
                                rotation = 180;
                            } else {
                                rotation = 0;
                            }
                        }
                    } else if (rotation == 180 && eq[2] < 0.9F) {
                        rotation = 0;
                    }
                } else if (rotation == 180 && eq[2] < 0.88F) {
                    rotation = 0;
                }
            }
        }
        // Three 320x420 planes of 134400 each, sampled from the unrotated source.
        float[] probe = new float[403200];
        resampleArgbToPlanar(argb, sw, sh, 320, 420, probe);
        float[] row = new float[134400];
        int warm = 0;
        int marks = 0;
        int interior = 0;
        for (int y = 0; y < 420; y++) {
            int off = y * 320;
            for (int x = 0; x < 320; x++) {
                int i = off + x;
                float r = probe[i];
                float gv = probe[134400 + i];
                float b = probe[268800 + i];
                row[i] = (r + gv + b) / 3.0F;
                // Color/stamp evidence is measured on the document interior only.
                if (21 <= y && y < 399 && 16 <= x && x < 304) {
                    interior++;
                    float max = Math.max(r, Math.max(gv, b));
                    float sat = max - Math.min(r, Math.min(gv, b));
                    if (r - Math.max(gv, b) > 0.18F && r > 0.35F || b - r > 0.18F && b > 0.35F) {
                        warm++;
                    }
                    if (sat > 0.22F && max > 0.28F) {
                        marks++;
                    }
                }
            }
        }
        // A max filter followed by a double blur estimates paper brightness with dark text
        // removed.
        row = boxBlurTwice(320, slidingMaxFilter(320, 420, 10, 10, row), 420, 10);
        // 2049 bins so that 1.0 rounds to index 2048.
        int[] hist = new int[2049];
        for (int y = 21; y < 399; y++) {
            int off = y * 320;
            for (int x = 16; x < 304; x++) {
                hist[(int) (RangesKt.coerceIn(row[off + x], 0.0F, 1.0F) * 2048.0F + 0.5F)]++;
            }
        }
        // Percentiles of the blurred background brightness over the interior.
        float total = 108863;
        // 8th and 95th percentiles; a level never reached keeps its default of 1.0.
        int low = (int) (total * 0.08F);
        int high = (int) (total * 0.95F);
        float lo = 1.0F, hi = 1.0F;
        int sum = 0;
        boolean gotLow = false;
        for (int i = 0; i < hist.length; i++) {
            sum += hist[i];
            if (!gotLow && sum > low) {
                lo = i / 2048f;
                gotLow = true;
            }
            if (sum > high) {
                hi = i / 2048f;
                break;
            }
        }
        float shading = HashUtil.scaleToRange(hi, lo, 0.32F, 0.0F, 1.0F);
        float warmth = (float) warm / Math.max(1, interior);
        float berlin = (float) marks / Math.max(1, interior);
        float graphic = sceneOutputs[0];
        float type = RangesKt.coerceIn(0.55F * shading + sceneOutputs[1] * 0.45F, 0.0F, 1.0F);
        float moire = sceneOutputs[2];
        // Only the first matching boost fires, in this priority order.
        if (shading > 0.2F && warmth < 0.004F && moire < 0.32F) {
            typeScores[1] += 1.35F;
        } else if (warmth > 0.003F && moire < 0.35F) {
            typeScores[3] += 0.95F;
        } else if (shading < 0.08F && lo > 0.9F && berlin < 0.003F && moire < 0.28F) {
            typeScores[0] += 0.85F;
        }
        // Ties keep the earlier type.
        int maxIdx = 0;
        for (int i = 1; i < 5; i++) {
            if (typeScores[i] > typeScores[maxIdx]) {
                maxIdx = i;
            }
        }
        return new OsdSceneResult(rotation, DocumentEnhancer.documentTypes[maxIdx], graphic, type, moire);
    }

    // Throws any Throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unchanged.
        throw (T) thrown;
    }

    /**
     * Turns a gray page into a mostly white output, keeping darker strokes and repairing shadow areas.
     * The work is a threshold stage, a shadow repair stage and five stroke-growth passes.
     */
    /**
     * Builds a new width * height array; the inputs are only read. Pixels not written stay 255,
     * and written ones fall in 115..250. gray, tone, src and mask must each hold at least width *
     * height entries in row-major order. Work is split into row bands unless the caller is a
     * RenderThread or the image is short.
     */
    public final byte[] enhance(
        byte[] gray,
        byte[] tone,
        int[] src,
        byte[] mask,
        int width,
        int height
    ) {
        int size = width * height;
        byte[] out = new byte[size];
        for (int i_new = 0; i_new < size; i_new++) {
            out[i_new] = (byte) 255;
        }
        boolean[] shadow = new boolean[size];
        // Bright background pixels are marked as shadow candidates; darker ink is lifted by its luma ratio.
        if (height >= (4 * 64) && !(Thread.currentThread() instanceof RenderThread)) {
            // chunk is height / 4 rounded up, so height 1000 gives four bands of 250 rows. The
            // last band may be shorter, and the y0 < y1 check drops a band that would be empty.
            int chunk = (height + 3) / 4;
            ArrayList<Object> tasks = new ArrayList<Object>(4);
            for (int t = 0; t < 4; t++) {
                int y0 = t * chunk;
                int y1 = Math.min(height, y0 + chunk);
                if (y0 < y1) {
                    tasks.add(new ThresholdTask(y0, y1, width, mask, gray, src, shadow, out));
                }
            }
            // Cancellation and OutOfMemoryError propagate unchanged; any other failure falls back
            // to the serial loop.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                // Parallel run failed: redo the whole image on this thread.
                for (int i_new = 0; i_new < size; i_new++) {
                    int v = gray[i_new] & 255;
                    int s = src[i_new];
                    // The weights sum to 256, so the shift keeps luma in 0..255; all three bytes
                    // at 255 give 255 * 256 >>> 8 = 255.
                    int luma = (s & 255) * 29 + (s >>> 8 & 255) * 150 + (s >>> 16 & 255) * 77 >>> 8;
                    // Only pixels with mask bit 1 set and bit 2 clear are processed; all others
                    // stay 255 here.
                    if ((mask[i_new] & 1) != 0 && (mask[i_new] & 2) == 0) {
                        boolean whiteBg = luma >= 244;
                        int cleared;
                        if (whiteBg) {
                            if (v <= 252) {
                                shadow[i_new] = true;
                            }
                            // For example, v = 200 gives 194, and v = 100 is floored to 115.
                            int compressed = v - 6;
                            cleared = Math.max(115, Math.min(compressed, 246));
                        } else if (luma > v) {
                            // Here luma > v >= 0, so luma is at least 1 and the ratio stays below
                            // 255. For example, v = 100 and luma = 200 give 100 * 255 / 200 = 127.
                            int maxGreen = Math.max(1, luma);
                            int curvedChroma = v * 255 / maxGreen;
                            cleared = Math.max(118, Math.min(curvedChroma, 250));
                        } else {
                            cleared = 255;
                        }
                        out[i_new] = (byte) cleared;
                    }
                }
            }
        } else {
            for (int i_new = 0; i_new < size; i_new++) {
                int v = gray[i_new] & 255;
                int s = src[i_new];
                int luma = (s & 255) * 29 + (s >>> 8 & 255) * 150 + (s >>> 16 & 255) * 77 >>> 8;
                if ((mask[i_new] & 1) != 0 && (mask[i_new] & 2) == 0) {
                    boolean whiteBg = luma >= 244;
                    int cleared;
                    if (whiteBg) {
                        if (v <= 252) {
                            shadow[i_new] = true;
                        }
                        int compressed = v - 6;
                        cleared = Math.max(115, Math.min(compressed, 246));
                    } else if (luma > v) {
                        int maxGreen = Math.max(1, luma);
                        int curvedChroma = v * 255 / maxGreen;
                        cleared = Math.max(118, Math.min(curvedChroma, 250));
                    } else {
                        cleared = 255;
                    }
                    out[i_new] = (byte) cleared;
                }
            }
        }

        // Sample every third shadow pixel to size the tone thresholds.
        int dark = 0;
        int strongDark = 0;
        int darkFloor = 28;
        // dark counts sampled shadow pixels, not all of them, so the 32-pixel minimum below
        // applies to the sample.
        for (int i_new = 0; i_new < size; i_new += 3) {
            if (!shadow[i_new]) {
                continue;
            }
            int gv = tone[i_new] & 255;
            if (gv > 24) {
                strongDark++;
                int cand = gv + 14;
                if (cand > darkFloor) {
                    // darkFloor only rises and is capped at 190; for example, tone 60 lifts it to
                    // 74.
                    darkFloor = Math.min(190, cand);
                }
            }
            dark++;
        }

        // For example, dark = 100 and strongDark = 20 give 20 * 5 = 100, which counts as strong.
        // Fewer than 32 sampled shadow pixels never do.
        boolean strongPhoto = dark >= 32 && strongDark * 5 >= dark;
        int darkThreshold = strongPhoto ? darkFloor : 28;
        int edgeFlatThreshold = strongPhoto ? darkFloor : 20;
        // This stays at or below 200; darkFloor 190 gives 198.
        int strongThreshold = strongPhoto ? Math.min(200, darkFloor + 8) : 24;
        // For example, a 2080 x 2600 image gives 40. Any short side under 832 keeps the floor of
        // 16.
        int shadowRadius = Math.max(16, Math.min(width, height) / 52);
        boolean[] rowShadow = new boolean[height];
        for (int y = 0; y < height; y++) {
            int base = y * width;
            for (int x = 0; x < width; x++) {
                if (shadow[base + x]) {
                    rowShadow[y] = true;
                    break;
                }
            }
        }

        // Rows near shadow rows: fill untouched pixels from the edge values around them.
        byte[] shadowed = Arrays.copyOf(out, out.length);
        // The serial cutoff here is 128 rows, unlike the 256 used by the threshold stage and the
        // growth passes.
        if (height < 128 || Thread.currentThread() instanceof RenderThread) {
            for (int y = 0; y < height; y++) {
                int y0 = Math.max(0, y - shadowRadius);
                int y1 = Math.min(height - 1, y + shadowRadius);
                boolean hasShadow = false;
                for (int a = y0; a <= y1; a++) {
                    if (rowShadow[a]) {
                        hasShadow = true;
                        break;
                    }
                }
                if (!hasShadow) {
                    continue;
                }
                int base = y * width;
                for (int i_new = 0; i_new < width; i_new++) {
                    int idx = base + i_new;
                    // Pixels the threshold stage already darkened are left as they are.
                    if ((out[idx] & 255) < 255) {
                        continue;
                    }
                    int cand = gray[idx] & 255;
                    if ((mask[idx] & 2) != 0) {
                        continue;
                    }
                    if (cand >= 251) {
                        continue;
                    }
                    int maxDark = tone[idx] & 255;
                    if (maxDark > darkThreshold) {
                        continue;
                    }
                    int maxCand = cand;
                    int cx0 = Math.max(0, i_new - 2);
                    int cx1 = Math.min(width - 1, i_new + 2);
                    for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                        int yb = yy * width;
                        for (int xx = cx0; xx <= cx1; xx++) {
                            int neighbor = gray[yb + xx] & 255;
                            if (neighbor > maxCand) {
                                maxCand = neighbor;
                            }
                        }
                    }
                    // A pixel whose 5x5 neighbourhood, clipped at the border, reaches gray 250 is
                    // not repaired.
                    if (maxCand >= 250) {
                        continue;
                    }
                    int repairSum = 0;
                    int repairCount = 0;
                    // Edge values are read from out, never from shadowed, so a repair never sees
                    // repairs made to its neighbours. That keeps the result independent of row
                    // order and lets bands run in parallel.
                    int up = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, -1);
                    int down = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, 1);
                    int left = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 0);
                    int right = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 0);
                    int ul = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, -1);
                    int dr = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 1);
                    int ur = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, -1);
                    int dl = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 1);
                    // Only opposite pairs that both found an edge contribute.
                    if (up < 255 && down < 255) {
                        repairSum += up + down;
                        repairCount += 2;
                    }
                    if (left < 255 && right < 255) {
                        repairSum += left + right;
                        repairCount += 2;
                    }
                    if (ul < 255 && dr < 255) {
                        repairSum += ul + dr;
                        repairCount += 2;
                    }
                    if (ur < 255 && dl < 255) {
                        repairSum += ur + dl;
                        repairCount += 2;
                    }
                    if (repairCount > 0) {
                        // This is a rounded mean. For example, up = 150 and down = 170 give (320 +
                        // 1) / 2 = 160, which is then clamped to 118..246.
                        int smooth = Math.max(118, Math.min((repairSum + (repairCount >>> 1)) / repairCount, 246));
                        shadowed[idx] = (byte) smooth;
                    }
                }
            }
        } else {
            int chunk = (height + 3) / 4;
            ArrayList<Object> tasks = new ArrayList<Object>(4);
            for (int t = 0; t < 4; t++) {
                int y0 = t * chunk;
                int y1 = Math.min(height, y0 + chunk);
                if (y0 < y1) {
                    tasks.add(new SmoothingTask(y0, y1, shadowRadius, height, rowShadow, width,
                        out, mask, gray, tone, darkThreshold, shadowed, shadow));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                // Parallel run failed: redo all rows on this thread.
                for (int y = 0; y < height; y++) {
                    int y0 = Math.max(0, y - shadowRadius);
                    int y1 = Math.min(height - 1, y + shadowRadius);
                    boolean hasShadow = false;
                    for (int a = y0; a <= y1; a++) {
                        if (rowShadow[a]) {
                            hasShadow = true;
                            break;
                        }
                    }
                    if (!hasShadow) {
                        continue;
                    }
                    int base = y * width;
                    for (int i_new = 0; i_new < width; i_new++) {
                        int idx = base + i_new;
                        if ((out[idx] & 255) < 255) {
                            continue;
                        }
                        int cand = gray[idx] & 255;
                        if ((mask[idx] & 2) != 0) {
                            continue;
                        }
                        if (cand >= 251) {
                            continue;
                        }
                        int maxDark = tone[idx] & 255;
                        if (maxDark > darkThreshold) {
                            continue;
                        }
                        int maxCand = cand;
                        int cx0 = Math.max(0, i_new - 2);
                        int cx1 = Math.min(width - 1, i_new + 2);
                        for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                            int yb = yy * width;
                            for (int xx = cx0; xx <= cx1; xx++) {
                                int neighbor = gray[yb + xx] & 255;
                                if (neighbor > maxCand) {
                                    maxCand = neighbor;
                                }
                            }
                        }
                        if (maxCand >= 250) {
                            continue;
                        }
                        int repairSum = 0;
                        int repairCount = 0;
                        int up = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, -1);
                        int down = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, 1);
                        int left = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 0);
                        int right = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 0);
                        int ul = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, -1);
                        int dr = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 1);
                        int ur = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, -1);
                        int dl = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 1);
                        if (up < 255 && down < 255) {
                            repairSum += up + down;
                            repairCount += 2;
                        }
                        if (left < 255 && right < 255) {
                            repairSum += left + right;
                            repairCount += 2;
                        }
                        if (ul < 255 && dr < 255) {
                            repairSum += ul + dr;
                            repairCount += 2;
                        }
                        if (ur < 255 && dl < 255) {
                            repairSum += ur + dl;
                            repairCount += 2;
                        }
                        if (repairCount > 0) {
                            int smooth = Math.max(118, Math.min((repairSum + (repairCount >>> 1)) / repairCount, 246));
                            shadowed[idx] = (byte) smooth;
                        }
                    }
                }
            }
        }

        // Five passes that grow dark strokes into neighbouring white pixels; the last pass uses the strong threshold.
        for (int pass = 0; pass < 5; ++pass) {
            // Each pass reads only shadowed and writes only outTmp. A stroke therefore grows by at
            // most one pixel per pass, five over the whole loop, and bands never see each other's
            // writes.
            byte[] outTmp = Arrays.copyOf(shadowed, shadowed.length);
            boolean totalPass = pass == 4;
            if (height < (4 * 64) || Thread.currentThread() instanceof RenderThread) {
                for (int y = 0; y < height; ++y) {
                    int rowBase = y * width;
                    int yUp = HashUtil.clampedRowBase(y, 1, 0, width);
                    // The bottom row reads itself as the row below, and clamped columns likewise
                    // read the pixel itself. That pixel is 255 here, so it never lowers the
                    // minimum.
                    int yDn = Math.min(height - 1, y + 1) * width;
                    for (int col = 0; col < width; ++col) {
                        int i_new = rowBase + col;
                        // Only still-white pixels can be filled. Because outTmp starts as a copy,
                        // a filled pixel keeps its value in later passes.
                        if ((shadowed[i_new] & 255) < 255) continue;
                        if ((mask[i_new] & 2) != 0) {
                            continue;
                        }
                        int small = gray[i_new] & 255;
                        int tv = tone[i_new] & 255;
                        if (small >= 253) continue;
                        if (!totalPass) {
                            // Passes 1 to 3 only fill gray 168..251 with tone at or below
                            // edgeFlatThreshold. Pass 0 uses darkThreshold and pass 4 uses
                            // strongThreshold.
                            if (pass >= 1) {
                                if (tv > edgeFlatThreshold || small < 168 || small >= 252) {
                                    continue;
                                }
                            } else if (tv > darkThreshold) {
                                continue;
                            }
                        } else if (tv > strongThreshold) {
                            continue;
                        }
                        // Dark pixels next to near-white gray are left alone.
                        if (small < 168) {
                            int maxNear = small;
                            int cx0 = Math.max(0, col - 2);
                            int cx1 = Math.min(width - 1, col + 2);
                            for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                                int yb = yy * width;
                                for (int xx = cx0; xx <= cx1; xx++) {
                                    int neighbor = gray[yb + xx] & 255;
                                    if (neighbor > maxNear) {
                                        maxNear = neighbor;
                                    }
                                }
                            }
                            if (maxNear >= 251) {
                                continue;
                            }
                        }
                        int xLeft = Math.max(0, col - 1);
                        int xRight = Math.min(width - 1, col + 1);
                        int minCand = shadowed[rowBase + xLeft] & 255;
                        minCand = Math.min(minCand, shadowed[rowBase + xRight] & 255);
                        minCand = Math.min(minCand, shadowed[yUp + col] & 255);
                        minCand = Math.min(minCand, shadowed[yDn + col] & 255);
                        minCand = Math.min(minCand, shadowed[yUp + xLeft] & 255);
                        minCand = Math.min(minCand, shadowed[yUp + xRight] & 255);
                        minCand = Math.min(minCand, shadowed[yDn + xLeft] & 255);
                        minCand = Math.min(minCand, shadowed[yDn + xRight] & 255);
                        // A stroke spreads only from a neighbour at 248 or darker; neighbours at
                        // 249..254 do not spread.
                        if (minCand <= 248) {
                            if (!totalPass && pass >= 1) {
                                // For example, minCand 180 with gray 200 gives 194 and stays 180.
                                // With gray 170 the cap is 164, which wins.
                                if (small <= 248) {
                                    int adjusted = small - 6;
                                    int compressed = Math.max(115, Math.min(adjusted, 246));
                                    minCand = Math.min(minCand, compressed);
                                }
                            }
                            // The result is always 115..248, so a filled pixel is below 255 and
                            // skipped in every later pass.
                            outTmp[i_new] = (byte) Math.max(115, Math.min(minCand, 248));
                        }
                    }
                }
            } else {
                int chunk = (height + 3) / 4;
                ArrayList<Object> tasks = new ArrayList<Object>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(height, y0 + chunk);
                    if (y0 < y1) {
                        tasks.add(new FilterTask(y0, y1, width, height, shadowed, mask,
                            gray, tone, totalPass, strongThreshold, pass,
                            edgeFlatThreshold, darkThreshold, outTmp));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException e) {
                    throw e;
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Throwable e) {
                    // Parallel run failed: redo this pass on this thread.
                    for (int y = 0; y < height; ++y) {
                        int rowBase = y * width;
                        int yUp = HashUtil.clampedRowBase(y, 1, 0, width);
                        int yDn = Math.min(height - 1, y + 1) * width;
                        for (int col = 0; col < width; ++col) {
                            int i_new = rowBase + col;
                            if ((shadowed[i_new] & 255) < 255) continue;
                            if ((mask[i_new] & 2) != 0) {
                                continue;
                            }
                            int small = gray[i_new] & 255;
                            int tv = tone[i_new] & 255;
                            if (small >= 253) continue;
                            if (!totalPass) {
                                if (pass >= 1) {
                                    if (tv > edgeFlatThreshold || small < 168 || small >= 252) {
                                        continue;
                                    }
                                } else if (tv > darkThreshold) {
                                    continue;
                                }
                            } else if (tv > strongThreshold) {
                                continue;
                            }
                            if (small < 168) {
                                int maxNear = small;
                                int cx0 = Math.max(0, col - 2);
                                int cx1 = Math.min(width - 1, col + 2);
                                for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                                    int yb = yy * width;
                                    for (int xx = cx0; xx <= cx1; xx++) {
                                        int neighbor = gray[yb + xx] & 255;
                                        if (neighbor > maxNear) {
                                            maxNear = neighbor;
                                        }
                                    }
                                }
                                if (maxNear >= 251) {
                                    continue;
                                }
                            }
                            int xLeft = Math.max(0, col - 1);
                            int xRight = Math.min(width - 1, col + 1);
                            int minCand = shadowed[rowBase + xLeft] & 255;
                            minCand = Math.min(minCand, shadowed[rowBase + xRight] & 255);
                            minCand = Math.min(minCand, shadowed[yUp + col] & 255);
                            minCand = Math.min(minCand, shadowed[yDn + col] & 255);
                            minCand = Math.min(minCand, shadowed[yUp + xLeft] & 255);
                            minCand = Math.min(minCand, shadowed[yUp + xRight] & 255);
                            minCand = Math.min(minCand, shadowed[yDn + xLeft] & 255);
                            minCand = Math.min(minCand, shadowed[yDn + xRight] & 255);
                            if (minCand <= 248) {
                                if (!totalPass && pass >= 1) {
                                    if (small <= 248) {
                                        int adjusted = small - 6;
                                        int compressed = Math.max(115, Math.min(adjusted, 246));
                                        minCand = Math.min(minCand, compressed);
                                    }
                                }
                                outTmp[i_new] = (byte) Math.max(115, Math.min(minCand, 248));
                            }
                        }
                    }
                }
            }
            // The next pass reads this pass's output; the previous array is not reused.
            shadowed = outTmp;
        }
        return shadowed;
    }

    /**
     * Box-average resampler that also darkens thin strokes found in the source. src and dustMask are
     * row-major sw*sh, the result is dw*dh. Stroke detection (steps 4 and 5) always works on src at
     * source resolution, even when no resampling happens, and step 6 maps each destination pixel back
     * to its source block.
     */
    /* ═══════════ generic box‑average resample ═══════════ */
    public final float[] resample(float[] src, byte[] dustMask, int sw, int sh, int dw, int dh, float strength) throws CloneNotSupportedException {

        float[] result;

        if (sw == dw && sh == dh) {
            // Same size: the copy skips both passes, but stroke detection and darkening below
            // still run on it.
            result = src.clone();
        } else {
            /* ── 1. pre-compute per-column boundaries & weights ── */
            float xScale = (float) sw / dw;
            float yScale = (float) sh / dh;

            int[]   x0Arr = new int[dw], x1Arr = new int[dw];
            float[] wxLo  = new float[dw], wxHi = new float[dw];
            float[] wxInv = new float[dw];

            for (int x = 0; x < dw; x++) {
                float wx0 = x * xScale, wx1 = Math.min(sw, (x + 1) * xScale);
                // x0..x1 are the source columns the span [wx0, wx1) touches, including partial
                // pixels at both ends. For sw=10, dw=4 (scale 2.5), x=1 spans 2.5..5.0, so x0=2
                // and x1=4, with overlaps 0.5, 1 and 1.
                int   x0 = (int) wx0, x1 = Math.min(sw - 1, (int) Math.ceil(wx1) - 1);
                x0Arr[x] = x0;  x1Arr[x] = x1;  wxLo[x] = wx0;  wxHi[x] = wx1;

                float t = 0f;
                for (int xx = x0; xx <= x1; xx++) {
                    float ix = Math.min(wx1, xx + 1) - Math.max(wx0, xx);
                    if (ix > 0f) t += ix;
                }
                // Reciprocal of the total overlap (2.5 -> 0.4 in the example above). Zero marks a
                // span with no usable overlap, and the passes then copy src[x0] instead of
                // averaging.
                wxInv[x] = t > 1.0E-6f ? 1f / t : 0f;
            }

            /* ── 2. horizontal pass ── */
            float[] tmp = new float[sh * dw];

            // Split into at most four row bands only off a RenderThread; on a RenderThread the
            // scalar loop runs inline. Each task writes only the tmp rows of its own band.
            if (sh >= 128 && !(Thread.currentThread() instanceof RenderThread)) {
                // Ceiling division. For sh=130, chunk=33 gives bands 0-33, 33-66, 66-99 and
                // 99-130. The y0 < y1 check drops empty bands when sh is small.
                int chunk = (sh + 3) / 4;
                ArrayList hTasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk, y1 = Math.min(sh, y0 + chunk);
                    if (y0 < y1)
                        hTasks.add(new LuminanceRowTask(y0, y1, sw, dw, x0Arr, x1Arr, wxInv, tmp, src, wxLo, wxHi));
                }
                // Cancellation and OutOfMemoryError pass through. Any other failure recomputes
                // every row on this thread, overwriting whatever the tasks wrote.
                try { runAllAndWait(this, hTasks); } catch (CancellationException ce) {
                    throw ce; } catch (OutOfMemoryError oome) { throw oome; } catch (Throwable ignored) {
                    for (int y = 0; y < sh; y++) { // scalar fallback for the same rows
                        int srcOffset = y * sw, dstOffset = y * dw;
                        for (int x = 0; x < dw; x++) {
                            int x0 = x0Arr[x], x1 = x1Arr[x];
                            float rowW = wxInv[x];
                            if (rowW == 0f) { tmp[dstOffset + x] = src[x0 + srcOffset]; continue; }

                            float wx0 = wxLo[x];
                            float wx1 = wxHi[x];
                            float sum = 0f;
                            int xx = x0;

                            if (x0 <= x1) {
                                // The post-increment in the condition visits x0..x1 inclusive.
                                do {
                                    float ix = Math.min(wx1, xx + 1) - Math.max(wx0, xx);
                                    if (ix > 0f) sum += src[srcOffset + xx] * ix;
                                } while (xx++ < x1);
                            }

                            tmp[dstOffset + x] = sum * rowW;
                        }
                    }
                }
            } else {
                for (int y = 0; y < sh; y++) { // scalar
                    int srcOffset = y * sw, dstOffset = y * dw;
                    for (int x = 0; x < dw; x++) {
                        int x0 = x0Arr[x], x1 = x1Arr[x];
                        float rowW = wxInv[x];
                        if (rowW == 0f) { tmp[dstOffset + x] = src[x0 + srcOffset]; continue; }

                        float wx0 = wxLo[x];
                        float wx1 = wxHi[x];
                        float sum = 0f;
                        int xx = x0;

                        if (x0 <= x1) {
                            do {
                                float ix = Math.min(wx1, xx + 1) - Math.max(wx0, xx);
                                if (ix > 0f) sum += src[srcOffset + xx] * ix;
                            } while (xx++ < x1);
                        }

                        tmp[dstOffset + x] = sum * rowW;
                    }
                }
            }

            /* ── 3. vertical pass ── */
            float[] output = new float[dw * dh];

            if (dh >= 64 && !(Thread.currentThread() instanceof RenderThread)) {
                int chunkV = (dh + 3) / 4;
                ArrayList vTasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunkV, y1 = Math.min(dh, y0 + chunkV);
                    if (y0 < y1) vTasks.add(new ResampleTask(y0, y1, yScale, sh, dw, output, tmp, 1));
                }
                try { runAllAndWait(this, vTasks); } catch (CancellationException ce) {
                    throw ce; } catch (OutOfMemoryError oome) { throw oome; } catch (Throwable ignored) {
                    for (int y = 0; y < dh; y++) { // scalar fallback
                        // Same span arithmetic as the columns, applied to source rows of tmp.
                        float wy0 = y * yScale, wy1 = Math.min(sh, (y + 1) * yScale);
                        int y0 = (int) wy0, y1 = Math.min(sh - 1, (int) Math.ceil(wy1) - 1);

                        int y00 = y * dw;
                        float wt = 0f;

                        if (y0 <= y1) {
                            int yy = y0;
                            do {
                                float iy = Math.min(wy1, yy + 1) - Math.max(wy0, yy);
                                if (iy > 0f) {
                                    wt += iy;
                                    int y01 = yy * dw;
                                    for (int x = 0; x < dw; x++) {
                                        output[x + y00] += tmp[y01 + x] * iy;
                                    }
                                }
                            } while (yy++ < y1);
                        }

                        if (wt > 1.0E-6f) {
                            float invWt = 1f / wt;
                            for (int x = 0; x < dw; x++) {
                                output[x + y00] *= invWt;
                            }
                        } else {
                            // A row with no usable overlap copies tmp row y0 instead of dividing
                            // by zero.
                            System.arraycopy(tmp, y0 * dw, output, y00, dw);
                        }
                    }
                }
            } else {
                for (int y = 0; y < dh; y++) { // scalar
                    float wy0 = y * yScale, wy1 = Math.min(sh, (y + 1) * yScale);
                    int y0 = (int) wy0, y1 = Math.min(sh - 1, (int) Math.ceil(wy1) - 1);

                    int yOff = y * dw;
                    float wt = 0f;

                    if (y0 <= y1) {
                        int yy = y0;
                        do {
                            float iy = Math.min(wy1, yy + 1) - Math.max(wy0, yy);
                            if (iy > 0f) {
                                wt += iy;
                                int y01 = yy * dw;
                                for (int x = 0; x < dw; x++) {
                                    output[x + yOff] += tmp[y01 + x] * iy;
                                }
                            }
                        } while (yy++ < y1);
                    }

                    if (wt > 1.0E-6f) {
                        float invWt = 1f / wt;
                        for (int x = 0; x < dw; x++) {
                            output[x + yOff] *= invWt;
                        }
                    } else {
                        System.arraycopy(tmp, y0 * dw, output, yOff, dw);
                    }
                }
            }

            result = output;
        }

        /* ── 4. short vertical dark runs (thin horizontal strokes) ── */

        // maximum stroke thickness (3..6) and search radius around each pixel
        final int size = Math.min(Math.max(3, (int)Math.ceil(2.5 / Math.max((double)strength, 0.30))), 6);
        // Search window reaches two pixels past the longest run that still counts as thin.
        final int sur  = size + 2;

        // All masks below are at source resolution, so dustMask must hold at least sw*sh entries.
        final int   napePik  = sw * sh;

        boolean[] peak = new boolean[napePik];

        if (sh >= 128 && !(Thread.currentThread() instanceof RenderThread)) {
            int chunkP = (sh + 3) / 4;
            ArrayList peaks = new ArrayList<>(4);
            for (int t = 0; t < 4; t++) {
                int y0 = t * chunkP, y1 = Math.min(sh, y0 + chunkP);
                if (y0 < y1) peaks.add(new PeakMaskTask(y0, y1, sw, sur, sh, src, dustMask, size, peak));
            }
            try { runAllAndWait(this, peaks); } catch (CancellationException ce) {
                throw ce; } catch (OutOfMemoryError oome) { throw oome; } catch (Throwable ignored) {
                for (int py = 0; py < sh; py++) {
                    int py0 = py * sw;
                    int yLo = Math.max(0, py - sur), yHi = Math.min(sh - 1, py + sur);

                    for (int px = 0; px < sw; px++) {
                        int idx = py0 + px;
                        // Only pixels darker than 0.85 are candidates. Pixels with bit 2 set in
                        // dustMask are never marked.
                        if (src[idx] >= 0.85f) continue;
                        if ((dustMask[idx] & 2) != 0) continue;

                        // brightest pixel above
                        float maxN = 0f;
                        for (int yy = yLo; yy < py; yy++) { float g = src[yy * sw + px]; if (g > maxN) maxN = g; }
                        // Needs a pixel of at least 0.90 within sur rows above. In the top row the
                        // check is skipped, so the image edge counts as bright.
                        if (py > 0 && maxN < 0.90f) continue;

                        // brightest pixel below
                        float maxS = 0f;
                        for (int yy = py + 1; yy <= yHi; yy++) { float g = src[yy * sw + px]; if (g > maxS) maxS = g; }
                        if (py < sh - 1 && maxS < 0.90f) continue;

                        // length of the dark vertical run through this pixel
                        int verticalRun = 1;
                        // The run is counted only inside the window, so it never exceeds 2*sur+1.
                        // A longer dark run is still rejected, because 2*sur+1 is always greater
                        // than size.
                        for (int yy = py - 1; yy >= yLo && src[yy * sw + px] < 0.85f; yy--) verticalRun++;
                        for (int yy = py + 1; yy <= yHi && src[yy * sw + px] < 0.85f; yy++) verticalRun++;

                        if (verticalRun <= size) peak[idx] = true;
                    }
                }
            }
        } else {
            for (int py = 0; py < sh; py++) { // scalar
                int py0 = py * sw;
                int yLo = Math.max(0, py - sur), yHi = Math.min(sh - 1, py + sur);

                for (int px = 0; px < sw; px++) {
                    int idx = py0 + px;
                    if (src[idx] >= 0.85f) continue;
                    if ((dustMask[idx] & 2) != 0) continue;

                    // brightest pixel above
                    float maxN = 0f;
                    for (int yy = yLo; yy < py; yy++) { float g = src[yy * sw + px]; if (g > maxN) maxN = g; }
                    if (py > 0 && maxN < 0.90f) continue;

                    // brightest pixel below
                    float maxS = 0f;
                    for (int yy = py + 1; yy <= yHi; yy++) { float g = src[yy * sw + px]; if (g > maxS) maxS = g; }
                    if (py < sh - 1 && maxS < 0.90f) continue;

                    // length of the dark vertical run through this pixel
                    int verticalRun = 1;
                    for (int yy = py - 1; yy >= yLo && src[yy * sw + px] < 0.85f; yy--) verticalRun++;
                    for (int yy = py + 1; yy <= yHi && src[yy * sw + px] < 0.85f; yy++) verticalRun++;

                    if (verticalRun <= size) peak[idx] = true;
                }
            }
        }

        /* ── 5. short horizontal dark runs (thin vertical strokes) ── */
        boolean[] sticks = new boolean[napePik];

        if (sh >= 128 && !(Thread.currentThread() instanceof RenderThread)) {
            int chunkS = (sh + 3) / 4;
            ArrayList sticksTasks = new ArrayList<>(4);
            for (int t = 0; t < 4; t++) {
                int y0 = t * chunkS, y1 = Math.min(sh, y0 + chunkS);
                if (y0 < y1) sticksTasks.add(new RowMaskTask(y0, y1, sw, src, dustMask, sur, size, sticks));
            }
            try { runAllAndWait(this, sticksTasks); } catch (CancellationException ce) {
                throw ce; } catch (OutOfMemoryError oome) { throw oome; } catch (Throwable ignored) {
                for (int py = 0; py < sh; py++) {
                    int py0 = py * sw;

                    for (int px = 0; px < sw; px++) {
                        int idx = py0 + px;
                        if (src[idx] >= 0.85f) continue;
                        if ((dustMask[idx] & 2) != 0) continue;

                        // Same test as the peak mask, turned sideways: bright pixels within sur
                        // columns left and right, and a dark horizontal run of at most size
                        // pixels.
                        int xLo = Math.max(0, px - sur), xHi = Math.min(sw - 1, px + sur);

                        float maxW = 0f;
                        for (int xx = xLo; xx < px; xx++) { float g = src[py0 + xx]; if (g > maxW) maxW = g; }
                        if (px > 0 && maxW < 0.90f) continue;

                        float maxE = 0f;
                        for (int xx = px + 1; xx <= xHi; xx++) { float g = src[py0 + xx]; if (g > maxE) maxE = g; }
                        if (px < sw - 1 && maxE < 0.90f) continue;

                        int horizontalRun = 1;
                        for (int xx = px - 1; xx >= xLo && src[py0 + xx] < 0.85f; xx--) horizontalRun++;
                        for (int xx = px + 1; xx <= xHi && src[py0 + xx] < 0.85f; xx++) horizontalRun++;

                        if (horizontalRun <= size) sticks[idx] = true;
                    }
                }
            }
        } else {
            for (int py = 0; py < sh; py++) { // scalar
                int py0 = py * sw;

                for (int px = 0; px < sw; px++) {
                    int idx = py0 + px;
                    if (src[idx] >= 0.85f) continue;
                    if ((dustMask[idx] & 2) != 0) continue;

                    int xLo = Math.max(0, px - sur), xHi = Math.min(sw - 1, px + sur);

                    float maxW = 0f;
                    for (int xx = xLo; xx < px; xx++) { float g = src[py0 + xx]; if (g > maxW) maxW = g; }
                    if (px > 0 && maxW < 0.90f) continue;

                    float maxE = 0f;
                    for (int xx = px + 1; xx <= xHi; xx++) { float g = src[py0 + xx]; if (g > maxE) maxE = g; }
                    if (px < sw - 1 && maxE < 0.90f) continue;

                    int horizontalRun = 1;
                    for (int xx = px - 1; xx >= xLo && src[py0 + xx] < 0.85f; xx--) horizontalRun++;
                    for (int xx = px + 1; xx <= xHi && src[py0 + xx] < 0.85f; xx++) horizontalRun++;

                    if (horizontalRun <= size) sticks[idx] = true;
                }
            }
        }

        // prah dĺžky pre spojenie
        final int minRunH = Math.max(55, sw / 5);  // pre riadky
        final int minRunV = Math.max(45, sh / 7);  // pre stĺpce

        boolean[] stopky = new boolean[napePik];
        boolean anyRod  = false;

        // povolená výplňa (v pixeloch), ktorá prepojí drobné prerušenia
        final int BRIDGE_MAX = 3;   // gapy 2..BRIDGE_MAX sa vyplnia
        final int SLACK      = 6;   // koľko chýba(ť) do minRunH v riadku, aby sme to vôbec skúšali
        final boolean[] scratch = new boolean[sw];

        for (int py = 0; py < sh; py++) {
            int p0 = py * sw;

            // rýchly filter: ak riadok zjavne nemá šancu na minRunH, preskoč
            int cnt = 0;
            for (int px = 0; px < sw; px++) if (peak[p0 + px]) cnt++;
            // Rows with fewer than minRunH-SLACK peak pixels are skipped without bridging. Rows
            // just below minRunH are still tried, because bridged gaps add pixels.
            if (cnt < (minRunH - SLACK)) continue;

            Arrays.fill(scratch, false);

            // (1) Označ 'peak' a vyplň gapy 2..BRIDGE_MAX medzi nimi
            int lastStick = -100;
            for (int px = 0; px < sw; px++) {
                if (peak[p0 + px]) {
                    scratch[px] = true;
                    int gap = px - lastStick;
                    // gap counts the step between two peak columns, so 2..3 fills one or two
                    // missing pixels. gap 1 means adjacent columns and needs no fill.
                    if (gap >= 2 && gap <= BRIDGE_MAX) {
                        for (int fx = lastStick + 1; fx < px; fx++) scratch[fx] = true;
                    }
                    lastStick = px;
                }
            }

            // (2) Nájdi súvislé úseky; ak dĺžka >= minRunH, zapíš ich do 'stopky'
            int runLen = 0;
            // The extra iteration at px == sw counts as "off", so a run that reaches the right
            // edge is still written out.
            for (int px = 0; px <= sw; px++) {
                boolean on = (px < sw) && scratch[px];
                if (on) { runLen++; continue; }
                if (runLen >= minRunH) {
                    int start = px - runLen;
                    for (int xx = start; xx < px; xx++) stopky[p0 + xx] = true;
                    anyRod = true;
                }
                runLen = 0;
            }
        }

        /* ═══════════  5b.  VERTIKÁLNE SPOJENIE  ═══════════ */
        for (int px = 0; px < sw; px++) {
            int runLen = 0;
            // The extra iteration at py == sh flushes a run that reaches the bottom edge. Columns
            // get no gap bridging, unlike rows.
            for (int py = 0; py <= sh; py++) {
                boolean on = (py < sh) && sticks[py * sw + px];
                if (on) {
                    runLen++;
                } else {
                    if (runLen >= minRunV) {
                        int start = py - runLen;
                        for (int yy = start; yy < py; yy++) stopky[yy * sw + px] = true;
                        anyRod = true;
                    }
                    runLen = 0;
                }
            }
        }

        // If no stroke was long enough, the resampled image is returned untouched.
        if (anyRod) {
            /* ═══════════  6.1  INVERZNÁ MAPA (dst → src blok)  ═══════════ */
            float srcPerDstX = (float) sw / dw, srcPerDstY = (float) sh / dh;

            // Neighbour tests read this snapshot, so pixels darkened earlier in this pass, or by
            // another band's task, do not change later decisions.
            float[] snap = result.clone();   // snapshot of the resampled values before darkening

            // prah „tmavosti“
            final float STICK_DARK_THR = 0.88f;
            // horná hranica stmavenia
            final float CLIP           = 0.62f;
            final float DARK_PRESENCE  = 0.015f; // = koľko tmavšie(ť) okolie musí byt(ť), aby vôbec skipovat(ť)

            if ( dh >= 128 && !(Thread.currentThread() instanceof RenderThread)) {
                int chunkM = (dh + 3) / 4;
                ArrayList minTasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunkM, y1 = Math.min(dh, y0 + chunkM);
                    // Bands split destination rows. Each task writes only result rows of its own
                    // band, but reads snap rows one past each band edge.
                    if (y0 < y1) minTasks.add(new MinFilterTask(y0, y1, srcPerDstY, sh, dw, dh, snap, srcPerDstX, sw, stopky, src, result));
                }
                try { runAllAndWait(this, minTasks); } catch (CancellationException ce) {
                    throw ce; } catch (OutOfMemoryError oome) { throw oome; } catch (Throwable ignored) {
                    for (int y = 0; y < dh; y++) { // scalar fallback

                        float  sy1 = y * srcPerDstY, sy2 = (y + 1) * srcPerDstY;
                        int    yy0 = RangesKt.coerceIn((int) sy1, 0, sh - 1);
                        // Source rows yy0 up to (not including) yy1, always at least one row. For
                        // sh=10, dh=4, y=1 covers 2.5..5.0, giving rows 2-4.
                        int    yy1 = RangesKt.coerceIn((int) Math.ceil(sy2), yy0 + 1, sh);
                        int    y00 = y * dw;   // lokálna Y-konštanta

                        for (int x = 0; x < dw; x++) {
                            int idxT = x + y00;

                            // skip pixels whose upper and lower neighbours are both darker
                            if (y >= 1 && y < dh - 1) {
                                float vU = snap[x + (y - 1) * dw];
                                float vC = snap[idxT];
                                float vD = snap[x + (y + 1) * dw];
                                if (vU < vC - DARK_PRESENCE && vD < vC - DARK_PRESENCE) continue;
                            }

                            float sx1 = x * srcPerDstX, sx2 = (x + 1) * srcPerDstX;
                            int   x0  = RangesKt.coerceIn((int) sx1, 0, sw - 1);
                            // Columns use the same block arithmetic, with at least one source
                            // column per destination pixel.
                            int   x1  = RangesKt.coerceIn((int) Math.ceil(sx2), x0 + 1, sw);

                            // darkest source pixel of the block that lies on a joined stroke
                            float mn = 1f;
                            boolean found = false;
                            for (int yy = yy0; yy < yy1; yy++) {
                                int y1 = yy * sw;
                                for (int xx = x0; xx < x1; xx++) {
                                    int p = xx + y1;
                                    if (stopky[p]) {
                                        float v = src[p];
                                        if (v < mn) mn = v;
                                        found = true;
                                    }
                                }
                            }
                            // Only source pixels on joined strokes count, and only when the
                            // darkest of them is below 0.88. The negated comparison also rejects
                            // NaN.
                            if (!found || !(mn < STICK_DARK_THR)) continue;

                            // elegantné zotminenie
                            float lim = mn * .9f;
                            if (lim > CLIP) lim = CLIP;
                            if (lim < result[idxT]) result[idxT] = lim;

                        }
                    }
                }
            } else { // === SCALAR === //
                for (int y = 0; y < dh; y++) {
                    float  sy1 = y * srcPerDstY, sy2 = (y + 1) * srcPerDstY;
                    int    yy0 = RangesKt.coerceIn((int) sy1, 0, sh - 1);
                    int    yy1 = RangesKt.coerceIn((int) Math.ceil(sy2), yy0 + 1, sh);
                    int    y00 = y * dw;   // lokálna Y-konštanta

                    for (int x = 0; x < dw; x++) {
                        int idxT = x + y00;

                        // skip pixels whose upper and lower neighbours are both darker
                        if (y >= 1 && y < dh - 1) {
                            float vU = snap[x + (y - 1) * dw];
                            float vC = snap[idxT];
                            float vD = snap[x + (y + 1) * dw];
                            if (vU < vC - DARK_PRESENCE && vD < vC - DARK_PRESENCE) continue;
                        }

                        float sx1 = x * srcPerDstX, sx2 = (x + 1) * srcPerDstX;
                        int   x0  = RangesKt.coerceIn((int) sx1, 0, sw - 1);
                        int   x1  = RangesKt.coerceIn((int) Math.ceil(sx2), x0 + 1, sw);

                        // darkest source pixel of the block that lies on a joined stroke
                        float mn = 1f;
                        boolean found = false;
                        for (int yy = yy0; yy < yy1; yy++) {
                            int y1 = yy * sw;
                            for (int xx = x0; xx < x1; xx++) {
                                int p = xx + y1;
                                if (stopky[p]) {
                                    float v = src[p];
                                    if (v < mn) mn = v;
                                    found = true;
                                }
                            }
                        }
                        if (!found || !(mn < STICK_DARK_THR)) continue;

                        // elegantné zotminenie
                        float lim = mn * .9f;
                        if (lim > CLIP) lim = CLIP;
                        if (lim < result[idxT]) result[idxT] = lim;

                    }
                }
            }
        }
        return result;
    }
}
