package app.imaging;

import android.content.Context;

import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.util.HashUtil;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Ref;

// Scan-document scene analysis: page orientation and document type.
public final class DocumentEnhancer {

    public static volatile Context appContext;
    public static volatile TextBitmapRenderer ocr;
    public static volatile ModelHandle modelHandle;
    public static volatile long stamp;
    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();
    public static final String[] documentTypes = new String[]{
        "CLEAN_SCREENSHOT",
        "SHADOWED_PHOTO_DOC",
        "ILLUSTRATED_MIXED",
        "STAMPED_COLOR_DOC",
        "MOIRE_OR_FAINT_DOC"
    };
    public static final Object cacheLock = new Object();
    public static final Object bufferLock = new Object();
    public static final Object stateLock = new Object();
    public static volatile Object defaultStateB = SetsKt.emptySet();
    public static final BoundedCache lruCache = new BoundedCache(4, 0.75F, true, 1);
    public static final ExecutorService workerPool = Executors.newFixedThreadPool(2, new WorkerThreadFactory(3));
    public static final Object workLock = new Object();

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
        if (HawkeyeNativeAi.INSTANCE.isModelReady(1)) {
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
            float[] sceneOut = HawkeyeNativeAi.INSTANCE.runSceneModel(input);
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
                TextBitmapRenderer renderer = DocumentEnhancer.ocr;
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
}
