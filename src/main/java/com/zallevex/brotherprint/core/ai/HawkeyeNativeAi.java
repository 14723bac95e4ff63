/*
 * Provides one shared entry point to a native imaging and model library, with a JVM fallback
 * through CubicKernel for some operations. The static initializer tries to load the library once
 * and records the result in nativeAvailable, and every native call is made only when that flag is
 * set. Most wrappers call the native method, ignore any Throwable, and fall back to CubicKernel
 * when the native result is null or the call fails. The rest return null or false and have no
 * fallback. init sets the backend name and the two feature flags, and model slots 0 to 7 are
 * checked in both the native side and CubicKernel.models, with JVM access locked on
 * CubicKernel.INSTANCE.
 */
package com.zallevex.brotherprint.core.ai;

import app.imaging.CubicKernel;
import app.imaging.GrayHighlightBox;
import app.imaging.WatermarkStats;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton: the private constructor leaves INSTANCE as the only object, so all state lives in the
 * static fields below.
 */
public final class HawkeyeNativeAi {
    public static final HawkeyeNativeAi INSTANCE = new HawkeyeNativeAi();
    /**
     * Set once in the static initializer and never changed afterwards; each public wrapper checks
     * it before making any native call.
     */
    public static final boolean nativeAvailable;
    /**
     * Starts as "Uninitialized" and becomes the fallback name during class loading if the library
     * fails to load; init overwrites it later.
     */
    public static volatile String backendName = "Uninitialized";
    /**
     * Defaults to true; init sets it to false when the disable flag file exists in a non-blank
     * model directory. extractAlphaRect, extractCroppedSs3 and renderPaperProof require it in
     * addition to nativeAvailable.
     */
    public static volatile boolean jniGraphicsEnabled = true;
    /**
     * Follows the same rule as jniGraphicsEnabled, using its own flag file, when init runs.
     */
    public static volatile boolean recBatchEnabled = true;

    /**
     * These natives are private, so callers reach them only through wrappers that check
     * nativeAvailable and catch Throwable, which includes link errors for missing symbols.
     */
    private final native float nativeBestGradNccAt(float[] pageInk, int inkWidth, int inkHeight, int x, int y, float[] tgx, float[] tgy, int templateWidth, int templateHeight, float bestScore);

    private final native boolean nativeBuildBlendedRefInk(float[] preSrGray, int grayWidth, int grayHeight, float[] v8Ink, int inkWidth, int inkHeight, boolean[] mask, float[] weights, byte[] out);

    private final native int[] nativeCleanWatermarksAndBoxes(int[] argbPixels, int width, int height, byte[] scratch);

    private final native byte[] nativeExtractAlphaRectAndClear(Bitmap bitmap, int width, int height);

    private final native float[] nativeExtractSs3CroppedAndClear(Bitmap bitmap, int left, int top, int right, int bottom, float[] lut, int[] outBox4);

    private final native boolean nativeFaintLineInkLift(float[] rawInkInOut, int width, int height, float[] toneLow, int toneWidth, int toneHeight, byte[] mask, boolean strong, float strength);

    private final native String nativeInit(String modelDir);

    private final native boolean nativeIsModelLoaded(int slot);

    private final native boolean nativeLoadModel(int slot, byte[] modelBytes);

    private final native void nativeMarkStage(String id, int current, int total);

    /**
     * Returns a primitive long; matchNccWindow boxes it into a Long so that null can signal that
     * the native call did not run.
     */
    private final native long nativeNccMatchWindow(float[] ink, int inkWidth, int inkHeight, double[] satSum, double[] satSq, float inkWeight,
            float[] tone, int toneWidth, int toneHeight, double[] toneSum, double[] toneSq, float toneWeight,
            float[] template, int templateWidth, int templateHeight, float templateMean, float templateNorm, float templateWeight, float templateBias,
            float[] gradX, float[] gradY, int gradWidth, int gradHeight, float gradMean, float gradNorm, float gradWeight, float gradBias,
            float[] scores, int left, int top, int right, int bottom, float minScore);

    private final native boolean nativeRenderBandTo1BitPacked(byte[] srcGray, int srcWidth, int srcHeight, int dstWidth, int bandTop, int bandHeight,
            float scaleX, float scaleY, float gamma, float threshold, boolean invert, int rowStride, byte[] packed1Bit);

