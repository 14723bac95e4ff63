/*
 * Sets target to 1 at every element in rows [startRow, endRow) of a width-wide grid where sourceA
 * exceeds 0.095 and sourceB exceeds 0.3, leaving other elements untouched. When any element
 * matches, it flags which of four bands contains the task's first row.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.ranges.RangesKt;
import kotlin.Unit;

public final class MaskRowTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final int width;
    public final float[] sourceA;
    public final float[] sourceB;
    public final float[] target;
    public final boolean[] flags;
    public final int cellSize;

    public MaskRowTask(int startRow, int endRow, int width, float[] sourceA, float[] sourceB, float[] target, boolean[] flags, int cellSize) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.sourceA = sourceA;
        this.sourceB = sourceB;
        this.target = target;
        this.flags = flags;
        this.cellSize = cellSize;
    }

    @Override
    public final Object call() {
        boolean hit = false;

        int start = startRow * width;
        int end = endRow * width;
        for (int i = start; i < end; i++) {
            if (sourceA[i] > 0.095F && sourceB[i] > 0.3F) {
                target[i] = 1.0F;
                hit = true;
            }
        }

        if (hit) {
            // startRow*4/cellSize picks the band, clamped to 0..3; startRow 50 with cellSize 100
            // gives band 2. flags only ever receive true.
            int row = startRow * 4 / Math.max(1, cellSize);
            int fy = RangesKt.coerceIn(row, 0, 3);
            flags[fy] = true;
        }

        return Unit.INSTANCE;
    }
}
