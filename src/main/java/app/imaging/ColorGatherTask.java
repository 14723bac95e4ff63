/*
 * Computes four-tap weighted sums of the red, green and blue channels of packed int pixels, as a
 * Callable over rows [startRow, endRow). Source row offsetY+row of pixels (stride width) feeds
 * output row row of outR/outG/outB, each tapCount wide. Output column col reads its taps and
 * weights from positions 4*col to 4*col+3 of tapIndex and tapWeight.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;

public final class ColorGatherTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final int offsetY;
    public final int width;
    public final int tapCount;
    public final int[] pixels;
    public final int[] tapIndex;
    public final float[] tapWeight;
    public final float[] outR;
    public final float[] outG;
    public final float[] outB;

    public ColorGatherTask(int startRow, int endRow, int offsetY, int width, int tapCount, int[] pixels, int[] tapIndex, float[] tapWeight, float[] outR, float[] outG, float[] outB) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.offsetY = offsetY;
        this.width = width;
        this.tapCount = tapCount;
        this.pixels = pixels;
        this.tapIndex = tapIndex;
        this.tapWeight = tapWeight;
        this.outR = outR;
        this.outG = outG;
        this.outB = outB;
    }

    @Override
    public final Object call() {
        for (int row = startRow; row < endRow; row++) {
            int srcBase = (offsetY + row) * width;
            int dstBase = row * tapCount;

            for (int col = 0; col < tapCount; col++) {
                // Example: weights 0.5, 0.5, 0, 0 over red values 100 and 200 give r = 150;
                // results stay on the 0-255 scale and are neither clamped nor rounded.
                int t = col * 4;
                int x0 = srcBase + tapIndex[t];
                int x1 = srcBase + tapIndex[t + 1];
                int x2 = srcBase + tapIndex[t + 2];
                int x3 = srcBase + tapIndex[t + 3];

                int c0 = pixels[x0];
                int c1 = pixels[x1];
                int c2 = pixels[x2];
                int c3 = pixels[x3];

                float w0 = tapWeight[t];
                float w1 = tapWeight[t + 1];
                float w2 = tapWeight[t + 2];
                float w3 = tapWeight[t + 3];

                // Bits 16-23, 8-15 and 0-7 hold red, green and blue; the top byte is never read.
                float r = ((c0 >>> 16) & 255) * w0
                        + ((c1 >>> 16) & 255) * w1
                        + ((c2 >>> 16) & 255) * w2
                        + ((c3 >>> 16) & 255) * w3;
                float g = ((c0 >>> 8) & 255) * w0
                        + ((c1 >>> 8) & 255) * w1
                        + ((c2 >>> 8) & 255) * w2
                        + ((c3 >>> 8) & 255) * w3;
                float b = (c0 & 255) * w0
                        + (c1 & 255) * w1
                        + (c2 & 255) * w2
                        + (c3 & 255) * w3;

                int out = dstBase + col;

                outR[out] = r;
                outG[out] = g;
                outB[out] = b;
            }
        }

        return Unit.INSTANCE;
    }
}