    private final native boolean nativeRenderPaperProofFromPacked1Bit(byte[][] packedRows, int width, int height, int rowBytes, int[] lutArgb, Bitmap bitmap);

    private final native float[] nativeRunDeblurSr2xTiled(int slot, float[] grayIn, int width, int height, int tileSize, int overlap);

    private final native float[] nativeRunOcrRecBatchTopK(int slot, float[] rgb, int count, int channels, int height, int width, int topK);

    private final native float[] nativeRunOcrRecTopK(int slot, float[] rgb, int channels, int height, int width, int topK);

    private final native float[] nativeRunOsdScene(int slot, float[] rgb, int width, int height);

    private final native float[] nativeRunSingleOutput(int slot, float[] rgb, int batch, int channels, int width, int height);

    private final native boolean nativeSubpixelAcutance(float[] gray, int width, int height);

    private final native void nativeTrimThreadArena();

    private final native float[] nativeUpscaleAndSubpixelAcutance(float[] grayIn, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float amount, float[] weights, int radius, int iterations);

    /**
     * Passes an empty id, which markStage turns into null before the native call, so without the
     * library this does nothing.
     */
    public static void resetStage(HawkeyeNativeAi hawkeyeNativeAi) {
        hawkeyeNativeAi.markStage("", 0, 0);
    }

    private HawkeyeNativeAi() {
    }

    static {
        // Catching Throwable rather than only UnsatisfiedLinkError keeps any load failure from
        // aborting class initialization, so the class stays usable in fallback mode.
        boolean ok;
        try {
            System.loadLibrary("hawkeye_doc_ai");
            ok = true;
        } catch (Throwable th) {
            ok = false;
        }
        nativeAvailable = ok;
        if (!ok) {
            backendName = "JVM-Kotlin-Fallback";
        }
    }

    /**
     * Requires min <= max and throws otherwise. In resampleMap this means a non-empty src needs
     * srcWidth and srcHeight of at least 1.
     */
    private static int clamp(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("empty range: " + min + ".." + max);
        }
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Has no range check. A NaN value fails both comparisons and comes back unchanged.
     */
    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    // Blank means empty or only whitespace / space characters.
    private static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    // Nearest-neighbour resample of a map to the destination size; an empty source yields all ones.
    public static float[] resampleMap(int srcWidth, int srcHeight, int dstWidth, int dstHeight, float[] src) {
        int size = dstWidth * dstHeight;
        float[] out = new float[size];
        if (src.length == 0) {
            Arrays.fill(out, 0, size, 1.0f);
            return out;
        }
        for (int y = 0; y < dstHeight; y++) {
            // The long product avoids int overflow before the division. Example: srcHeight 100,
            // dstHeight 300, y 150 gives 150*100/300 = 50, so output row 150 reads source row 50.
            int srcRow = clamp((int) ((long) y * srcHeight / dstHeight), 0, srcHeight - 1) * srcWidth;
            int dstRow = y * dstWidth;
            for (int x = 0; x < dstWidth; x++) {
                int srcIndex = clamp((int) ((long) x * srcWidth / dstWidth), 0, srcWidth - 1) + srcRow;
                // An index past the end of a short src yields 1.0 instead of throwing, and source
                // values are clamped to [0, 1].
                out[dstRow + x] = srcIndex < src.length ? clamp(src[srcIndex], 0.0f, 1.0f) : 1.0f;
            }
        }
        return out;
    }

