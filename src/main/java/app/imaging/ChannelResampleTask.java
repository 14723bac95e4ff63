/*
 * Downsamples three colour planes along rows with an area-average box filter. For each output row
 * in [rowFrom, rowTo), the source span from row*scale to (row+1)*scale is clipped to width, and
 * every source row it touches is weighted by its overlap. The weighted sums of redSums, greenSums
 * and blueSums are divided by the span length, clamped to [0,1] and written into one out array at
 * three plane offsets.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

/*
 * 画像縮小の行処理タスク
 */
public final class ChannelResampleTask implements Callable {
    public final int rowFrom;
    public final int rowTo;
    public final float scale;
    public final int width;
    public final int stride;
    public final float[] redSums;
    public final float[] greenSums;
    public final float[] blueSums;
    public final float[] out;
    public final int offsetR;
    public final int offsetG;
    public final int offsetB;

    public ChannelResampleTask(int rowFrom, int rowTo, float scale, int width, int stride,
                               float[] redSums, float[] greenSums, float[] blueSums,
                               float[] out, int offsetR, int offsetG, int offsetB) {
        this.rowFrom = rowFrom;
        this.rowTo = rowTo;
        this.scale = scale;
        this.width = width;
        this.stride = stride;
        this.redSums = redSums;
        this.greenSums = greenSums;
        this.blueSums = blueSums;
        this.out = out;
        this.offsetR = offsetR;
        this.offsetG = offsetG;
        this.offsetB = offsetB;
    }

    @Override
    public final Object call() {
        for (int row = this.rowFrom; row < this.rowTo; row++) {
            float y0 = row * this.scale;
            // Example: scale 2.5 and row 1 give a span of 2.5 to 5.0 and source rows 2 to 4 with
            // weights 0.5, 1 and 1, which sum to the span length 2.5.
            float y1 = Math.min(this.width, (row + 1) * this.scale);
            int yi0 = RangesKt.coerceIn((int) y0, 0, this.width - 1);
            int yi1 = Math.min(this.width - 1, ((int) Math.ceil(y1)) - 1);
            if (yi1 < yi0) {
                yi1 = yi0;
            }
            // The 1e-5 floor keeps the divisor positive; for rows whose span starts at or past
            // width the overlaps clamp to 0, so the output is 0.
            float inv = 1.0f / Math.max(1.0E-5f, y1 - y0);
            int outRowBase = row * this.stride;
            // stride is both the column count and the row pitch of the input and output planes.
            for (int col = 0; col < this.stride; col++) {
                float sr = 0.0f;
                float sg = 0.0f;
                float sb = 0.0f;
                if (yi0 <= yi1) {
                    int y = yi0;
                    while (true) {
                        float ov = (y <= yi0 || y >= yi1) ? RangesKt.coerceAtLeast(Math.min(y1, y + 1) - Math.max(y0, y), 0.0f) : 1.0f;
                        int idx = (y * this.stride) + col;
                        sr += this.redSums[idx] * ov;
                        sg += this.greenSums[idx] * ov;
                        sb += this.blueSums[idx] * ov;
                        if (y == yi1) {
                            break;
                        }
                        y++;
                    }
                }
                int idx = outRowBase + col;
                this.out[this.offsetR + idx] = RangesKt.coerceIn(sr * inv, 0.0f, 1.0f);
                this.out[this.offsetG + idx] = RangesKt.coerceIn(sg * inv, 0.0f, 1.0f);
                this.out[this.offsetB + idx] = RangesKt.coerceIn(sb * inv, 0.0f, 1.0f);
            }
        }
        return Unit.INSTANCE;
    }
}
