/*
 * Area-averaging resampler along one axis of interleaved multi-channel data, covering output rows
 * rowFrom to rowTo. Mode 0 reads weights and writes data, dividing each weighted sum by the span
 * length and clamping the result to [0,1]. Any other mode reads data and accumulates into weights,
 * dividing by the sum of the positive overlaps instead and leaving values unclamped. Both modes
 * map output y to the source span from y*scale to (y+1)*scale, clipped to width.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

/*
 * 単一画像縮小タスク
 */
public final class ResampleTask implements Callable {
    public final int mode;
    public final int rowFrom;
    public final int rowTo;
    public final float scale;
    public final int width;
    public final int channels;
    public final float[] weights;
    public final float[] data;

    public ResampleTask(int rowFrom, int rowTo, float scale, int width, int channels, float[] weights, float[] data, int mode) {
        this.mode = mode;
        this.rowFrom = rowFrom;
        this.rowTo = rowTo;
        this.scale = scale;
        this.width = width;
        this.channels = channels;
        this.weights = weights;
        this.data = data;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                for (int y = this.rowFrom; y < this.rowTo; y++) {
                    float sourceStart = y * this.scale;
                    float sourceEnd = Math.min(this.width, (y + 1) * this.scale);
                    int first = RangesKt.coerceIn((int) sourceStart, 0, this.width - 1);
                    // Example: scale 1.5 and y 2 give a span of 3.0 to 4.5 and samples 3 and 4
                    // with weights 1 and 0.5; the sum is divided by 1.5.
                    int last = Math.min(this.width - 1, ((int) Math.ceil(sourceEnd)) - 1);
                    if (last < first) {
                        last = first;
                    }
                    // The 1e-5 floor keeps the divisor positive when the clipped span is empty or
                    // negative.
                    float invSpan = 1.0f / Math.max(1.0E-5f, sourceEnd - sourceStart);
                    int outBase = y * this.channels;
                    for (int c = 0; c < this.channels; c++) {
                        float sum = 0.0f;
                        if (first <= last) {
                            int x = first;
                            while (true) {
                                float weight = (x <= first || x >= last) ? RangesKt.coerceAtLeast(Math.min(sourceEnd, x + 1) - Math.max(sourceStart, x), 0.0f) : 1.0f;
                                // Channels are interleaved, so channel c of sample x sits at
                                // x*channels+c.
                                sum += this.weights[(x * this.channels) + c] * weight;
                                if (x == last) {
                                    break;
                                }
                                x++;
                            }
                        }
                        this.data[outBase + c] = RangesKt.coerceIn(invSpan * sum, 0.0f, 1.0f);
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                for (int y = this.rowFrom; y < this.rowTo; y++) {
                    float sourceStart = y * this.scale;
                    float sourceEnd = Math.min(this.width, (y + 1) * this.scale);
                    int first = (int) sourceStart;
                    int last = Math.min(this.width - 1, ((int) Math.ceil(sourceEnd)) - 1);
                    int outBase = y * this.channels;
                    float weightSum = 0.0f;
                    if (first <= last) {
                        int x = first;
                        while (true) {
                            float overlap = Math.min(sourceEnd, x + 1) - Math.max(sourceStart, x);
                            if (!(overlap <= 0.0f)) {
                                weightSum += overlap;
                                int sourceBase = x * this.channels;
                                for (int c = 0; c < this.channels; c++) {
                                    float[] store = this.weights;
                                    int idx = outBase + c;
                                    // Values are added to what the destination already holds, so
                                    // its slots for these rows must start at zero.
                                    store[idx] = store[idx] + (this.data[sourceBase + c] * overlap);
                                }
                            }
                            if (x == last) {
                                break;
                            }
                            x++;
                        }
                    }
                    // When no sample overlaps the span, the row copies the channels of sample
                    // first unchanged instead of dividing by a near-zero sum.
                    if (weightSum > 1.0E-6f) {
                        float inv = 1.0f / weightSum;
                        for (int c = 0; c < this.channels; c++) {
                            this.weights[outBase + c] = this.weights[outBase + c] * inv;
                        }
                    } else {
                        System.arraycopy(this.data, first * this.channels, this.weights, outBase, this.channels);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
