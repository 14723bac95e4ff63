/*
 * End-to-end conversions of Word, PowerPoint, Excel, CSV, text and image files into PDF. Single
 * files go through PrintConversionCoroutine, and an image batch goes through
 * DocumentConverter.runInBackground; Await.call blocks until each suspend call returns. Each test
 * first writes its input into the app cache: OOXML parts zipped from literal XML strings, CSV,
 * text, or PNG bitmaps. It then loads the written PDF with PDFBox and checks the page count, page
 * size and extracted text. Native graphics mode draws real pixels, and the configured shadows take
 * over the platform PDF classes during conversion.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.render.ShadowPdfDocument;
import standin.render.ShadowPdfRenderer;

/** Word, PowerPoint, Excel, CSV, text and image files become PDFs, as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class})
public class DocumentConversionTest {
    private Application app;
    private DocumentConverter converter;
    private File dir;

    // Runs before every test, so each test gets a fresh converter over the same cache directory
    // its inputs are written to.
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        converter = new DocumentConverter(app);
        dir = app.getCacheDir();
    }

    // Hands the continuation from Await.call to the suspend conversion and returns the
    // ConvertedPdfSource once it completes.
    private ConvertedPdfSource convert(Uri uri, String name, String mime) throws Exception {
        return Await.call((scope, c) -> PrintConversionCoroutineKt.PrintConversionCoroutine(converter, uri, name, mime, "", c));
    }

    // pdfUri is a file Uri here, so its path names the written PDF on disk.
    private static File file(ConvertedPdfSource source) {
        return new File(source.pdfUri.getPath());
    }

    @Test
    public void aWordDocumentBecomesAPdfWithItsParagraphsTableAndMissingFonts() throws Exception {
        String W = TestDocuments.W;
        // The body has a Heading1 paragraph, a paragraph with a plain run and a bold Times New
        // Roman run, a two-by-two table, and a section of 11906 by 16838 twips (A4) with margins
        // in twips.
        String document = "<w:document " + W + "><w:body>"
                + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Quarterly report</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t xml:space=\"preserve\">Plain and </w:t></w:r><w:r><w:rPr><w:b/><w:rFonts w:ascii=\"Times New Roman\"/></w:rPr><w:t>bold words</w:t></w:r></w:p>"
                + "<w:tbl><w:tblGrid><w:gridCol w:w=\"3000\"/><w:gridCol w:w=\"3000\"/></w:tblGrid>"
                + "<w:tr><w:tc><w:p><w:r><w:t>alpha</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>beta</w:t></w:r></w:p></w:tc></w:tr>"
                + "<w:tr><w:tc><w:p><w:r><w:t>gamma</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>delta</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
                + "<w:sectPr><w:pgSz w:w=\"11906\" w:h=\"16838\"/><w:pgMar w:top=\"1440\" w:bottom=\"1440\" w:left=\"1800\" w:right=\"1800\"/></w:sectPr>"
                + "</w:body></w:document>";
        // Run sizes are in half-points: Normal at 21 is 10.5 pt, and Heading1 inherits from it and
        // raises this to 16 pt bold.
        String styles = "<w:styles " + W + "><w:style w:type=\"paragraph\" w:styleId=\"Normal\" w:default=\"1\"><w:rPr><w:sz w:val=\"21\"/></w:rPr></w:style>"
                + "<w:style w:type=\"paragraph\" w:styleId=\"Heading1\"><w:basedOn w:val=\"Normal\"/><w:rPr><w:b/><w:sz w:val=\"32\"/></w:rPr></w:style></w:styles>";
        Uri uri = TestDocuments.write(dir, "report.docx", TestDocuments.zip("word/document.xml", document, "word/styles.xml", styles));
        ConvertedPdfSource pdf = convert(uri, "report.docx", null);
        assertEquals(OutputFormat.WORD, pdf.format);
        assertEquals("report.docx", pdf.originalName);
        String text = TestDocuments.text(file(pdf));
        for (String s : new String[]{"Quarterly report", "bold words", "alpha", "beta", "gamma", "delta"}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
        // Table cells come out row by row, so alpha from the first row precedes delta from the
        // second.
        assertTrue(text.indexOf("alpha") < text.indexOf("delta"));
        // The bold serif run has no font file present, so the result lists it in missingFonts,
        // keyed by the file that would serve it.
        assertTrue(pdf.missingFonts.toString(), pdf.missingFonts.containsKey("open_serif_latin_bold.ttf"));
    }

    @Test
    public void aPageBreakInsideAParagraphStartsTheRestOnTheNextPage() throws Exception {
        // A page-type w:br sits between two w:t elements of the same run.
        String document = "<w:document " + TestDocuments.W + "><w:body><w:p><w:r><w:t>Before the break</w:t><w:br w:type=\"page\"/>"
                + "<w:t>After the break</w:t></w:r></w:p></w:body></w:document>";
        Uri uri = TestDocuments.write(dir, "break.docx", TestDocuments.zip("word/document.xml", document));
        try (PDDocument doc = Loader.loadPDF(file(convert(uri, "break.docx", null)))) {
            // The break makes a second page, and text extraction from page two onward holds only
            // what follows the break.
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            String second = stripper.getText(doc);
            assertTrue(second, second.contains("After the break") && !second.contains("Before the break"));
        }
    }

    @Test
    public void slidesComeOutInSlideNumberOrderOnePagePerSlide() throws Exception {
        String P = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
        // One rectangle shape offset 457200 EMU (half an inch) from the corner, with 32 pt text in
        // hundredths of a point; %s takes the slide's text.
        String slide = "<p:sld " + P + "><p:cSld><p:spTree><p:sp><p:spPr><a:xfrm><a:off x=\"457200\" y=\"457200\"/><a:ext cx=\"8000000\" cy=\"1500000\"/></a:xfrm>"
                + "<a:prstGeom prst=\"rect\"/></p:spPr><p:txBody><a:p><a:r><a:rPr sz=\"3200\"/><a:t>%s</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>";
        // The slides are zipped out of order, and compared as text slide10 would come before
        // slide2, so the expected order 1, 2, 10 shows a numeric sort.
        Uri uri = TestDocuments.write(dir, "deck.pptx", TestDocuments.zip(
                "ppt/presentation.xml", "<p:presentation " + P + "><p:sldSz cx=\"9144000\" cy=\"6858000\"/></p:presentation>",
                "ppt/slides/slide10.xml", String.format(slide, "Slide ten"),
                "ppt/slides/slide2.xml", String.format(slide, "Slide two"),
                "ppt/slides/slide1.xml", String.format(slide, "Slide one")));
        ConvertedPdfSource pdf = convert(uri, "deck.pptx", null);
        assertEquals(OutputFormat.PPT, pdf.format);
        try (PDDocument doc = Loader.loadPDF(file(pdf))) {
            assertEquals(3, doc.getNumberOfPages());
            PDPage first = doc.getPage(0);
            // 9144000 EMU at 914400 EMU per inch is 10 inches, or 720 pt, so the page width
            // follows the slide size.
            assertEquals(720f, first.getMediaBox().getWidth(), 1f);
            String[] expected = {"Slide one", "Slide two", "Slide ten"};
            for (int i = 0; i < 3; i++) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                assertTrue(stripper.getText(doc).contains(expected[i]));
            }
        }
    }

    @Test
    public void aWorkbookPrintsItsSheetsWithSharedAndInlineStrings() throws Exception {
        String S = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
        // One sheet called Budget, reached through the workbook relationship. Row 1 holds
        // shared-string indexes 0 and 1 (Item and Cost), and row 2 holds an inline string and a
        // number in column C, with B2 left empty.
        Uri uri = TestDocuments.write(dir, "book.xlsx", TestDocuments.zip(
                "xl/workbook.xml", "<workbook " + S + "><sheets><sheet name=\"Budget\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
                "xl/sharedStrings.xml", "<sst " + S + "><si><t>Item</t></si><si><t>Cost</t></si></sst>",
                "xl/worksheets/sheet1.xml", "<worksheet " + S + "><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                        + "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>Paper</t></is></c><c r=\"C2\"><v>12.5</v></c></row></sheetData></worksheet>"));
        ConvertedPdfSource pdf = convert(uri, "book.xlsx", null);
        assertEquals(OutputFormat.EXCEL, pdf.format);
        String text = TestDocuments.text(file(pdf));
        // The sheet's name is printed along with its cells.
        for (String s : new String[]{"Budget", "Item", "Cost", "Paper", "12.5"}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
    }

    @Test
    public void csvQuotingAndPlainTextBecomePages() throws Exception {
        // The CSV has a quoted field with a comma and one with doubled quotes; both must print
        // without their quoting.
        Uri csv = TestDocuments.write(dir, "people.csv", "name,comment\n\"Smith, John\",\"said \"\"hi\"\"\"\n".getBytes("UTF-8"));
        String table = TestDocuments.text(file(convert(csv, "people.csv", "text/csv")));
        assertTrue(table, table.contains("Smith, John"));
        assertTrue(table, table.contains("said \"hi\""));
        Uri txt = TestDocuments.write(dir, "notes.txt", "Hello plain text\nSecond line here".getBytes("UTF-8"));
        ConvertedPdfSource notes = convert(txt, "notes.txt", "text/plain");
        // Plain text is converted and reported as a WORD-format source.
        assertEquals(OutputFormat.WORD, notes.format);
        String text = TestDocuments.text(file(notes));
        assertTrue(text, text.contains("Hello plain text") && text.contains("Second line here"));
    }

    // Writes a solid-colour PNG of the given size into the cache and returns its file Uri.
    private Uri png(String name, int color, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void severalImagesBecomeOneA4PagePerImage() throws Exception {
        Uri red = png("red.png", Color.RED, 300, 200);
        Uri blue = png("blue.png", Color.BLUE, 200, 300);
        // Holds the done and total of the latest progress callback.
        int[] progress = new int[2];
        // runInBackground takes the image Uris and a display name, which becomes originalName; its
        // result comes back as Object and is cast.
        ConvertedPdfSource pdf = (ConvertedPdfSource) Await.<Object>call((scope, c) -> DocumentConverter.runInBackground(converter, Arrays.asList(red, blue), "photos",
                (done, total) -> { progress[0] = (Integer) done; progress[1] = (Integer) total; return kotlin.Unit.INSTANCE; }, c));
        assertEquals(OutputFormat.IMAGE, pdf.format);
        assertEquals("photos", pdf.originalName);
        // The last progress call reports both images done.
        assertEquals(2, progress[0]);
        try (PDDocument doc = Loader.loadPDF(file(pdf))) {
            assertEquals(2, doc.getNumberOfPages());
            // 595.28 pt is the A4 width, although the second picture is portrait 200 by 300 px.
            assertEquals(595.28f, doc.getPage(1).getMediaBox().getWidth(), 0.01f);
            // Renders the second page at half scale so that single pixels can be sampled.
            java.awt.image.BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImage(1, 0.5f);
            // The blue picture sits in the middle of its white A4 page.
            int centre = page.getRGB(page.getWidth() / 2, page.getHeight() / 2);
            // getRGB packs ARGB, so the low byte is blue and bits 16 to 23 are red: high blue with
            // low red means the blue picture.
            assertTrue(Integer.toHexString(centre), (centre & 0xFF) > 150 && ((centre >> 16) & 0xFF) < 100);
            int corner = page.getRGB(2, 2);
            assertTrue(Integer.toHexString(corner), (corner & 0xFFFFFF) > 0xE0E0E0);
        }
        // A single image converted on its own is also IMAGE, and with no text drawn it reports no
        // missing fonts.
        ConvertedPdfSource single = convert(red, "red.png", "image/png");
        assertEquals(OutputFormat.IMAGE, single.format);
        assertEquals(Collections.emptyMap(), single.missingFonts);
    }
}
