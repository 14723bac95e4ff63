/*
 * Drives PDF intake and rendering through PdfRenderer2 the way the app runs them.
 * DocumentImportJob reads the page count and sizes into a PdfMeta, render draws filtered preview
 * bitmaps, and renderPageTo1Bit packs print rows at one bit per pixel. PdfPageLoader then scans
 * the pages for two-column A3 sheets, and PdfMeta is switched to a split mode with the result. The
 * PDFs are built with PDFBox through TestDocuments, using black bars where text would sit so that
 * pixels can be checked. setUp clears PdfRenderer2's sized cache, so one test's rendered pages
 * cannot answer another's request.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import kotlin.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.render.ShadowPdfDocument;
import standin.render.ShadowPdfRenderer;

/** Opening a PDF, its screen preview and print raster, and the A3 scan, as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class})
public class PdfDocumentsTest {
    private Application app;
    private PdfRenderer2 renderer;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        renderer = new PdfRenderer2(app);
        dir = app.getCacheDir();
        PdfRenderer2.clearSizedCache();
    }

    /** Two A4 pages and an A3 landscape sheet whose halves carry bars of "text" either side of a gutter. */
    private Uri mixedPdf() throws Exception {
        PDDocument doc = new PDDocument();
        TestDocuments.page(doc, 595, 842, new float[][]{{100, 100, 200, 100}}, "first page");
        TestDocuments.page(doc, 595, 842, new float[0][], "second page");
        float[][] bars = new float[40][];
        // Twenty bars per column, each 440 by 14 pt, at 34 pt steps from 80. The left column spans
        // 70 to 510 and the right 680 to 1120, leaving a gap that straddles the sheet's middle at
        // 595.5.
        for (int i = 0; i < 20; i++) {
            bars[i] = new float[]{70, 80 + i * 34, 440, 14};
            bars[20 + i] = new float[]{680, 80 + i * 34, 440, 14};
        }
        // 1191 by 842 pt is A3 landscape, with no text of its own.
        TestDocuments.page(doc, 1191, 842, bars, null);
        return TestDocuments.write(dir, "mixed.pdf", TestDocuments.save(doc));
    }

    private PdfMeta open(Uri uri) throws Exception {
        // Every import uses the same display name, whatever the Uri; Await.call passes a failure
        // of the job on to the caller.
        return Await.call((scope, c) -> PrintConversionCoroutineKt.DocumentImportJob(renderer, uri, OutputFormat.PDF, "mixed.pdf", c));
    }

    @Test
    public void openingAPdfGivesItsPagesSizesAndOneWholeSlicePerPage() throws Exception {
        PdfMeta meta = open(mixedPdf());
        assertEquals(3, meta.pageCount);
        assertEquals(3, meta.sourcePageCount);
        assertEquals(OutputFormat.PDF, meta.format);
        // Sizes are width and height pairs in points, in page order.
        assertEquals(Arrays.asList(new Pair<>(595, 842), new Pair<>(595, 842), new Pair<>(1191, 842)), meta.sourcePageSizes);
        assertEquals(3, meta.virtualPages.size());
        assertEquals("full", ((VirtualPageSlice) meta.virtualPages.get(2)).sliceId);
        // A freshly opened document has no split mode.
        assertEquals(ImpositionMode.NONE_SHRINK_1_A4, meta.a3SplitMode);
    }

    @Test
    public void aPasswordProtectedPdfIsRefusedWithItsOwnMessage() throws Exception {
        PDDocument doc = new PDDocument();
        TestDocuments.page(doc, 595, 842, new float[0][], "secret");
        // Encrypting with a user password means the import cannot read the file, and it must fail
        // with an IllegalStateException that says so.
        doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
        Uri uri = TestDocuments.write(dir, "locked.pdf", TestDocuments.save(doc));
        try {
            open(uri);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("password-protected"));
        }
    }

    @Test
    public void previewShowsThePageInColourAndInBlackAndWhiteAtBothResolutions() throws Exception {
        Uri uri = mixedPdf();
        renderer.setDocument(open(uri));
        // The box covers 100..300 x 100..200 pt of a 595 x 842 page: at 595 x 842 px its centre is (200, 150).
        Bitmap colour = renderer.render(uri, 0, 146, false, false, true, ScanFilterMode.ORIGINAL, 595, 842, false, PrintDpi.DPI_600, false);
        assertEquals(595, colour.getWidth());
        assertTrue(Color.red(colour.getPixel(200, 150)) < 40);
        // Far from the box, the page stays white.
        assertTrue(Color.red(colour.getPixel(500, 700)) > 220);
        // The clean-background black-and-white filter keeps the box black and the page white at
        // both print resolutions.
        for (PrintDpi dpi : new PrintDpi[]{PrintDpi.DPI_600, PrintDpi.DPI_1200_HQ}) {
            Bitmap bw = renderer.render(uri, 0, 146, false, false, true, ScanFilterMode.BW_CLEAN_BG, 595, 842, false, dpi, false);
            assertEquals(842, bw.getHeight());
            assertTrue(dpi.name(), Color.red(bw.getPixel(200, 150)) < 40);
            assertTrue(dpi.name(), Color.red(bw.getPixel(450, 450)) > 220);
        }
    }

    @Test
    public void printRasterAt600DpiIsAPacked1BitA4PageWithTheBoxBlack() throws Exception {
        Uri uri = mixedPdf();
        Packed1BitPage page = Await.call((scope, c) -> renderer.renderPageTo1Bit(uri, 0, PrintDpi.DPI_600,
                new EffectivePageFilterParams(ScanFilterMode.ORIGINAL, false, true, 146, false), null, c));
        assertEquals(4800, page.widthPx);
        assertEquals(6752, page.heightPx);
        // 4800 pixels at 8 pixels per byte gives 600 bytes per row.
        assertEquals(600, page.bytesPerRow);
        // 595 x 842 pt fits 4800 x 6792 at 8.067 px/pt, vertically centred in 6752 rows: the box
        // centre (200, 150) pt lands near (1613, 1190).
        assertTrue(bit(page, 1613, 1190));
        assertFalse(bit(page, 3800, 5000));
        // The same page again comes from the cache.
        assertTrue(page == Await.call((scope, c) -> renderer.renderPageTo1Bit(uri, 0, PrintDpi.DPI_600,
                new EffectivePageFilterParams(ScanFilterMode.ORIGINAL, false, true, 146, false), null, c)));
    }

    // Reads one pixel of a packed row. Byte x >> 3 holds it, the most significant bit first, and a
    // set bit is black; x 1613 is byte 201, bit 5 from the left.
    private static boolean bit(Packed1BitPage page, int x, int y) {
        byte[] row = (byte[]) page.rawRows.get(y);
        return ((row[x >> 3] >> (7 - (x & 7))) & 1) == 1;
    }

    @Test
    public void theA3ScanFindsTheTwoColumnSheetAndTheSplitShowsEachHalfAsAPage() throws Exception {
        Uri uri = mixedPdf();
        PdfMeta meta = open(uri);
        // Scans every source page and gives one analysis per page, in page order.
        A3ScanResult scan = Await.call((scope, c) -> new PdfPageLoader(renderer, uri, meta.sourcePageSizes, meta.exactPageSizeScannedCount, OutputFormat.PDF, false).load(scope, c));
        List analyses = scan.analysis.pageAnalyses;
        assertFalse(((SourcePageA3Analysis) analyses.get(0)).isCandidateDoubleColumnA3);
        SourcePageA3Analysis sheet = (SourcePageA3Analysis) analyses.get(2);
        assertTrue(sheet.toString(), sheet.isCandidateDoubleColumnA3);
        // The gap between the columns, 510 to 680 pt, centres near 595 of 1191, about 0.5 of the
        // width.
        assertEquals(0.5f, sheet.gutterSplitXNorm, 0.03f);
        assertEquals(1, scan.analysis.a3PageCount);
        // Builds a copy of the meta that carries the scan's analysis, then switches it to
        // sequential split: two whole pages plus a halved A3 sheet make four pages.
        PdfMeta split = PdfMeta.copy(meta, 0, scan.analysis, null, null, null, null, null, 0, 0xFC4).withSplitMode(ImpositionMode.SPLIT_2_A4_SEQUENTIAL);
        assertEquals(4, split.pageCount);
        renderer.setDocument(split);
        // Virtual pages 2 and 3 are the two halves of source page 2, left then right.
        assertTrue(renderer.sliceFor(uri, 2).sliceId.startsWith("L_"));
        assertTrue(renderer.sliceFor(uri, 3).sliceId.startsWith("R_"));
        // The right half, upright on an A4 preview: its bars are black, the gutter side is not.
        Bitmap right = renderer.render(uri, 3, 146, false, false, true, ScanFilterMode.ORIGINAL, 420, 594, false, PrintDpi.DPI_600, false);
        int black = 0;
        // Samples every second row down the middle column of the preview; the right column's bars
        // make more than 20 dark samples.
        for (int y = 0; y < 594; y += 2) {
            if (Color.red(right.getPixel(210, y)) < 60) black++;
        }
        assertTrue("bars in the right half: " + black, black > 20);
    }

    @Test
    public void theManualSplitSeesTheWholeSourcePageAtTheAskedSize() throws Exception {
        Uri uri = mixedPdf();
        // Renders source page 2 whole at the asked width of 800 px.
        Bitmap sheet = renderer.readPage(uri, "cannot read", pdf -> renderer.renderAutoboxSourcePage(pdf, 2, 800));
        assertEquals(800, sheet.getWidth());
        // The height keeps the page's aspect: 800 × 842 / 1191 is about 565.6, which rounds to
        // 566.
        assertEquals(Math.round(800 * 842 / 1191f), sheet.getHeight());
        // A bar of the right column, and the clean gutter between the columns.
        assertTrue(Color.red(sheet.getPixel(600, 63)) < 60);
        assertTrue(Color.red(sheet.getPixel(400, 63)) > 200);
    }
}