    public final WatermarkStats cleanWatermarks(int[] argbPixels, int width, int height, byte[] scratch) {
        WatermarkStats watermarkStatsRun;
        List<GrayHighlightBox> emptyList = Collections.emptyList();
        // The long product prevents an overflowing width*height from passing the length check. Bad
        // dimensions return empty stats without trying either path.
        if (width <= 0 || height <= 0 || ((long) width) * height > argbPixels.length) {
            return new WatermarkStats(false, 0, 0.0f, 0, emptyList);
        }
        if (nativeAvailable) {
            try {
                int[] out = nativeCleanWatermarksAndBoxes(argbPixels, width, height, scratch);
                // A null result or one shorter than the four header ints is treated as a native
                // failure and goes to the CubicKernel fallback.
                if (out != null && out.length >= 4) {
                    // Header: cleaned flag, tinted count, coverage * 100, box count; then x, y, w, h, median * 10000 per box.
                    int base = 4;
                    int parsedBoxes2 = out[3];
                    if (parsedBoxes2 < 0) {
                        parsedBoxes2 = 0;
                    }
                    ArrayList<GrayHighlightBox> boxes = new ArrayList<>(parsedBoxes2);
                    // Stops at the smaller of the declared box count and the complete five-int
                    // records present. Example: length 14 with count 3 parses records at 4 and 9,
                    // then 14+4 is not below 14, so 2 boxes result.
                    while (boxes.size() < parsedBoxes2 && base + 4 < out.length) {
                        int x = out[base];
                        int y = out[base + 1];
                        int w = out[base + 2];
                        int h = out[base + 3];
                        int medG = out[base + 4];
                        // The median is stored times 10000. Example: 5000 becomes 0.5, and 9900
                        // (0.99) is clamped down to 0.96.
                        float grayMedian = clamp(((float) medG) / 10000.0f, 0.45f, 0.96f);
                        boxes.add(new GrayHighlightBox(grayMedian, x, y, w, h));
                        base += 5;
                    }
                    boolean cleaned = out[0] != 0;
                    int tinted = out[1];
                    // Coverage arrives times 100, so 2350 becomes 23.5. The box count reported
                    // below is the number of boxes parsed, not the value in out[3].
                    float coverage = ((float) out[2]) / 100.0f;
                    int boxCount = boxes.size();
                    return new WatermarkStats(cleaned, tinted, coverage, boxCount, boxes);
                }
            } catch (Throwable th) {
            }
        }
        // Runs when the library is absent, the native result is unusable, or the native call
        // threw. A failing fallback yields empty stats instead of an exception.
        try {
            watermarkStatsRun = CubicKernel.INSTANCE.cleanWatermarks(argbPixels, width, height, scratch);
        } catch (Throwable th2) {
            watermarkStatsRun = new WatermarkStats(false, 0, 0.0f, 0, emptyList);
        }
        return watermarkStatsRun;
    }

    public final void init(String modelDir) {
        // Each flag is evaluated before nativeInit and even without the library. A blank directory
        // keeps the feature enabled; otherwise the feature is disabled only if its flag file
        // exists.
        jniGraphicsEnabled = isBlank(modelDir) || !new File(modelDir, "hawkeye_disable_jnigraphics.flag").exists();
        recBatchEnabled = isBlank(modelDir) || !new File(modelDir, "hawkeye_disable_rec_batch.flag").exists();
        if (nativeAvailable) {
            try {
                String backend = nativeInit(modelDir);
                // A null name from the native init still counts as success and is reported as
                // "NDK-SIMD".
                backendName = backend == null ? "NDK-SIMD" : backend;
                return;
            } catch (Throwable th) {
            }
        }
        String safeBackend = "JVM-Kotlin-Fallback";
        // Reached when the library is absent or nativeInit threw. Example: 8 processors gives
        // "JVM-Kotlin-Fallback (8T)".
        backendName = safeBackend + " (" + Runtime.getRuntime().availableProcessors() + "T)";
    }

    public final boolean isModelLoaded(int slot) {
        // Only slots 0 to 7 are valid here, the same range loadModel accepts.
        if (slot < 0 || slot >= 8) {
            return false;
        }
        if (nativeAvailable) {
            try {
                // A native false does not end the check. Control falls through to the JVM array,
                // so a model loaded on either side counts as loaded.
                if (nativeIsModelLoaded(slot)) {
                    return true;
                }
            } catch (Throwable th) {
            }
        }
        // Uses the same lock as loadModel and recognizeBatch, so it reads a consistent models
        // array while another thread may be assigning a slot.
        synchronized (CubicKernel.INSTANCE) {
            return slot < CubicKernel.models.length && CubicKernel.models[slot] != null;
        }
    }

    public final boolean loadModel(int slot, byte[] modelBytes) {
        boolean loaded = false;
        // An empty byte array or a slot outside 0 to 7 returns false without touching either
        // backend.
        if (!(modelBytes.length == 0) && slot >= 0 && slot < 8) {
            if (nativeAvailable) {
                try {
                    if (nativeLoadModel(slot, modelBytes)) {
                        return true;
                    }
                } catch (Throwable th) {
                }
            }
            synchronized (CubicKernel.INSTANCE) {
                try {
                    // The slot takes whatever loadModelFromBytes returns, and success is reported
                    // only when that is non-null. If parsing throws, the assignment does not
                    // happen and the slot keeps its previous model.
                    if ((CubicKernel.models[slot] = CubicKernel.loadModelFromBytes(modelBytes)) != null) {
                        loaded = true;
                    }
                } catch (Throwable th2) {
                }
            }
        }
        return loaded;
    }

