/*
 * Fills in alpha for one band of rows, startRow to endRow exclusive, by averaging alpha values
 * found in four pairs of opposite directions around each candidate pixel. A row is considered only
 * when some row within radius of it is marked in mask. A pixel must be fully opaque, have edge bit
 * 2 clear, a value under 251 and a gradient within limit. Its 5x5 window's brightest value must
 * also stay under 250. Direction lookups go through DocumentEnhancer.findEdgeValue, and results
 * are written only into output at qualifying pixels, with Unit returned.
 */
package app.imaging;

import kotlin.Unit;

import java.util.concurrent.Callable;
import kotlin.ranges.RangesKt;

public final class SmoothingTask implements Callable {
    public final int startRow;
    public final int endRow;
    public final int radius;
    public final int height;
    /**
     * mask is indexed by row number and must hold at least height entries.
     */
    public final boolean[] mask;
    public final int width;
    public final byte[] alpha;
    public final byte[] edgeFlags;
    public final byte[] values;
    public final byte[] gradients;
    public final int limit;
    public final byte[] output;
    public final boolean[] validMask;

    public SmoothingTask(int startRow, int endRow, int radius, int height, boolean[] mask, int width,
                        byte[] alpha, byte[] edgeFlags, byte[] values, byte[] gradients,
                        int limit, byte[] output, boolean[] validMask) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.radius = radius;
        this.height = height;
        this.mask = mask;
        this.width = width;
        this.alpha = alpha;
        this.edgeFlags = edgeFlags;
        this.values = values;
        this.gradients = gradients;
        this.limit = limit;
        this.output = output;
        this.validMask = validMask;
    }

    @Override
    public Object call() {
        for (int y = startRow; y < endRow; y++) {
            // Example: radius 3 at y = 1 checks rows 0 to 4 when height is above 4.
            int start = Math.max(0, y - radius);
            int end = Math.min(height - 1, y + radius);
            boolean hasMask = false;

            // Only rows with a marked row within the radius are processed
            for (int i = start; i <= end; i++) {
                if (mask[i]) {
                    hasMask = true;
                    break;
                }
            }

            if (!hasMask) continue;

            final int rowOffset = y * width;
            for (int x = 0; x < width; x++) {
                final int index = rowOffset + x;
                if ((alpha[index] & 0xFF) >= 255 && (edgeFlags[index] & 2) == 0) {
                    int maxVal = values[index] & 0xFF;
                    int gradient = gradients[index] & 0xFF;

                    // Pixels that are too bright or whose gradient exceeds limit are left alone;
                    // maxVal starts at the pixel's own value, so the window scan can only raise
                    // it.
                    if (maxVal < 251 && gradient <= limit) {
                        final int rowMin = Math.max(0, y - 2);
                        final int rowMax = Math.min(height - 1, y + 2);
                        final int colMin = Math.max(0, x - 2);
                        final int colMax = Math.min(width - 1, x + 2);

                        for (int j = rowMin; j <= rowMax; j++) {
                            int rowIndex = j * width;
                            for (int k = colMin; k <= colMax; k++) {
                                int val = values[rowIndex + k] & 0xFF;
                                if (val > maxVal) {
                                    maxVal = val;
                                }
                            }
                        }

                        // A window maximum of 250 or more, such as a value of 250 two pixels away,
                        // excludes the pixel.
                        if (maxVal < 250) {
                            // vertSum and vertCount collect all four direction pairs, not only the
                            // vertical one.
                            int vertSum = 0;
                            int vertCount = 0;

                            // Offsets (0, -1) and (0, 1)
                            int top = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, 0, -1);
                            int bottom = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, 0, 1);
                            // A pair counts only when both sides return less than 255. If either
                            // side returns 255 or more, that whole direction is dropped, so each
                            // counted direction adds both opposite sides.
                            if (top < 255 && bottom < 255) {
                                vertSum += top + bottom;
                                vertCount += 2;
                            }

                            // Offsets (-1, 0) and (1, 0)
                            int left = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, -1, 0);
                            int right = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, 1, 0);
                            if (left < 255 && right < 255) {
                                vertSum += left + right;
                                vertCount += 2;
                            }

                            // Offsets (-1, -1) and (1, 1)
                            int topLeft = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, -1, -1);
                            int bottomRight = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, 1, 1);
                            if (topLeft < 255 && bottomRight < 255) {
                                vertSum += topLeft + bottomRight;
                                vertCount += 2;
                            }

                            // Offsets (1, -1) and (-1, 1)
                            int topRight = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, 1, -1);
                            int bottomLeft = DocumentEnhancer.findEdgeValue(radius, x, y, width, height, validMask, alpha, -1, 1);
                            if (topRight < 255 && bottomLeft < 255) {
                                vertSum += topRight + bottomLeft;
                                vertCount += 2;
                            }

                            // With vertCount zero nothing is written. Adding half the count rounds
                            // to nearest: top 120 and bottom 130 as the only valid pair give (250
                            // + 1) / 2 = 125, kept because it lies in 118..246.
                            if (vertCount > 0) {
                                byte newAlpha = (byte) RangesKt.coerceIn(
                                    (vertSum + (vertCount >>> 1)) / vertCount, 118, 246
                                );
                                output[index] = newAlpha;
                            }
                        }
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
