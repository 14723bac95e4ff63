/*
 * Base class for the screen tests: it runs them under Robolectric with native graphics, a 400×800
 * dp screen and shadows for printing and PDF rendering, and gives them the shared servers, the
 * current Host and file builders. The servers start once per class, their URLs reach the app
 * through system properties, and they close after the last test. Before each test the printer's
 * logs are emptied, and after it the host is finished and the discovery subnet set back. Tests
 * start the app with startConnected or startUnconnected, then poll with waitText or waitDialog,
 * whose failure messages carry Host.show's dump of the screen.
 */
package com.zallevex.brotherprint.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import launcher.Host;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.fonts.FontServer;
import standin.licence.LicenceServer;
import standin.printer.LoopbackPrinter;
import standin.printer.ShadowPrintSpooler;
import standin.remote.LocalBroker;
import standin.render.ShadowPdfDocument;
import standin.render.ShadowPdfRenderer;

/**
 * The screen as the start builds it (launcher.Host: Robolectric's activity controller, clicks on
 * views by id), with the stand-ins of stubs/host up and the settings pointing at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp", shadows = {ShadowPrintSpooler.class, ShadowPdfRenderer.class,
        ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class})
public abstract class ScreenTest {
    // Static, so one instance serves every test of a class; tests read the printer's
    // rawConnections and ippRequests logs.
    static LoopbackPrinter printer;
    static LicenceServer licence;
    static LocalBroker broker;
    static FontServer fonts;

    // A fresh folder for each test, holding the PDFs and images the builders below write; JUnit
    // deletes it afterwards.
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // Set by the start helpers or by a test itself; finish closes it after each test.
    Host host;

    @BeforeClass
    public static void standIns() throws IOException {
        printer = LoopbackPrinter.start();
        licence = new LicenceServer();
        broker = LocalBroker.start();
        fonts = new FontServer("127.0.0.1");
        // The app reads these properties for its licence, broker, font and discovery endpoints, so
        // they must be set before any Host.start.
        System.setProperty("zallevex.licence.urls", licence.url());
        System.setProperty("zallevex.brokers", broker.url());
        System.setProperty("zallevex.fonts.hosts", fonts.baseUrl());
        // 127.0.0 is the range in which the scan test finds LoopbackPrinter.HOST.
        System.setProperty("zallevex.discovery.subnet", "127.0.0");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        printer.close();
        licence.close();
        broker.close();
        fonts.close();
    }

    @org.junit.Before
    public void clearPrinter() {
        // Without this, jobs logged by earlier tests would match this test's checks.
        printer.rawConnections.clear();
        printer.ippRequests.clear();
    }

    @After
    public void finish() {
        if (host != null) host.finish();
        // A test's noScan or its own subnet must not carry into the next test's start.
        System.setProperty("zallevex.discovery.subnet", "127.0.0");
    }

    /** The printer scan of the start finds nothing (a loopback range where nothing listens). */
    static void noScan() {
        // After this, startConnected's wait for the printer name would time out.
        System.setProperty("zallevex.discovery.subnet", "127.0.9");
    }

    /** Starts the screen and waits for the printer scan of the start to find the stand-in. */
    Host startConnected(File file) {
        host = Host.start(file);
        waitText("tvConnectedPrinterName", "Brother");
        // The indicator's prefix alone is enough, whatever the page count.
        if (file != null) waitText("tvPageIndicator", "1 / ");
        return host;
    }

    /** Starts the screen with a printer scan that finds nothing, and waits for the printer field. */
    Host startUnconnected(File file) {
        noScan();
        host = Host.start(file);
        // Waits up to 20 s for the printer address field to be shown, and on timeout the message
        // carries the screen dump.
        assertTrue("the printer field never came back: " + host.show(), host.waitUntil(20000, () -> shown("etPrinterIp")));
        return host;
    }

    // Host.find throws when nothing matches, so a view it cannot reach counts as not shown instead
    // of failing the test.
    boolean shown(String view) {
        try {
            return host.find(view).isShown();
        } catch (RuntimeException notThere) {
            return false;
        }
    }

    // Polls up to 20 s for the view's text to contain part; a missing or non-text view counts as
    // not yet matching, through shows.
    void waitText(String view, String part) {
        assertTrue(view + " never showed \"" + part + "\": " + host.show(),
                host.waitUntil(20000, () -> shows(view, part)));
    }

    boolean shows(String view, String part) {
        try {
            return host.text(view).contains(part);
        } catch (RuntimeException notThere) {
            return false;
        }
    }

    void waitDialog() {
        // Waits up to 10 s for any dialog to be showing, not for a particular one.
        assertTrue("no dialog: " + host.show(), host.waitUntil(10000, () -> host.dialog() != null));
    }

    // Each page gets a 40-point Helvetica label and a filled bar 30 points tall, 72 points in from
    // each side; on A4, about 595 points wide, the bar is about 451 points across.
    File pdf(String name, int pages, PDRectangle size) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
                    out.beginText();
                    out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 40);
                    // PDF y grows upwards, so height - 120 puts the label's baseline 120 points
                    // below the top edge.
                    out.newLineAtOffset(72, size.getHeight() - 120);
                    out.showText("Page " + (i + 1));
                    out.endText();
                    out.addRect(72, 72, size.getWidth() - 144, 30);
                    out.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** A landscape A3 sheet holding two A4 pages side by side: two columns of lines, a clear gutter. */
    File a3(String name) throws IOException {
        // Swapping A3's width and height gives the landscape sheet, about 1191 by 842 points.
        PDRectangle size = new PDRectangle(PDRectangle.A3.getHeight(), PDRectangle.A3.getWidth());
        File file = new File(tmp.getRoot(), name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(size);
            doc.addPage(page);
            try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
                // With half at about 595, the columns run about 60 to 535 and 655 to 1131, leaving
                // a 120-point gutter in the middle; bars 10 tall repeat every 24 points from 80
                // below the top edge down to 80 above the bottom.
                float half = size.getWidth() / 2;
                for (float left : new float[] {60, half + 60}) {
                    for (float y = size.getHeight() - 80; y > 80; y -= 24) {
                        out.addRect(left, y, half - 120, 10);
                    }
                }
                // A single fill paints every rectangle added above.
                out.fill();
            }
            doc.save(file);
        }
        return file;
    }

    File pdf(String name, int pages) throws IOException {
        return pdf(name, pages, PDRectangle.A4);
    }

    // A 200×280 white PNG with one pixel at (10, 10) in the given colour.
    File png(String name, int color) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(10, 10, color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    File text(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
