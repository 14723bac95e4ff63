package standin.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in (host side) for android.graphics.pdf.PdfRenderer, which Robolectric cannot run: a
 * Robolectric shadow that reads the document from the descriptor with PDFBox. Page count, page
 * sizes (points, as PdfRenderer reports them) and rendering into an Android Bitmap through the
 * given matrix and clip are PDFBox's. A password-protected document throws SecurityException, as
 * PdfRenderer does; one page may be open at a time.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    PDDocument document;
    PDFRenderer renderer;
    boolean pageOpen;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            in.getChannel().position(0);
            in.transferTo(bytes);
        }
        try {
            document = Loader.loadPDF(bytes.toByteArray());
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password", e);
        }
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        check();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        check();
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        pageOpen = true;
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        check();
        closed = true;
        document.close();
    }

    private void check() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    /** One open page of the document: its size in points and its rendering. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private PDRectangle box;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {
            this.owner = org.robolectric.shadow.api.Shadow.extract(outer);
            this.index = index;
            this.box = owner.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        /** Width in points, rotation applied, as PdfRenderer.Page reports it. */
        @Implementation
        protected int getWidth() {
            return rotated() ? Math.round(box.getHeight()) : Math.round(box.getWidth());
        }

        @Implementation
        protected int getHeight() {
            return rotated() ? Math.round(box.getWidth()) : Math.round(box.getHeight());
        }

        private boolean rotated() {
            return owner.document.getPage(index).getRotation() % 180 != 0;
        }

        /**
         * Draws the page over [destination] (nothing is cleared first): page points go through
         * [transform] (or are stretched to the bitmap when it is null), only inside [clip].
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            if (closed) throw new IllegalStateException("Already closed");
            int bw = destination.getWidth();
            int bh = destination.getHeight();
            Rect area = clip != null ? clip : new Rect(0, 0, bw, bh);
            if (area.left < 0 || area.top < 0 || area.right > bw || area.bottom > bh) throw new IllegalArgumentException("destBounds not in destination");
            int w = area.width();
            int h = area.height();
            if (w <= 0 || h <= 0) return;
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, area.left, area.top, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            // PDFBox clears the page box before drawing, so the page is drawn on a transparent
            // layer that then goes over what the bitmap holds, as PdfRenderer draws over it.
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            try {
                g.setBackground(new java.awt.Color(0, 0, 0, 0));
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.translate(-area.left, -area.top);
                float[] v = new float[9];
                if (transform != null) {
                    transform.getValues(v);
                } else {
                    v[0] = (float) bw / getWidth();
                    v[4] = (float) bh / getHeight();
                    v[8] = 1f;
                }
                g.transform(new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]));
                g.clip(new java.awt.Rectangle(0, 0, getWidth(), getHeight()));
                owner.renderer.renderPageToGraphics(index, g, 1f);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                g.dispose();
            }
            Graphics2D over = image.createGraphics();
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, area.left, area.top, w, h);
        }

        @Implementation
        protected void close() {
            if (closed) throw new IllegalStateException("Already closed");
            closed = true;
            owner.pageOpen = false;
        }
    }
}
