/*
 * Smooths one band of rows, from startRow up to but not including endRow, in an image of width by
 * height pixels. For each pixel whose mask is 0 and whose level is from 1 to 15, it averages the
 * mask values of the neighbours in its 3x3 window that have a nonzero mask and a level within one
 * of its own. That average goes into result. mask and levels are only read, and result is written
 * only at indexes inside this band.
 */
package app.convert;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

public final class NeighborhoodSmoother implements Callable {

    // Dimensions
    public final int width;
    public final int height;

    // Working buffers
    public final byte[] mask;
    public final byte[] levels;
    public final byte[] result;

    // Processing window
    public final int startRow;
    public final int endRow;

    public NeighborhoodSmoother(
            int startRow,
            int endRow,
            int width,
            int height,
            byte[] mask,
            byte[] levels,
            byte[] result
    ) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.height = height;
        this.mask   = mask;
        this.levels = levels;
        this.result = result;
    }

    @Override
    public final Object call() {
        final int w = this.width;
        final int h = this.height;
        final byte[] mask   = this.mask;
        final byte[] levels = this.levels;

        try {
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * w;

                final int yMinRaw = y - 1;
                // The window's rows are clamped to the image, so row 0 uses rows 0 and 1, and the
                // last row uses only itself and the row above.
                final int yMin = yMinRaw > 0 ? yMinRaw : 0;

                final int yMaxRaw = y + 1;
                final int yMax = yMaxRaw < (h - 1) ? yMaxRaw : (h - 1);

                for (int x = 0; x < w; x++) {
                    final int index = rowOffset + x;

                    // Only process non-mask pixels
                    if (mask[index] != 0) continue;

                    final int level = levels[index];
                    // levels holds signed bytes, so stored values of 128 to 255 read as negative
                    // and are skipped here, just like 0 and anything of 16 or more.
                    if (level <= 0 || level >= 16) continue;

                    final int xMinRaw = x - 1;
                    final int xMin = xMinRaw > 0 ? xMinRaw : 0;

                    final int xMaxRaw = x + 1;
                    final int xMax = xMaxRaw < (w - 1) ? xMaxRaw : (w - 1);

                    int sum = 0;
                    int count = 0;

                    for (int ny = yMin; ny <= yMax; ny++) {
                        final int nOff = ny * w;
                        for (int nx = xMin; nx <= xMax; nx++) {
                            final int idx = nOff + nx;

                            // The mask is read unsigned, so 0xFF counts as 255. The centre pixel
                            // always has mask 0, so it never adds to its own average.
                            final int m = mask[idx] & 0xFF;
                            if (m == 0) continue;

                            // Only neighbours whose level differs by at most 1 count. A level-5
                            // pixel takes neighbours at levels 4, 5 or 6.
                            if (Math.abs(level - levels[idx]) > 1) continue;

                            sum += m;
                            count++;
                        }
                    }

                    // If no neighbour qualifies, result at this index is left as it was.
                    if (count > 0) {
                        // Adding count/2 rounds to the nearest value: a sum of 3 over 2 neighbours
                        // gives (3+1)/2 = 2.
                        int avg = (sum + (count >>> 1)) / count;

                        // The value is kept between 1 and 255 before it is narrowed to a byte, so
                        // a smoothed pixel is never written as 0.
                        avg = RangesKt.coerceIn(avg, 1, 255);
                        result[index] = (byte) avg;
                    }
                }
            }

            return Unit.INSTANCE;
        }
        finally {
            // Clears the running thread's interrupt flag whether the loop finished or threw.
            Thread.interrupted();
        }
    }
}
