/*
 * Runs one of three band jobs per task index over a row-major w-by-h grid. Modes 0 and 1 pass a
 * float source and a row range to ImageOps. The distance mode instead treats each index as a
 * 64-column tile of a boolean mask and writes, for each cell, the squared vertical distance in
 * cells to its nearest unset cell.
 */
package app.imaging;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Row-band worker: task index {@code t} covers the band
 * {@code [t * stripSize, min(total, (t + 1) * stripSize))}.
 * Modes 0 and 1 delegate to {@link ImageOps}; any other mode computes, per
 * 64-column tile, the squared vertical run length (in cells) to the nearest
 * unset cell of a boolean mask.
 */
public final class RowBandTask implements IntConsumer {
    private static final int DT_TILE = 64;
    private static final float BIG = 1E12F;

    public final int mode;          // 0 = mapRowBand, 1 = scanRowBand, otherwise distance pass
    public final int stripSize;
    public final int total;
    public final int w;
    public final int h;
    public final Object source;     // boolean[] | float[] (mode-dependent)
    public final float[] out;

    @Override public void accept(int t) {
        int sY = t * stripSize;
        if (sY >= total) return;
        int eY = Math.min(total, sY + stripSize);
        switch (mode) {
            case 0 -> ImageOps.mapRowBand(w, h, sY, eY, out, (float[]) source);
            case 1 -> ImageOps.scanRowBand(w, h, sY, eY, out, (float[]) source);
            default -> {
                // Holds one running count per tile column and is reused for every tile in the
                // band.
                float[] cols = new float[DT_TILE];
                for (; sY < eY; sY++) {
                    // In this mode the band indices are tile numbers, not rows: tile 2 covers
                    // columns [128, 192), and with w 150 only 22 columns remain, so txEx is 22.
                    int txB = sY * DT_TILE, txEx = Math.min(DT_TILE, w - txB);
                    // BIG marks that no unset cell has been seen yet in this direction, so a
                    // column with no unset cell ends near 1e24 after squaring, which is still
                    // within float range.
                    Arrays.fill(cols, 0, txEx, BIG);
                    boolean[] bs = (boolean[]) source;
                    for (int y = 0; y < h; y++) {
                        int base = y * w + txB;
                        for (int x = 0; x < txEx; x++) {
                            int idx = base + x;
                            float v = bs[idx] ? cols[x] + 1f : 0f;
                            cols[x] = v;
                            out[idx] = v;
                        }
                    }
                    Arrays.fill(cols, 0, txEx, BIG);
                    for (int y = h - 1; y >= 0; y--) {
                        int base = y * w + txB;
                        for (int x = 0; x < txEx; x++) {
                            int idx = base + x;
                            float v = bs[idx] ? cols[x] + 1f : 0f;
                            cols[x] = v;
                            // Here out still holds the downward-pass count, so the top-down pass
                            // must finish first. For a column set, set, unset, the top cell gets
                            // BIG + 1 from above and 2 from below, which gives 4.
                            float sq = out[idx];
                            if (v < sq) sq = v;
                            out[idx] = sq * sq;
                        }
                    }
                }
            }
        }
    }

    /**
     * Meant for modes 0 and 1, because accept casts source to float[] for them.
     */
    public RowBandTask(int stripSize, int total, int w, int h, int mode, float[] out, float[] source) {
        this.mode = mode;
        this.stripSize = stripSize;
        this.total = total;
        this.w = w;
        this.h = h;
        this.out = out;
        this.source = source;
    }

    public RowBandTask(int stripSize, int total, int w, int h, boolean[] source, float[] out) {
        this.mode = 2;
        this.stripSize = stripSize;
        this.total = total;
        this.w = w;
        this.h = h;
        this.source = source;
        this.out = out;
    }
}
