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

/**
 * Static holder for model loading, the page cache and pixel lookup tables. All state is shared
 * across threads through volatile fields and the lock objects below.
 */
public final class DocumentEnhancer {

    public static volatile TextBitmapRenderer textRenderer;

    public static volatile Object defaultStateA = MapsKt.emptyMap();
    public static volatile Object defaultStateB = SetsKt.emptySet();

    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();

    public static final Object cacheLock = new Object();
    public static final Object cacheLock2 = new Object();
    public static final Object cacheLock3 = new Object();
    public static volatile boolean cacheEnabled = true;
    public static volatile boolean modelsLoaded;
    public static volatile Context appContext;
    public static volatile OcrReconstructor loader;
    public static volatile long lastStamp;

    public static final ExecutorService decodeExecutor =
            Executors.newFixedThreadPool(4, new WorkerThreadFactory(1));
    public static final ExecutorService singleExecutor =
            Executors.newSingleThreadExecutor(new WorkerThreadFactory(2));

    /**
     * Runs the parallel detection load in ensureModels.
     */
    public static final ExecutorService workerPool =
            Executors.newFixedThreadPool(2, new WorkerThreadFactory(3));

    public static final BoundedCache lruCache = new BoundedCache(4, 0.75f, true, 1);
    public static final BoundedCache largeCache = new BoundedCache(32, 0.75f, true, 0);

    public static final AtomicInteger counter = new AtomicInteger(0);

    public static volatile RasterPlan activeRequest;
    public static final Object deblurLock = new Object();

    public static final String[] documentTypes = {
            "CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"
    };

    public static final int[] gammaTable = new int[256];
    static {
        // Exponent 1.22 darkens midtones while keeping both ends fixed: 0 stays 0, 255 stays 255,
        // and 128 becomes about 110.
        for (int i = 0; i < 256; i++) {
            double v = Math.pow(i / 255.0, 1.22);
            gammaTable[i] = Math.max(0, Math.min(255, MathKt.roundToInt(v * 255.0)));
        }
    }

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

    public static final Object detLock = new Object();
    public static final Object bufferLock = new Object();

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
            BitmapRenderer decoded = decodeEntry((RenderKey) compressed);
            if (decoded != null) {
                synchronized (cacheLock2) {
                    lruCache.put(lruKey, decoded);
                }
                return decoded;
            }
        }
        RenderKey disk = readFromDiskCache(lruKey);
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

    private static RenderKey readFromDiskCache(String lruKey) {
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
                return new RenderKey(storedKey, diskMode, diagWidth, diagHeight, diag, diskDeskew, jpeg, mask);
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
    public static RenderKey encodeJpegPage(BitmapRenderer src) {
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
            return new RenderKey(src.cacheKey, src.mode, src.width, src.height,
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
}
