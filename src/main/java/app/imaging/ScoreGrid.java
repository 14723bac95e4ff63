/*
 * Wraps a row-major grid of float scores and computes summary statistics once in the constructor.
 * These are totals, mean, spread, suffix sums of rows and the share of strong cells, plus the same
 * measures for a half-resolution grid of 2x2 averages. Three further results are built on first
 * request and cached: a dilated boolean mask per radius, the packed positions of peak cells, and
 * central-difference gradients. The values array is read but never copied or written here, so
 * changing it after construction leaves the statistics and caches stale.
 */
package app.imaging;

import java.util.concurrent.atomic.AtomicReferenceArray;
import kotlin.Triple;
import kotlin.ranges.RangesKt;

public final class ScoreGrid {
    public final float[] values;
    public final int width;
    public final int height;
    public final float sum;
    public final float max;
    public final float[] rowSums;
    public final float mean;
    public final float norm;
    public final float fraction;
    public final int halfWidth;
    public final int halfHeight;
    public final float blockMean;
    public final float blockMax;
    public final float[] blockDeviation;
    public final float blockNorm;
    public final float[] blockRowSums;
    public final float blockSum;
    /**
     * One slot per radius. dilatedMask clamps the radius to 1..5, so slots 1 to 5 hold masks.
     */
    public final AtomicReferenceArray maskCache;
    /**
     * Volatile, so a result written by one thread is visible to others. Two threads that miss the
     * cache at the same time both compute, and the last write stays.
     */
    public volatile int[] cachedPeaks;
    public volatile Triple cachedGradients;

    public ScoreGrid(float[] values, int width, int height) {
        this.values = values;
        this.width = width;
        this.height = height;
        int n = width * height;
        double sum = 0.0;
        // max starts at 0, so a grid of only negative values reports a max of 0.
        float max = 0f;
        int count = 0;
        for (int i = 0; i < n; i++) {
            float value = this.values[i];
            sum += value;
            if (value > max) {
                max = value;
            }
            if (value > 0.38f) {
                count++;
            }
        }
        this.sum = (float) sum;
        this.max = max;
        // rowSums is a suffix sum: rowSums[y] totals rows y to height-1 and rowSums[height] is 0,
        // so rowSums[a] - rowSums[b] gives the total of rows a to b-1.
        float[] rows = new float[this.height + 1];
        double tail = 0.0;
        for (int y = this.height - 1; y > -1; y--) {
            double rowSum = 0.0;
            for (int x = 0; x < this.width; x++) {
                rowSum += this.values[y * this.width + x];
            }
            tail += rowSum;
            rows[y] = (float) tail;
        }
        this.rowSums = rows;
        float mean = (float) (sum / Math.max(1, n));
        this.mean = mean;
        double norm = 0.0;
        for (int i = 0; i < n; i++) {
            float diff = this.values[i] - mean;
            norm += diff * diff;
        }
        // The small constant keeps norm positive for a constant grid, so it can be used as a
        // divisor.
        this.norm = ((float) Math.sqrt(norm)) + 1e-6f;
        this.fraction = (float) count / Math.max(1, n);
        int halfWidth = this.width / 2;
        this.halfWidth = halfWidth;
        int halfHeight = this.height / 2;
        this.halfHeight = halfHeight;
        // The half grid needs a width and height of at least 6, and an odd last column or row is
        // left out of the 2x2 blocks. Smaller grids get empty arrays, zero statistics and a
        // blockNorm of 1.
        if (halfWidth < 3 || halfHeight < 3) {
            this.blockMean = 0f;
            this.blockMax = 0f;
            this.blockDeviation = new float[0];
            this.blockNorm = 1f;
            this.blockRowSums = new float[0];
            this.blockSum = 0f;
        } else {
            float[] blocks = new float[halfWidth * halfHeight];
            float blockMax = 0f;
            double blockSum = 0.0;
            for (int by = 0; by < this.halfHeight; by++) {
                int rowOffset = by * 2 * this.width;
                int nextRowOffset = rowOffset + this.width;
                int blockOffset = by * this.halfWidth;
                for (int bx = 0; bx < this.halfWidth; bx++) {
                    int sx = bx * 2;
                    float value = this.values[rowOffset + sx] + this.values[rowOffset + sx + 1]
                            + this.values[nextRowOffset + sx] + this.values[nextRowOffset + sx + 1];
                    float average = value * 0.25f;
                    blocks[blockOffset + bx] = average;
                    if (average > blockMax) {
                        blockMax = average;
                    }
                    blockSum += average;
                }
            }
            float blockMean = (float) (blockSum / (this.halfWidth * this.halfHeight));
            this.blockMean = blockMean;
            this.blockMax = blockMax;
            float[] deviations = new float[blocks.length];
            double totalVariance = 0.0;
            for (int i = 0; i < blocks.length; i++) {
                float diff = blocks[i] - blockMean;
                deviations[i] = diff;
                totalVariance += diff * diff;
            }
            this.blockDeviation = deviations;
            this.blockNorm = ((float) Math.sqrt(totalVariance)) + 1e-6f;
            float[] rowTotals = new float[this.halfHeight + 1];
            double tally = 0.0;
            // Only positive deviations enter blockRowSums, which uses the same suffix layout as
            // rowSums, so blockSum is the total positive deviation.
            for (int y = this.halfHeight - 1; y > -1; y--) {
                double rowTotal = 0.0;
                for (int x = 0; x < this.halfWidth; x++) {
                    float deviation = deviations[y * this.halfWidth + x];
                    if (deviation > 0f) {
                        rowTotal += deviation;
                    }
                }
                tally += rowTotal;
                rowTotals[y] = (float) tally;
            }
            this.blockRowSums = rowTotals;
            this.blockSum = rowTotals[0];
        }
        this.maskCache = new AtomicReferenceArray(6);
    }