    public final void markStage(String id, int current, int total) {
        if (!nativeAvailable) {
            return;
        }
        try {
            // An empty id is sent as null; resetStage relies on this.
            nativeMarkStage(id.length() == 0 ? null : id, current, total);
        } catch (Throwable th) {
        }
    }

    public final float[] deblurUpscale2x(float[] grayIn, int width, int height) {
        float[] fArrRun;
        if (nativeAvailable) {
            try {
                // Uses model slot 3 with fixed 256-pixel tiles overlapping by 16; a null result
                // falls through to the JVM path.
                float[] fArrRunDeblurSr2xTiled = nativeRunDeblurSr2xTiled(3, grayIn, width, height, 256, 16);
                if (fArrRunDeblurSr2xTiled != null) {
                    return fArrRunDeblurSr2xTiled;
                }
            } catch (Throwable th) {
            }
        }
        try {
            fArrRun = CubicKernel.INSTANCE.deblurUpscale2x(grayIn, width, height);
        } catch (Throwable th2) {
            fArrRun = null;
        }
        return fArrRun;
    }

    public final float[] recognizeBatch(float[] rgbBatch, int count, int width) {
        // Returns null for a non-positive count or width. A single line goes to recognizeTopK with
        // topK 5, so it also gets that method's fallback.
        if (count <= 0 || width <= 0) {
            return null;
        }
        if (count == 1) {
            return recognizeTopK(rgbBatch, width, 5);
        }
        if (nativeAvailable) {
            try {
                // Uses slot 5 with line tensors of 3 channels by 48 rows by width columns, with
                // top 5 candidates.
                float[] fArrRunOcrRecBatchTopK = nativeRunOcrRecBatchTopK(5, rgbBatch, count, 3, 48, width, 5);
                if (fArrRunOcrRecBatchTopK != null) {
                    return fArrRunOcrRecBatchTopK;
                }
            } catch (Throwable th) {
            }
        }
        boolean hasModel;
        // The per-line fallback runs only when slot 5 holds a JVM model.
        synchronized (CubicKernel.INSTANCE) {
            hasModel = 5 < CubicKernel.models.length && CubicKernel.models[5] != null;
        }
        if (!hasModel) {
            return null;
        }
        // Floats per line. Example: width 320 gives 3*48*320 = 46080, so count 4 needs at least
        // 184320 floats. This check also keeps i*oneLen within int range.
        long sample = ((long) 3) * 48 * width;
        if (sample <= 0 || sample > 2147483647L || sample * count > rgbBatch.length) {
            return null;
        }
        // Fallback: run each line separately and concatenate the equally sized results.
        try {
            int oneLen = (int) sample;
            float[] one = new float[oneLen];
            float[] combined = null;
            int outLen = 0;
            for (int i = 0; i < count; i++) {
                System.arraycopy(rgbBatch, i * oneLen, one, 0, oneLen);
                float[] ocr = CubicKernel.INSTANCE.recognizeTopK(one, width, 5);
                if (ocr == null) {
                    return null;
                }
                // The first line's result fixes outLen for the whole batch. A later result of a
                // different length, or any null, makes the whole batch return null.
                if (combined == null) {
                    outLen = ocr.length;
                    long totalLen = ((long) outLen) * count;
                    if (outLen <= 0 || totalLen > 2147483647L) {
                        return null;
                    }
                    combined = new float[(int) totalLen];
                }
                if (ocr.length != outLen) {
                    return null;
                }
                System.arraycopy(ocr, 0, combined, i * outLen, outLen);
            }
            return combined;
        } catch (Throwable th2) {
            return null;
        }
    }

