package imaging;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import kotlin.ranges.RangesKt;

/**
 * Box-average resampler that also darkens thin strokes found in the source. src and dustMask are
 * row-major sw*sh, the result is dw*dh. Stroke detection (steps 4 and 5) always works on src at
 * source resolution, even when no resampling happens, and step 6 maps each destination pixel back
 * to its source block.
 */
public final class CubicKernels {
    public static final Object LOCK = new Object();
    public static final Object SENTINEL = new Object();
    public static final LruCache CACHE = new LruCache(4, 0.75F, true, 1);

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
                        hTasks.add(new LuminanceWeightTask(y0, y1, sw, dw, x0Arr, x1Arr, wxInv, tmp, src, wxLo, wxHi));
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
