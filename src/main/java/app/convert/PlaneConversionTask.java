/*
 * Converts the rows from startRow up to endRow that are stored as four byte planes per row in a
 * Packed1BitPage. Each plane byte column goes into two output bytes. For each column that exists
 * in all four planes, up to columnLimit, it skips the column if all four bytes are zero. If all
 * four bytes are 0xFF it writes 0x10 twice. Otherwise it packs the four high nibbles and then the
 * four low nibbles into 16-bit values and passes them to PageRenderer3.encodeNibbles. When
 * includeTail is set, one more column fills the row's last output byte. The interrupt flag is
 * cleared on exit.
 */
package app.convert;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import kotlin.Unit;

public final class PlaneConversionTask implements Callable {

    // Source data
    public final Packed1BitPage planes;
    public final int stride;
    public final int columnLimit;
    public final byte[] output;
    public final boolean includeTail;

    // Processing window
    public final int startRow;
    public final int endRow;

    public PlaneConversionTask(
            int startRow,
            int endRow,
            Packed1BitPage planes,
            int stride,
            int columnLimit,
            byte[] output,
            boolean includeTail
    ) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.planes = planes;
        this.stride = stride;
        this.columnLimit = columnLimit;
        this.output = output;
        this.includeTail = includeTail;
    }

    @Override
    public final Object call() {
        try {
            byte[] plane0;
            byte[] plane1;
            byte[] plane2;
            byte[] plane3;

            int rowStride = stride;
            Packed1BitPage src = planes;
            ArrayList<byte[]> strips;

            for (int y = startRow; y < endRow; y++) {

                // Each row owns four consecutive strips, so row 3 reads rawRows entries 12 to 15.
                int stripIndex = y << 2;

                strips = src.rawRows;

                plane0 = strips.get(stripIndex);
                plane1 = strips.get(stripIndex  + 1);
                plane2 = strips.get(stripIndex + 2);
                plane3 = strips.get(stripIndex + 3);

                int outputRowStart = y * rowStride;

                // limit is the smallest of columnLimit and the four plane lengths, so x < limit is
                // always a valid index into every plane.
                int x1 = Math.min(columnLimit, plane0.length);
                int x2 = Math.min(plane1.length, plane2.length);
                int limit = Math.min(x1, x2);
                limit = Math.min(limit, plane3.length);

                // Process the bytes present in all four planes
                int x = 0;
                while (x < limit) {
                    byte[] outArray = this.output;
                    int a, b, c, d;
                    a = (int) plane0[x] & 0xFF;
                    b = (int) plane1[x] & 0xFF;
                    c = (int) plane2[x] & 0xFF;
                    d = (int) plane3[x] & 0xFF;

                    // Columns where all four bytes are zero are skipped, and the two output bytes
                    // keep whatever the buffer already held.
                    if ((a | b | c | d) != 0) {
                        // Each input column fills two output bytes: column 5 of row y goes to
                        // y*stride + 10 and y*stride + 11.
                        int outIndex = outputRowStart + (x << 1);
                        // Packing example: a=0xAB, b=0xCD, c=0xEF, d=0x12 gives 0xACE1 from the
                        // high nibbles and 0xBDF2 from the low nibbles.
                        if ((a & b & c & d) == 0xFF) {
                            outArray[outIndex] = 0x10;
                            outArray[outIndex + 1] = 0x10;
                        } else {
                            // pack the high nibbles of the four planes
                            outArray[outIndex] = PageRenderer3.encodeNibbles((a & 0xF0) << 8 | ((b & 0xF0) << 4) | ((c & 0xF0)) | (d >>> 4));

                            // pack the low nibbles of the four planes
                            outArray[outIndex + 1] = PageRenderer3.encodeNibbles((a & 0x0F) << 12 | (b & 0x0F) << 8 | (c & 0x0F) << 4 | (d & 0x0F));
                        }
                    }
                    x++;
                }

                // Tail: last output byte of the row
                if (this.includeTail && limit < plane0.length && limit < plane1.length
                        && limit < plane2.length && limit < plane3.length) {

                    // Because limit can be no larger than any plane length, this branch runs only
                    // when columnLimit is shorter than all four planes, and then limit equals
                    // columnLimit. a, b and c stay signed, but the & 0xF0 masks below drop the
                    // sign-extended bits.
                    byte a = plane0[limit];
                    byte b = plane1[limit];
                    byte c = plane2[limit];
                    int d = plane3[limit] & 0xFF;

                    if ((a | b | c | d) != 0) {
                        // Only the high-nibble half is encoded, into the last byte of the output
                        // row at y*stride + stride - 1.
                        int outIndex = outputRowStart + rowStride - 1;
                        output[outIndex] = PageRenderer3.encodeNibbles(((a & 0xF0) << 8) | ((b & 0xF0) << 4) | (c & 0xF0) | (d >>> 4));
                    }
                }
            }

            return Unit.INSTANCE;
        }
        finally {
            // Clears the running thread's interrupt flag whether conversion finished or threw.
            Thread.interrupted();
        }
    }
}