    public final float[] recognizeTopK(float[] rgb, int width, int topK) {
        float[] fArrRun;
        if (nativeAvailable) {
            try {
                // Uses the same slot 5 and 3-by-48 line shape as the batch path, with the caller's
                // topK.
                float[] fArrRunOcrRecTopK = nativeRunOcrRecTopK(5, rgb, 3, 48, width, topK);
                if (fArrRunOcrRecTopK != null) {
                    return fArrRunOcrRecTopK;
                }
            } catch (Throwable th) {
            }
        }
        try {
            fArrRun = CubicKernel.INSTANCE.recognizeTopK(rgb, width, topK);
        } catch (Throwable th2) {
            fArrRun = null;
        }
        return fArrRun;
    }

    public final float[] detectScene(float[] rgb) {
        float[] fArrRun;
        if (nativeAvailable) {
            try {
                // Uses slot 1 and passes a fixed 192 by 192 input size; the JVM fallback receives
                // only the array.
                float[] fArrRunOsdScene = nativeRunOsdScene(1, rgb, 192, 192);
                if (fArrRunOsdScene != null) {
                    return fArrRunOsdScene;
                }
            } catch (Throwable th) {
            }
        }
        try {
            fArrRun = CubicKernel.INSTANCE.detectScene(rgb);
        } catch (Throwable th2) {
            fArrRun = null;
        }
        return fArrRun;
    }

    public final float[] runModel(int slot, float[] rgb, int width, int height) {
        float[] fArrRun;
        if (nativeAvailable) {
            try {
                // Passes batch 1 and 3 channels. The native argument order is width then height,
                // matching the wrapper's parameters.
                float[] fArrRunSingleOutput = nativeRunSingleOutput(slot, rgb, 1, 3, width, height);
                if (fArrRunSingleOutput != null) {
                    return fArrRunSingleOutput;
                }
            } catch (Throwable th) {
            }
        }
        try {
            fArrRun = CubicKernel.INSTANCE.runModel(slot, rgb, width, height);
        } catch (Throwable th2) {
            fArrRun = null;
        }
        return fArrRun;
    }

    /**
     * Does nothing without the library and has no JVM counterpart.
     */
    public final void trimArena() {
        if (!nativeAvailable) {
            return;
        }
        try {
            nativeTrimThreadArena();
        } catch (Throwable th) {
        }
    }

