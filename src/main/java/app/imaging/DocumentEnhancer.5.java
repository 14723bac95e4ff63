package app.imaging;

import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.ranges.RangesKt;
import app.util.HashUtil;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class DocumentEnhancer {
    public static volatile CacheListener cacheListener;
    public static volatile OcrReconstructor activeLoader;
    public static volatile long counter;
    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();
    public static final String[] documentTypes = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};
    public static final Object cacheLock = new Object();
    public static final Object cacheLock2 = new Object();
    public static final Object cacheLock3 = new Object();
    public static volatile Object sentinel = MapsKt.emptyMap();
    public static final LruMap lruCache = new LruMap(4, 0.75f, true, 1);
    public static final LruMap largeCache = new LruMap(32, 0.75f, true, 0);
    public static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    public static final ExecutorService workerPool = Executors.newFixedThreadPool(2, new NamedThreadFactory(3));
    public static final Object bufferLock = new Object();
    public static final AtomicInteger nextId;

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
                CollectionsKt.sortWith(strongGray, new render.PageRenderer(11));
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
            cacheListener = null;
        }
        // The volatile is read once, so a concurrent change cannot null it between check and call.
        // release runs outside the lock.
        OcrReconstructor loaderRef = activeLoader;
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

}
