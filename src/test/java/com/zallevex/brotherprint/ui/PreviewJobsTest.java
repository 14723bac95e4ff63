/*
 * Checks the preview of a loaded PDF and the print settings around it: paging, the full-screen
 * dialog, page ranges and copies, resolution, filter presets and per-page exclusions, rotation and
 * A3 splitting. Each test builds a PDF with ScreenTest's helpers and starts the app on it, either
 * through threePages or through Host.start directly. It then taps views by id name or by quoted
 * text and asserts on both the visible text and MainActivity's fields, such as the page indices
 * that buildPrintRequest returns.
 */
package com.zallevex.brotherprint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.convert.ImpositionMode;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import app.preview.CleanupMode;
import java.util.Arrays;
import java.util.LinkedHashSet;
import launcher.Host;
import org.junit.Test;

/** The preview and the print settings around it. */
public class PreviewJobsTest extends ScreenTest {
    /**
     * Starts on a three-page A4 PDF and waits until the indicator reads 1 / 3, which is how the
     * test knows the document finished loading.
     */
    private Host threePages() throws Exception {
        host = Host.start(pdf("three.pdf", 3));
        waitText("tvPageIndicator", "1 / 3");
        return host;
    }

    @Test
    public void pagesThroughThePreview() throws Exception {
        threePages();
        host.tap("btnNextPage");
        host.tap("btnNextPage");
        waitText("tvPageIndicator", "3 / 3");
        // On the last page the next button is disabled, so one more tap here would throw from
        // Host.click.
        assertFalse(host.find("btnNextPage").isEnabled());
        host.tap("btnPrevPage");
        waitText("tvPageIndicator", "2 / 3");
    }

    @Test
    public void fullScreenPreviewPagesOnItsOwn() throws Exception {
        threePages();
        host.tap("btnOpenFullPreview");
        waitDialog();
        // A quoted name makes Host.find match a TextView whose whole text equals it, not an id
        // name; this is how the full-screen dialog's views are reached here.
        waitText("\"Page 1/3\"", "Page 1/3");
        host.tap("\"Next\"");
        waitText("\"Page 2/3\"", "Page 2/3");
        host.tap("\"Close\"");
        assertTrue(host.waitUntil(5000, () -> host.dialog() == null));
    }

    @Test
    public void switchesTheColourAndBlackAndWhitePreview() throws Exception {
        threePages();
        host.tap("btnPreviewModeBw");
        // The black-and-white preview mode clears autoFit, and the colour mode sets it again.
        assertFalse(host.activity.autoFit);
        host.tap("btnPreviewModeColor");
        assertTrue(host.activity.autoFit);
    }

    @Test
    public void choosesThePagesAndTheCopies() throws Exception {
        threePages();
        host.tap("btnRangeOdd");
        host.tap("btnCopiesPlus");
        waitText("tvPageRangeSummary", "× 2 copies");
        // Odd pages out of three are the first and third, held zero-based as indices 0 and 2;
        // after one plus tap the copies read 2 and the summary shows both choices.
        assertEquals(Arrays.asList(0, 2), host.activity.buildPrintRequest().pageIndices);
        assertEquals("2 copies", host.text("btnCopiesValue"));
        host.tap("btnRangeCustom");
        host.type("etCustomPageRange", "2-3");
        // The custom range is one-based text, so 2-3 becomes indices 1 and 2.
        assertEquals(Arrays.asList(1, 2), host.activity.buildPrintRequest().pageIndices);
    }

    @Test
    public void setsThePrintResolution() throws Exception {
        threePages();
        host.tap("btnDpi1200");
        assertEquals(PrintDpi.DPI_1200_HQ, host.activity.resolution);
        host.tap("btnDpi600");
        assertEquals(PrintDpi.DPI_600, host.activity.resolution);
    }

    @Test
    public void appliesAFilterPreset() throws Exception {
        threePages();
        host.tap("btnPresetBw");
        assertEquals(CleanupMode.BW_CLEAN_BG, host.activity.colorMode);
        assertEquals(ScanFilterMode.BW_CLEAN_BG, host.activity.filterMode);
        // The black-and-white preset sets both colorMode and filterMode, and it reveals the
        // per-page filter row.
        assertEquals(View.VISIBLE, host.find("layoutFilterPages").getVisibility());
    }

    @Test
    public void tunesTheFilterByHand() throws Exception {
        threePages();
        host.tap("btnToggleAdvanced");
        assertEquals(View.VISIBLE, host.find("layoutAdvancedTuning").getVisibility());
        host.tap("switchHalftone");
        // Flipping the halftone switch by hand moves colorMode off the preset and onto CUSTOM.
        assertEquals(CleanupMode.CUSTOM, host.activity.colorMode);
    }

    @Test
    public void leavesOnePageOutOfTheFilter() throws Exception {
        threePages();
        host.tap("btnPresetBw");
        // The toggle acts on the current page, the first, so index 0 leaves selectedPages; that
        // page is then not printed and its filter falls back to ORIGINAL whatever preset is
        // passed.
        host.tap("btnTogglePage");
        assertEquals(new LinkedHashSet<>(Arrays.asList(1, 2)), host.activity.selectedPages);
        assertFalse(host.activity.shouldPrintPage(0));
        assertEquals(ScanFilterMode.ORIGINAL, host.activity.effectiveFilter(0, ScanFilterMode.BW_CLEAN_BG));
    }

    @Test
    public void theNextDocumentStartsWithEveryPage() throws Exception {
        threePages();
        host.tap("btnPresetBw");
        host.tap("btnTogglePage");
        host.tap("btnSelectDoc");
        // Loading another document through the picker must undo the exclusion made above, so page
        // 0 is printable again.
        host.pick(pdf("next.pdf", 3));
        waitText("tvPdfInfo", "next.pdf");
        assertTrue(host.activity.shouldPrintPage(0));
    }

    @Test
    public void rotatesAPageAndResetsIt() throws Exception {
        threePages();
        host.tap("btnRotateRight");
        // One right turn gives 90 degrees on page 0, and the reset button's label then carries
        // (1).
        waitText("tvPrintStatus", "90");
        assertEquals(90, host.activity.document.normalizedRotation(0));
        assertEquals("Reset (1)", host.text("btnRotateReset"));
        host.tap("btnRotateReset");
        assertEquals(0, host.activity.document.normalizedRotation(0));
    }

    @Test
    public void splitsAnA3Page() throws Exception {
        // a3 builds a single landscape sheet, so the preview starts at 1 / 1; the button text is
        // compared with the part of a formatted resource string before its colon, and choosing the
        // split in the dialog makes two A4 pages, hence 1 / 2.
        host = Host.start(a3("a3.pdf"));
        waitText("tvPageIndicator", "1 / 1");
        waitText("btnA3Status", host.activity.getString(2131623990, 2).split(":")[0]);
        host.tap("btnA3Status");
        waitDialog();
        host.tap("\"" + host.activity.getString(2131624096) + "\"");
        waitText("tvPageIndicator", "1 / 2");
        assertEquals(ImpositionMode.SPLIT_2_A4_SEQUENTIAL, host.activity.document.a3SplitMode);
    }
}
