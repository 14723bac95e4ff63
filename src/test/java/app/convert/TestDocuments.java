/*
 * Builds input documents for the conversion tests: PDFBox pages with filled black boxes and
 * optional Helvetica text, zipped packages built from name and XML pairs, and files on disk whose
 * Uri the code under test can open. save closes the document, so every page must be added before
 * it is called.
 */
package app.convert;

import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;

/** Documents the tests open: PDFs drawn with PDFBox, OOXML packages zipped from XML. */
final class TestDocuments {
    /**
     * A4 size in PDF points.
     */
    static final float A4_W = 595f;
    static final float A4_H = 842f;

    private TestDocuments() {
    }

    /**
     * Any existing file of that name is overwritten.
     */
    static Uri write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** A page with a black box at [x, y, w, h] (points from the top left) and optional text. */
    static void page(PDDocument doc, float width, float height, float[][] boxes, String text) throws IOException {
        PDPage page = new PDPage(new PDRectangle(width, height));
        doc.addPage(page);
        try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
            s.setNonStrokingColor(0f, 0f, 0f);
            for (float[] b : boxes) {
                // PDF y runs up from the bottom, so a box given from the top is flipped: [10, 20,
                // 30, 40] on an 842-pt page has its lower edge at 842 - 20 - 40 = 782.
                s.addRect(b[0], height - b[1] - b[3], b[2], b[3]);
                s.fill();
            }
            if (text != null) {
                s.beginText();
                s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // The text starts 40 pt from the left, with its baseline 40 pt below the top.
                s.newLineAtOffset(40, height - 40);
                s.showText(text);
                s.endText();
            }
        }
    }

    static byte[] save(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        // The document is closed here, so callers must not touch it after saving.
        doc.close();
        return out.toByteArray();
    }

    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments come in name and content pairs; an odd count throws at the last name,
            // which has no content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static String text(File pdf) throws IOException {
        try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            // Extracts all text with PDFTextStripper so tests can check what a produced PDF
            // contains.
            return new PDFTextStripper().getText(doc);
        }
    }

    /**
     * Namespace declaration for the WordprocessingML w: prefix, for use in test XML.
     */
    static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";
}
