/*
 * Two horizontal area-averaging passes, with the constructor choosing which one runs. The int[]
 * constructor sets mode 0: each output column sums the grey value of packed RGB pixels over a
 * fractional range and scales it by weights. The float[] constructor sets mode 1, which gives the
 * same fields other roles: it resamples a float row by overlap weights and writes into the array
 * passed as cellHi. Both modes process rows rowFrom to rowTo, reading rows at stride and writing
 * them at colCount.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

/*
 * 横方向前処理の区間平均タスク
 */
public final class LuminanceRowTask implements Callable {
    public final int mode;
    public final int rowFrom;
    public final int rowTo;
    public final int stride;
    public final int colCount;
    public final int[] colStart;
    public final int[] colEnd;
    public final float[] cellLo;
    public final float[] cellHi;
    public final float[] output;
    public final float[] weights;
    public final Object source;

    /**
     * Mode 1 field roles: tmp is the input, stored as output; cellScale gives each column's lower
     * bound; out gives its upper bound; cellLo is the per-column multiplier; and cellHi receives
     * the results.
     */
    public LuminanceRowTask(int rowFrom, int rowTo, int stride, int colCount, int[] colStart, int[] colEnd,
                     float[] cellLo, float[] cellHi, float[] tmp, float[] cellScale, float[] out) {
        this.mode = 1;
        this.rowFrom = rowFrom;
        this.rowTo = rowTo;
        this.stride = stride;
        this.colCount = colCount;
        this.colStart = colStart;
        this.colEnd = colEnd;
        this.cellLo = cellLo;
        this.cellHi = cellHi;
        this.output = tmp;
        this.weights = cellScale;
        this.source = out;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                for (int row = this.rowFrom; row < this.rowTo; row++) {
                    int srcBase = this.stride * row;
                    int outBase = row * this.colCount;
                    for (int col = 0; col < this.colCount; col++) {
                        int start = this.colStart[col];
                        int end = this.colEnd[col];
                        float lo = this.cellLo[col];
                        float hi = this.cellHi[col];
                        float sum = 0.0f;
                        if (start <= end) {
                            int x = start;
                            while (true) {
                                // Example: start 3, end 5, lo 3.4 and hi 5.6 give weights 0.6, 1
                                // and 0.6; interior pixels always weigh 1, and an empty range
                                // leaves 0.
                                float weight = (x <= start || x >= end) ? RangesKt.coerceAtLeast(Math.min(hi, x + 1) - Math.max(lo, x), 0.0f) : 1.0f;
                                int pixel = ((int[]) this.source)[srcBase + x];
                                // Grey uses the weights 0.299, 0.587 and 0.114 for red, green and
                                // blue, on the 0-255 scale.
                                sum += ((pixel & 0xff) * 0.114f + (((pixel >>> 8) & 0xff) * 0.587f + ((pixel >>> 16) & 0xff) * 0.299f)) * weight;
                                if (x == end) {
                                    break;
                                }
                                x++;
                            }
                        }
                        float value = sum * this.weights[col];
                        float[] output = this.output;
                        float[] store = output;
                        store[outBase + col] = value;
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                for (int row = this.rowFrom; row < this.rowTo; row++) {
                    int srcBase = this.stride * row;
                    int outBase = row * this.colCount;
                    for (int col = 0; col < this.colCount; col++) {
                        int start = this.colStart[col];
                        int end = this.colEnd[col];
                        float lo = this.cellLo[col];
                        float hi = 0.0f;
                        float[] input = this.output;
                        float[] dst = this.cellHi;
                        // A zero multiplier copies the single input sample at start instead of
                        // averaging.
                        if (lo == 0.0f) {
                            hi = input[srcBase + start];
                            dst[outBase + col] = hi;
                        } else {
                            float rowLo = this.weights[col];
                            float rowHi = ((float[]) this.source)[col];
                            if (start <= end) {
                                int x = start;
                                while (true) {
                                    int next = x + 1;
                                    // Example: bounds 2.5 to 4.0 over x 2..3 give overlaps 0.5 and
                                    // 1, so the result is (0.5*in[2] + in[3]) times the
                                    // multiplier; non-positive overlaps add nothing.
                                    float overlap = Math.min(rowHi, next) - Math.max(rowLo, x);
                                    if (overlap > 0.0f) {
                                        hi = (input[srcBase + x] * overlap) + hi;
                                    }
                                    if (x == end) {
                                        break;
                                    }
                                    x = next;
                                }
                            }
                            dst[outBase + col] = hi * lo;
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Mode 0 field roles: src holds packed pixels, output receives one grey value per row and
     * column, and weights scales each column's sum.
     */
    public LuminanceRowTask(int rowFrom, int rowTo, int stride, int colCount, int[] colStart, int[] colEnd,
                     float[] cellLo, float[] cellHi, int[] src, float[] output, float[] weights) {
        this.mode = 0;
        this.rowFrom = rowFrom;
        this.rowTo = rowTo;
        this.stride = stride;
        this.colCount = colCount;
        this.colStart = colStart;
        this.colEnd = colEnd;
        this.cellLo = cellLo;
        this.cellHi = cellHi;
        this.source = src;
        this.output = output;
        this.weights = weights;
    }
}
