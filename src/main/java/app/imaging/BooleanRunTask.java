package app.imaging;

import java.util.function.IntConsumer;

/**
 * Sliding-window boolean filter over bands of rows.
 *
 * <p>Mode selects the predicate:
 * <ul>
 *   <li>mode 0 — dilate: a cell is set when any source cell in the window is set</li>
 *   <li>any other mode — erode: a cell is set only when every source cell in the window is set</li>
 * </ul>
 * The running count starts over source columns {@code [0, radius]} and then
 * slides by {@code halfWindow} on each side.
 */
public final class BooleanRunTask implements IntConsumer {
    public final int mode;          // 0 = dilate, otherwise erode
    public final int stripSize;
    public final int total;
    public final int rowWidth;
    public final int halfWindow;
    public final int radius;
    public final boolean[] src;
    public final boolean[] dst;

    @Override public void accept(int t) {
        int s = t * stripSize;
        if (s >= total) return;
        int end = Math.min(total, s + stripSize);
        for (int y = s; y < end; y++) {
            int base = y * rowWidth;
            // radius + 1 must not exceed rowWidth, or the first count spills into the next row.
            int lo = radius >= 0 ? 0 : 0, hi = radius + 1;
            int sum = 0;
            // XOR with the mode makes erode count unset cells, so "all set" is a zero count.
            for (int x = lo; x < hi; x++) if (src[base + x] ^ (mode != 0)) sum++;
            for (int x = 0; x < rowWidth; x++) {
                int idx = base + x;
                boolean v = mode == 0 ? sum > 0 : sum == 0;
                dst[idx] = v;
                // Slide to x + 1 by taking in column x + halfWindow + 1 and dropping x -
                // halfWindow. Cells beyond the row edge never count, so dilate treats them as
                // unset and erode treats them as set.
                int add = x + halfWindow + 1, rem = x - halfWindow;
                if (add < rowWidth && (src[add + base] ^ (mode != 0))) sum++;
                if (rem >= 0 && (src[rem + base] ^ (mode != 0))) sum--;
            }
        }
    }

    public BooleanRunTask(int stripSize, int total, int rowWidth, int radius,
                          int halfWindow, int mode, boolean[] src, boolean[] dst) {
        this.mode = mode;
        this.stripSize = stripSize;
        this.total = total;
        this.rowWidth = rowWidth;
        this.halfWindow = halfWindow;
        this.radius = radius;
        this.src = src;
        this.dst = dst;
    }

}