    public final boolean[] dilatedMask(int radius) {
        int rad = RangesKt.coerceIn(radius, 1, 5);
        boolean[] cachedMask = (boolean[]) this.maskCache.get(rad);
        if (cachedMask != null) {
            return cachedMask;
        }
        // The mask uses padded coordinates: input cell (x, y) maps to (x + rad, y + rad), and each
        // cell at or above 0.15 marks a square of side 2*rad + 1 centred there. Example: rad 1 and
        // width 4 give paddedWidth 6, and a hit at x 2 marks columns 2 to 4.
        int paddedWidth = this.width + rad * 2;
        int paddedHeight = this.height + rad * 2;
        boolean[] padded = new boolean[paddedWidth * this.height];
        for (int y = 0; y < this.height; y++) {
            int rowSrc = y * this.width;
            int rowDst = y * paddedWidth;
            for (int x = 0; x < this.width; x++) {
                if (this.values[rowSrc + x] >= 0.15f) {
                    for (int dx = x; dx <= x + rad * 2; dx++) {
                        padded[rowDst + dx] = true;
                    }
                }
            }
        }
        // The second pass spreads each marked entry down 2*rad rows, which turns the horizontal
        // runs into squares.
        boolean[] mask = new boolean[paddedWidth * paddedHeight];
        for (int y = 0; y < this.height; y++) {
            int rowPad = y * paddedWidth;
            for (int x = 0; x < paddedWidth; x++) {
                if (padded[rowPad + x]) {
                    for (int dy = y; dy <= y + rad * 2; dy++) {
                        mask[dy * paddedWidth + x] = true;
                    }
                }
            }
        }
        // Publish the mask unless another thread already stored one for this radius.
        while (!this.maskCache.compareAndSet(rad, null, mask) && this.maskCache.get(rad) == null) {
        }
        // Callers get whichever array won the slot, so all callers share one array per radius, and
        // a change to it shows in later calls.
        boolean[] stored = (boolean[]) this.maskCache.get(rad);
        return stored != null ? stored : mask;
    }

    public final float getFraction() {
        return this.fraction;
    }

    public final int[] peakIndices() {
        int[] cached = this.cachedPeaks;
        if (cached != null) {
            return cached;
        }
        // Counting first sizes the result exactly, and the second pass fills it in row-major
        // order.
        int n = this.width * this.height;
        int peakCount = 0;
        for (int i = 0; i < n; i++) {
            if (this.values[i] >= 0.62f) {
                peakCount++;
            }
        }
        int[] peaks = new int[peakCount];
        int idx = 0;
        // Example: y 3 and x 5 pack to 196613. A coordinate above 65535 keeps only its low 16
        // bits.
        for (int y = 0; y < this.height; y++) {
            int row = y * this.width;
            for (int x = 0; x < this.width; x++) {
                if (this.values[row + x] >= 0.62f) {
                    // Row in the high 16 bits, column in the low 16 bits.
                    peaks[idx] = ((y & 0xffff) << 16) | (x & 0xffff);
                    idx++;
                }
            }
        }
        this.cachedPeaks = peaks;
        return peaks;
    }

    public final Triple computeGradients() {
        int width = this.width;
        // Grids smaller than 5 in either direction return null before the cache is read. A null
        // result therefore always means the grid is too small, never that gradients are not yet
        // computed.
        if (width < 5 || this.height < 5) {
            return null;
        }
        Triple cached = this.cachedGradients;
        if (cached != null) {
            return cached;
        }
        // Only interior cells get gradients, stored in a (width-2) by (height-2) grid; cell (x, y)
        // lands at index (y-1)*innerW + x-1.
        int innerW = width - 2;
        int innerH = this.height - 2;
        float[] gx = new float[innerW * innerH];
        float[] gy = new float[innerW * innerH];
        float norm = 0f;
        for (int y = 1; y < this.height - 1; y++) {
            int row = y * this.width;
            int rowUp = (y - 1) * this.width;
            int rowDown = (y + 1) * this.width;
            int base = (y - 1) * innerW;
            for (int x = 1; x < this.width - 1; x++) {
                // Central differences: neighbours of 0.2 and 0.8 give a dx of 0.6. The third
                // element of the result is the square root of the summed squared gradients.
                float dx = this.values[row + x + 1] - this.values[row + x - 1];
                float dy = this.values[rowDown + x] - this.values[rowUp + x];
                int idx = base + (x - 1);
                gx[idx] = dx;
                gy[idx] = dy;
                norm += dx * dx + dy * dy;
            }
        }
        Triple result = new Triple(gx, gy, (float) Math.sqrt(norm));
        this.cachedGradients = result;
        return result;
    }

    public final int getWidth() {
        return this.width;
    }
}
