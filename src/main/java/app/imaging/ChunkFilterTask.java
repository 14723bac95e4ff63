/*
 * Filters one band of rows of an 8-bit grey image, rows startRow up to but not including endRow,
 * in one of two passes chosen by mode. Mode 0 fills a boolean mask that marks pixels which are
 * non-white or lie near a non-white pixel. Any other mode darkens some mid-tone pixels that sit
 * near bright ones, then writes every band pixel through DocumentEnhancer.gammaTable into a byte
 * array. Neighbour pixels outside the band are read, but only the band's own indexes of output are
 * written, so tasks over disjoint bands can share the same arrays.
 */
package app.imaging;

import java.util.concurrent.Callable;

import app.util.HashUtil;
import kotlin.Unit;

public final class ChunkFilterTask implements Callable, Runnable {
    /**
     * A value of 0 selects the mask pass and needs output to be a boolean[]. Any other value
     * selects the tone pass and needs a byte[]; with the wrong type, the cast in call() throws
     * ClassCastException.
     */
    public final int mode;
    public final int startRow;
    public final int endRow;
    public final int width;
    public final int height;
    /**
     * Row-major with width values per row, read as unsigned 0 to 255, so it must hold at least
     * height * width entries.
     */
    public final byte[] pixels;
    public final Object output;

    public ChunkFilterTask(int startRow, int endRow, int width, int height, byte[] pixels, Object output, int mode) {
        this.mode = mode;
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.output = output;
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
                // Marks pixels that are not fully white or have a non-white pixel within 3 pixels
                for (int row = this.startRow; row < this.endRow; row++) {
                    int width = this.width;
                    int rowOffset = row * width;
                    // The search window is clamped to the image, so border rows search a smaller
                    // window instead of reading out of range; for example, row 1 of a tall image
                    // searches rows 0 to 4.
                    int top = Math.max(0, row - 3);
                    int bottom = Math.min(this.height - 1, row + 3);
                    for (int x = 0; x < width; x++) {
                        int index = rowOffset + x;
                        byte[] pixels = this.pixels;
                        int value = pixels[index] & 0xff;
                        boolean[] mask = (boolean[]) this.output;
                        if (value < 255) {
                            mask[index] = true;
                        } else {
                            // A white pixel is marked only if some pixel in the clamped 7x7 window
                            // around it is below 255. For example, a white pixel at x = 10 is
                            // marked when x = 13, on a row within 3, holds 200, but not when only
                            // x = 14 does.
                            int left = Math.max(0, x - 3);
                            int right = Math.min(width - 1, x + 3);
                            boolean found;
                            if (top <= bottom) {
                                int y = top;
                                found = false;
                                while (true) {
                                    int neighbourOffset = y * width;
                                    if (left <= right) {
                                        int neighbourX = left;
                                        while (true) {
                                            if ((pixels[neighbourOffset + neighbourX] & 0xff) < 255) {
                                                found = true;
                                                break;
                                            }
                                            if (neighbourX == right) {
                                                break;
                                            }
                                            neighbourX++;
                                        }
                                    }
                                    // One dark pixel is enough to mark the pixel, so the scan of
                                    // the window stops at the first one found.
                                    if (found || y == bottom) {
                                        break;
                                    }
                                    y++;
                                }
                            } else {
                                found = false;
                            }
                            mask[index] = found;
                        }
                    }
                }
                // Returns Kotlin's Unit singleton, since the result lives entirely in output.
                return Unit.INSTANCE;
            default:
                {
                    // Darkens mid-tone pixels next to bright areas, then maps every pixel through the tone table
                    int nextRow;
                    for (int row = this.startRow; row < this.endRow; row = nextRow) {
                        int width = this.width;
                        int rowOffset = row * width;
                        // The offsets of the near and far neighbour rows come from HashUtil and
                        // are computed once per row rather than once per pixel.
                        int previousRowOffset = HashUtil.rowStartBefore(row, 1, 0, width);
                        int lastRow = this.height - 1;
                        nextRow = row + 1;
                        int nextRowOffset = Math.min(lastRow, nextRow) * width;
                        int farAboveOffset = HashUtil.rowStartBefore(row, 3, 0, width);
                        int farBelowOffset = HashUtil.rowStartAfter(row, 3, lastRow, width);
                        for (int x = 0; x < width; x++) {
                            int index = rowOffset + x;
                            byte[] pixels = this.pixels;
                            int value = pixels[index] & 0xff;
                            // Only values from 48 to 168 are candidates; darker and lighter pixels
                            // reach the tone table unchanged.
                            if (48 <= value && value < 169) {
                                int farLeft = Math.max(0, x - 3);
                                int lastColumn = width - 1;
                                int farRight = Math.min(lastColumn, x + 3);
                                // A candidate goes on only if one of four far probes reads 232 or
                                // more. The probes are three columns left or right, clamped to the
                                // edge, or the rows HashUtil gives for three above and three
                                // below.
                                if ((pixels[farLeft + rowOffset] & 0xff) >= 232 || (pixels[farRight + rowOffset] & 0xff) >= 232
                                        || (pixels[farAboveOffset + x] & 0xff) >= 232 || (pixels[farBelowOffset + x] & 0xff) >= 232) {
                                    int left = pixels[HashUtil.indexBefore(x, 1, 0, rowOffset)] & 0xff;
                                    int right = pixels[HashUtil.indexAfter(x, 1, lastColumn, rowOffset)] & 0xff;
                                    int above = pixels[previousRowOffset + x] & 0xff;
                                    int below = pixels[nextRowOffset + x] & 0xff;
                                    int minHorizontal = Math.min(left, right);
                                    int minVertical = Math.min(above, below);
                                    // The pixel is darkened when it is within 8 of the darker of
                                    // its left and right neighbours, or within 8 of the darker of
                                    // its upper and lower neighbours. It is also darkened when it
                                    // is 102 or less and both of those minima are at least 40.
                                    if (value <= minHorizontal + 8 || value <= minVertical + 8 || value <= 102 && minHorizontal >= 40 && minVertical >= 40) {
                                        // Scales the value by 92/256 and caps it at 48. For
                                        // example, 120 * 92 = 11040, and >>> 8 gives 43; 168 gives
                                        // 60, which is capped to 48. The cap first takes effect at
                                        // 137.
                                        value = value * 92 >>> 8;
                                        if (value > 48) {
                                            value = 48;
                                        }
                                    }
                                }
                            }
                            // Every band pixel passes through the table, changed or not. Value is
                            // 0 to 255 at this point, so the table needs 256 entries.
                            byte mapped = (byte) DocumentEnhancer.gammaTable[value];
                            ((byte[]) this.output)[index] = mapped;
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
