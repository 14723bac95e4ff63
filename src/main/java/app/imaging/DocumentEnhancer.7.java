package app.imaging;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.ranges.IntProgression;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

/**
 * Enhances scanned page images with the help of the native AI model.
 */
public final class DocumentEnhancer {

    public static volatile EnhancerState state;

    public static volatile long stamp;

    public static final String[] documentTypes = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};

    public static final Object firstLock = new Object();

    public static final Object secondLock = new Object();

    public static final Object thirdLock = new Object();

    public static volatile Object lazyValue = MapsKt.emptyMap();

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
}
