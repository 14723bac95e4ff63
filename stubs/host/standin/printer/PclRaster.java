package standin.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The loopback printer's interpreter: walks a raw job (PJL, then PCL) and prints its raster graphics
 * into pages. It knows what a monochrome laser needs for that: ESC*r#S width, ESC*r#A start,
 * ESC*b#M compression (0 none, 2 PackBits, 1030 Brother line edits), ESC*b#Y skip rows,
 * ESC*b#W row data, Brother's "ESC n w" line blocks, ESC*rB / form feed ending the page, ESC E and
 * the universal exit back to PJL. Other escapes are parsed and ignored.
 */
final class PclRaster {
    private PclRaster() {
    }

    static List<LoopbackPrinter.Page> decode(byte[] job) {
        List<LoopbackPrinter.Page> pages = new ArrayList<>();
        LoopbackPrinter.Page page = null;
        int compression = 0;
        byte[] previous = new byte[0];
        int i = 0;
        boolean pjl = true;
        while (i < job.length) {
            if (pjl) {
                // PJL lines until ENTER LANGUAGE; a UEL also lands here.
                int end = indexOf(job, (byte) '\n', i);
                String line = new String(job, i, (end < 0 ? job.length : end) - i, StandardCharsets.ISO_8859_1);
                i = end < 0 ? job.length : end + 1;
                if (line.toUpperCase().contains("ENTER LANGUAGE")) {
                    pjl = false;
                }
                continue;
            }
            int b = job[i] & 0xFF;
            if (b == 0x0C) {
                if (page != null && !page.rows.isEmpty()) {
                    pages.add(page);
                }
                page = null;
                i++;
                continue;
            }
            if (b != 0x1B || i + 1 >= job.length) {
                i++;
                continue;
            }
            int c = job[i + 1] & 0xFF;
            if (c == '%') {
                // UEL: ESC%-12345X
                int x = indexOf(job, (byte) 'X', i);
                i = x < 0 ? job.length : x + 1;
                pjl = true;
                continue;
            }
            // ESC E is skipped without resetting anything, unlike a PCL printer, where it resets
            // the printer: the compression mode, seed row and open page kept here carry on as
            // before.
            if (c == 'E') {
                i += 2;
                continue;
            }
            if (Character.isDigit(c)) {
                // Brother block: ESC <bytes+2> w <count hi> <count lo> <lines>
                int p = i + 1;
                int size = 0;
                while (p < job.length && Character.isDigit(job[p])) {
                    size = size * 10 + (job[p] - '0');
                    p++;
                }
                p++;
                int lines = ((job[p] & 0xFF) << 8) | (job[p + 1] & 0xFF);
                int q = p + 2;
                if (page == null) {
                    page = new LoopbackPrinter.Page();
                }
                for (int n = 0; n < lines; n++) {
                    int first = job[q++] & 0xFF;
                    byte[] line;
                    if (first == 0xFF) {
                        line = new byte[previous.length];
                    } else {
                        line = previous.clone();
                        int position = 0;
                        for (int e = 0; e < first; e++) {
                            int h = job[q++] & 0xFF;
                            if ((h & 0x80) != 0) {
                                throw new IllegalStateException("repeat edits are not produced by the app");
                            }
                            int offset = (h >> 3) & 0x0F;
                            if (offset == 15) {
                                int more;
                                do {
                                    more = job[q++] & 0xFF;
                                    offset += more;
                                } while (more == 255);
                            }
                            int count = (h & 0x07) + 1;
                            if (count == 8) {
                                int more;
                                do {
                                    more = job[q++] & 0xFF;
                                    count += more;
                                } while (more == 255);
                            }
                            position += offset;
                            if (position + count > line.length) {
                                line = Arrays.copyOf(line, position + count);
                            }
                            System.arraycopy(job, q, line, position, count);
                            q += count;
                            position += count;
                        }
                    }
                    page.rows.add(line);
                    previous = line;
                }
                i = p + size;
                continue;
            }
            // ESC <group> <type> (<value><letter>)* with an upper-case letter ending the command.
            int p = i + 2;
            char group = (char) c;
            char type = p < job.length ? (char) job[p++] : 0;
            boolean done = false;
            while (!done && p < job.length) {
                int start = p;
                while (p < job.length && (Character.isDigit(job[p]) || job[p] == '-' || job[p] == '+' || job[p] == '.')) {
                    p++;
                }
                int value = 0;
                try {
                    String number = new String(job, start, p - start, StandardCharsets.ISO_8859_1);
                    value = number.isEmpty() ? 0 : (int) Double.parseDouble(number);
                } catch (NumberFormatException ignored) {
                    value = 0;
                }
                char letter = (char) job[p++];
                done = Character.isUpperCase(letter);
                char command = Character.toUpperCase(letter);
                if (group == '*' && type == 'r' && command == 'S') {
                    previous = new byte[(value + 7) / 8];
                } else if (group == '*' && type == 'r' && command == 'A') {
                    if (page == null) {
                        page = new LoopbackPrinter.Page();
                    }
                } else if (group == '*' && type == 'r' && (command == 'B' || command == 'C')) {
                    previous = new byte[previous.length];
                } else if (group == '*' && type == 'b' && command == 'M') {
                    compression = value;
                } else if (group == '*' && type == 'b' && command == 'Y') {
                    if (page == null) {
                        page = new LoopbackPrinter.Page();
                    }
                    for (int n = 0; n < value; n++) {
                        page.rows.add(new byte[previous.length]);
                    }
                } else if (group == '*' && type == 'b' && command == 'W') {
                    if (page == null) {
                        page = new LoopbackPrinter.Page();
                    }
                    byte[] data = Arrays.copyOfRange(job, p, p + value);
                    p += value;
                    // Only compression 2 is expanded; with any other mode, including PCL's mode 1
                    // run-length and mode 3 delta-row encodings, the row bytes are kept as sent
                    // rather than decoded as a PCL printer would.
                    byte[] row = compression == 2 ? unpackBits(data, previous.length) : data;
                    page.rows.add(row);
                    previous = row;
                }
            }
            i = p;
        }
        if (page != null && !page.rows.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }

    /** PackBits: n 0..127 copies n+1 bytes, n -1..-127 repeats the next byte 1-n times, -128 is a no-op. */
    static byte[] unpackBits(byte[] data, int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(width, 16));
        int i = 0;
        while (i < data.length) {
            int n = data[i++];
            if (n >= 0) {
                out.write(data, i, n + 1);
                i += n + 1;
            } else if (n != -128) {
                int value = data[i++];
                for (int k = 0; k < 1 - n; k++) {
                    out.write(value);
                }
            }
        }
        byte[] row = out.toByteArray();
        return row.length < width ? Arrays.copyOf(row, width) : row;
    }

    private static int indexOf(byte[] bytes, byte value, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
