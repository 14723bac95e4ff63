/*
 * Checks three raster paths on Robolectric with native graphics, so Bitmap, Canvas and JPEG
 * compression do real pixel work. One shared 16 x 4 packed page feeds two tests: the PDF writer
 * test, whose output is reopened and rendered with PDFBox, and the zoomed-preview test, which
 * paints the page into a plain int buffer. The orientation guess and the metafile player are
 * checked on pictures drawn or packed in the test itself. Each test builds its own inputs, so the
 * tests share no state.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's own PDF writer, the 1-bit page drawing for the zoomed preview, and the thumbnail orientation guess. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterRulesTest {
    /** 16 x 4 page: the left half of the top two rows black, one black pixel at (15, 3). */
    private static Packed1BitPage page() {
        // Each row is two bytes holding 16 one-bit pixels, the first pixel in the high bit of byte
        // 0: 0xFF sets pixels 0 to 7, and the byte value 1 in the last row sets only pixel 15.
        ArrayList<byte[]> rows = new ArrayList<>();
        rows.add(new byte[]{(byte) 0xFF, 0});
        rows.add(new byte[]{(byte) 0xFF, 0});
        rows.add(new byte[]{0, 0});
        rows.add(new byte[]{0, 1});
        // The 2 matches the two bytes per row, and the last argument is 17 / 64, the share of set
        // bits: 8 + 8 + 1 set pixels out of 16 x 4 = 64.
        return new Packed1BitPage(16, 4, 2, rows, 17 / 64f);
    }

    @Test
    public void theOwnPdfWriterMakesPagesOtherReadersOpen() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter writer = new PdfWriter(out);
        // Each writer step runs to completion at once when invokeSuspend is called with Unit, so
        // pages reach out in this order: the 1-bit page, then the JPEG page, then the finishing
        // step.
        new OneBitImageWriteContinuation(writer, page(), null).invokeSuspend(kotlin.Unit.INSTANCE);
        // A uniform red 20 x 10 picture compressed at quality 90 gives a JPEG page whose colour
        // survives lossy coding well enough to check later.
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new JpegImageWriteContinuation(writer, jpeg.toByteArray(), 20, 10, null).invokeSuspend(kotlin.Unit.INSTANCE);
        new PdfFinishContinuation(writer, null).invokeSuspend(kotlin.Unit.INSTANCE);
        // Adding a page after the finishing step must throw IllegalArgumentException; reaching the
        // next line means it did not.
        try {
            new JpegImageWriteContinuation(writer, jpeg.toByteArray(), 20, 10, null).invokeSuspend(kotlin.Unit.INSTANCE);
            throw new AssertionError("a finished writer takes no pages");
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(2, doc.getNumberOfPages());
            // 841.89 points is the A4 height the page box is expected to carry.
            assertEquals(841.89f, doc.getPage(0).getMediaBox().getHeight(), 0.01f);
            // The 1-bit picture fills the page: 16 px across 595 pt, 4 px down 842 pt.
            BufferedImage first = new PDFRenderer(doc).renderImage(0, 1f);
            // At scale 1 the page renders about 595 x 842 pixels, so one page pixel spans about 37
            // x 210 rendered pixels: (100, 100) maps to page pixel (2, 0), which is black, so its
            // blue byte is 0; (400, 100) maps to (10, 0), which is white.
            assertEquals(0, first.getRGB(100, 100) & 0xFF);
            assertEquals(0xFF, first.getRGB(400, 100) & 0xFF);
            // (590, 830) maps to (15, 3), the lone black pixel, and (100, 500) maps to (2, 2) in
            // an empty row.
            assertEquals(0, first.getRGB(590, 830) & 0xFF);
            assertEquals(0xFF, first.getRGB(100, 500) & 0xFF);
            // At scale 0.2 the JPEG page renders about 119 x 168 pixels, and (50, 80) lies inside
            // it; the loose bounds on red and blue allow for JPEG loss.
            int red = new PDFRenderer(doc).renderImage(1, 0.2f).getRGB(50, 80);
            assertTrue(Integer.toHexString(red), ((red >> 16) & 0xFF) > 200 && (red & 0xFF) < 60);
        }
    }

    @Test
    public void aPacked1BitPageDrawsAsGreyByCoverageOnlyInsideItsPlace() {
        // The asserted values count only the low 16 bits: 0xFFFF gives 16, and 0x1F000, which has
        // bits 12 to 16 set, gives 4.
        assertEquals(16, PageRenderer3.encodeNibbles(0xFFFF));
        assertEquals(4, PageRenderer3.encodeNibbles(0x1F000));
        // A 10 x 4 buffer pre-filled with 0xFFEEEEEE, so any pixel the call leaves alone is easy
        // to tell from one it painted.
        int[] out = new int[10 * 4];
        Arrays.fill(out, 0xFFEEEEEE);
        // Drawn at half size with its top-left at (2, 1): 8 x 2 screen pixels, one per 2 x 2 block.
        PageRenderer3.renderRegion(page(), out, 10, 10, 4, 2f, 1f, 8f, 2f, null);
        // Screen (2, 1) covers page pixels 0-1 of rows 0-1 and screen (5, 1) covers pixels 6-7,
        // all black; screen (6, 1) covers pixels 8-9, all white, and keeps the background.
        assertEquals(0xFF000000, out[10 + 2]);
        assertEquals(0xFF000000, out[10 + 5]);
        assertEquals(0xFFEEEEEE, out[10 + 6]);
        // Screen (9, 2) covers page pixels 14-15 of rows 2-3, one black pixel of four, so red is
        // 255 - 4 * 255 / 16 = 192 in integer arithmetic, a grey measured from white rather than
        // from the 0xEE background.
        int oneQuarter = out[2 * 10 + 9];
        assertEquals(255 - 4 * 255 / 16, Color.red(oneQuarter));
        // Rows 0 and 3 lie outside the drawn rows 1 and 2, so they keep the fill.
        assertEquals(0xFFEEEEEE, out[0]);
        assertEquals(0xFFEEEEEE, out[3 * 10 + 5]);
    }

    @Test
    public void textLinesRunningDownTheThumbnailMeanAQuarterTurn() {
        Bitmap across = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
        across.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(across);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        // Fifteen horizontal bars, 160 px wide and 6 px tall, one every 16 rows, stand in for
        // lines of text running across.
        for (int y = 20; y < 260; y += 16) canvas.drawRect(20, y, 180, y + 6, ink);
        assertEquals(0, BitmapUtils.rotation(across));
        Bitmap down = BitmapUtils.rotate(across, 90);
        assertEquals(280, down.getWidth());
        assertEquals(90, BitmapUtils.rotation(down));
        // A turn that is not a quarter turn returns the same Bitmap instance, not a copy.
        assertTrue(BitmapUtils.rotate(across, 45) == across);
    }

    private static byte[] emf(int... records) {
        // Packs each int as four little-endian bytes, in the order the test lays out the records.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(records.length * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int v : records) b.putInt(v);
        return b.array();
    }

    @Test
    public void aMetafilePictureIsPlayedWithItsPenBrushAndMapping() {
        // EMF: header (bounds 0,0..99,49, " EMF"), a red solid brush selected, a rectangle 10,10..60,40, EOF.
        byte[] picture = emf(1, 88, 0, 0, 99, 49, 0, 0, 0, 0, 0x464D4520, 0x10000, 88, 4, 0, 0, 0, 0, 0, 0, 0, 0,
                39, 24, 1, 0, 0x0000FF, 0,
                37, 12, 1,
                43, 24, 10, 10, 60, 40,
                14, 20, 0, 16, 20);
        // The 100 x 50 picture bounds are fitted into 200 x 200 keeping their 2:1 shape, so the
        // picture plays at 200 x 100 with two bitmap pixels per unit; (70, 50) maps to (35, 25),
        // inside the rectangle.
        Bitmap bitmap = MetafilePlayerKt.renderMetafile(picture, 200, 200);
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(70, 50));
        // The default pen, 1.5 units black, outlines it.
        assertTrue(Integer.toHexString(bitmap.getPixel(20, 50)), Color.red(bitmap.getPixel(20, 50)) < 80 && Color.alpha(bitmap.getPixel(20, 50)) > 200);
        // (150, 20) maps to (75, 10), outside the rectangle, where nothing is painted and the
        // bitmap stays transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(150, 20)));
        // An input with no valid header yields null instead of a bitmap.
        assertEquals(null, MetafilePlayerKt.renderMetafile(new byte[64], 100, 100));
    }
}
