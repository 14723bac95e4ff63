/*
 * Runs a supplied action, renders a width by height byte mask through DocumentEnhancer.renderMask,
 * then splits the mask into per-row copies and counts its set bits. It returns the rows and the
 * count together in a TimedList. The action runs before the mask is allocated and rendered.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

public final class MaskRowsTask implements Callable {
    public final Function0 task;
    public final int width;
    public final int height;
    public final BitmapRenderer source;
    public final int x0;
    public final int y0;
    public final int radius;
    public final boolean invert;
    public final int seed;

    public MaskRowsTask(Function0 task, int width, int height, BitmapRenderer source, int x0, int y0, int radius, boolean invert, int seed) {
        this.task = task;
        this.width = width;
        this.height = height;
        this.source = source;
        this.x0 = x0;
        this.y0 = y0;
        this.radius = radius;
        this.invert = invert;
        this.seed = seed;
    }

    @Override
    public final Object call() {
        this.task.invoke();
        byte[] data = new byte[this.width * this.height];
        DocumentEnhancer.renderMask(this.source, this.x0, this.height, this.y0, this.radius, this.invert, data, this.seed);
        ArrayList rows = new ArrayList(this.height);
        long count = 0;
        for (int y = 0; y < this.height; y++) {
            // Each row is a separate copy, so a later change to one row does not touch the others.
            byte[] row = ArraysKt.copyOfRange(data, y * this.width, (y * this.width) + this.width);
            for (byte b : row) {
                if (b != 0) {
                    // Masking with 0xFF counts a negative byte as unsigned: -1 adds 8 and 3 adds
                    // 2.
                    count += Integer.bitCount(b & 0xFF);
                }
            }
            rows.add(row);
        }
        return new TimedList(rows, count);
    }
}
