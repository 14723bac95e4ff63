/*
 * Drives PrintController end to end against a LoopbackPrinter started fresh for each test, using a
 * two-page PDF that PDFBox writes into a temporary folder. Each test builds a PrintJobConfig, runs
 * one suspend print call through run, which blocks on runBlocking, and then inspects what the
 * loopback recorded. For raw 9100 jobs that is the byte stream split into pages; for IPP it is the
 * parsed requests with their attributes and document. Raw pages are checked pixel by pixel against
 * this same renderer's 1-bit output at the same settings. Progress reports are collected through
 * callback, and the stop test cancels from inside its own callback.
 */
package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import app.convert.Packed1BitPage;
import app.convert.PdfRenderer2;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import standin.printer.LoopbackPrinter;

/**
 * The print engine's routes as PrintJob runs them (raw 9100 in both print modes, IPP, cancel),
 * with the job's bytes checked at the loopback printer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintControllerTest {
    /**
     * TemporaryFolder removes job.pdf and any other created files after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Started in setUp and closed in tearDown, so each test talks to its own instance.
     */
    private LoopbackPrinter printer;
    private PdfRenderer2 renderer;
    private PrintController controller;
    private Uri pdf;
    /**
     * Copy-on-write, so appends from the print call and reads from the test thread need no lock.
     */
    private final List<PrintProgress> progress = new CopyOnWriteArrayList<>();
    /**
     * Records every report in order; the tests read the last entries to check the final and the
     * streamed percentages.
     */
    private final Function1<PrintProgress, Object> callback = p -> {
        progress.add(p);
        return null;
    };

    @Before
    public void setUp() throws Exception {
        printer = LoopbackPrinter.start();
        Context context = RuntimeEnvironment.getApplication();
        renderer = new PdfRenderer2(context);
        controller = new PrintController(renderer);
        // The PDF must exist before any test builds a config from its Uri.
        pdf = Uri.fromFile(twoPagePdf(temp.newFile("job.pdf")));
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void rawPackBitsJobArrivesWithPjlHeaderTrayAndPages() throws Exception {
        // Pages 0 and 1, two copies, tray 2 and short-edge duplex, sent raw in PackBits mode; the
        // other positional values match the config helper.
        PrintJobConfig config = new PrintJobConfig(pdf, LoopbackPrinter.HOST, Arrays.asList(0, 1), 2, PrintDpi.DPI_600, 146, false, false, true,
                ScanFilterMode.ORIGINAL, null, false, false, null, PrintMode.GDI_600_PACKBITS, DuplexMode.TWO_SIDED_SHORT_EDGE, ScaleMode.TRAY_2,
                null, MediaSizeMode.AUTO_DEFAULT, null, "Brother HL-L2350DW");
        // The lambda receives the coroutine scope and a continuation, and passing c lets the
        // suspend call run inside runBlocking.
        PrintResult result = run((s, c) -> controller.printLocallyViaRaw(config, callback, c));

        assertTrue(result.summaryMessage, result.success);
        assertEquals(2, result.pagesPrinted);
        // Takes the first recorded raw job, asking for one job with 5000 as the limit.
        LoopbackPrinter.RawConnection job = printer.jobs(1, 5000).get(0);
        String text = job.text();
        // A job opens with the PJL universal exit language sequence ESC %-12345X, followed by the
        // JOB command.
        assertTrue(text.startsWith("\u001B%-12345X@PJL JOB"));
        assertTrue(text.contains("@PJL SET COPIES = 2\r\n"));
        assertTrue(text.contains("@PJL ENTER LANGUAGE = PCL\r\n"));
        assertTrue("tray 2 selected", text.contains("\u001B&l4H"));
        assertTrue("short-edge duplex", text.contains("\u001B&l2S"));
        // The footer closes with EOJ, RESET and a final exit-language sequence, and nothing may
        // follow it.
        assertTrue(text.endsWith("\u001B%-12345X@PJL\r\n@PJL EOJ\r\n@PJL RESET\r\n\u001B%-12345X"));
        // Compares decoded pages rather than bytes, so the encoding may change as long as the ink
        // stays identical.
        assertPagesMatchRender(job.pages());
        // The final report must reach 100, which shows that the last progress is the completion.
        assertEquals(100, progress.get(progress.size() - 1).overallPercent);
    }

    @Test
    public void bandedGdiJobStreamsThePreparedFile() throws Exception {
        // Banded GDI mode, one copy, automatic tray, sent raw.
        PrintResult result = run((s, c) -> controller.printLocallyViaRaw(config(PrintMode.BROTHER_NATIVE_BANDED_GDI, false, ScaleMode.AUTO, 1), callback, c));

        assertTrue(result.summaryMessage, result.success);
        LoopbackPrinter.RawConnection job = printer.jobs(1, 5000).get(0);
        // The test takes this PCL raster escape in the stream as the sign that the banded path
        // ran.
        assertTrue(job.text().contains("\u001B*b1030M"));
        assertPagesMatchRender(job.pages());
        // The file is streamed after rendering: the last progress before 100 comes from the stream (82..99).
        int streamed = progress.get(progress.size() - 2).overallPercent;
        assertTrue("stream progress " + streamed, streamed >= 82 && streamed <= 99);
        // Counts cache files with the zallevex_ prefix; the prepared file must be gone once it has
        // been streamed.
        assertEquals(0, leftoverTempFiles());
    }

    @Test
    public void ippPrintJobCarriesTheJobAttributesAndPdf() throws Exception {
        // Same pages and copies as the raw test, but with the flag the config helper calls ipp
        // set, long-edge duplex, tray 1 and the face-up rear bin.
        PrintJobConfig config = new PrintJobConfig(pdf, LoopbackPrinter.HOST, Arrays.asList(0, 1), 2, PrintDpi.DPI_600, 146, false, false, true,
                ScanFilterMode.ORIGINAL, null, false, true, null, PrintMode.GDI_600_PACKBITS, DuplexMode.TWO_SIDED_LONG_EDGE,
                ScaleMode.TRAY_1, null, MediaSizeMode.FACE_UP_REAR, null, "Brother HL-L2350DW");

        // Runs the IPP route; the loopback records each IPP request by its operation code.
        PrintResult result = run((s, c) -> controller.printLocallyViaCups(config, callback, false, c));

        assertTrue(result.summaryMessage, result.success);
        // Exactly one request with operation 0x000B comes before the job, and exactly one request
        // with operation 0x0002 carries the job.
        assertEquals(1, printer.ipp(0x000B).size());
        List<LoopbackPrinter.IppRequest> jobs = printer.ipp(0x0002);
        assertEquals(1, jobs.size());
        LoopbackPrinter.IppRequest job = jobs.get(0);
        assertEquals("application/pdf", job.first("document-format"));
        assertEquals(2, job.first("copies"));
        assertEquals("two-sided-long-edge", job.first("sides"));
        // Tray 1 goes inside the media-col collection, read here by its slash-joined path.
        assertEquals("tray-1", job.first("media-col/media-source"));
        assertEquals("face-up", job.first("output-bin"));
        // Only the first five bytes are read; the PDF is sent as it is, so the document must begin
        // with the PDF signature.
        assertTrue(new String(job.document, 0, 5, StandardCharsets.US_ASCII).startsWith("%PDF"));
    }

    @Test
    public void printerRefusingMediaColGetsTheTopLevelMediaSource() throws Exception {
        // From here on the loopback refuses any job whose request contains media-col.
        printer.rejectMediaCol = true;
        // One page, one copy, one-sided, manual bypass feed, default bin.
        PrintJobConfig config = new PrintJobConfig(pdf, LoopbackPrinter.HOST, Arrays.asList(0), 1, PrintDpi.DPI_600, 146, false, false, true,
                ScanFilterMode.ORIGINAL, null, false, true, null, PrintMode.GDI_600_PACKBITS, DuplexMode.ONE_SIDED,
                ScaleMode.BYPASS_MANUAL, null, MediaSizeMode.AUTO_DEFAULT, null, "Brother HL-L2350DW");

        PrintResult result = run((s, c) -> controller.printLocallyViaCups(config, callback, false, c));

        assertTrue(result.summaryMessage, result.success);
        List<LoopbackPrinter.IppRequest> jobs = printer.ipp(0x0002);
        // media-col under IPP 1.1, again under 2.0, then the top-level attribute, which is taken.
        assertEquals(3, jobs.size());
        // The first attempt, sent as IPP 1.x, is refused with a non-zero status.
        assertEquals(0x040B, jobs.get(0).status);
        assertEquals(1, jobs.get(0).versionMajor);
        assertEquals(2, jobs.get(1).versionMajor);
        // On the third attempt BYPASS_MANUAL goes out as the top-level media-source manual,
        // media-col is left out, and the printer accepts it with status 0.
        assertEquals("manual", jobs.get(2).first("media-source"));
        assertFalse(jobs.get(2).attributes.containsKey("media-col"));
        assertEquals(0, jobs.get(2).status);
    }

    @Test
    public void printerWithoutPdfGetsPwgRaster() throws Exception {
        // The format list has no application/pdf, so the controller must convert the pages itself.
        printer.documentFormats = Arrays.asList("image/pwg-raster", "application/octet-stream");
        PrintJobConfig config = new PrintJobConfig(pdf, LoopbackPrinter.HOST, Arrays.asList(0), 1, PrintDpi.DPI_600, 146, false, false, true,
                ScanFilterMode.ORIGINAL, null, false, true, null, PrintMode.GDI_600_PACKBITS, DuplexMode.ONE_SIDED,
                ScaleMode.TRAY_1, null, MediaSizeMode.AUTO_DEFAULT, null, "Brother HL-L2350DW");

        PrintResult result = run((s, c) -> controller.printLocallyViaCups(config, callback, false, c));

        assertTrue(result.summaryMessage, result.success);
        LoopbackPrinter.IppRequest job = printer.ipp(0x0002).get(0);
        assertEquals("image/pwg-raster", job.first("document-format"));
        // Wrapped for big-endian int reads (ByteBuffer's default) of header fields at fixed
        // offsets after the four-byte sync word.
        ByteBuffer doc = ByteBuffer.wrap(job.document);
        // The document begins with the PWG raster sync word.
        assertEquals("RaS2", new String(job.document, 0, 4, StandardCharsets.US_ASCII));
        // The printer offers 300 dpi only: the 600 dpi page is halved.
        assertEquals(300, doc.getInt(4 + 276));
        // Renders page 0 at 600 dpi to get the full-resolution width to compare against.
        Packed1BitPage page = render(0);
        // widthPx / 2 is integer division, so an odd rendered width rounds down.
        assertEquals(page.widthPx / 2, doc.getInt(4 + 372));
        assertEquals(21, doc.getInt(4 + 324));
    }

    @Test
    public void appleRasterBindsALongEdgeDuplexJobOnTheLongEdge() throws Exception {
        // Only Apple raster is offered, so the job must go out as URF.
        printer.documentFormats = Arrays.asList("image/urf");
        PrintJobConfig config = new PrintJobConfig(pdf, LoopbackPrinter.HOST, Arrays.asList(0), 1, PrintDpi.DPI_600, 146, false, false, true,
                ScanFilterMode.ORIGINAL, null, false, true, null, PrintMode.GDI_600_PACKBITS, DuplexMode.TWO_SIDED_LONG_EDGE,
                ScaleMode.TRAY_1, null, MediaSizeMode.AUTO_DEFAULT, null, "Brother HL-L2350DW");

        PrintResult result = run((s, c) -> controller.printLocallyViaCups(config, callback, false, c));

        assertTrue(result.summaryMessage, result.success);
        LoopbackPrinter.IppRequest job = printer.ipp(0x0002).get(0);
        assertEquals("image/urf", job.first("document-format"));
        // Checks the seven-byte UNIRAST signature at the start of the file header.
        assertEquals("UNIRAST", new String(job.document, 0, 7, StandardCharsets.US_ASCII));
        // The page header follows the 12-byte file header; its third byte is the duplex, 3 for the long edge.
        assertEquals(3, job.document[12 + 2]);
    }

    @Test
    public void stopPrintJobEndsTheRawJobAndResetsThePrinter() throws Exception {
        // Sends the stop from inside the progress callback when page 2 is reported, so the raw job
        // is already open and partly sent.
        Function1<PrintProgress, Object> stopAtSecondPage = p -> {
            // The cancelled check keeps later reports for page 2 from sending the stop a second
            // time.
            if (p.currentPageNumber == 2 && !controller.cancelled) {
                // A nested run, because StopPrintJob is itself a suspend call; its message must
                // name the printer's host.
                String message = run((s, c) -> StopPrintJobKt.StopPrintJob(controller, LoopbackPrinter.HOST, false, c));
                assertTrue(message, message.contains(LoopbackPrinter.HOST));
            }
            return null;
        };
        try {
            // A two-page PackBits job over raw, one copy.
            run((s, c) -> controller.printLocallyViaRaw(config(PrintMode.GDI_600_PACKBITS, false, ScaleMode.AUTO, 1), stopAtSecondPage, c));
            // Reached only if the print call returns normally instead of throwing.
            fail("the job should stop");
        } catch (CancellationException expected) {
            // PrintJob reports this as a cancelled result.
        }

        assertTrue(controller.cancelled);
        // Gives the loopback a moment to record the separate abort connection before the list is
        // read.
        Thread.sleep(300);
        boolean reset = false;
        // Iterates under the list's own lock, so connections added meanwhile can't disturb the
        // loop.
        synchronized (printer.rawConnections) {
            for (LoopbackPrinter.RawConnection connection : printer.rawConnections) {
                String text = connection.text();
                // The abort connection is told apart from the job by its leading zero byte, a
                // length above 2048 and the PJL RESET it holds; |= stays true once any connection
                // matches.
                reset |= connection.bytes.length > 2048 && connection.bytes[0] == 0 && text.contains("@PJL RESET");
            }
        }
        assertTrue("abort and reset sequence sent", reset);
        // The stop came before the second page was complete, so fewer than two pages decode from
        // the job.
        assertTrue(printer.jobs(1, 2000).get(0).pages().size() < 2);
    }

    // ----- helpers ----------------------------------------------------------------------------

    private PrintJobConfig config(PrintMode mode, boolean ipp, ScaleMode source, int copies) {
        // Pages 0 and 1 at 600 dpi, one-sided, default bin; callers vary only the mode, the ipp
        // flag, the tray and the copies.
        return new PrintJobConfig(pdf, LoopbackPrinter.HOST, Arrays.asList(0, 1), copies, PrintDpi.DPI_600, 146, false, false, true,
                ScanFilterMode.ORIGINAL, null, false, ipp, null, mode, DuplexMode.ONE_SIDED, source, null, MediaSizeMode.AUTO_DEFAULT, null,
                "Brother HL-L2350DW");
    }

    /**
     * The printed job must hold exactly the two pages of the PDF.
     */
    private void assertPagesMatchRender(List<LoopbackPrinter.Page> pages) {
        assertEquals(2, pages.size());
        for (int index = 0; index < 2; index++) {
            // Renders with the same dpi and filter values the configs use, so a match means the
            // route added or lost no ink.
            Packed1BitPage expected = render(index);
            LoopbackPrinter.Page printed = pages.get(index);
            long black = 0;
            for (int y = 0; y < expected.heightPx; y++) {
                // Rows are packed one bit per pixel, most significant bit first.
                byte[] row = (byte[]) expected.rawRows.get(y);
                for (int x = 0; x < expected.widthPx; x++) {
                    // Pixel x lives in byte x >> 3 at bit 7 - (x & 7); for example x = 10 reads
                    // byte 1 and shifts right by 5.
                    boolean on = ((row[x >> 3] >> (7 - (x & 7))) & 1) == 1;
                    // Fails at the first differing pixel and reports its coordinates.
                    if (on != printed.isBlack(x, y)) {
                        fail("page " + index + " differs at " + x + "," + y);
                    }
                    if (on) {
                        black++;
                    }
                }
            }
            // A blank render would make the pixel match meaningless, so each page must have at
            // least one black pixel.
            assertTrue("page " + index + " has ink", black > 0);
            // The loop covers only the rendered area; equal totals mean the printed page has no
            // ink outside it.
            assertEquals(black, printed.blackPixels());
        }
    }

    /**
     * Renders one page to 1-bit with the ORIGINAL filter and the same numeric and boolean values
     * as the job configs.
     */
    private Packed1BitPage render(int page) {
        return run((s, c) -> renderer.renderPageTo1Bit(pdf, page, PrintDpi.DPI_600,
                new app.convert.EffectivePageFilterParams(ScanFilterMode.ORIGINAL, false, true, 146, false), null, c));
    }

    private int leftoverTempFiles() {
        // listFiles returns null when the directory can't be listed, which counts as zero.
        File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("zallevex_"));
        return files == null ? 0 : files.length;
    }

    /**
     * An unchecked cast of runBlocking's Object result to the caller's type.
     */
    @SuppressWarnings("unchecked")
    static <T> T run(kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<? super T>, Object> block) {
        try {
            return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test.
            throw new AssertionError(e);
        }
    }

    /** Two A4 pages, each with a black box in a different place. */
    static File twoPagePdf(File file) throws Exception {
        // try-with-resources closes the document after it is saved.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(0f, 0f, 0f);
                    // PDF points from the bottom-left: page 0's 200 by 100 box sits at (72, 500)
                    // and page 1's at (172, 300), so the two pages render differently.
                    content.addRect(72 + i * 100, 500 - i * 200, 200, 100);
                    content.fill();
                }
            }
            // Saved while the document is still open, before try-with-resources closes it.
            document.save(file);
        }
        return file;
    }

    /**
     * Boxes the varargs into a mutable List<Integer> in argument order; no indices gives an empty
     * list.
     */
    static List<Integer> pages(int... indices) {
        List<Integer> list = new ArrayList<>();
        for (int index : indices) {
            list.add(index);
        }
        return list;
    }
}
