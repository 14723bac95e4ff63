/*
 * Checks plain rules without Robolectric. A PackBits page written by BrotherGdiProtocolEncoder and
 * decoded by LoopbackPrinter.RawConnection must give back the input rows. Tray and bin choices map
 * to IPP keywords and PCL commands through PrinterUtils and PrinterOptionUtils, and
 * IppHelper.isDuplexModel judges duplex from the model name.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.printing.PrinterUtils;

import com.zallevex.brotherprint.core.printer.BrotherGdiProtocolEncoder;
import com.zallevex.brotherprint.core.render.BitmapTo1BitPacker;
import com.zallevex.brotherprint.core.render.Pdf600DpiRenderer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.printer.LoopbackPrinter;

/** Rules the print jobs rest on: PackBits rows, tray and bin keywords, the duplex catalogue. */
public class PrinterRulesTest {

    @Test
    public void packBitsRowsDecodeBackExactly() throws Exception {
        // Long runs (over 128), short literals, a run of two, full-width ink, and blank rows to skip.
        int bytesPerRow = 300;
        List<byte[]> rows = new ArrayList<>();
        // 200 bytes of 0xFF are longer than one PackBits run of at most 128, so the encoder must
        // split them.
        byte[] mixed = new byte[bytesPerRow];
        Arrays.fill(mixed, 0, 200, (byte) 0xFF);
        for (int i = 200; i < 260; i++) {
            // i * 37 cut down to a byte gives changing values, a literal stretch.
            mixed[i] = (byte) (i * 37);
        }
        // Two equal bytes, the shortest run.
        mixed[270] = 5;
        mixed[271] = 5;
        // All-zero rows at 0, 2 and 3 test blank-row skipping, including two blank rows in a row.
        rows.add(new byte[bytesPerRow]);
        rows.add(mixed);
        rows.add(new byte[bytesPerRow]);
        rows.add(new byte[bytesPerRow]);
        byte[] full = new byte[bytesPerRow];
        // 0xAA alternates bits across the full width.
        Arrays.fill(full, (byte) 0xAA);
        rows.add(full);
        // The width is 300 * 8 = 2400 pixels and the height is the row count, 5.
        BitmapTo1BitPacker.Packed1BitPage page = new BitmapTo1BitPacker.Packed1BitPage(bytesPerRow * 8, rows.size(), bytesPerRow, rows, 0.3f);
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        // Header, one page, footer: the order a job uses, so the loopback parser can find the
        // page.
        BrotherGdiProtocolEncoder.INSTANCE.writeJobHeader(job, "t", 1, Pdf600DpiRenderer.PrintDpiMode.DPI_600,
                BrotherGdiProtocolEncoder.ProtocolMode.GDI_600_PACKBITS);
        BrotherGdiProtocolEncoder.INSTANCE.writeCompressedPage(job, page, null, null);
        BrotherGdiProtocolEncoder.INSTANCE.writeJobFooter(job);

        // Parses the bytes as a raw connection would receive them and takes the first page.
        LoopbackPrinter.Page printed = new LoopbackPrinter.RawConnection(job.toByteArray()).pages().get(0);

        assertEquals(rows.size(), printed.rows.size());
        for (int y = 0; y < rows.size(); y++) {
            // copyOf pads with zeros or cuts to 300 bytes before the comparison.
            assertArrayEquals("row " + y, rows.get(y), Arrays.copyOf(printed.rows.get(y), bytesPerRow));
        }
    }

    @Test
    public void trayAndBinChoicesMapToKeywordsAndCommands() {
        // Different spellings of the same feeder map to one choice.
        assertEquals(ScaleMode.BYPASS_MANUAL, PrinterUtils.parseInputSource("Manual-Feed"));
        assertEquals(ScaleMode.MP_TRAY, PrinterUtils.parseInputSource("by-pass-tray"));
        assertEquals(ScaleMode.AUTO, PrinterUtils.parseInputSource("auto"));
        // An unknown keyword gives null.
        assertNull(PrinterUtils.parseInputSource("tray-9-special"));
        assertEquals(MediaSizeMode.FACE_UP_REAR, PrinterUtils.parseOutputBin("rear"));
        assertEquals(MediaSizeMode.CUSTOM_IPP_BIN, PrinterUtils.parseOutputBin("mailbox-3"));

        // The printer's own spelling wins; an option the printer lacks falls to a listed keyword of that kind.
        assertEquals("Tray-2", PrinterOptionUtils.resolvePaperSource(ScaleMode.TRAY_2, Arrays.asList("auto", "Tray-2"), null));
        // The printer doesn't list tray-2, so its listed "lower" keyword is used even though
        // tray-7 is passed as the third argument.
        assertEquals("lower", PrinterOptionUtils.resolvePaperSource(ScaleMode.TRAY_2, Arrays.asList("auto", "lower"), "tray-7"));
        // With no listed sources, the plain manual keyword is sent.
        assertEquals("manual", PrinterOptionUtils.resolvePaperSource(ScaleMode.BYPASS_MANUAL, Collections.emptyList(), null));
        // AUTO sends no source at all.
        assertNull(PrinterOptionUtils.resolvePaperSource(ScaleMode.AUTO, Arrays.asList("tray-1"), "tray-1"));
        assertEquals("face-up", PrinterOptionUtils.resolveOutputBin(MediaSizeMode.FACE_UP_REAR, Arrays.asList("face-down", "face-up"), null));

        // PCL: tray 2 is ESC&l4H except on HP (5); the rear bin is ESC&l2G.
        assertEquals("\u001B&l4H\u001B&l2G", PrinterOptionUtils.buildPclTrayCommand(ScaleMode.TRAY_2, MediaSizeMode.FACE_UP_REAR, "Brother HL-L2350DW", null));
        assertEquals("\u001B&l5H", PrinterOptionUtils.buildPclTrayCommand(ScaleMode.TRAY_2, MediaSizeMode.AUTO_DEFAULT, "HP LaserJet M404dn", null));
        // An auto tray with the default bin adds nothing to the PCL stream.
        assertEquals("", PrinterOptionUtils.buildPclTrayCommand(ScaleMode.AUTO, MediaSizeMode.AUTO_DEFAULT, "any", null));
        assertEquals(ScaleMode.TRAY_3, ScaleMode.fromName("TRAY_3"));
        // A null name falls back to AUTO_DEFAULT.
        assertEquals(MediaSizeMode.AUTO_DEFAULT, MediaSizeMode.fromName(null));
    }

    @Test
    public void duplexCatalogueReadsTheModelName() {
        assertTrue(IppHelper.isDuplexModel("Brother HL-L2350DW"));
        assertTrue(IppHelper.isDuplexModel("Brother MFC-L8900CDW series"));
        assertTrue(IppHelper.isDuplexModel("Lenovo M7605D"));
        assertTrue(IppHelper.isDuplexModel("HP LaserJet Pro M404dn"));
        // These two models and the empty name are judged as having no duplex.
        assertFalse(IppHelper.isDuplexModel("Brother HL-1210W"));
        assertFalse(IppHelper.isDuplexModel("Brother DCP-7057"));
        assertFalse(IppHelper.isDuplexModel(""));
        // A model judged as having no duplex is still supported.
        assertTrue(PrinterUtils.isSupportedModel("Brother HL-1210W", null, true, null));
    }
}
