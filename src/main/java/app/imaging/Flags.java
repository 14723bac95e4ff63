package app.imaging;

import kotlin.jvm.internal.Ref.IntRef;

/**
 * Row and chunk kernels of the JVM model runtime that work through precomputed index and weight
 * tables: the matrix product of Gemm/MatMul, the two Resize modes, and the row/column passes of a
 * boolean dilation.
 */
public final class Flags {
    private Flags() {
    }

    /**
     * Computes outputs base .. base+len-1 of the product A(m x k) . B(k x n) (+ bias): output index
     * o is row o / cols, column o % cols. stride is A's row stride, depth = k, z the offset of this
     * matrix inside batched A and output; passes 1 means B is stored transposed (n x k). x, y and
     * length (m, n and m * n) bound the indices; tmpB is not needed by this kernel.
     */
    public static void processChunk(int stride, int length, int x, int y, int z, int depth, int passes, int cols,
            int base, int len, float[] src, float[] tmpA, float[] tmpB, float[] weightsA, float[] weightsB) {
        int end = Math.min(length, base + len);
        for (int o = base; o < end; o++) {
            int r = o / cols;
            int c = o - r * cols;
            if (r >= x || c >= y) {
                continue;
            }
            int aRow = z * x * stride + r * stride;
            float sum = 0f;
            if (passes != 0) {
                int bRow = c * depth;
                for (int k = 0; k < depth; k++) {
                    sum += src[aRow + k] * weightsA[bRow + k];
                }
            } else {
                for (int k = 0; k < depth; k++) {
                    sum += src[aRow + k] * weightsA[k * cols + c];
                }
            }
            if (weightsB != null) {
                sum += weightsB.length == cols ? weightsB[c] : weightsB[0];
            }
            tmpA[z * length + o] = sum;
        }
    }

    /**
     * One output row of a bilinear Resize over planar channels. row counts channel * outH + y;
     * p1 is the channel count, p2 the output width, src1/src2 the input width/height. idx1/idx2 and
     * vals2 are the per-column taps and weights, idx3/idx4 and vals3 the per-row ones; vals1 is the
     * input and floats the output.
     */
    public static void computeRowE(int p1, int p2, IntRef src1, IntRef src2, int[] idx1, int[] idx2, float[] vals1,
            float[] vals2, float[] vals3, int[] idx3, int[] idx4, float[] floats, int row) {
        int outH = idx3.length;
        int c = row / outH;
        int y = row - c * outH;
        int inW = src1.element;
        int plane = c * inW * src2.element;
        int r0 = plane + idx3[y] * inW;
        int r1 = plane + idx4[y] * inW;
        float wy = vals3[y];
        int dst = row * p2;
        for (int x = 0; x < p2; x++) {
            float wx = vals2[x];
            float top = vals1[r0 + idx1[x]] * (1f - wx) + vals1[r0 + idx2[x]] * wx;
            float bottom = vals1[r1 + idx1[x]] * (1f - wx) + vals1[r1 + idx2[x]] * wx;
            floats[dst + x] = top * (1f - wy) + bottom * wy;
        }
    }

    /**
     * One output row of a nearest-neighbour Resize over planar channels: output (c, y, x) takes
     * input (c, idx2[y], idx1[x]). vals1 is the input, vals2 the output; p1 is the channel count,
     * p2 the output width, src1/src2 the input width/height.
     */
    public static void computeRowF(int p1, int p2, IntRef src1, IntRef src2, int[] idx1, float[] vals1, float[] vals2,
            int[] idx2, int row) {
        int outH = idx2.length;
        int c = row / outH;
        int y = row - c * outH;
        int inW = src1.element;
        int srcRow = c * inW * src2.element + idx2[y] * inW;
        int dst = row * p2;
        for (int x = 0; x < p2; x++) {
            vals2[dst + x] = vals1[srcRow + idx1[x]];
        }
    }

    /** Horizontal pass of a (2*radiusX+1)-wide boolean dilation for rows from..to of a width x height mask. */
    public static void dilateRows(int radiusX, int radiusY, int width, int height, int from, int to, boolean[] input,
            boolean[] output) {
        for (int y = from; y < to; y++) {
            int base = y * width;
            int lastSet = -1 - radiusX;
            int nextSet = -1;
            for (int x = 0; x < width; x++) {
                if (input[base + x]) {
                    lastSet = x;
                }
                if (nextSet < x || nextSet < width && !input[base + nextSet]) {
                    nextSet = Math.max(nextSet, x);
                    int limit = Math.min(width - 1, x + radiusX);
                    while (nextSet <= limit && !input[base + nextSet]) {
                        nextSet++;
                    }
                }
                output[base + x] = x - lastSet <= radiusX || nextSet <= Math.min(width - 1, x + radiusX);
            }
        }
    }

    /** Vertical pass of a (2*radiusY+1)-tall boolean dilation for rows from..to of a width x height mask. */
    public static void dilateColumns(int radiusX, int radiusY, int width, int height, int from, int to, boolean[] input,
            boolean[] output) {
        for (int y = from; y < to; y++) {
            int y0 = Math.max(0, y - radiusY);
            int y1 = Math.min(height - 1, y + radiusY);
            int base = y * width;
            for (int x = 0; x < width; x++) {
                boolean set = false;
                for (int yy = y0; yy <= y1 && !set; yy++) {
                    set = input[yy * width + x];
                }
                output[base + x] = set;
            }
        }
    }
}
