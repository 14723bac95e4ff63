/*
 * Builds a grayscale float view of a packed RGB int buffer by nearest-neighbour sampling, with the
 * view rotated by 90 or 270 degrees or left upright. Each task fills only destination rows
 * [startRow, endRow), so tasks with disjoint row ranges write disjoint slices of the shared
 * dstPixels array.
 */
package app.imaging;

import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

/**
 * Nearest-neighbour samples rows {@code [startRow, endRow)} of a rotated,
 * resized grayscale view of a packed RGB pixel buffer.
 */
public final class RotateSampleTask implements Callable<Object> {
        public final int[] srcPixels;
        public final int srcWidth, srcHeight;

        public final int rotation;
        public final int inputWidth, inputHeight;
        public final float[] dstPixels;
        public final int dstRowLength;
        public final int startRow, endRow;
        public final float scaleX, scaleY;

        public RotateSampleTask(int startRow, int endRow, int dstRowLength, int rotation,
                                int inputWidth, int inputHeight,
                                float scaleX, int srcWidth, float scaleY, int srcHeight,
                                int[] srcPixels, float[] dstPixels) {
            this.srcPixels = srcPixels;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.rotation = rotation;
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.dstPixels = dstPixels;
            this.dstRowLength = dstRowLength;
            this.startRow = startRow;
            this.endRow = endRow;
        }

        @Override
        public Object call() {
            for (int dstY = startRow; dstY < endRow; dstY++) {
                for (int dstX = 0, outIndex = dstY * dstRowLength; dstX < dstRowLength; dstX++, outIndex++) {
                    // Inverse-map: output view -> upright oriented -> sensor buffer.
                    int vx, vy;
                    // Rotation values other than 90 and 270 use the identity mapping; with 90,
                    // output column 0 reads view row inputWidth - 1.
                    switch (rotation) {
                        case 90 -> {
                            vx = dstY;
                            vy = inputWidth - 1 - dstX;
                        }
                        case 270 -> {
                            vx = inputHeight - 1 - dstY;
                            vy = dstX;
                        }
                        default -> {
                            vx = dstX;
                            vy = dstY;
                        }
                    }
                    // Samples at the pixel centre: with scaleX 2, view column 3 maps to 3.5 * 2 =
                    // source column 7, and truncation picks the source pixel that covers it.
                    var sxOffset = (int) ((vx + 0.5f) * scaleX);
                    var syOffset = (int) ((vy + 0.5f) * scaleY);
                    // Clamping keeps the indices inside the source when rotated coordinates or
                    // rounding run past its edges.
                    sxOffset = RangesKt.coerceIn(sxOffset, 0, srcWidth - 1);
                    syOffset = RangesKt.coerceIn(syOffset, 0, srcHeight - 1);

                    int pixel = srcPixels[syOffset * srcWidth + sxOffset];
                    // Weighted luma from the packed red, green and blue bytes.
                    int r = (pixel >>> 16) & 0xff;
                    int g = (pixel >>> 8)  & 0xff;
                    int b =  pixel         & 0xff;

                    // The weights 77, 150 and 29 sum to 256, so dividing by 255 * 256 maps white
                    // (255, 255, 255) to exactly 1 and black to 0.
                    dstPixels[outIndex] = (29 * b + 150 * g + 77 * r) / (255f * 256f);
                }
            }
            // The result carries no data; the work is done by the writes into dstPixels.
            return Unit.INSTANCE;
        }
}
