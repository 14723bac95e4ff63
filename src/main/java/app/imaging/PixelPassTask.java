/*
 * Processes one band of rows of a flat row-major image, in one of three modes chosen at
 * construction. Mode 0 turns ARGB ints into luminance and chroma bytes, darkening saturated dark
 * pixels. Mode 1 blends a transformed copy of targetData into auxData, weighted per pixel by
 * sourceData. Mode 2 reads targetData, writes smoothed values for flat, near-black 3x3
 * neighbourhoods into auxData, and raises a shared AtomicBoolean if it wrote anything. The fields
 * are untyped and are cast per mode, so passing array types that do not match the mode throws
 * ClassCastException in call().
 */
package app.imaging;

import app.util.HashUtil;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;

public final class PixelPassTask implements Callable, Runnable {
    public final int fromRow;
    public final int toRow;
    public final int width;
    /**
     * An int[] of pixels in mode 0, a float[] of weights in mode 1, and an AtomicBoolean change
     * flag in mode 2; all three are Serializable.
     */
    public final Serializable sourceData;
    /**
     * A byte[] luminance output in mode 0, a float[] input in mode 1, and a byte[] input in mode
     * 2.
     */
    public final Object targetData;
    /**
     * A byte[] chroma output in mode 0, a float[] blended in place in mode 1, and a byte[]
     * smoothed output in mode 2.
     */
    public final Object auxData;
    public final int mode;

    /**
     * The Serializable cast happens here, so a sourceData of another type fails at construction
     * rather than in call().
     */
    public PixelPassTask(int fromRow, int toRow, int width, Object sourceData, Object targetData, Object auxData, int mode) {
        this.mode = mode;
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.sourceData = (Serializable) sourceData;
        this.targetData = targetData;
        this.auxData = auxData;
    }

