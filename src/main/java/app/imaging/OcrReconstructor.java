package app.imaging;

import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Text reconstruction for the AI page modes ("vector" text): finds text lines with the detection
 * model (slot 4), reads them with the recognition model (slot 5, CTC over the keys in
 * {@link #entries}), fits each line a typeface and size from the glyph catalog by comparing the
 * rendered line with the page ink (zero-mean NCC), and redraws the line's glyphs crisply in place of
 * the scanned ones. Lines whose best fit scores under the acceptance threshold are left as scanned.
 *
 * <p>Without the detection or recognition model nothing here runs: DocumentEnhancer only calls
 * {@link #reconstruct} when both are loaded.
 */
public final class OcrReconstructor {
    /** The OCR worker pool ("HawkeyeOcrWorker" daemon threads). */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2, new WorkerThreadFactory(0));

    /** Recognition classes: index 0 is the CTC blank, then the keys file's entries, then a space. */
    public final List entries;

    /** Rendered text templates by "font|size|stroke|text". */
    public final ConcurrentHashMap<String, ScoreGrid> templates = new ConcurrentHashMap<>();

    public OcrReconstructor(List vocab) {
        ArrayList list = new ArrayList(vocab.size() + 2);
        list.add("");
        for (Object key : vocab) {
            String s = String.valueOf(key);
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        list.add(" ");
        this.entries = list;
    }

    /** Drops the rendered templates; the reconstructor stays usable and renders them again. */
    public final void release() {
        this.templates.clear();
    }

    // =============================================================================================
    // Recognition
    // =============================================================================================

    /**
     * Cuts the box (plus a margin of an eighth of its height, at least 2 px) out of the page's gray
     * plane (cols x rows, 0 ink .. 1 paper), scales it to 48 rows and normalises it to -1..1.
     * width is srcWidth rounded up to a multiple of 8 (at least 16), the width a batch is padded to.
     */
    public static CellImage buildBitmap(float[] page, int cols, int rows, int index, TextBox box) {
        int pad = Math.max(2, (box.y1 - box.y0) / 8);
        int x0 = Math.max(0, box.x0 - pad);
        int y0 = Math.max(0, box.y0 - pad);
        int x1 = Math.min(cols, box.x1 + pad);
        int y1 = Math.min(rows, box.y1 + pad);
        int cw = Math.max(1, x1 - x0);
        int ch = Math.max(1, y1 - y0);
        float scale = 48f / ch;
        int srcWidth = Math.max(8, Math.min(1280, Math.round(cw * scale)));
        int width = Math.max(16, (srcWidth + 7) & ~7);
        float[] pixels = new float[48 * srcWidth];
        float sx = (float) cw / srcWidth;
        float sy = (float) ch / 48f;
        for (int y = 0; y < 48; y++) {
            float fy = Math.max(0f, Math.min(ch - 1, (y + 0.5f) * sy - 0.5f));
            int ry0 = (int) fy;
            int ry1 = Math.min(ch - 1, ry0 + 1);
            float ty = fy - ry0;
            for (int x = 0; x < srcWidth; x++) {
                float fx = Math.max(0f, Math.min(cw - 1, (x + 0.5f) * sx - 0.5f));
                int rx0 = (int) fx;
                int rx1 = Math.min(cw - 1, rx0 + 1);
                float tx = fx - rx0;
                float top = page[(y0 + ry0) * cols + x0 + rx0] * (1f - tx) + page[(y0 + ry0) * cols + x0 + rx1] * tx;
                float bottom = page[(y0 + ry1) * cols + x0 + rx0] * (1f - tx) + page[(y0 + ry1) * cols + x0 + rx1] * tx;
                pixels[y * srcWidth + x] = (top * (1f - ty) + bottom * ty - 0.5f) / 0.5f;
            }
        }
        return new CellImage(width, srcWidth, pixels, index, box, x0, y0, cw, ch, pad);
    }

    /** Reads one box on its own (top-5 recognition); empty when the model gives nothing. */
    public final List reconstructLines(float[] page, int cols, int rows, TextBox box) {
        CellImage cell = buildBitmap(page, cols, rows, 0, box);
        int plane = 48 * cell.width;
        float[] rgb = new float[plane * 3];
        for (int y = 0; y < 48; y++) {
            for (int c = 0; c < 3; c++) {
                System.arraycopy(cell.pixels, y * cell.srcWidth, rgb, c * plane + y * cell.width, cell.srcWidth);
            }
        }
        float[] topK = HawkeyeNativeAi.INSTANCE.recognizeTopK(rgb, cell.width, 5);
        if (topK == null) {
            return Collections.emptyList();
        }
        return decode(topK, 5, box, cell.cropX, cell.cropW, cell.srcWidth, cell.width);
    }

    /** Decodes one cell's slice of a batch recognition result (top-5 pairs per time step). */
    public final List reconstructBatch(float[] page, int cols, TextBox box, int cropX, int cropY, int cropW, int cropH,
            int pad, int srcWidth, int width, float[] topK) {
        return decode(topK, 5, box, cropX, cropW, srcWidth, width);
    }

    /**
     * Greedy CTC decoding: the best class of each time step, repeats merged, blanks dropped. Each
     * span becomes a token with its best probability, its page columns (from the cell's crop) and
     * the k best readings at its strongest step.
     */
    final ArrayList<DecodedToken> decode(float[] topK, int k, TextBox box, int cropX, int cropW, int srcWidth, int width) {
        ArrayList<DecodedToken> tokens = new ArrayList<>();
        int steps = topK.length / (2 * k);
        if (steps == 0) {
            return tokens;
        }
        float colsPerStep = (float) width / steps;
        float pagePerCol = (float) cropW / Math.max(1, srcWidth);
        ArrayList<RawCtcSpan> spans = new ArrayList<>();
        int cls = 0;
        int start = 0;
        int bestT = 0;
        float best = 0f;
        for (int t = 0; t <= steps; t++) {
            int c = t < steps ? (int) topK[t * 2 * k] : 0;
            float p = t < steps ? topK[t * 2 * k + 1] : 0f;
            if (c == cls && c != 0) {
                if (p > best) {
                    best = p;
                    bestT = t;
                }
                continue;
            }
            if (cls != 0) {
                spans.add(new RawCtcSpan(best, cls, bestT, start, t - 1));
            }
            cls = c;
            start = t;
            bestT = t;
            best = p;
        }
        float boxW = Math.max(1, box.x1 - box.x0);
        for (RawCtcSpan span : spans) {
            if (span.cls <= 0 || span.cls >= entries.size()) {
                continue;
            }
            int startX = cropX + Math.round(span.startT * colsPerStep * pagePerCol);
            int endX = cropX + Math.round((span.endT + 1) * colsPerStep * pagePerCol);
            ArrayList candidates = new ArrayList(k);
            for (int j = 0; j < k; j++) {
                int id = (int) topK[(span.bestT * k + j) * 2];
                if (id > 0 && id < entries.size()) {
                    candidates.add(new Pair(entries.get(id), topK[(span.bestT * k + j) * 2 + 1]));
                }
            }
            float rel = ((startX + endX) * 0.5f - box.x0) / boxW;
            tokens.add(new DecodedToken((String) entries.get(span.cls), span.prob, startX, endX, rel, candidates));
        }
        return tokens;
    }

    // =============================================================================================
    // Detection
    // =============================================================================================

    /**
     * Text boxes from the detection model: the page scaled so its longer side is at most 960 (sides
     * multiples of 32), the probability map thresholded at 0.3, grown by one cell, split into
     * 4-connected components; components scoring at least 0.6 on average become boxes, enlarged by
     * 40% of their height and mapped back to page pixels. wmOverlapRatio is the share of the box the
     * watermark mask marks (255 = clean), edgeSharpness the box's ink contrast.
     */
    public final ArrayList<TextBox> detect(float[] gray, int w, int h, byte[] wmMask) {
        ArrayList<TextBox> boxes = new ArrayList<>();
        float scale = Math.min(1f, 960f / Math.max(w, h));
        int dw = Math.max(32, Math.round(w * scale / 32f) * 32);
        int dh = Math.max(32, Math.round(h * scale / 32f) * 32);
        float[] small = new float[dw * dh];
        int stride = 16;
        CubicKernel.parallelFor((dh + stride - 1) / stride, new ResampleBandTask(stride, dh, w, h, 1, gray, dw, dh, small,
                dw <= w && dh <= h ? 0 : 1));
        float[] rgb = new float[3 * dw * dh];
        float[] mean = {0.485f, 0.456f, 0.406f};
        float[] std = {0.229f, 0.224f, 0.225f};
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < small.length; i++) {
                rgb[c * small.length + i] = (small[i] - mean[c]) / std[c];
            }
        }
        float[] prob = HawkeyeNativeAi.INSTANCE.runModel(4, rgb, dh, dw);
        if (prob == null || prob.length < dw * dh) {
            return boxes;
        }
        boolean[] on = new boolean[dw * dh];
        for (int i = 0; i < on.length; i++) {
            on[i] = prob[i] > 0.3f;
        }
        boolean[] rows = new boolean[on.length];
        boolean[] grown = new boolean[on.length];
        int bands = (dh + stride - 1) / stride;
        CubicKernel.parallelFor(bands, new RowDilateTask(stride, dh, 1, 1, on, dw, rows, dh, 0));
        CubicKernel.parallelFor(bands, new RowDilateTask(stride, dh, 1, 1, rows, dw, grown, dh, 1));
        int[] label = new int[on.length];
        int[] stack = new int[on.length];
        int next = 0;
        float fx = (float) w / dw;
        float fy = (float) h / dh;
        for (int s = 0; s < on.length; s++) {
            if (!grown[s] || label[s] != 0) {
                continue;
            }
            next++;
            int sp = 0;
            stack[sp++] = s;
            label[s] = next;
            int minX = dw;
            int minY = dh;
            int maxX = -1;
            int maxY = -1;
            double sum = 0;
            int n = 0;
            while (sp > 0) {
                int c = stack[--sp];
                int cx = c % dw;
                int cy = c / dw;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                sum += prob[c];
                n++;
                int[] nb = {cx > 0 ? c - 1 : -1, cx + 1 < dw ? c + 1 : -1, cy > 0 ? c - dw : -1, cy + 1 < dh ? c + dw : -1};
                for (int q : nb) {
                    if (q >= 0 && grown[q] && label[q] == 0) {
                        label[q] = next;
                        stack[sp++] = q;
                    }
                }
            }
            float score = (float) (sum / n);
            if (score < 0.6f || maxX - minX < 2 || maxY - minY < 2) {
                continue;
            }
            int grow = Math.round((maxY - minY + 1) * 0.4f);
            int x0 = Math.max(0, Math.round((minX - grow) * fx));
            int y0 = Math.max(0, Math.round((minY - grow) * fy));
            int x1 = Math.min(w, Math.round((maxX + 1 + grow) * fx));
            int y1 = Math.min(h, Math.round((maxY + 1 + grow) * fy));
            int marked = 0;
            float lo = 1f;
            float hi = 0f;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    int i = y * w + x;
                    if (wmMask != null && (wmMask[i] & 0xff) < 255) {
                        marked++;
                    }
                    lo = Math.min(lo, gray[i]);
                    hi = Math.max(hi, gray[i]);
                }
            }
            float area = Math.max(1, (x1 - x0) * (y1 - y0));
            boxes.add(new TextBox(x0, y0, x1, y1, score, marked / area, Math.max(0f, hi - lo)));
        }
        return boxes;
    }

    // =============================================================================================
    // Page reconstruction
    // =============================================================================================

    /**
     * Detects, reads and redraws the page's text lines in argb (w x h), using gray (0 ink .. 1
     * paper) as the page ink. Returns (glyphs redrawn, most used font label, line style fits).
     */
    public final Triple reconstruct(int[] argb, float[] gray, int w, int h, byte[] wmMask, TextBitmapRenderer fonts,
            Function0 cancel) throws Exception {
        ArrayList<TextBox> boxes = detect(gray, w, h, wmMask);
        if (boxes.isEmpty() || fonts == null) {
            return new Triple(0, "", Collections.emptyList());
        }
        CellImage[] cells = new CellImage[boxes.size()];
        ArrayList<Callable<Object>> build = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            build.add(new CellBuildTask(cancel, cells, i, this, gray, w, h, boxes, 0));
        }
        runAll(build);
        LinkedHashMap<Integer, List> byWidth = new LinkedHashMap<>();
        for (CellImage cell : cells) {
            int key = (cell.width + 31) / 32;
            byWidth.computeIfAbsent(key, x -> new ArrayList()).add(cell);
        }
        List[] tokens = new List[boxes.size()];
        ArrayList<Callable<Object>> read = new ArrayList<>();
        for (List group : byWidth.values()) {
            List same = widen(group);
            read.add(new NativeRenderTask(cancel, same, tokens, this, gray, w, h));
        }
        runAll(read);
        ArrayList<LineBox> lines = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            List t = tokens[i];
            if (t != null && !t.isEmpty()) {
                TextBox b = boxes.get(i);
                lines.add(new LineBox(b, t, b.x0, b.y0, b.x1));
            }
        }
        if (lines.isEmpty()) {
            return new Triple(0, "", Collections.emptyList());
        }
        float[] ink = new float[w * h];
        for (int i = 0; i < ink.length; i++) {
            ink[i] = 1f - gray[i];
        }
        boolean[] occupied = new boolean[w * h];
        ArrayList<String> fontOrder = new ArrayList<>();
        for (Object key : fonts.fonts.keySet()) {
            fontOrder.add((String) key);
        }
        Document2[] docs = new Document2[lines.size()];
        AtomicLong glyphs = new AtomicLong();
        HashSet seen = new HashSet();
        ArrayList<Callable<Object>> fit = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            fit.add(new DocumentTask(cancel, docs, i, new ArrayList(lines), new ArrayList(boxes), ink, null, h, w, this,
                    true, 12, 520, occupied, 0.55f, "", fontOrder, new Ref.ObjectRef(), new Ref.ObjectRef(), null, fonts,
                    null, glyphs, "", new boolean[lines.size()], new AtomicLong(), new AtomicLong(), seen, new AtomicLong(),
                    ink, null));
        }
        runAll(fit);
        HashMap<String, Integer> fontUse = new HashMap<>();
        ArrayList lineStyles = new ArrayList();
        int redrawn = 0;
        float[] painted = gray.clone();
        for (Document2 doc : docs) {
            if (doc == null || doc.style == null || doc.placements.isEmpty()) {
                continue;
            }
            lineStyles.add(doc.style);
            fontUse.merge(doc.style.font, doc.text.length(), Integer::sum);
            LineBox line = lines.get(doc.lineIndex);
            redrawn += paint(argb, painted, w, h, line.box, doc.placements);
        }
        String dominant = "";
        int most = 0;
        for (Map.Entry<String, Integer> e : fontUse.entrySet()) {
            if (e.getValue() > most) {
                most = e.getValue();
                dominant = e.getKey();
            }
        }
        return new Triple(redrawn, dominant, lineStyles);
    }

    /** Copies of the cells padded to the group's widest width (a batch needs one width). */
    private static List widen(List group) {
        int width = 0;
        for (Object o : group) {
            width = Math.max(width, ((CellImage) o).width);
        }
        ArrayList out = new ArrayList(group.size());
        for (Object o : group) {
            CellImage c = (CellImage) o;
            out.add(new CellImage(width, c.srcWidth, c.pixels, c.index, c.box, c.cropX, c.cropY, c.cropW, c.cropH, c.pad));
        }
        return out;
    }

    private static void runAll(ArrayList<Callable<Object>> tasks) throws Exception {
        if (Thread.currentThread() instanceof WorkerThread) {
            for (Callable<Object> t : tasks) {
                t.call();
            }
            return;
        }
        for (Future<Object> f : executor.invokeAll(tasks)) {
            f.get();
        }
    }

    /**
     * Replaces the line's scanned ink with the placed glyph runs: inside the box, ink pixels in the
     * runs' columns become the box's paper colour, then every template is drawn in the line's darkest
     * ink colour. Drawn pixels are set to NaN in gray, so later lines neither clear them nor take
     * colours from them. Returns the number of characters drawn.
     */
    private static int paint(int[] argb, float[] gray, int w, int h, TextBox box, List placements) {
        int paper = 0;
        float paperLevel = -1f;
        int inkColor = 0xff000000;
        float inkLevel = 2f;
        for (int y = box.y0; y < box.y1; y++) {
            for (int x = box.x0; x < box.x1; x++) {
                float g = gray[y * w + x];
                if (g > paperLevel) {
                    paperLevel = g;
                    paper = argb[y * w + x];
                }
                if (g < inkLevel) {
                    inkLevel = g;
                    inkColor = argb[y * w + x];
                }
            }
        }
        boolean[] runCols = new boolean[Math.max(0, box.x1 - box.x0)];
        for (Object o : placements) {
            TextPlacement p = (TextPlacement) o;
            for (int x = Math.max(box.x0, p.x); x < Math.min(box.x1, p.x + p.template.width); x++) {
                runCols[x - box.x0] = true;
            }
        }
        for (int y = box.y0; y < box.y1; y++) {
            for (int x = box.x0; x < box.x1; x++) {
                if (runCols[x - box.x0] && gray[y * w + x] < paperLevel - 0.12f) {
                    argb[y * w + x] = paper;
                }
            }
        }
        int chars = 0;
        for (Object o : placements) {
            TextPlacement p = (TextPlacement) o;
            ScoreGrid t = p.template;
            for (int ty = 0; ty < t.height; ty++) {
                int y = p.y + ty;
                if (y < 0 || y >= h) {
                    continue;
                }
                for (int tx = 0; tx < t.width; tx++) {
                    int x = p.x + tx;
                    float a = t.values[ty * t.width + tx];
                    if (x < 0 || x >= w || a <= 0.02f) {
                        continue;
                    }
                    argb[y * w + x] = mix(argb[y * w + x], inkColor, Math.min(1f, a));
                    gray[y * w + x] = Float.NaN;
                }
            }
            chars += p.text.length();
        }
        return chars;
    }

    private static int mix(int under, int over, float a) {
        int r = Math.round(((under >>> 16) & 0xff) * (1f - a) + ((over >>> 16) & 0xff) * a);
        int g = Math.round(((under >>> 8) & 0xff) * (1f - a) + ((over >>> 8) & 0xff) * a);
        int b = Math.round((under & 0xff) * (1f - a) + (over & 0xff) * a);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** The text rendered in font at size with the given stroke, as an ink template (cached). */
    final ScoreGrid template(TextBitmapRenderer fonts, String font, int size, float stroke, String text, int[] offset) {
        GlyphBitmap g = fonts.renderGlyph(font, size, text, stroke);
        if (g == null) {
            return null;
        }
        offset[0] = g.left;
        offset[1] = g.top;
        String key = font + "|" + size + "|" + stroke + "|" + text;
        ScoreGrid cached = templates.get(key);
        if (cached != null) {
            return cached;
        }
        float[] v = new float[g.width * g.height];
        for (int y = 0; y < g.height; y++) {
            for (int x = 0; x < g.width; x++) {
                v[y * g.width + x] = (g.alpha[y * g.stride + x] & 0xff) / 255f;
            }
        }
        ScoreGrid grid = new ScoreGrid(v, g.width, g.height);
        templates.put(key, grid);
        return grid;
    }

    /**
     * Fits and redraws the line cells[resultIndex] (a LineBox): tries every catalog font of items
     * (all of callback's fonts when items is empty) at sizes from 75% to 100% of the line height
     * (bounded by limitLow/limitHigh), stroke 0 and, with useFlag, a bold stroke; scores each
     * rendering against the page ink (scores, cols x rows) with CandidateCollectTask; keeps the
     * best as the line's LineStyleFit when it reaches threshold and then places the glyphs through
     * reconstructUnit, marking mask. totalA counts the characters placed, seen collects the fonts
     * used, done[resultIndex] is set when the line was redrawn. The other arguments (flags,
     * bufferA/B, options, indices, name, counterB..D, weights, offsets, regions, label) carry page
     * state the line does not need here.
     */
    public static Document2 buildDocument(ArrayList cells, ArrayList regions, float[] scores, boolean[] flags, int rows,
            int cols, OcrReconstructor config, boolean useFlag, Integer limitLow, Integer limitHigh, boolean[] mask,
            float threshold, String label, ArrayList items, Ref.ObjectRef bufferA, Ref.ObjectRef bufferB,
            BicubicSampler options, TextBitmapRenderer callback, List indices, AtomicLong totalA, String name,
            boolean[] done, AtomicLong counterB, AtomicLong counterC, Set seen, AtomicLong counterD, float[] weights,
            int[] offsets, int resultIndex) {
        LineBox line = (LineBox) cells.get(resultIndex);
        StringBuilder sb = new StringBuilder();
        for (Object o : line.items) {
            sb.append(((DecodedToken) o).character);
        }
        String text = mapInnerPy(sb.toString(), false);
        int lineH = line.box.y1 - line.box.y0;
        if (text.trim().isEmpty() || callback == null || lineH < 8) {
            return new Document2(resultIndex, text, null, Collections.emptyList(), null);
        }
        List<String> fontsToTry = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (Object o : items) {
                fontsToTry.add((String) o);
            }
        } else {
            for (Object o : callback.fonts.keySet()) {
                fontsToTry.add((String) o);
            }
        }
        int lo = limitLow != null ? limitLow : 12;
        int hi = limitHigh != null ? limitHigh : 520;
        ArrayList palettes = new ArrayList();
        int[] offset = new int[2];
        for (String font : fontsToTry) {
            for (int pct = 75; pct <= 100; pct += 5) {
                int size = Math.max(lo, Math.min(hi, Math.round(lineH * pct / 100f)));
                for (int bold = 0; bold <= (useFlag ? 1 : 0); bold++) {
                    ScoreGrid t = config.template(callback, font, size, bold * size / 24f, text, offset);
                    if (t != null) {
                        palettes.add(new Palette(font, size, bold, t, line.left, line.top));
                    }
                }
            }
        }
        ArrayList fitted = (ArrayList) new CandidateCollectTask(palettes.size(), 0, palettes, cols, rows, scores, mask).call();
        RenderParams best = null;
        for (Object o : fitted) {
            RenderParams p = (RenderParams) o;
            if (best == null || p.threshold > best.threshold) {
                best = p;
            }
        }
        if (best == null || best.threshold < threshold) {
            ImageFilter diag = new ImageFilter(line.box.y0, line.box.y1, text, best != null ? best.palette.font : "",
                    best != null ? best.palette.sizePx : 0, 0, false, best != null ? best.threshold : 0f, 0f);
            return new Document2(resultIndex, text, null, Collections.emptyList(), diag);
        }
        Palette p = best.palette;
        int originY = p.y + best.padY;
        PageBatch style = new PageBatch(p.font, p.sizePx, p.boldLevel, originY, best.threshold, best.threshold, 0f, false);
        ArrayList order = new ArrayList();
        order.add(p.font);
        float baseline = originY - offsetOf(config, callback, p, text);
        List placements = (List) reconstructUnit(config, line, regions, null, null, options, baseline, cols, rows,
                callback, style, threshold, false, mask, true, order, 0);
        if (!placements.isEmpty()) {
            totalA.addAndGet(text.length());
            synchronized (seen) {
                seen.add(p.font);
            }
            done[resultIndex] = true;
        }
        ImageFilter diag = new ImageFilter(line.box.y0, line.box.y1, text, p.font, p.sizePx, p.boldLevel,
                p.sizePx > lineH * 0.95f, best.threshold, 0f);
        return new Document2(resultIndex, text, style, placements, diag);
    }

    /** The rendered text's top offset from its pen origin, so a top edge becomes a baseline. */
    private static int offsetOf(OcrReconstructor r, TextBitmapRenderer fonts, Palette p, String text) {
        int[] offset = new int[2];
        r.template(fonts, p.font, p.sizePx, p.boldLevel * p.sizePx / 24f, text, offset);
        return offset[1];
    }

    /**
     * Scores one candidate rendering against the page ink (weights, width x height): the template's
     * zero-mean NCC at the palette position and within +-2 px of it (the best offset goes to
     * padX/padY). Pixels marked in mask (already redrawn) count as paper. Returns null when the
     * template does not fit on the page. cellSize is the candidate size, count its ink pixels,
     * minRun/maxRun the shortest and longest horizontal ink run of the template (stroke widths).
     */
    public static RenderParams buildRenderParams(int width, int height, float[] weights, boolean[] mask, Palette palette,
            DilationBuffers buffers) {
        ScoreGrid t = palette.template;
        if (t == null || t.width > width || t.height > height) {
            return null;
        }
        float best = -1f;
        int bestDx = 0;
        int bestDy = 0;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int x0 = palette.x + dx;
                int y0 = palette.y + dy;
                if (x0 < 0 || y0 < 0 || x0 + t.width > width || y0 + t.height > height) {
                    continue;
                }
                double sp = 0;
                double sp2 = 0;
                double st = 0;
                double spt = 0;
                int n = t.width * t.height;
                for (int y = 0; y < t.height; y++) {
                    int row = (y0 + y) * width + x0;
                    for (int x = 0; x < t.width; x++) {
                        float v = mask != null && mask[row + x] ? 0f : weights[row + x];
                        float tv = t.values[y * t.width + x];
                        sp += v;
                        sp2 += v * v;
                        st += tv;
                        spt += v * tv;
                    }
                }
                double varP = sp2 - sp * sp / n;
                double cov = spt - sp * st / n;
                double varT = 0;
                for (float tv : t.values) {
                    varT += tv * tv;
                }
                varT -= st * st / n;
                if (varP <= 1e-8 || varT <= 1e-8) {
                    continue;
                }
                float score = (float) (cov / Math.sqrt(varP * varT));
                if (score > best) {
                    best = score;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        if (best <= -1f) {
            return null;
        }
        int count = 0;
        int minRun = Integer.MAX_VALUE;
        int maxRun = 0;
        for (int y = 0; y < t.height; y++) {
            int run = 0;
            for (int x = 0; x <= t.width; x++) {
                boolean on = x < t.width && t.values[y * t.width + x] > 0.5f;
                if (on) {
                    run++;
                    count++;
                } else if (run > 0) {
                    minRun = Math.min(minRun, run);
                    maxRun = Math.max(maxRun, run);
                    run = 0;
                }
            }
        }
        return new RenderParams(t.width, t.height, palette.sizePx, count, best, t.values, palette,
                minRun == Integer.MAX_VALUE ? 0 : minRun, maxRun, bestDx, bestDy);
    }

    /**
     * Places one line's glyphs: renders the line's text in fit's font and size (fit null: the
     * first font of fontOrder at 90% of the line height), splits it at spaces into runs, and
     * places each run on the baseline starting at the line's left edge, each at the column of its
     * first token. A run is placed only where canPlaceRect allows (inside the page, not over another
     * line's glyphs, over some ink) and is recorded with recordPlacement. Returns the TextPlacement
     * list (empty when render is false or nothing fitted).
     */
    public static Object reconstructUnit(OcrReconstructor r, LineBox unit, ArrayList boxes, float[] leftEdges,
            float[] rightEdges, BicubicSampler config, float baseline, int pageWidth, int pageHeight,
            TextBitmapRenderer fonts, PageBatch fit, float minScore, boolean debugTrace, boolean[] occupied,
            boolean render, List fontOrder, int defaultsMask) {
        ArrayList placements = new ArrayList();
        if (!render || fonts == null) {
            return placements;
        }
        String font = fit != null ? fit.font : (fontOrder != null && !fontOrder.isEmpty() ? (String) fontOrder.get(0) : "\u9ed1\u4f53");
        int size = fit != null ? fit.fontSizePx : Math.round((unit.box.y1 - unit.box.y0) * 0.9f);
        float stroke = fit != null ? fit.boldLevel * size / 24f : 0f;
        boolean[] grid = occupied != null ? occupied : new boolean[pageWidth * pageHeight];
        ArrayList<DecodedToken> run = new ArrayList<>();
        List items = unit.items;
        for (int i = 0; i <= items.size(); i++) {
            DecodedToken token = i < items.size() ? (DecodedToken) items.get(i) : null;
            if (token != null && !token.character.trim().isEmpty()) {
                run.add(token);
                continue;
            }
            if (run.isEmpty()) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (DecodedToken t : run) {
                sb.append(t.character);
            }
            String text = sb.toString();
            int[] offset = new int[2];
            ScoreGrid tmpl = r.template(fonts, font, size, stroke, text, offset);
            if (tmpl != null) {
                int x = Math.max(unit.left, run.get(0).startX) + offset[0];
                int y = Math.round(baseline) + offset[1];
                RectPlacementCheck check = new RectPlacementCheck(0, 0, pageWidth, pageHeight, grid, null, r, null,
                        pageWidth, unit.box, unit, 0);
                synchronized (grid) {
                    if (Boolean.TRUE.equals(check.invoke(x, y, tmpl.width, tmpl.height))) {
                        new PlacementRecorder(placements, y, y + tmpl.height, pageWidth, grid, 0)
                                .invoke(tmpl, x, tmpl.width, Boolean.FALSE, null, text, x);
                    }
                }
            }
            run.clear();
        }
        return placements;
    }

    /**
     * Records a glyph run at (x, lineStart) spanning columns col .. col+span-1 and rows lineStart ..
     * lineEnd-1 of the columnCount-wide occupancy grid: the template's ink pixels are marked (the
     * whole rectangle when bare), atlasKey (when given, one entry per column) gets the placement's
     * number for the covered columns, and TextPlacement(tmpl, x, lineStart, seed) is appended.
     */
    public static void recordPlacement(ArrayList placements, int lineStart, int lineEnd, int columnCount,
            boolean[] occupied, ScoreGrid tmpl, int col, int span, boolean bare, int[] atlasKey, String seed, int x) {
        int rowsTotal = occupied.length / Math.max(1, columnCount);
        synchronized (occupied) {
            for (int y = Math.max(0, lineStart); y < Math.min(rowsTotal, lineEnd); y++) {
                for (int c = Math.max(0, col); c < Math.min(columnCount, col + span); c++) {
                    int ty = y - lineStart;
                    int tx = c - col;
                    if (bare || (ty < tmpl.height && tx < tmpl.width && tmpl.values[ty * tmpl.width + tx] > 0.1f)) {
                        occupied[y * columnCount + c] = true;
                    }
                }
            }
        }
        if (atlasKey != null) {
            for (int c = Math.max(0, col); c < Math.min(atlasKey.length, col + span); c++) {
                atlasKey[c] = placements.size();
            }
        }
        placements.add(new TextPlacement(tmpl, x, lineStart, seed));
    }

    /**
     * Whether a run may be placed at (nx, ny) with size nw x nh: inside the region x, y, w, h, no
     * cell of the limit-wide occupancy grid already taken, and, when the page ink values are given,
     * some ink (at least 2% of the rectangle above 0.3) under it. indices, when given, holds the
     * first free column per row and lets fully taken rows fail early.
     */
    public static boolean canPlaceRect(int x, int y, int w, int h, boolean[] occupied, int[] indices,
            OcrReconstructor reconstructor, float[] values, int limit, TextBox line, LineBox box, int nx, int ny,
            int nw, int nh) {
        if (nx < x || ny < y || nx + nw > x + w || ny + nh > y + h || nw <= 0 || nh <= 0) {
            return false;
        }
        int inkCount = 0;
        for (int yy = ny; yy < ny + nh; yy++) {
            if (indices != null && yy < indices.length && indices[yy] >= nx + nw) {
                return false;
            }
            for (int xx = nx; xx < nx + nw; xx++) {
                int i = yy * limit + xx;
                if (occupied != null && occupied[i]) {
                    return false;
                }
                if (values != null && values[i] > 0.3f) {
                    inkCount++;
                }
            }
        }
        return values == null || inkCount >= nw * nh / 50;
    }

    /**
     * Text as it is drawn or compared. inner (pinyin inside a syllable run): tone marks removed, ü
     * written v and lower case, so "Zhōng" and "zhong" compare equal and "lǜ" reads "lv". Otherwise
     * full-width ASCII forms become half-width and the ideographic space a plain space.
     */
    public static String mapInnerPy(String s, boolean inner) {
        StringBuilder sb = new StringBuilder(s.length());
        if (inner) {
            String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                    .replace("u\u0308", "v").replace("U\u0308", "V");
            for (int i = 0; i < n.length(); i++) {
                char c = n.charAt(i);
                if (Character.getType(c) != Character.NON_SPACING_MARK) {
                    sb.append(Character.toLowerCase(c));
                }
            }
            return sb.toString();
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\uff01' && c <= '\uff5e') {
                c = (char) (c - 0xfee0);
            } else if (c == '\u3000') {
                c = ' ';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * How well the two readings of token match the page ink (profile): the template NCC of p0 and
     * of p1 at their positions, weighted weightX and weightY, plus bias, scaled; readings whose
     * size is outside minSize..maxSize (or sizeX x sizeY bigger than limit pixels) score -1.
     */
    public static float placementScore(float weightX, float weightY, int sizeX, int sizeY, float scale, float bias,
            int limit, OcrReconstructor model, TemplateScorer profile, int minSize, int maxSize, String token,
            SyllableInfo p0, SyllableInfo p1) {
        if (sizeX * sizeY > limit) {
            return -1f;
        }
        float s = bias;
        s += weightX * nccAt(profile, p0, minSize, maxSize);
        s += weightY * nccAt(profile, p1, minSize, maxSize);
        return s * scale;
    }

    private static float nccAt(TemplateScorer profile, SyllableInfo p, int minSize, int maxSize) {
        if (p == null || p.template == null) {
            return 0f;
        }
        ScoreGrid t = p.template;
        if (t.height < minSize || t.height > maxSize || p.x < 0 || p.y < 0 || p.x + t.width > profile.w
                || p.y + t.height > profile.h) {
            return -1f;
        }
        return Math.max(-1f, profile.score(t, p.x, p.y, 0f, -1f));
    }

    /**
     * Lexical part of a reading's score: 1 when token is the target (and options is set), 0.5 when
     * it is the recogniser's first choice (candidate's first), -1 when excluded, -0.5 when in the
     * skip set or ignored; a token made of several words gets 0.2 with allowCompound, and a token
     * shorter than the target 0.1 with allowSplit. variant, when it holds a String, adds 0.25 on a
     * match.
     */
    public static float textScore(String target, Ref.BooleanRef options, Triple candidate, HashSet exclusions,
            Ref.ObjectRef variant, boolean allowCompound, boolean allowSplit, HashSet skipSet, Set ignored, String token) {
        float s = 0f;
        if (token.equals(target) && options != null && options.element) {
            s += 1f;
        }
        if (candidate != null && token.equals(candidate.getFirst())) {
            s += 0.5f;
        }
        if (exclusions != null && exclusions.contains(token)) {
            s -= 1f;
        }
        if ((skipSet != null && skipSet.contains(token)) || (ignored != null && ignored.contains(token))) {
            s -= 0.5f;
        }
        if (allowCompound && token.trim().contains(" ")) {
            s += 0.2f;
        }
        if (allowSplit && target != null && token.length() < target.length()) {
            s += 0.1f;
        }
        if (variant != null && variant.element instanceof String && token.equals(variant.element)) {
            s += 0.25f;
        }
        return s;
    }
}
