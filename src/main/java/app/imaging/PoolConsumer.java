/*
 * Turns a chunk index into the row range [index * stride, min(limit, index * stride + stride)) and
 * runs one CubicKernel pass over it. Mode 0 runs horizontalPass, mode 1 runs verticalPass, and any
 * other mode runs blendPass. An index whose start row reaches limit does nothing, so a caller can
 * pass a rounded-up chunk count.
 */
package app.imaging;

import java.util.function.IntConsumer;

public final class PoolConsumer implements IntConsumer {
    public final int mode;
    public final int stride;
    public final int limit;
    public final int width;
    public final int height;
    public final int channels;
    public final float[] input;
    public final float[] output;

    public PoolConsumer(int stride, int limit, int width, int height, int channels, int mode, float[] input, float[] output) {
        this.mode = mode;
        this.stride = stride;
        this.limit = limit;
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.input = input;
        this.output = output;
    }

    @Override
    public final void accept(int index) {
        switch (mode) {
            case 0:
                // Example: with stride 16 and limit 40, index 2 covers rows 32 to 39, and index 3
                // starts at 48, past limit, so it is skipped.
                int thread = index * stride;
                if (thread < limit) {
                    int rowEnd = Math.min(limit, thread + stride);
                    CubicKernel.horizontalPass(width, height, channels, thread, rowEnd, input, output);
                    break;
                }
                break;
            case 1:
                int startRow = index * stride;
                if (startRow < limit) {
                    int endRow = Math.min(limit, startRow + stride);
                    CubicKernel.verticalPass(width, height, channels, startRow, endRow, input, output);
                    break;
                }
                break;
            default:
                int state = index * stride;
                if (state < limit) {
                    int maxRow = Math.min(limit, state + stride);
                    CubicKernel.blendPass(width, height, channels, state, maxRow, input, output);
                    break;
                }
                break;
        }
    }

    /**
     * This constructor always uses mode 0, the horizontal pass.
     */
    public PoolConsumer(int stride, int limit, int width, int height, int channels, float[] input, float[] output) {
        this.mode = 0;
        this.stride = stride;
        this.limit = limit;
        this.width = width;
        this.height = height;
        this.input = input;
        this.output = output;
        this.channels = channels;
    }
}
