/*
 * Records each page on a canvas over an ARGB bitmap of the page's size, and collects the text runs
 * drawn on it. finishPage blends the bitmap onto white and embeds it as one lossless full-page
 * image, unlike Android's PdfDocument, whose pages hold the drawn content itself. Each run then
 * goes on top as invisible text, with y flipped (h - y) because PDF coordinates start at the
 * bottom left. Only one page may be open at a time, and getPages lists only finished pages.
 */
package standin.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in (host side) for android.graphics.pdf.PdfDocument, whose PDF writer Robolectric lacks: a
 * Robolectric shadow that gives every page a canvas over a bitmap of the page's size (drawn by
 * Robolectric's native graphics) and writes the document with PDFBox: each page is its picture,
 * with the text the app drew laid over it invisibly at the same places, so the text can be
 * extracted as from a real PDF. Needs @GraphicsMode(NATIVE) for the pictures.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private PDDocument output;
    private PDFont font;
    private PdfDocument.Page current;
    private RecordingCanvas currentCanvas;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__() {
        output = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        check();
        if (current != null) throw new IllegalStateException("current page not finished!");
        if (info == null) throw new IllegalArgumentException("page cannot be null");
        currentCanvas = new RecordingCanvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, currentCanvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        check();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != current) throw new IllegalStateException("invalid page");
        PdfDocument.PageInfo info = page.getInfo();
        float w = info.getPageWidth();
        float h = info.getPageHeight();
        PDPage out = new PDPage(new PDRectangle(w, h));
        output.addPage(out);
        Bitmap bitmap = currentCanvas.bitmap;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int[] pixels = new int[bw * bh];
        bitmap.getPixels(pixels, 0, bw, 0, 0, bw, bh);
        BufferedImage image = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < pixels.length; i++) {
            // Transparent parts are paper.
            int p = pixels[i];
            int a = p >>> 24;
            int r = 255 - (255 - Color.red(p)) * a / 255;
            int g = 255 - (255 - Color.green(p)) * a / 255;
            int b = 255 - (255 - Color.blue(p)) * a / 255;
            pixels[i] = (r << 16) | (g << 8) | b;
        }
        image.setRGB(0, 0, bw, bh, pixels, 0, bw);
        PDImageXObject picture = LosslessFactory.createFromImage(output, image);
        try (PDPageContentStream content = new PDPageContentStream(output, out)) {
            content.drawImage(picture, 0, 0, w, h);
            PDFont textFont = font();
            for (RecordingCanvas.Run run : currentCanvas.runs) {
                String text = encodable(textFont, run.text);
                // Characters the font cannot encode come out as spaces, and tabs and newlines also
                // become spaces, so text extracted from this output can differ from what was
                // drawn.
                if (text.isBlank() || run.size <= 0f) continue;
                content.beginText();
                content.setRenderingMode(RenderingMode.NEITHER);
                content.setFont(textFont, run.size);
                content.newLineAtOffset(run.x, h - run.y);
                content.showText(text);
                content.endText();
            }
        }
        ReflectionHelpers.callInstanceMethod(page, "finish");
        bitmap.recycle();
        pages.add(info);
        current = null;
        currentCanvas = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        check();
        if (current != null) throw new IllegalStateException("current page not finished!");
        output.save(out);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(pages);
    }

    @Implementation
    protected void close() throws IOException {
        if (closed) return;
        closed = true;
        output.close();
    }

    private void check() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    /** The invisible text's font: DejaVu Sans where the machine has it, else Helvetica. */
    private PDFont font() throws IOException {
        if (font != null) return font;
        for (String path : new String[]{System.getProperty("standin.pdf.font", ""), "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"}) {
            File file = new File(path);
            if (!path.isEmpty() && file.isFile()) return font = PDType0Font.load(output, file);
        }
        return font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    /** The characters of [text] the font can show. */
    private static String encodable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String c = new String(Character.toChars(cp));
            try {
                font.encode(c);
                sb.append(c);
            } catch (Exception | Error e) {
                sb.append(' ');
            }
        });
        return sb.toString().replace('\t', ' ').replace('\n', ' ');
    }

    /** A page's canvas: draws into the page picture and notes where text was drawn, in page units. */
    static final class RecordingCanvas extends Canvas {
        static final class Run {
            final String text;
            final float x;
            final float y;
            final float size;

            Run(String text, float x, float y, float size) {
                this.text = text;
                this.x = x;
                this.y = y;
                this.size = size;
            }
        }

        final Bitmap bitmap;
        final List<Run> runs = new ArrayList<>();

        RecordingCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        private void note(CharSequence text, float x, float y, Paint paint) {
            @SuppressWarnings("deprecation") Matrix m = getMatrix();
            float[] p = {x, y};
            m.mapPoints(p);
            float[] v = new float[9];
            m.getValues(v);
            float scale = (float) Math.hypot(v[Matrix.MSCALE_Y], v[Matrix.MSKEW_X]);
            runs.add(new Run(text.toString(), p[0], p[1], paint.getTextSize() * scale));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            super.drawText(text, index, count, x, y, paint);
            note(new String(text, index, count), x, y, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            note(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            super.drawText(text, start, end, x, y, paint);
            note(text.substring(start, end), x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            super.drawText(text, start, end, x, y, paint);
            note(text.subSequence(start, end), x, y, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
            note(new String(text, index, count), x, y, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
            note(text.subSequence(start, end), x, y, paint);
        }
    }
}