    /**
     * Has no fallback, so null means the library is unavailable or the call threw. Callers must
     * handle null separately from a low score.
     */
    public final Float bestGradNccAt(float[] pageInk, int inkWidth, int inkHeight, int x, int y, float[] tgx, float[] tgy, int templateWidth, int templateHeight, float bestScore) {
        if (!nativeAvailable) {
            return null;
        }
        try {
            return nativeBestGradNccAt(pageInk, inkWidth, inkHeight, x, y, tgx, tgy, templateWidth, templateHeight, bestScore);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * false covers three cases: the library is unavailable, the native call reported failure, or
     * it threw. No JVM path exists.
     */
    public final boolean blendedRefInk(float[] preSrGray, int grayWidth, int grayHeight, float[] v8Ink, int inkWidth, int inkHeight, boolean[] mask, float[] weights, byte[] out) {
        if (!nativeAvailable) {
            return false;
        }
        try {
            return nativeBuildBlendedRefInk(preSrGray, grayWidth, grayHeight, v8Ink, inkWidth, inkHeight, mask, weights, out);
        } catch (Throwable th) {
            return false;
        }
    }

    public final byte[] extractAlphaRect(Bitmap bitmap, int width, int height) {
        // Returns null unless both the library and jniGraphicsEnabled allow the call.
        if (nativeAvailable && jniGraphicsEnabled) {
            try {
                return nativeExtractAlphaRectAndClear(bitmap, width, height);
            } catch (Throwable th) {
                return null;
            }
        }
        return null;
    }

    public final float[] extractCroppedSs3(Bitmap bitmap, int left, int top, int right, int bottom, float[] lut, int[] outBox4) {
        if (nativeAvailable && jniGraphicsEnabled) {
            try {
                return nativeExtractSs3CroppedAndClear(bitmap, left, top, right, bottom, lut, outBox4);
            } catch (Throwable th) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true only when the native call reports success. A false native result, an exception
     * and a missing library all give false.
     */
    public final boolean faintLineInkLift(float[] rawInkInOut, int width, int height, float[] toneLow, int toneWidth, int toneHeight, byte[] mask, boolean strong, float strength) {
        if (nativeAvailable) {
            try {
                if (nativeFaintLineInkLift(rawInkInOut, width, height, toneLow, toneWidth, toneHeight, mask, strong, strength)) {
                    return true;
                }
            } catch (Throwable th) {
            }
        }
        return false;
    }

    public final Long matchNccWindow(float[] ink, int inkWidth, int inkHeight, double[] satSum, double[] satSq, float inkWeight,
            float[] tone, int toneWidth, int toneHeight, double[] toneSum, double[] toneSq, float toneWeight,
            float[] template, int templateWidth, int templateHeight, float templateMean, float templateNorm, float templateWeight, float templateBias,
            float[] gradX, float[] gradY, int gradWidth, int gradHeight, float gradMean, float gradNorm, float gradWeight, float gradBias,
            float[] scores, int left, int top, int right, int bottom, float minScore) {
        // Each ink dimension must be below 65535, otherwise null is returned without calling
        // native code.
        if (nativeAvailable && inkWidth < 65535 && inkHeight < 65535) {
            try {
                return nativeNccMatchWindow(ink, inkWidth, inkHeight, satSum, satSq, inkWeight,
                        tone, toneWidth, toneHeight, toneSum, toneSq, toneWeight,
                        template, templateWidth, templateHeight, templateMean, templateNorm, templateWeight, templateBias,
                        gradX, gradY, gradWidth, gradHeight, gradMean, gradNorm, gradWeight, gradBias,
                        scores, left, top, right, bottom, minScore);
            } catch (Throwable th) {
                return null;
            }
        }
        return null;
    }

    public final boolean renderBand1Bit(byte[] srcGray, int srcWidth, int srcHeight, int dstWidth, int bandTop, int bandHeight,
            float scaleX, float scaleY, float gamma, float threshold, boolean invert, int rowStride, byte[] packed1Bit) {
        if (nativeAvailable) {
            try {
                return nativeRenderBandTo1BitPacked(srcGray, srcWidth, srcHeight, dstWidth, bandTop, bandHeight, scaleX, scaleY, gamma, threshold, invert, rowStride, packed1Bit);
            } catch (Throwable th) {
                return false;
            }
        }
        return false;
    }

    /**
     * Like the extract methods, this needs jniGraphicsEnabled as well as the library and returns
     * false otherwise.
     */
    public final boolean renderPaperProof(byte[][] packedRows, int width, int height, int rowBytes, int[] lutArgb, Bitmap bitmap) {
        if (nativeAvailable && jniGraphicsEnabled) {
            try {
                return nativeRenderPaperProofFromPacked1Bit(packedRows, width, height, rowBytes, lutArgb, bitmap);
            } catch (Throwable th) {
                return false;
            }
        }
        return false;
    }

    public final float[] measureUpscaledAcutance(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int radius, int iterations, float[] grayIn, float[] weights) {
        long area = ((long) dstWidth) * dstHeight;
        // Non-positive sizes or a pixel count beyond int range return an empty array. Example: 100
        // by 50 passes with 5000 pixels.
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0 || area > 2147483647L) {
            return new float[0];
        }
        int safeDstW = (int) area;
        if (nativeAvailable) {
            try {
                // Passes a fixed amount of 0.4. A native result is accepted only if its length
                // equals dstWidth*dstHeight.
                float[] fArrNativeUpscaleAndSubpixelAcutance = nativeUpscaleAndSubpixelAcutance(grayIn, srcWidth, srcHeight, dstWidth, dstHeight, 0.4f, weights, radius, iterations);
                if (fArrNativeUpscaleAndSubpixelAcutance != null && fArrNativeUpscaleAndSubpixelAcutance.length == safeDstW) {
                    return fArrNativeUpscaleAndSubpixelAcutance;
                }
            } catch (Throwable th) {
            }
        }
        try {
            float[] subpix = CubicKernel.measureUpscaledAcutance(srcWidth, srcHeight, dstWidth, dstHeight, radius, iterations, grayIn, weights);
            // A fallback result of the wrong length, or a fallback exception, is replaced by a
            // nearest-neighbour resample of grayIn clamped to [0, 1]. An empty grayIn gives all
            // ones.
            return subpix.length == safeDstW ? subpix : resampleMap(srcWidth, srcHeight, dstWidth, dstHeight, grayIn);
        } catch (Throwable th2) {
            return resampleMap(srcWidth, srcHeight, dstWidth, dstHeight, grayIn);
        }
    }
}
