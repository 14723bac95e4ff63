/*
 * Covers the font side of conversion. FontDownloader fetches files from a local FontServer into
 * the app's fonts directory, DocumentConverter maps a family and font name to a file through its
 * index and the user's override file, and FontHelper draws the four-page calibration sample.
 * DocumentConverter keeps this registry in static fields. So setUp clears its flags and caches and
 * empties the fonts directory, then starts a server with one font and points the host setting at
 * it. tearDown restores the setting and closes the server, so no test depends on another's
 * downloads.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.pdf.PdfDocument;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import testsupport.SavedSetting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.fonts.FontServer;
import standin.render.ShadowPdfDocument;
import standin.render.ShadowPdfRenderer;

/** Fonts for conversion: the font index and downloads from the font hosts, and the calibration sample. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class})
public class FontsTest {
    // A TrueType sans file on the test machine; the server hands it out as open_sans_latin.ttf,
    // and one test copies it in as a user font.
    private static final File SANS = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private Application app;
    private DocumentConverter converter;
    private FontServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        converter = new DocumentConverter(app);
        // The registry is per process; every test starts from an empty one.
        DocumentConverter.initialized = false;
        DocumentConverter.initialized2 = false;
        DocumentConverter.loadingFonts.clear();
        DocumentConverter.lineCache.clear();
        DocumentConverter.styleCache.clear();
        DocumentConverter.bitmapCache.clear();
        DocumentConverter.cache.clear();
        File fonts = new File(app.getFilesDir(), "fonts");
        File[] old = fonts.listFiles();
        if (old != null) for (File f : old) f.delete();
        // The server knows this one file name; a request for any other name finds no font here.
        server = new FontServer("127.0.0.2").serve("open_sans_latin.ttf", SANS);
        // Puts the local server's base URL where the downloader looks for font hosts.
        System.setProperty("zallevex.fonts.hosts", server.baseUrl());
    }

    // Field initializers run before @Before, so this captures the property's earlier value before
    // setUp overwrites it.
    private final SavedSetting savedSetting = new SavedSetting("zallevex.fonts.hosts");

    @After
    public void tearDown() {
        savedSetting.restore();
        server.close();
    }

    // Awaits the download of the given file-to-family map and records each progress callback as
    // "done/total percent"; the boolean result reports whether the download succeeded.
    private boolean download(Map<String, FontFamily> files, List<String> progress) throws Exception {
        return Await.call((scope, c) -> FontDownloader.Companion.invoke(files, converter,
                (done, total, name, percent) -> { progress.add(done + "/" + total + " " + percent); return kotlin.Unit.INSTANCE; }, c));
    }

    @Test
    public void aMissingFontIsDownloadedFromTheFontHostAndLoaded() throws Exception {
        List<String> progress = new ArrayList<>();
        assertTrue(download(Collections.singletonMap("open_sans_latin.ttf", FontFamily.YAHEI_SANS), progress));
        // The saved file matches the source font byte count.
        assertTrue(new File(app.getFilesDir(), "fonts/open_sans_latin.ttf").length() == SANS.length());
        // The downloaded file is loaded straight away and is stored in lineCache under its file
        // name.
        assertNotNull(DocumentConverter.lineCache.get("open_sans_latin.ttf"));
        assertEquals("1/1 100", progress.get(progress.size() - 1));
        // The index came along: the font's own names now lead to the file.
        assertEquals("open_sans_latin.ttf", DocumentConverter.bitmapCache.get("dejavu sans"));
        // Lookup by the font's internal name, even under the generic sans family, now resolves to
        // the downloaded file.
        assertEquals("open_sans_latin.ttf", DocumentConverter.resolveFontFileName(FontFamily.DEFAULT_SANS, "DejaVu Sans", false));
        assertTrue(DocumentConverter.hasFontFor(FontFamily.DEFAULT_SANS, "DejaVu Sans", false));
    }

    @Test
    public void aFontTheHostsDoNotHaveIsNotTriedAgain() throws Exception {
        List<String> progress = new ArrayList<>();
        // The hosts lack this file, so the download fails and its name is recorded in
        // loadingFonts.
        assertFalse(download(Collections.singletonMap("open_kaiti_sc.ttf", FontFamily.KAITI), progress));
        assertTrue(DocumentConverter.loadingFonts.contains("open_kaiti_sc.ttf"));
        int asked = server.requests();
        assertFalse(download(Collections.singletonMap("open_kaiti_sc.ttf", FontFamily.KAITI), progress));
        // The second attempt sends no request, because the server's request count is unchanged.
        assertEquals(asked, server.requests());
    }

    @Test
    public void theUsersOwnFontsComeBeforeTheIndex() throws Exception {
        File fonts = new File(app.getFilesDir(), "fonts");
        fonts.mkdirs();
        java.nio.file.Files.copy(SANS.toPath(), new File(fonts, "user_Mine.ttf").toPath());
        // The user index maps a name padded with spaces to the copied file.
        java.nio.file.Files.write(new File(fonts, "user_fonts.json").toPath(), "{\"fonts\": {\" Times New Roman \": \"user_Mine.ttf\"}}".getBytes("UTF-8"));
        // Reads the fonts directory again now that the user files are in place.
        DocumentConverter.loadFontIndex(app);
        // The user's mapping overrides the serif family's built-in choice, and the padded key
        // still matches the trimmed name.
        assertEquals("user_Mine.ttf", DocumentConverter.resolveFontFileName(FontFamily.SONGTI_SERIF, "Times New Roman", false));
        assertNotNull(DocumentConverter.lineCache.get("user_Mine.ttf"));
        // The lookup ignores case, since the lowercase name is also found.
        assertTrue(DocumentConverter.hasFontFor(FontFamily.SONGTI_SERIF, "times new roman", false));
        // Other names still follow the built-in rules.
        assertEquals("open_serif_latin_bold.ttf", DocumentConverter.resolveFontFileName(FontFamily.SONGTI_SERIF, "Times", true));
    }

    @Test
    public void theCalibrationSampleHasFourPagesOfText() throws Exception {
        // Makes sure the default test font is in place before the sample pages are drawn.
        FontHelper.ensureDefaultTestFont();
        PdfDocument document = new PdfDocument();
        FontHelper.addTestPageOne(document);
        FontHelper.addTestPageTwo(document);
        FontHelper.addTestPageThree(document);
        FontHelper.addTestPageFour(document);
        File file = new File(app.getCacheDir(), "sample.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        }
        document.close();
        // PDFBox reads back what the platform PdfDocument wrote, to count pages and extract text.
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(4, pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Laser Calibration (Page 1/4)"));
            assertTrue(text.contains("Manual Duplex Verification Sheet"));
        }
    }
}
