/*
 * Turns one row of 8-bit gray values into black/white pixels using serpentine Floyd–Steinberg
 * error diffusion, exposed as a function of (row index, gray row). The error arrays carry state
 * between calls. curErrors holds error pushed into the current row from the one above, and
 * nextErrors collects error for the row below. Both are padded by one cell on each side, so pixel
 * x lives at index x+1. Rows must therefore be fed in order. After each row, the callback gets the
 * row index, the ink bits and matching 0/255 levels. These are the same arrays on every call, so
 * the callback has to use them before the next row overwrites them.
 */
package app.convert;

import kotlin.collections.ArraysKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.ranges.RangesKt;

public final class DitherRow implements Function2 {
    public final Function3 callback;
    public final int[] levels;
    public final boolean[] bits;
    public final float[] nextErrors;
    public final float[] curErrors;
    public final int rowBase;
    public final int width;

    /**
     * curErrors and nextErrors need at least width+2 cells. bits, levels and each gray row need at
     * least width.
     */
    public DitherRow(int width, int rowBase, float[] curErrors, float[] nextErrors, boolean[] bits, int[] levels, Function3 callback) {
        this.width = width;
        this.rowBase = rowBase;
        this.curErrors = curErrors;
        this.nextErrors = nextErrors;
        this.bits = bits;
        this.levels = levels;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Integer row = (Integer) obj;
        int y = row;
        int[] rowGray8 = (int[]) obj2;
        // Direction parity comes from the absolute row rowBase+y, so a band that starts on an odd
        // row keeps the alternation consistent across band boundaries.
        int y2 = this.rowBase + y;
        float[] curErrors = this.curErrors;
        float[] nextErrors = this.nextErrors;
        boolean[] bits = this.bits;
        // nextErrors is reused, so it is cleared before this row adds error for the next one.
        ArraysKt.fill(nextErrors, 0.0f, 0, nextErrors.length);
        int width = this.width;
        // Serpentine Floyd-Steinberg: even rows run left to right, odd rows right to left.
        if ((y2 & 1) == 0) {
            int x = 0;
            while (x < width) {
                // Example: gray 100 plus carried error 40 gives 140. That is not below 128, so the
                // pixel is white with error 140-255 = -115, and the right neighbour receives
                // -115*7/16 ≈ -50.3.
                float target = RangesKt.coerceIn(rowGray8[x] + curErrors[x + 1], 0.0f, 255.0f);
                boolean isInk = target < 128.0f;
                bits[x] = isInk;
                float quantizationError = target - (isInk ? 0.0f : 255.0f);
                // Exactly 0 or 255 leaves no error to spread, so the four updates are skipped.
                if (quantizationError != 0.0f) {
                    curErrors[x + 2] = curErrors[x + 2] + ((7.0f / 16.0f) * quantizationError);
                    nextErrors[x] = nextErrors[x] + ((3.0f / 16.0f) * quantizationError);
                    nextErrors[x + 1] = nextErrors[x + 1] + ((5.0f / 16.0f) * quantizationError);
                    nextErrors[x + 2] = nextErrors[x + 2] + ((1.0f / 16.0f) * quantizationError);
                }
                x++;
            }
        } else {
            for (int x2 = width - 1; -1 < x2; x2--) {
                float target2 = RangesKt.coerceIn(rowGray8[x2] + curErrors[x2 + 1], 0.0f, 255.0f);
                boolean isInk2 = target2 < 128.0f;
                bits[x2] = isInk2;
                float quantizationError2 = target2 - (isInk2 ? 0.0f : 255.0f);
                if (quantizationError2 != 0.0f) {
                    // Mirrored weights: 7/16 goes to pixel x-1 on this row, then 3/16, 5/16 and
                    // 1/16 to pixels x+1, x and x-1 below.
                    curErrors[x2] = curErrors[x2] + ((7.0f / 16.0f) * quantizationError2);
                    nextErrors[x2 + 2] = nextErrors[x2 + 2] + ((3.0f / 16.0f) * quantizationError2);
                    nextErrors[x2 + 1] = nextErrors[x2 + 1] + ((5.0f / 16.0f) * quantizationError2);
                    nextErrors[x2] = nextErrors[x2] + ((1.0f / 16.0f) * quantizationError2);
                }
            }
        }
        // The whole padded width+2 span is copied, so the collected error becomes the next row's
        // incoming error.
        System.arraycopy(nextErrors, 0, curErrors, 0, width + 2);
        int[] levels = this.levels;
        for (int x3 = 0; x3 < width; x3++) {
            // Ink (value below 128) maps to level 0 and paper to 255.
            levels[x3] = bits[x3] ? 0 : 255;
        }
        this.callback.invoke(row, bits, levels);
        return Unit.INSTANCE;
    }
}
