/*
 * Exercises the printer side of MainActivity against LoopbackPrinter and ShadowPrintSpooler. It
 * covers connecting by typed address, by scan and from saved settings; tray and output-bin
 * choices; printing over the raw port, over IPP and through the system print framework; demo mode,
 * cancelling, duplex and the free page quota; and the refusals when no document or address is set.
 * startConnected relies on the start-up scan of 127.0.0 reaching the loopback printer, while
 * noScan points that scan at an empty range. Each print is judged by what the printer logged.
 */
package com.zallevex.brotherprint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import app.printer.Transport;
import java.io.File;
import java.util.List;
import launcher.Host;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.printer.LoopbackPrinter;
import standin.printer.ShadowPrintSpooler;

/** Printers: connecting, choosing, the print routes, cancelling, duplex, the quota. */
public class PrinterJobsTest extends ScreenTest {
    @Test
    public void connectsAPrinterTypedByAddress() {
        startUnconnected(null);
        // The printer answers on LoopbackPrinter.HOST, and the address the activity keeps must be
        // that same string.
        host.type("etPrinterIp", LoopbackPrinter.HOST);
        host.tap("btnConnectPrinter");
        waitText("tvConnectedPrinterName", "Brother HL-L2350DW");
        assertEquals(LoopbackPrinter.HOST, host.activity.printerAddress);
    }

    @Test
    public void changesThePrinter() {
        startConnected(null);
        host.tap("btnChangePrinter");
        assertTrue(host.find("layoutPrinterEdit").isShown());
        // Opening the edit row hides layout4 on the connected screen.
        assertEquals(View.GONE, host.activity.binding.layout4.getVisibility());
    }

    @Test
    public void scansForPrinters() {
        startUnconnected(null);
        // startUnconnected's noScan moved the scan to the empty range, so the subnet is set back
        // here for the manual scan; finish restores it after every test.
        System.setProperty("zallevex.discovery.subnet", "127.0.0");
        host.tap("btnScanPrinters");
        waitDialog();
        List<String> items = items();
        int row = -1;
        // The last row whose label holds the host address is picked; row stays -1 when the printer
        // is not listed, and the assertion then prints the whole list.
        for (int i = 0; i < items.size(); i++) if (items.get(i).contains(LoopbackPrinter.HOST)) row = i;
        assertTrue("the stand-in is not listed: " + items, row >= 0);
        host.item(row);
        waitText("tvConnectedPrinterName", "Brother");
    }

    @Test
    public void reconnectsTheLastPrinterAtStart() {
        noScan();
        // With these saved prefs the start reconnects without any scan, and the name shown comes
        // from last_printer_name.
        RuntimeEnvironment.getApplication().getSharedPreferences("zallevex_printer_settings", Context.MODE_PRIVATE).edit()
                .putString("last_printer_ip", LoopbackPrinter.HOST).putString("last_printer_name", "Office laser")
                .putString("last_printer_transport", "RAW_9100").commit();
        host = Host.start((File) null);
        waitText("tvConnectedPrinterName", "Office laser");
        assertEquals(LoopbackPrinter.HOST, host.activity.printerAddress);
    }

    @Test
    public void choosesThePaperSourceAndTheOutputBin() {
        startConnected(null);
        host.tap("btnTrayMore");
        waitDialog();
        List<String> items = items();
        int tray = -1;
        // Rows are matched case-insensitively on tray, and the last such row is chosen.
        for (int i = 0; i < items.size(); i++) if (items.get(i).toLowerCase().contains("tray")) tray = i;
        assertTrue("no tray listed: " + items, tray >= 0);
        host.item(tray);
        // The stored source doubles as the assertion message, so a failure shows what was saved.
        assertTrue(host.activity.rawMediaSource, host.activity.rawMediaSource.contains("tray"));
        host.tap("btnOutputBinFaceUp");
        assertEquals("FACE_UP_REAR", host.activity.outputBin.name());
    }

