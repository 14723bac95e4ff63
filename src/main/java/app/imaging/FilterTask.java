/*
 * Computes a reduced alpha for pixels in one band of rows, startRow up to but not including
 * endRow, and writes results only into output at the pixels it selects. A candidate pixel must be
 * fully opaque, have bit 2 of its edge flag clear and a value below 253. It must then pass a
 * gradient test chosen by strict and mode, an optional 5x5 brightness test and a neighbourhood
 * alpha test. Pixels that pass get the smallest neighbouring alpha, possibly lowered further from
 * their value, clamped to 115..248. Kotlin's Unit is returned, so output is the only result.
 */
package app.imaging;

import app.util.HashUtil;
import kotlin.ranges.RangesKt;
import kotlin.Unit;

import java.util.concurrent.Callable;

public final class FilterTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final int width;
    public final int height;
    /**
     * alpha, edgeFlags, values and gradients are read as unsigned bytes at index y * width + x, so
     * each needs at least width * height entries; output is the only array written.
     */
    public final byte[] alpha;
    public final byte[] edgeFlags;
    public final byte[] values;
    public final byte[] gradients;
    public final boolean strict;
    public final int lowThreshold;
    public final int mode;
    public final int highThreshold;
    public final int flatThreshold;
    public final byte[] output;

    public FilterTask(int startRow, int endRow, int width, int height, byte[] alpha, byte[] edgeFlags,
                      byte[] values, byte[] gradients, boolean strict, int lowThreshold,
                      int mode, int highThreshold, int flatThreshold, byte[] output) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
        this.edgeFlags = edgeFlags;
        this.values = values;
        this.gradients = gradients;
        this.strict = strict;
        this.lowThreshold = lowThreshold;
        this.mode = mode;
        this.highThreshold = highThreshold;
        this.flatThreshold = flatThreshold;
        this.output = output;
    }

    @Override
    public Object call() {
        // Neighbour reads reach up to two rows outside the band, so tasks over adjacent bands read
        // overlapping input while writing only their own rows.
        for (int y = this.startRow; y < this.endRow; y++) {
            int rowIndex = y * this.width;
            int neighborRowIndex = HashUtil.neighborIndex(y, 1, 0, this.width);
            // Because y + 1 is clamped, on the last row the next-row reads hit row y itself.
            int clampedY = Math.min(this.height - 1, y + 1);
            int clampedNextRowIndex = clampedY * this.width;
            
            for (int x = 0; x < this.width; x++) {
                int index = rowIndex + x;
                if ((this.alpha[index] & 0xFF) >= 255 && (this.edgeFlags[index] & 2) == 0) {
                    int value = this.values[index] & 0xFF;
                    int gradient = this.gradients[index] & 0xFF;
                    if (value < 253) {
                        // Only one gradient test applies. strict compares with lowThreshold.
                        // Otherwise mode 1 or more compares with highThreshold and also keeps only
                        // values from 168 to 251. Otherwise flatThreshold is used. A pixel whose
                        // gradient exceeds the chosen limit is skipped.
                        if (this.strict) {
                            if (gradient > this.lowThreshold) continue;
                        } else if (this.mode >= 1) {
                            boolean firstCondition = gradient > this.highThreshold || value < 168 || value >= 252;
                            if (firstCondition) continue;
                        } else if (gradient > this.flatThreshold) {
                            continue;
                        }
                        
                        int maxVal = value;
                        // The mode 1 path has already rejected values under 168, so this 5x5 scan
                        // runs only under strict or mode 0. The pixel is dropped if any value in
                        // the border-clipped window reaches 251.
                        if (value < 168) {
                            int rowMin = Math.max(0, y - 2);
                            int rowMax = Math.min(this.height - 1, y + 2);
                            int colMin = Math.max(0, x - 2);
                            int colMax = Math.min(this.width - 1, x + 2);
                            
                            for (int j = rowMin; j <= rowMax; j++) {
                                int rowOffset = j * this.width;
                                for (int k = colMin; k <= colMax; k++) {
                                    int neighborValue = this.values[rowOffset + k] & 0xFF;
                                    if (neighborValue > maxVal) {
                                        maxVal = neighborValue;
                                    }
                                }
                            }
                            if (maxVal >= 251) {
                                continue;
                            }
                        }

                        // With clamped columns, at x = 0 or the last column the left or right read
                        // lands on the pixel itself, whose alpha is 255 and so never lowers the
                        // minimum.
                        int leftX = Math.max(0, x - 1);
                        int rightX = Math.min(this.width - 1, x + 1);
                        
                        // Smallest alpha among the eight neighbours
                        int minAlpha = 255;
                        minAlpha = Math.min(minAlpha, alpha[rowIndex + leftX] & 0xFF);
                        minAlpha = Math.min(minAlpha, alpha[rowIndex + rightX] & 0xFF);
                        minAlpha = Math.min(minAlpha, alpha[neighborRowIndex + x] & 0xFF);
                        minAlpha = Math.min(minAlpha, alpha[clampedNextRowIndex + x] & 0xFF);
                        minAlpha = Math.min(minAlpha, alpha[neighborRowIndex + leftX] & 0xFF);
                        minAlpha = Math.min(minAlpha, alpha[neighborRowIndex + rightX] & 0xFF);
                        minAlpha = Math.min(minAlpha, alpha[clampedNextRowIndex + leftX] & 0xFF);
                        minAlpha = Math.min(minAlpha, alpha[clampedNextRowIndex + rightX] & 0xFF);

                        // When every neighbour is above 248 the pixel lies inside an opaque area
                        // and output keeps its previous entry.
                        if (minAlpha > 248) {
                            continue;
                        }

                        // Example: value 200 with a neighbour minimum of 230 gives 200 - 6 = 194,
                        // inside 115..246, so the minimum drops to 194.
                        if (!this.strict && this.mode >= 1 && value <= 248) {
                            int adjustedAlpha = value - 6;
                            minAlpha = Math.min(minAlpha, 
                                RangesKt.coerceIn(adjustedAlpha, 115, 246));
                        }

                        // A neighbour minimum of 40 becomes 115; minAlpha is at most 248 by this
                        // point, so the upper bound never changes it.
                        minAlpha = RangesKt.coerceIn(minAlpha, 115, 248);
                        this.output[index] = (byte) minAlpha;
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
