/*
 * Splits resampling into row bands that an index-driven executor can run independently. Each task
 * index becomes a half-open row range, which is passed with the shared source and destination
 * arrays to one of two ImageOps row routines chosen by mode.
 */
package app.imaging;

import java.util.function.IntConsumer;

/**
 * Fills one band of output rows per task index by delegating to
 * {@link ImageOps}; the mode selects the routine.
 */
public final class ResampleBandTask implements IntConsumer {
    public final int mode;          // 0 = downscaleRows, otherwise upscaleRows
    public final int stripSize;
    public final int total;
    public final int w;
    public final int h;
    public final int outputWidth;
    public final int outputHeight;
    public final int channels;
    public final float[] source;
    public final float[] dest;

    @Override public void accept(int t) {
        // With stripSize 16 and total 40, index 2 gives rows [32, 40), while index 3 starts at 48,
        // which is past total, so that task does nothing.
        int sY = t * stripSize;
        if (sY >= total) return;
        int eY = Math.min(total, sY + stripSize);
        switch (mode) {
            case 0 -> ImageOps.downscaleRows(w, h, channels, outputWidth, outputHeight, sY, eY, source, dest);
            default -> ImageOps.upscaleRows(w, h, channels, outputWidth, outputHeight, sY, eY, source, dest);
        }
    }

    public ResampleBandTask(int stripSize, int total,
                            int w, int h, int channels,
                            float[] source,
                            int outputWidth, int outputHeight,
                            float[] dest, int mode) {
        this.mode = mode;
        this.stripSize = stripSize;
        this.total = total;
        this.w = w;
        this.h = h;
        this.channels = channels;
        this.source = source;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.dest = dest;
    }

}