    /** The band as a Runnable, for the pipeline's Runnable task lists; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                // Luminance and chroma of ARGB pixels; saturated dark pixels are pulled towards their minimum channel.
                for (int row = this.fromRow; row < this.toRow; row++) {
                    int rowWidth = this.width;
                    int base = row * rowWidth;
                    for (int column = 0; column < rowWidth; column++) {
                        int index = base + column;
                        int pixel = ((int[]) this.sourceData)[index];
                        int red = (pixel >>> 16) & 0xff;
                        int green = (pixel >>> 8) & 0xff;
                        int blue = pixel & 0xff;
                        // The weights 77, 150 and 29 add up to 256, so the shift divides by 256.
                        // Red 200, green 100, blue 50 gives (1450 + 15000 + 15400) >>> 8 = 124.
                        // Alpha is masked out.
                        int luma = (blue * 29 + (green * 150 + red * 77)) >>> 8;
                        int max = Math.max(red, Math.max(green, blue));
                        int min = Math.min(red, Math.min(green, blue));
                        int chroma = max - min;
                        // The weight is the product of three ramps, each clamped to [0, 1], times
                        // 0.72, so luma moves at most 72% toward the minimum channel. For 200,
                        // 100, 50: luma 124, min 50, chroma 150, so the ramps are 0.607, 1 and 1,
                        // the weight is 0.437, and luma becomes 92.
                        if (chroma >= 42 && luma < 158 && min < 92) {
                            float weight = RangesKt.coerceIn((158 - luma) / 56.0f, 0.0f, 1.0f) * RangesKt.coerceIn((92 - min) / 40.0f, 0.0f, 1.0f)
                                    * RangesKt.coerceIn((chroma - 42) / 58.0f, 0.0f, 1.0f) * 0.72f;
                            // The clamps keep both outputs within 0 to 255, but Java bytes are
                            // signed, so stored values above 127 read back as negative numbers.
                            luma = MathKt.roundToInt(min * weight + (1.0f - weight) * luma);
                        }
                        ((byte[]) this.targetData)[index] = (byte) RangesKt.coerceIn(luma, 0, 255);
                        ((byte[]) this.auxData)[index] = (byte) RangesKt.coerceIn(chroma, 0, 255);
                    }
                }
                return Unit.INSTANCE;
            case 1:
                {
                    // Works on the flat index range fromRow*width to toRow*width; rows have no
                    // other meaning in this mode.
                    int from = this.fromRow;
                    int rowWidth = this.width;
                    int end = this.toRow * rowWidth;
                    for (int index = from * rowWidth; index < end; index++) {
                        float weight = ((float[]) this.sourceData)[index];
                        // Weights of 0.01 or less leave auxData untouched.
                        if (weight > 0.01f) {
                            float blended = RangesKt.coerceIn(HashUtil.getBlend(((float[]) this.targetData)[index], 0.52f, 1.32f, 0.5f), 0.0f, 1.0f) * weight;
                            float[] target = (float[]) this.auxData;
                            // A linear blend: with weight 0.5, old value 0.8 and clamped transform
                            // 0.4, the result is 0.5*0.8 + 0.2 = 0.6.
                            target[index] = (1.0f - weight) * target[index] + blended;
                        }
                    }
                    return Unit.INSTANCE;
                }
            default:
                // Smooths flat, nearly black 3x3 neighbourhoods and reports whether any pixel was written.
                try {
                    int from = this.fromRow;
                    int to = this.toRow;
                    // Handles rows fromRow+1 through toRow, and each one reads the row above and
                    // the row below, so row toRow+1 must exist in the arrays.
                    int row = from + 1;
                    int end = to + 1;
                    boolean changed = false;
                    while (row < end) {
                        int rowWidth = this.width;
                        int above = (row - 1) * rowWidth;
                        int current = row * rowWidth;
                        // Incrementing before computing below both points below at the next row
                        // and advances the loop.
                        row++;
                        int below = row * rowWidth;
                        // Columns 0 and width-1 are skipped, so every read of a left or right
                        // neighbour stays within the row.
                        int lastColumn = rowWidth - 1;
                        for (int column = 1; column < lastColumn; column++) {
                            byte[] input = (byte[]) this.targetData;
                            int index = current + column;
                            byte center = input[index];
                            // A negative byte is an unsigned value above 127, so only centres and
                            // neighbours from 0 to 127 qualify, and a cross of five zeros is
                            // skipped.
                            if (center >= 0) {
                                int aboveIndex = above + column;
                                byte top = input[aboveIndex];
                                int belowIndex = below + column;
                                byte bottom = input[belowIndex];
                                byte left = input[index - 1];
                                byte right = input[index + 1];
                                if (top >= 0 && bottom >= 0 && left >= 0 && right >= 0 && (center | top | bottom | left | right) != 0) {
                                    byte topLeft = input[aboveIndex - 1];
                                    aboveIndex++;
                                    byte topRight = input[aboveIndex];
                                    byte bottomLeft = input[belowIndex - 1];
                                    belowIndex++;
                                    byte bottomRight = input[belowIndex];
                                    if (topLeft >= 0 && topRight >= 0 && bottomLeft >= 0 && bottomRight >= 0) {
                                        byte low;
                                        byte high;
                                        // low and high become the minimum and maximum of all nine
                                        // samples. A single else-if is enough for each neighbour
                                        // because a value below low cannot also be above high.
                                        if (topLeft < center) {
                                            low = topLeft;
                                            high = center;
                                        } else if (topLeft > center) {
                                            low = center;
                                            high = topLeft;
                                        } else {
                                            high = center;
                                            low = high;
                                        }
                                        if (top < low) {
                                            low = top;
                                        } else if (top > high) {
                                            high = top;
                                        }
                                        if (topRight < low) {
                                            low = topRight;
                                        } else if (topRight > high) {
                                            high = topRight;
                                        }
                                        if (left < low) {
                                            low = left;
                                        } else if (left > high) {
                                            high = left;
                                        }
                                        if (right < low) {
                                            low = right;
                                        } else if (right > high) {
                                            high = right;
                                        }
                                        if (bottomLeft < low) {
                                            low = bottomLeft;
                                        } else if (bottomLeft > high) {
                                            high = bottomLeft;
                                        }
                                        if (bottom < low) {
                                            low = bottom;
                                        } else if (bottom > high) {
                                            high = bottom;
                                        }
                                        if (bottomRight < low) {
                                            low = bottomRight;
                                        } else if (bottomRight > high) {
                                            high = bottomRight;
                                        }
                                        // A write happens only when the nine values span at most
                                        // 2, the minimum is under 16, and not all are zero, which
                                        // limits values to 0 to 17.
                                        if (high - low <= 2 && low < 16 && high > 0) {
                                            int sum = topLeft + top + topRight + left + center + right + bottomLeft + bottom + bottomRight;
                                            // Skips a patch whose maximum is 1 and whose sum is
                                            // below 2, such as a lone 1 among zeros, and a patch
                                            // whose minimum is 15 and whose sum exceeds 142.
                                            if ((high != 1 || sum >= 2) && (low != 15 || sum <= 142)) {
                                                // A 1-2-1 by 1-2-1 kernel whose weights add up to
                                                // 16, with no division, so nine 1s give 16 and nine
                                                // 3s give 48; the result is clamped to 1 to 255.
                                                // Writing to auxData keeps later reads of targetData
                                                // unaffected.
                                                int value = RangesKt.coerceIn(topLeft + topRight + bottomLeft + bottomRight + (top + left + right + bottom << 1) + (center << 2),
                                                        1, 255);
                                                ((byte[]) this.auxData)[index] = (byte) value;
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The flag is only ever set to true, so tasks sharing one AtomicBoolean report
                    // whether any of them changed a pixel.
                    if (changed) {
                        ((AtomicBoolean) this.sourceData).set(true);
                    }
                } finally {
                    // Clears the running thread's interrupt status on every exit, including
                    // exceptions, and discards whether it was set.
                    Thread.interrupted();
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * Typed constructor for mode 2, the neighbourhood smoothing pass.
     */
    public PixelPassTask(int fromRow, int toRow, int width, byte[] targetData, byte[] auxData, AtomicBoolean sourceData) {
        this.mode = 2;
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.width = width;
        this.targetData = targetData;
        this.auxData = auxData;
        this.sourceData = sourceData;
    }
}