    @Test
    public void printsOverTheRawPort() throws Exception {
        startConnected(pdf("one.pdf", 1));
        host.tap("btnPrintNow");
        // The first raw job must carry PJL text and exactly one rendered page with over 1000 black
        // pixels, which a blank sheet would not have.
        List<LoopbackPrinter.RawConnection> jobs = printer.jobs(1, 30000);
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).text().contains("@PJL"));
        assertEquals(1, jobs.get(0).pages().size());
        assertTrue(jobs.get(0).pages().get(0).blackPixels() > 1000);
        waitText("tvPrintStatus", LoopbackPrinter.HOST);
        assertTrue(host.waitUntil(5000, () -> host.dialog() != null));
        assertEquals("Print sent", host.text("alertTitle"));
    }

    @Test
    public void printsOverIpp() throws Exception {
        startConnected(pdf("one.pdf", 1));
        // setPrinter moves this connected session to IPP with path /ipp/print; the fifth argument
        // is false here and true only in the duplex test below.
        host.activity.setPrinter(LoopbackPrinter.HOST, "IPP printer", Transport.IPP_631, "/ipp/print", false, null, null);
        host.tap("btnPrintNow");
        // 0x0002 is the IPP Print-Job operation, and its first request must carry document bytes.
        assertTrue(host.waitUntil(30000, () -> !printer.ipp(0x0002).isEmpty()));
        assertTrue(printer.ipp(0x0002).get(0).document.length > 0);
    }

    @Test
    public void printsThroughAndroidsPrintFramework() throws Exception {
        // The spooler's job list is static and outlives each test, so it is emptied first.
        ShadowPrintSpooler.jobs.clear();
        startConnected(pdf("one.pdf", 1));
        host.activity.setPrinter("system.print", "System", Transport.SYSTEM_PRINT, null, false, null, null);
        host.tap("btnPrintNow");
        assertTrue(host.waitUntil(30000, () -> !ShadowPrintSpooler.jobs.isEmpty() && ShadowPrintSpooler.jobs.get(0).finished));
        assertTrue(ShadowPrintSpooler.jobs.get(0).document.length() > 0);
    }

    @Test
    public void printsToTheDemoPrinter() throws Exception {
        noScan();
        host = Host.start(pdf("one.pdf", 1));
        waitText("tvPageIndicator", "1 / 1");
        host.tap("switchDemoMode");
        host.tap("btnPrintNow");
        waitText("tvPrintStatus", "Demo");
        // Demo mode must reach the status text without any raw connection counting as a job.
        assertTrue(printer.rawConnections.stream().noneMatch(LoopbackPrinter.RawConnection::isJob));
    }

    @Test
    public void cancelsAPrintAndPrintsAgain() throws Exception {
        startConnected(pdf("two.pdf", 2));
        // Connections made before the print, such as the start-up scan's, are counted so the wait
        // below measures only what follows.
        int connections = printer.rawConnections.size();
        host.tap("btnPrintNow");
        // The cancel button names the job's page count, here 2.
        waitText("btnCancelPrint", "(2 pages)");
        waitText("tvPrintStatus", "Rendering page");   // cancel once the job is seen sending, as a user would
        host.tap("btnCancelPrint");
        waitText("tvPrintStatus", "🛑");
        // the job's connection and the reset have both ended
        assertTrue(host.waitUntil(30000, () -> printer.rawConnections.size() >= connections + 2));
        // No logged connection may hold both pages of the stopped job; once the print button is
        // enabled again, a fresh print must arrive whole exactly once.
        assertEquals("the stopped job reached the printer whole", 0, wholeJobs(2));
        assertTrue(host.waitUntil(30000, () -> host.find("btnPrintNow").isEnabled()));
        host.tap("btnPrintNow");
        waitText("tvPrintStatus", "✅");
        assertTrue(host.waitUntil(30000, () -> wholeJobs(2) == 1));
    }

    /**
     * Counts logged raw connections with exactly the given page count, working on a copy of the
     * list because the printer may still be adding to it.
     */
    private long wholeJobs(int pages) {
        return new java.util.ArrayList<>(printer.rawConnections).stream().filter(job -> job.pages().size() == pages).count();
    }

    @Test
    public void duplexIsForPro() throws Exception {
        startConnected(pdf("three.pdf", 3));
        host.tap("btnManualDuplex");
        waitDialog();
        // Without Pro the duplex button opens a dialog whose text must include 29.9; the screen
        // dump is the failure message.
        assertTrue(host.show(), host.show().contains("29.9"));
    }

    @Test
    public void printsBothSidesOnADuplexPrinter() throws Exception {
        startConnected(pdf("two.pdf", 2));
        host.activity.setPrinter(LoopbackPrinter.HOST, "IPP printer", Transport.IPP_631, "/ipp/print", true, null, null);
        // With a duplex-capable IPP printer and Pro set, the positive button sends one IPP job
        // whose sides attribute is two-sided-long-edge.
        host.activity.isPro = true;   // paid, set by the test alone
        host.tap("btnManualDuplex");
        waitDialog();
        host.button("positive");
        assertTrue(host.waitUntil(30000, () -> !printer.ipp(0x0002).isEmpty()));
        assertEquals("two-sided-long-edge", String.valueOf(printer.ipp(0x0002).get(0).first("sides")));
    }

    @Test
    public void guidesAManualDuplexPrint() throws Exception {
        startConnected(pdf("three.pdf", 3));
        host.activity.isPro = true;   // paid, set by the test alone
        host.tap("btnManualDuplex");
        waitDialog();
        // The neutral button leads to a second alert with a resource-string title; confirming it
        // sends a first raw job of 2 of the 3 pages.
        host.button("neutral");
        waitText("alertTitle", host.activity.getString(2131624124));
        host.button("positive");
        List<LoopbackPrinter.RawConnection> jobs = printer.jobs(1, 30000);
        assertEquals(2, jobs.get(0).pages().size());
    }

    @Test
    public void theFreeQuotaLimitsAJob() throws Exception {
        startConnected(pdf("three.pdf", 3));
        host.tap("btnPrintNow");
        waitDialog();
        // After the quota dialog's neutral button the job holds 2 of the 3 pages, and the quota
        // banner then reads 1/3.
        host.button("neutral");
        List<LoopbackPrinter.RawConnection> jobs = printer.jobs(1, 30000);
        assertEquals(2, jobs.get(0).pages().size());
        waitText("tvQuotaBanner", "1/3");
    }

    @Test
    public void refusesToPrintWithoutADocument() {
        noScan();
        host = Host.start((File) null);
        host.tap("btnPrintNow");
        // Without a document the print button only shows a toast, and its text is compared with a
        // resource string.
        assertEquals(host.activity.getString(2131624593), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesToPrintWithoutAPrinterAddress() throws Exception {
        noScan();
        host = Host.start(pdf("one.pdf", 1));
        waitText("tvPageIndicator", "1 / 1");
        host.tap("btnPrintNow");
        assertEquals(host.activity.getString(2131624597), ShadowToast.getTextOfLatestToast());
        // With no printer address, the toast appears and no raw job is sent.
        assertFalse(printer.rawConnections.stream().anyMatch(LoopbackPrinter.RawConnection::isJob));
    }

    /**
     * Reads the rows of the list dialog on top as strings, through the dialog's Robolectric
     * shadow.
     */
    private List<String> items() {
        List<String> items = new java.util.ArrayList<>();
        for (CharSequence item : org.robolectric.Shadows.shadowOf((android.app.AlertDialog) host.dialog()).getItems()) {
            items.add(item.toString());
        }
        return items;
    }
}
