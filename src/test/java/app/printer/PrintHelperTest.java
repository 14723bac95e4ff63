/*
 * Prints a prepared two-page PDF with PrintHelper.printPdf through ShadowPrintSpooler, which
 * records each spooled job. The test then checks the job's sanitized name, A4 media, hd600
 * resolution, short-edge duplex, page count and byte-identical document, and that the completion
 * callback ran once.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.print.PrintAttributes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import standin.printer.ShadowPrintSpooler;

/** Printing through Android's print framework (Transport SYSTEM_PRINT): PrintHelper.printPdf and PdfPrintAdapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrintSpooler.class)
public class PrintHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void systemPrintSpoolsThePreparedPdfWithA4DuplexAndCompletesOnce() throws Exception {
        // The shadow keeps its job list and folder in static fields, so they are reset before use.
        ShadowPrintSpooler.jobs.clear();
        // Spooled documents are written here, inside the temporary folder.
        ShadowPrintSpooler.spoolDir = temp.newFolder("spool");
        File pdf = PrintControllerTest.twoPagePdf(temp.newFile("zallevex_system_print.pdf"));
        // setup() takes the activity through creation to resumed, so printing has a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger completions = new AtomicInteger();

        // Returns Unit.INSTANCE because the lambda implements a Kotlin function that returns Unit.
        PrintHelper.printPdf(activity, "Report: 2026/1", pdf, 2, DuplexMode.TWO_SIDED_SHORT_EDGE, () -> {
            completions.incrementAndGet();
            return Unit.INSTANCE;
        });

        assertEquals(1, ShadowPrintSpooler.jobs.size());
        ShadowPrintSpooler.SpooledJob job = ShadowPrintSpooler.jobs.get(0);
        assertNull(job.failure);
        // The ':' and '/' in the title become underscores.
        assertEquals("Report_ 2026_1", job.name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.getMediaSize());
        assertEquals("hd600", job.attributes.getResolution().getId());
        assertEquals(PrintAttributes.DUPLEX_MODE_SHORT_EDGE, job.attributes.getDuplexMode());
        assertEquals(2, job.info.getPageCount());
        assertNotNull(job.document);
        // The spooled copy must match the source file byte for byte.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(job.document.toPath()));
        assertTrue(job.finished);
        // The callback must fire once for the finished job.
        assertEquals(1, completions.get());
    }
}
