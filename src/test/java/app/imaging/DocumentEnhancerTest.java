/*
 * Drives DocumentEnhancer's jobs and static caches on synthetic pages. textPage draws seeded
 * pseudo-text, which watermarkBand or a shadow ramp then spoils, and every result is measured with
 * the same luma. DocumentEnhancer keeps state across calls, including memory caches, cache files,
 * a generation counter and an active request, so setUp clears all of it before each test. Pages
 * are int ARGB arrays of W x H in row order; the raster tests build BitmapRenderer pages directly
 * and read the Packed1BitPage rows back.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import app.convert.Packed1BitPage;
import app.convert.ScanFilterMode;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.io.File;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The imaging jobs on pages drawn here: a text page under a gray watermark band, a page in a
 * shadow, gray pages for the 1-bit print raster, and the page caches. No model and no native
 * library exist here, so the AI steps take their no-model paths; processBitmap itself stops at the
 * missing models, so the AI modes are run through runPipeline, the member processBitmap hands the
 * page to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentEnhancerTest {
    /**
     * Page size for every drawn page; fill and all index math assume width W.
     */
    public static final int W = 480;
    public static final int H = 640;
    /**
     * The stroke colour has luma 32, and the watermark grey has luma 196.
     */
    public static final int INK = 0xff202020;
    private static final int WATERMARK = 0xffc4c4c4;
    /**
     * A callback that only returns Unit, passed as the final argument of each job.
     */
    private static final Function0 NO_CANCEL = () -> Unit.INSTANCE;

    private Context context;

    @Before
    public void setUp() {
        // Clears the shared static state so that one test's cached pages, files or pending request
        // do not reach the next test.
        context = RuntimeEnvironment.getApplication();
        DocumentEnhancer.initialize(context);
        DocumentEnhancer.reset();
        DocumentEnhancer.deleteCacheFiles();
        DocumentEnhancer.activeRequest = null;
    }

    /** Paper with lines of text-like strokes (2-3 px wide, 18 px tall glyph blocks). */
    public static int[] textPage(int paper) {
        int[] px = new int[W * H];
        java.util.Arrays.fill(px, paper);
        // The fixed seed 7 makes the page identical on every run, so the pixel counts in the
        // assertions repeat.
        java.util.Random random = new java.util.Random(7);
        for (int line = 0; line < 18; line++) {
            int top = 40 + line * 32;
            int left = 24 + random.nextInt(12);
            // Drawing stops once left reaches 440, and the widest glyph, 14 px, then ends by
            // column 453, inside the 480-px page.
            while (left < W - 40) {
                // Glyphs of varying width and stroke layout, with word gaps, as in running text.
                int width = 9 + random.nextInt(6);
                // Each glyph is a full-height left stem 2-3 px wide, a 12-px right stem dropped by
                // a random 0-5 rows, and a 2-px crossbar at a random row.
                fill(px, left, top, 2 + random.nextInt(2), 18, INK);
                fill(px, left + width - 2, top + random.nextInt(6), 2, 12, INK);
                fill(px, left, top + random.nextInt(16), width, 2, INK);
                // The advance is the glyph width plus 4 px, with 10 px more about one time in five
                // for a word gap.
                left += width + 4 + (random.nextInt(5) == 0 ? 10 : 0);
            }
        }
        return px;
    }

    /** Big light strokes across rows 250..410, drawn under the text (text stays on top). */
    public static void watermarkBand(int[] px) {
        for (int y = 250; y < 410; y++) {
            for (int x = 20; x < W - 20; x++) {
                // A pixel is watermark if it lies on a 12-px diagonal stripe out of every 36,
                // where (x + y) / 12 % 3 == 0, or in the even 40 x 16 blocks of a grid.
                boolean stroke = ((x + y) / 12) % 3 == 0 || ((x / 40) % 2 == 0 && (y / 16) % 2 == 0);
                // Ink is skipped so the text stays on top of the band.
                if (stroke && px[y * W + x] != INK) {
                    px[y * W + x] = WATERMARK;
                }
            }
        }
    }

    /**
     * There are no bounds checks, so callers must keep boxes inside W x H, since the index uses W.
     */
    private static void fill(int[] px, int x0, int y0, int w, int h, int color) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                px[y * W + x] = color;
            }
        }
    }

    private static int luma(int c) {
        // Integer luma with weights 77, 150 and 29, which sum to 256, so >>> 8 keeps the result in
        // 0..255; INK's 0x20 channels give 32 and white gives 255.
        return ((c >>> 16 & 0xff) * 77 + (c >>> 8 & 0xff) * 150 + (c & 0xff) * 29) >>> 8;
    }

    private static BitmapRenderer run(int[] px, ScanFilterMode mode) throws Exception {
        return run(px, mode, "page-1|" + mode.name());
    }

    /** As processBitmap hands a page on: the label is the page's cache key plus "|" plus the mode. */
    private static BitmapRenderer run(int[] px, ScanFilterMode mode, String label) throws Exception {
        return DocumentEnhancer.INSTANCE.runPipeline(px, W, H, mode, label, null, 0f, true, true, null, NO_CANCEL);
    }

    // ---- jobs ------------------------------------------------------------------------------

    @Test
    public void cleanWatermarkLiftsTheBandAndKeepsTheStrokes() throws Exception {
        int[] page = textPage(0xffffffff);
        watermarkBand(page);
        int[] before = page.clone();
        BitmapRenderer out = run(page, ScanFilterMode.CLEAN_WATERMARK);

        assertTrue(out.diagnosis.watermarkRemoved);
        assertEquals(W, out.width);
        assertNotNull("the transparency mask travels with the page", out.data);
        // Counts band pixels whose result luma reaches 240; more than 90 % must be lifted, and
        // every ink pixel must stay at luma 60 or below.
        int lifted = 0;
        int band = 0;
        for (int i = 0; i < before.length; i++) {
            if (before[i] == WATERMARK) {
                band++;
                if (luma(out.pixels[i]) >= 240) {
                    lifted++;
                }
            }
            if (before[i] == INK) {
                assertTrue("stroke kept at " + i, luma(out.pixels[i]) <= 60);
            }
        }
        assertTrue("watermark lifted: " + lifted + " of " + band, lifted > band * 9 / 10);
        // The mask marks the band (transparency under 255) and leaves clean paper at 255.
        assertTrue((out.data[300 * W + 240] & 0xff) < 255 || before[300 * W + 240] != WATERMARK);
        assertEquals(255, out.data[10 * W + 10] & 0xff);
    }

    @Test
    public void smartOptimizeWhitensAShadowedPage() throws Exception {
        int[] page = textPage(0xffffffff);
        int[] strokes = page.clone();
        // A shadow falling from the left edge: paper 150 at x = 0 rising to 250 at the right.
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                // Paper falls from 150 at x = 0 to 249 at x = 479, and ink is darkened by the same
                // factor, to 32 * 150 / 255 = 18 at the left edge.
                int paper = 150 + 100 * x / W;
                int v = page[i] == INK ? luma(INK) * paper / 255 : paper;
                page[i] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        }
        BitmapRenderer out = run(page, ScanFilterMode.SMART_OPTIMIZE);

        // No watermark is found on this page, and no mask is produced.
        assertFalse(out.diagnosis.watermarkRemoved);
        assertNull(out.data);
        // Paper in the shadow and outside it ends up white; the strokes stay dark.
        for (int x = 0; x < W; x += 8) {
            // Row 20 lies above the first text line and is all paper.
            assertTrue("paper at x " + x + ": " + luma(out.pixels[20 * W + x]), luma(out.pixels[20 * W + x]) >= 235);
            assertTrue(luma(out.pixels[(40 + 32 * 9 + 25) * W + x]) >= 235);
        }
        // The stroke positions come from the clean page copied before the shadow was added, so ink
        // is located exactly; 95 % of it must stay at luma 80 or below.
        int ink = 0;
        int dark = 0;
        for (int i = 0; i < strokes.length; i++) {
            if (strokes[i] == INK) {
                ink++;
                if (luma(out.pixels[i]) <= 80) {
                    dark++;
                }
            }
        }
        assertTrue("strokes kept: " + dark + " of " + ink, dark > ink * 95 / 100);
        assertTrue(out.diagnosis.timingBreakdown.contains("total="));
    }

    @Test
    public void onePageRasterFollowsTheThreshold() throws Exception {
        // Left half dark gray, right half light gray.
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++) {
            // The left half has luma 60 and the right half luma 220.
            px[i] = i % W < W / 2 ? 0xff3c3c3c : 0xffdcdcdc;
        }
        BitmapRenderer page = new BitmapRenderer("gray", ScanFilterMode.SMART_OPTIMIZE, W, H, px, diagnosis(), 0f);
        // The raster is requested at twice the page size, 960 x 1280, so each row packs into 120
        // bytes.
        int outW = W * 2;
        int outH = H * 2;
        // With the halftone flag false, each pixel is cut to black or white.
        Packed1BitPage neutral = DocumentEnhancer.decodeInParallel(page, outW, outH, false, 146, NO_CANCEL, null);
        assertEquals(outH, neutral.rawRows.size());
        byte[] row = (byte[]) neutral.rawRows.get(outH / 2);
        // Byte 10 covers output x 80..87 in the dark half and has all eight bits set; byte 110
        // covers x 880..887 in the light half and has none set.
        assertEquals((byte) 0xff, row[10]);
        assertEquals((byte) 0x00, row[outW / 8 - 10]);
        // Half the page is dark, so about half the bits are set.
        assertEquals(0.5f, neutral.blackPixelRatio, 0.02f);

        // Darker setting: the light gray crosses the fixed cut of 165 and prints too.
        Packed1BitPage dark = DocumentEnhancer.decodeInParallel(page, outW, outH, false, 221, NO_CANCEL, null);
        assertEquals((byte) 0xff, ((byte[]) dark.rawRows.get(outH / 2))[outW / 8 - 10]);

        // Halftone: a mid gray becomes the 8x8 ordered-dither pattern, repeating every 8 rows.
        java.util.Arrays.fill(px, 0xff909090);
        BitmapRenderer mid = new BitmapRenderer("mid", ScanFilterMode.SMART_OPTIMIZE, W, H, px, diagnosis(), 0f);
        Packed1BitPage dots = DocumentEnhancer.decodeInParallel(mid, outW, outH, true, 146, NO_CANCEL, null);
        assertTrue(dots.blackPixelRatio > 0.2f && dots.blackPixelRatio < 0.8f);
        // Rows 100 and 108 match because the pattern repeats every 8 rows, while neighbouring rows
        // differ.
        assertTrue(java.util.Arrays.equals((byte[]) dots.rawRows.get(100), (byte[]) dots.rawRows.get(108)));
        assertFalse(java.util.Arrays.equals((byte[]) dots.rawRows.get(100), (byte[]) dots.rawRows.get(101)));
    }

    @Test
    public void bandRemovalLiftsTheWatermarkOnTheFullResolutionPage() throws Exception {
        int[] page = textPage(0xffffffff);
        watermarkBand(page);
        // Running CLEAN_WATERMARK on the small page yields the mask, size and pixels that are
        // passed to removeWatermarkBand below.
        BitmapRenderer palette = run(page.clone(), ScanFilterMode.CLEAN_WATERMARK);
        assertNotNull(palette.data);

        // The same page rendered at twice the size, band rows 500..700 of 1280.
        int scale = 2;
        Bitmap band = Bitmap.createBitmap(W * scale, 200, Bitmap.Config.ARGB_8888);
        int top = 500;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < W * scale; x++) {
                // Nearest-neighbour upscale: band row y shows page row (500 + y) / 2, so the 200
                // rows cover page rows 250..349, all inside the watermark band.
                band.setPixel(x, y, page[((top + y) / scale) * W + x / scale]);
            }
        }
        int[] before = new int[W * scale * 200];
        band.getPixels(before, 0, W * scale, 0, 0, W * scale, 200);
        // The strip is changed in place; it is given its top row, 500, and the full scaled height,
        // 1280, which place it within the twice-size page.
        DocumentEnhancer.removeWatermarkBand(band, top, H * scale, palette.data, palette.width, palette.height, 146,
                palette.pixels, NO_CANCEL);
        int lifted = 0;
        int marked = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < W * scale; x++) {
                int was = before[y * W * scale + x];
                int now = band.getPixel(x, y);
                if (was == WATERMARK) {
                    marked++;
                    // A watermark pixel counts as lifted when its luma rises by more than 20, from
                    // 196 to above 216; more than three quarters of them must be lifted.
                    if (luma(now) > luma(was) + 20) {
                        lifted++;
                    }
                } else if (was == INK) {
                    assertTrue(luma(now) <= 60);
                }
            }
        }
        assertTrue("lifted " + lifted + " of " + marked, lifted > marked * 3 / 4);
    }

    @Test
    public void pagesSurviveTheMemoryCachesThroughTheirCacheFile() throws Exception {
        int[] page = textPage(0xffffffff);
        watermarkBand(page);
        // A cache key is the page key, a bar, and the mode name.
        String key = "doc|3|" + ScanFilterMode.CLEAN_WATERMARK.name();
        BitmapRenderer out = run(page, ScanFilterMode.CLEAN_WATERMARK, key);
        // encodeJpegPage compresses the page, and saveEntry stores it under key, which creates the
        // file checked below.
        DocumentEnhancer.saveEntry(key, DocumentEnhancer.encodeJpegPage(out));
        File file = DocumentEnhancer.getPageCacheFile(key);
        assertTrue(file.isFile());

        // reset empties the memory caches but leaves the file, so getCachedPage must rebuild the
        // page from disk.
        DocumentEnhancer.reset();
        // The lookup takes the page key and the mode separately and matches the entry saved under
        // doc|3|CLEAN_WATERMARK.
        BitmapRenderer back = DocumentEnhancer.getCachedPage("doc|3", ScanFilterMode.CLEAN_WATERMARK);
        assertNotNull(back);
        assertEquals(out.width, back.width);
        assertTrue(back.diagnosis.watermarkRemoved);
        // The mask comes back with the same length and the same value at (100, 300), but pixels
        // are only required to be within 24 luma, since JPEG is lossy.
        assertEquals(out.data.length, back.data.length);
        assertEquals(out.data[300 * W + 100], back.data[300 * W + 100]);
        // Index of the first ink pixel on the page, found by boxing every pixel.
        int stroke = java.util.Arrays.asList(java.util.Arrays.stream(page).boxed().toArray()).indexOf(INK);
        assertTrue(Math.abs(luma(out.pixels[stroke]) - luma(back.pixels[stroke])) < 24);
        assertTrue(Math.abs(luma(out.pixels[5]) - luma(back.pixels[5])) < 24);

        // Starting a new document drops the memory caches and the files.
        DocumentEnhancer.reset();
        DocumentEnhancer.deleteCacheFiles();
        assertFalse(file.exists());
        assertNull(DocumentEnhancer.getCachedPage("doc|3", ScanFilterMode.CLEAN_WATERMARK));
    }

    @Test
    public void lowMemoryTrimKeepsFourEncodedPagesAndClearAllDropsThem() throws Exception {
        // Six encoded pages, k0 to k5, are inserted in order.
        for (int i = 0; i < 6; i++) {
            DocumentEnhancer.largeCache.put("k" + i, new EncodedPage("k" + i, ScanFilterMode.SMART_OPTIMIZE, 1, 1,
                    diagnosis(), 0f, new byte[64], null));
        }
        DocumentEnhancer.lruCache.put("p|SMART_OPTIMIZE", new BitmapRenderer("p", ScanFilterMode.SMART_OPTIMIZE, 1, 1,
                new int[]{-1}, diagnosis(), 0f));
        // Passing false empties lruCache and trims largeCache to four entries, with k5, the last
        // one inserted, among them.
        DocumentEnhancer.clearCaches(false);
        assertEquals(0, DocumentEnhancer.lruCache.size());
        assertEquals(4, DocumentEnhancer.largeCache.size());
        assertTrue(DocumentEnhancer.largeCache.containsKey("k5"));

        // A full clear empties largeCache and raises counter by exactly one.
        long generation = DocumentEnhancer.counter;
        DocumentEnhancer.clearCaches();
        assertEquals(0, DocumentEnhancer.largeCache.size());
        assertEquals(generation + 1, DocumentEnhancer.counter);
    }

    // ---- rules the jobs rest on -------------------------------------------------------------

    @Test
    public void withoutModelsProcessBitmapReturnsNothing() throws Exception {
        Bitmap source = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        source.setPixels(textPage(0xffffffff), 0, W, 0, 0, W, H);
        // Without models, processBitmap returns null, and both the Java flag and the native model
        // state stay unloaded.
        assertNull(DocumentEnhancer.processBitmap(source, ScanFilterMode.SMART_OPTIMIZE, "k", false, null, NO_CANCEL));
        assertFalse(DocumentEnhancer.modelsLoaded);
        assertFalse(HawkeyeNativeAi.INSTANCE.isModelLoaded(2));
    }

    @Test
    public void rotationsTurnThePageByQuarterTurns() {
        // 130 rows: tall enough for the row-range tasks.
        int w = 5;
        int h = 130;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Each pixel holds its own index, so the new position of every value can be traced.
            px[i] = i;
        }
        int[] cw = (int[]) DocumentEnhancer.INSTANCE.rotate(px, w, h, 90).getFirst();
        int[] half = (int[]) DocumentEnhancer.INSTANCE.rotate(px, w, h, -180).getFirst();
        int[] ccw = (int[]) DocumentEnhancer.INSTANCE.rotate(px, w, h, 270).getFirst();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = px[y * w + x];
                // Clockwise: pixel (x, y) lands in row x, column h - 1 - y of the 130-wide result,
                // so value 0 at (0, 0) goes to index 129.
                assertEquals(v, cw[x * h + (h - 1 - y)]);
                // -180 acts as a half turn, sending (x, y) to (w - 1 - x, h - 1 - y).
                assertEquals(v, half[(h - 1 - y) * w + (w - 1 - x)]);
                // 270 is a counter-clockwise quarter turn, sending (x, y) to row w - 1 - x, column
                // y.
                assertEquals(v, ccw[(w - 1 - x) * h + y]);
            }
        }
        // -90 is read as 270, and 45, which is not a multiple of 90, gives 0.
        assertEquals(270, DocumentEnhancer.isValidRotation(-90));
        assertEquals(0, DocumentEnhancer.isValidRotation(45));
    }

    private static PageDiagnosis diagnosis() {
        // A placeholder diagnosis with an empty list and zero values, for pages built directly in
        // the tests.
        List none = Collections.emptyList();
        return new PageDiagnosis("test", 0, false, "CLEAN_SCREENSHOT", false, 0, 0f, 0, 0f, 0f, 0f, false, 0, "", 0L,
                none, "");
    }
}
