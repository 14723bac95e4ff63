/*
 * Streams a PDF to an OutputStream and counts every byte written, so the start offset of each
 * object can be stored by id. writeHeader writes the version line and a fixed byte sequence, once
 * only. beginObject records the offset and opens an object, and endObject closes it. writePage
 * writes a content stream that paints image XObject Im0 over an A4-sized page, followed by a page
 * object whose parent is object 2. nextObjectId starts at 3.
 */
package app.convert;

import kotlin.text.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class PdfWriter {
    public final OutputStream out;
    /**
     * A4 in points, used for both the MediaBox and the image scale.
     */
    public final float pageWidthPt = 595.28f;
    public final float pageHeightPt = 841.89f;
    /**
     * Must count every byte sent to out. A write that bypasses writeString or writeBytes would
     * shift every later recorded offset.
     */
    public long bytesWritten;
    public int nextObjectId = 3;
    /**
     * Keeps insertion order. Calling beginObject twice with one id replaces the earlier offset.
     */
    public final LinkedHashMap<Integer, Long> objectOffsets = new LinkedHashMap<Integer, Long>();
    public final ArrayList pageRefs = new ArrayList();
    public boolean headerWritten;
    public boolean finished;

    public PdfWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Zero-length arrays are skipped. An IOException is rethrown unchanged through sneakyThrow, so
     * callers need no throws clause but can still receive it.
     */
    public static void writeBytes(PdfWriter writer, byte[] bytes) {
        try {
            int length = bytes.length;
            if (length <= 0) {
                return;
            }
            writer.out.write(bytes, 0, length);
            writer.bytesWritten += length;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void beginObject(int id) {
        // The offset is stored before the "id 0 obj" line, so it points at the object's first
        // byte, and the generation number is always 0.
        this.objectOffsets.put(Integer.valueOf(id), Long.valueOf(this.bytesWritten));
        writeString(id + " 0 obj\n");
    }

    public final void writeHeader() {
        if (this.headerWritten) {
            return;
        }
        this.headerWritten = true;
        writeString("%PDF-1.4\n");
        // Goes through writeBytes so these bytes are included in bytesWritten.
        writeBytes(this, new byte[]{37, -30, -29, -49, -45, 10});
    }

    public final void writeString(String s) {
        try {
            // The length is counted in encoded bytes, not characters, which keeps offsets correct
            // even for non-ASCII text.
            byte[] bytes = s.getBytes(Charsets.UTF_8);
            this.out.write(bytes);
            this.bytesWritten += bytes.length;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void endObject() {
        writeString("\nendobj\n");
    }

    public final void writePage(int pageId, int imageId, int contentId) {
        StringBuilder contentStream = new StringBuilder();
        contentStream.append("q\n");
        // Locale.US guarantees a '.' decimal separator regardless of the device locale, so 595.28
        // becomes "595.28".
        String format = String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{Float.valueOf(this.pageWidthPt)}, 1));
        contentStream.append(format);
        contentStream.append(" 0 0 ");
        String format2 = String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{Float.valueOf(this.pageHeightPt)}, 1));
        contentStream.append(format2);
        // The matrix [w 0 0 h 0 0] scales the image's unit square to the full page, and q/Q save
        // and restore the graphics state around it.
        contentStream.append(" 0 0 cm\n");
        contentStream.append("/Im0 Do\n");
        contentStream.append("Q\n");
        String content = contentStream.toString();
        byte[] contentBytes = content.getBytes(Charsets.UTF_8);
        beginObject(contentId);
        // /Length is the byte count of contentBytes alone. The newline written before endstream is
        // not included.
        writeString("<< /Length " + contentBytes.length + " >>\n");
        writeString("stream\n");
        writeBytes(this, contentBytes);
        writeString("\nendstream");
        endObject();
        // imageId must name an image object the caller writes separately, and contentId and pageId
        // must be distinct ids.
        beginObject(pageId);
        writeString("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + format + " " + format2 + "] /Resources << /ProcSet [/PDF /ImageB /ImageC] /XObject << /Im0 " + imageId + " 0 R >> >> /Contents " + contentId + " 0 R >>");
        endObject();
    }

    // Rethrows checked I/O errors without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original exception propagates unwrapped. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
