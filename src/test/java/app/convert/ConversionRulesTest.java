/*
 * Unit checks of the rules under conversion, with no document rendered. StyleResolver walks
 * basedOn chains, CsvLineParser splits one line into fields, and ArchiveEntryOrder sorts zip entry
 * paths. DocumentConverter.detectFormat picks a format from a file's bytes before its name or MIME
 * type. The format test writes small files into the app cache through TestDocuments and reads them
 * back by Uri. Robolectric supplies the Application that DocumentConverter is built with.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.text.Layout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules conversions rest on: format sniffing, style inheritance, CSV fields, part order. */
@RunWith(RobolectricTestRunner.class)
public class ConversionRulesTest {
    /**
     * Sets only alignment, font size, bold and colour; every other DocxStyleDef argument is null,
     * so the resolver has to take it from a parent style or from its own defaults.
     */
    private static DocxStyleDef style(String id, String basedOn, Layout.Alignment align, Float size, Boolean bold, Integer color) {
        return new DocxStyleDef(id, "paragraph", false, basedOn, align, null, null, null, null, null, null, null, null, null, null, null, null, size, bold,
                null, null, null, color, null, null, null, null);
    }

    @Test
    public void stylesInheritAlongBasedOnAndACycleEnds() {
        Map<String, DocxStyleDef> styles = new HashMap<>();
        styles.put("Normal", style("Normal", null, Layout.Alignment.ALIGN_NORMAL, 10.5f, false, 0xFF000000));
        styles.put("Heading", style("Heading", "Normal", null, 16f, true, null));
        styles.put("Title", style("Title", "Heading", Layout.Alignment.ALIGN_CENTER, null, null, 0xFF336699));
        // Title sets centre and the colour, Heading adds 16 pt and bold, and Normal would give
        // 10.5 pt; the nearest style that sets a field wins, so Title comes out centred, 16 pt,
        // bold and in its own colour.
        DocxStyleDef title = new StyleResolver(10.5f, null, null, Layout.Alignment.ALIGN_NORMAL, false, styles, "Title").resolve();
        assertEquals(Layout.Alignment.ALIGN_CENTER, title.alignment);
        assertEquals(16f, title.fontSizePt, 0f);
        assertEquals(Boolean.TRUE, title.isBold);
        assertEquals(Integer.valueOf(0xFF336699), title.color);
        // A and B name each other as basedOn, so resolve must stop once the chain loops, yet it
        // still collects A's 9 pt and B's bold.
        styles.put("A", style("A", "B", null, 9f, null, null));
        styles.put("B", style("B", "A", null, null, true, null));
        DocxStyleDef a = new StyleResolver(10.5f, null, null, Layout.Alignment.ALIGN_NORMAL, false, styles, "A").resolve();
        assertEquals(9f, a.fontSizePt, 0f);
        assertEquals(Boolean.TRUE, a.isBold);
        // An id with no style behind it resolves to null rather than to the defaults.
        assertNull(new StyleResolver(10.5f, null, null, Layout.Alignment.ALIGN_NORMAL, false, styles, "Missing").resolve());
    }

    @Test
    public void csvAndTsvLinesSplitIntoFields() {
        // The flag chooses the separator: false splits on commas and true on tabs, as the last
        // case shows.
        DocumentConverter owner = new DocumentConverter(RuntimeEnvironment.getApplication());
        CsvLineParser csv = new CsvLineParser(false, owner);
        // A quoted field keeps its comma, and a doubled quote inside quotes becomes one quote, so
        // the four quote marks yield a single quote character.
        assertEquals(Arrays.asList("a", "b,c", "\""), csv.invoke("a,\"b,c\",\"\"\"\""));
        // An empty line still gives one empty field, not an empty list.
        assertEquals(Arrays.asList(""), csv.invoke(""));
        // Comma fields are trimmed, so " x " becomes "x", and a trailing comma adds an empty last
        // field.
        assertEquals(Arrays.asList("x", ""), csv.invoke(" x ,"));
        // In tab mode the leading space of " 2" is kept, unlike the trimming in comma mode.
        assertEquals(Arrays.asList("1", " 2", "3"), new CsvLineParser(true, owner).invoke("1\t 2\t3"));
    }

    @Test
    public void slidesAndSheetsSortByTheirNumberWithUnnumberedPartsLast() {
        List<String> slides = new ArrayList<>(Arrays.asList("ppt/slides/slide10.xml", "ppt/slides/slideX.xml", "ppt/slides/slide2.xml"));
        // Entries sort by the number in their file name compared as a number, so 2 comes before
        // 10, and an entry with no number goes last.
        slides.sort(new ArchiveEntryOrder(2));
        assertEquals(Arrays.asList("ppt/slides/slide2.xml", "ppt/slides/slide10.xml", "ppt/slides/slideX.xml"), slides);
        List<String> sheets = new ArrayList<>(Arrays.asList("xl/worksheets/sheet3.xml", "xl/worksheets/sheet1.xml"));
        sheets.sort(new ArchiveEntryOrder(1));
        assertEquals(Arrays.asList("xl/worksheets/sheet1.xml", "xl/worksheets/sheet3.xml"), sheets);
    }

    @Test
    public void formatsAreKnownByTheirFirstBytesBeforeTheirNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DocumentConverter converter = new DocumentConverter(app);
        // The PDF marker comes after two newlines, and both the name and the MIME type say text,
        // yet the bytes decide.
        Uri pdf = TestDocuments.write(app.getCacheDir(), "misnamed.txt", "\n\n%PDF-1.4 rest".getBytes("ISO-8859-1"));
        assertEquals(OutputFormat.PDF, converter.detectFormat(pdf, "misnamed.txt", "text/plain"));
        Uri rtf = TestDocuments.write(app.getCacheDir(), "note.bin", "{\\rtf1 hello}".getBytes("ISO-8859-1"));
        assertEquals(OutputFormat.WORD, converter.detectFormat(rtf, "note.bin", null));
        // A zip holding ppt/presentation.xml counts as a presentation even under a .zip name.
        Uri pptx = TestDocuments.write(app.getCacheDir(), "deck.zip", TestDocuments.zip("ppt/presentation.xml", "<p/>"));
        assertEquals(OutputFormat.PPT, converter.detectFormat(pptx, "deck.zip", null));
        // These bytes have no signature, so here the .csv extension decides.
        Uri csv = TestDocuments.write(app.getCacheDir(), "t.csv", "a,b".getBytes("UTF-8"));
        assertEquals(OutputFormat.EXCEL, converter.detectFormat(csv, "t.csv", null));
        // The same bytes under an unknown extension and a generic MIME type give no format at all.
        assertNull(converter.detectFormat(csv, "t.xyz", "application/octet-stream"));
        // The tab and par control words turn into a tab and a newline, the font table is dropped,
        // and the hex escape is read as an ISO-8859-1 byte, giving "é".
        assertEquals("a\tb\ncafé", WordDocumentsKt.rtfText("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}a\\tab b\\par caf\\'e9}".getBytes("ISO-8859-1")).trim());
    }
}
