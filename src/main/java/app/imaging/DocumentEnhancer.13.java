package app.imaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import app.util.HashUtil;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

/**
 * Turns an ARGB page image into one gray byte per pixel. When a matching mask is given, it also
 * darkens gray strokes and whitens bright gaps near mask edges.
 */
public final class DocumentEnhancer {
    public static final Object cacheLock2 = new Object();

    public static final Object cacheLock3 = new Object();

    public static volatile boolean cacheEnabled = true;

    /**
     * Indexed only by gray values 0 to 249; 250 and above bypass it and become 255, so it must
     * hold at least 250 entries. Each entry is narrowed to a byte, so only its low 8 bits reach
     * the output.
     */
    public static final int[] gammaTable;

    /**
     * Returns width * height bytes in row-major order, with 0xFF for white. argb must hold at
     * least width * height pixels in the same layout, and its alpha byte is never read. A mask is
     * used only when its length is exactly width * height. Otherwise, including null, the result
     * is the plain tone-mapped gray with no edge work. Mask bytes are read unsigned, and 255
     * counts as fully opaque.
     */
    public final byte[] processArgb(int[] argb, int width, int height, byte[] mask) {
        Intrinsics.checkNotNullParameter(argb, "argb");
        // A zero or negative dimension returns an empty array, not null, before argb is indexed.
        if (width <= 0 || height <= 0) {
            return new byte[0];
        }
        int size = width * height;
        boolean hasMask = mask != null && mask.length == size;
        byte[] luma = new byte[size];
        byte[] chroma = new byte[size];
        // Tall images are split into four row bands that run in parallel.
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            // band is height / 4 rounded up. A height of 1000 gives four bands of 250 rows, and a
            // height of 257 gives 65, 65, 65 and 62 rows. The start < end check drops any band
            // that would be empty.
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new PixelPassTask(start, end, width, argb, luma, chroma, 0));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                // Cancellation and OutOfMemoryError propagate to the caller. Any other failure
                // falls through to the serial retry below.
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                // The parallel run failed: redo the whole pass on this thread.
                for (int y = 0; y < height; y++) {
                    // The retry writes every index of luma and chroma, so whatever a failed band
                    // already stored is overwritten, not merged.
                    int rowBase = y * width;
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        int pixel = argb[idx];
                        int red = pixel >>> 16 & 0xff;
                        int green = pixel >>> 8 & 0xff;
                        int blue = pixel & 0xff;
                        // Shift binds looser than +, so the whole weighted sum is divided by 256.
                        // The weights 77 + 150 + 29 sum to 256, so white stays 255 and gray never
                        // exceeds 255. Pure red gives 77 * 255 = 19635, and 19635 >>> 8 = 76.
                        int gray = blue * 29 + (green * 150 + red * 77) >>> 8;
                        int max = Math.max(red, Math.max(green, blue));
                        int min = Math.min(red, Math.min(green, blue));
                        int spread = max - min;
                        // Pull dark, saturated pixels toward their darkest channel.
                        if (spread >= 42 && gray < 158 && min < 92) {
                            // Each ramp is 0 at its threshold and 1 past it, and the product is
                            // capped at 0.72, so at least 28% of the original gray survives. For
                            // example, (200, 40, 40) has gray 88, min 40 and spread 160; all three
                            // ramps are 1, so gray becomes round(0.72 * 40 + 0.28 * 88) = 53.
                            float weight = RangesKt.coerceIn((158 - gray) / 56.0F, 0.0F, 1.0F)
                                    * RangesKt.coerceIn((92 - min) / 40.0F, 0.0F, 1.0F)
                                    * RangesKt.coerceIn((spread - 42) / 58.0F, 0.0F, 1.0F) * 0.72F;
                            gray = MathKt.roundToInt(min * weight + (1.0F - weight) * gray);
                        }
                        luma[idx] = (byte) RangesKt.coerceIn(gray, 0, 255);
                        // spread, the max minus the min channel, is kept as a saturation measure.
                        // Later passes use it to leave colored pixels alone.
                        chroma[idx] = (byte) RangesKt.coerceIn(spread, 0, 255);
                    }
                }
            }
        } else {
            // Serial path, taken for images under 256 rows or when the caller is already a
            // RenderThread. It computes the same as the fallback above, so a change to one must be
            // made to both.
            for (int y = 0; y < height; y++) {
                int rowBase = y * width;
                for (int x = 0; x < width; x++) {
                    int idx = rowBase + x;
                    int pixel = argb[idx];
                    int red = pixel >>> 16 & 0xff;
                    int green = pixel >>> 8 & 0xff;
                    int blue = pixel & 0xff;
                    int gray = blue * 29 + (green * 150 + red * 77) >>> 8;
                    int max = Math.max(red, Math.max(green, blue));
                    int min = Math.min(red, Math.min(green, blue));
                    int spread = max - min;
                    // Pull dark, saturated pixels toward their darkest channel.
                    if (spread >= 42 && gray < 158 && min < 92) {
                        float weight = RangesKt.coerceIn((158 - gray) / 56.0F, 0.0F, 1.0F)
                                * RangesKt.coerceIn((92 - min) / 40.0F, 0.0F, 1.0F)
                                * RangesKt.coerceIn((spread - 42) / 58.0F, 0.0F, 1.0F) * 0.72F;
                        gray = MathKt.roundToInt(min * weight + (1.0F - weight) * gray);
                    }
                    luma[idx] = (byte) RangesKt.coerceIn(gray, 0, 255);
                    chroma[idx] = (byte) RangesKt.coerceIn(spread, 0, 255);
                }
            }
        }
        int[] table = gammaTable;
        // Without a usable mask, the result is just the tone curve applied to luma.
        if (!hasMask) {
            byte[] result = new byte[size];
            if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
                int band = (height + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int part = 0; part < 4; part++) {
                    int start = part * band;
                    int end = Math.min(height, start + band);
                    if (start < end) {
                        tasks.add(new PixelRowTask(start, end, width, luma, result, 1));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException e) {
                    throw e;
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Throwable e) {
                    for (int idx = 0; idx < size; idx++) {
                        int value = luma[idx] & 0xff;
                        // Byte -1 is 0xFF. Gray of 250 and above snaps to full white regardless of
                        // the table.
                        result[idx] = value >= 250 ? (byte) -1 : (byte) table[value];
                    }
                }
            } else {
                // Same mapping as the fallback loop above.
                for (int idx = 0; idx < size; idx++) {
                    int value = luma[idx] & 0xff;
                    result[idx] = value >= 250 ? (byte) -1 : (byte) table[value];
                }
            }
            return result;
        }
        Intrinsics.checkNotNull(mask);
        // Marks pixels that lie within 3 pixels of a not fully opaque mask pixel.
        boolean[] nearEdge = new boolean[size];
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new ChunkFilterTask(start, end, width, height, mask, nearEdge, 0));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                for (int y = 0; y < height; y++) {
                    int rowBase = y * width;
                    // The window is 7 by 7 and clipped at the image border, so pixels near the
                    // border check fewer neighbours.
                    int top = Math.max(0, y - 3);
                    int bottom = Math.min(height - 1, y + 3);
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        // A pixel whose own mask value is below 255 is marked without scanning its
                        // window.
                        if ((mask[idx] & 0xff) < 255) {
                            nearEdge[idx] = true;
                        } else {
                            int left = Math.max(0, x - 3);
                            int right = Math.min(width - 1, x + 3);
                            boolean found;
                            if (top <= bottom) {
                                int row = top;
                                found = false;
                                while (true) {
                                    int scanBase = row * width;
                                    if (left <= right) {
                                        int col = left;
                                        while (true) {
                                            if ((mask[scanBase + col] & 0xff) < 255) {
                                                found = true;
                                                break;
                                            }
                                            if (col == right) {
                                                break;
                                            }
                                            col++;
                                        }
                                    }
                                    if (found || row == bottom) {
                                        break;
                                    }
                                    row++;
                                }
                            } else {
                                found = false;
                            }
                            nearEdge[idx] = found;
                        }
                    }
                }
            }
        } else {
            // Same window test as the fallback above; a change to one must be made to both.
            for (int y = 0; y < height; y++) {
                int rowBase = y * width;
                int top = Math.max(0, y - 3);
                int bottom = Math.min(height - 1, y + 3);
                for (int x = 0; x < width; x++) {
                    int idx = rowBase + x;
                    if ((mask[idx] & 0xff) < 255) {
                        nearEdge[idx] = true;
                    } else {
                        int left = Math.max(0, x - 3);
                        int right = Math.min(width - 1, x + 3);
                        boolean found;
                        if (top <= bottom) {
                            int row = top;
                            found = false;
                            while (true) {
                                int scanBase = row * width;
                                if (left <= right) {
                                    int col = left;
                                    while (true) {
                                        if ((mask[scanBase + col] & 0xff) < 255) {
                                            found = true;
                                            break;
                                        }
                                        if (col == right) {
                                            break;
                                        }
                                        col++;
                                    }
                                }
                                if (found || row == bottom) {
                                    break;
                                }
                                row++;
                            }
                        } else {
                            found = false;
                        }
                        nearEdge[idx] = found;
                    }
                }
            }
        }
        float minSide = Math.min(width, height);
        // The search radius grows with the shorter side and is clamped to 3..6. A 1000 px side
        // gives about 2.6, raised to 3; a 3000 px side gives about 7.9, capped at 6. Because it is
        // at least 3, the directional search loops always run.
        int radius = Math.max(3, Math.min(6, MathKt.roundToInt(minSide / 380.0F)));
        // Reads in this pass come only from luma and writes go only to smoothed, so no pixel sees
        // an already darkened neighbour and the outcome does not depend on scan or band order.
        // Pixels outside nearEdge keep their luma value through this copy.
        byte[] smoothed = Arrays.copyOf(luma, size);
        Intrinsics.checkNotNullExpressionValue(smoothed, "copyOf(...)");
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new EdgeSmoothTask(start, end, width, height, nearEdge, luma, chroma, radius, smoothed));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                for (int y = 0; y < height; y++) {
                    int rowBase = y * width;
                    int up1 = HashUtil.rowBaseBefore(y, 1, 0, width);
                    int lastRow = height - 1;
                    // Neighbour rows are clamped to the image, so on the last row south is the
                    // pixel itself. The same holds for west and east at the first and last
                    // columns, where the pixel is compared with itself.
                    int down1 = Math.min(lastRow, y + 1) * width;
                    int up2 = HashUtil.rowBaseBefore(y, 2, 0, width);
                    int down2 = HashUtil.rowBaseAfter(y, 2, lastRow, width);
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        if (nearEdge[idx]) {
                            int value = luma[idx] & 0xff;
                            int spread = chroma[idx] & 0xff;
                            // Only mid-tone, nearly gray pixels are candidates. Dark ink,
                            // near-white paper and colored pixels keep their luma value.
                            if (48 <= value && value < 215 && spread <= 24) {
                                int left1 = Math.max(0, x - 1);
                                int lastCol = width - 1;
                                int right1 = Math.min(lastCol, x + 1);
                                int left2 = Math.max(0, x - 2);
                                int right2 = Math.min(lastCol, x + 2);
                                int west = luma[rowBase + left1] & 0xff;
                                int east = luma[rowBase + right1] & 0xff;
                                int north = luma[up1 + x] & 0xff;
                                int south = luma[down1 + x] & 0xff;
                                int northWest = luma[up1 + left1] & 0xff;
                                int northEast = luma[up1 + right1] & 0xff;
                                int southWest = luma[left1 + down1] & 0xff;
                                int southEast = luma[right1 + down1] & 0xff;
                                int minDiagonal = Math.min(Math.min(northWest, northEast), Math.min(southWest, southEast));
                                int minAround = Math.min(Math.min(Math.min(west, east), Math.min(north, south)), minDiagonal);
                                int minWest = Math.min(west, luma[left2 + rowBase] & 0xff);
                                int minEast = Math.min(east, luma[right2 + rowBase] & 0xff);
                                int minNorth = Math.min(north, luma[up2 + x] & 0xff);
                                int minSouth = Math.min(south, luma[down2 + x] & 0xff);
                                int maxNorth = north;
                                int maxSouth = south;
                                int maxWest = west;
                                int maxEast = east;
                                int maxNorthWest = northWest;
                                int maxNorthEast = northEast;
                                int maxSouthWest = southWest;
                                int maxSouthEast = southEast;
                                // Brightest value seen in each direction up to the search radius.
                                if (2 <= radius) {
                                    // Distance 1 is already seeded from the direct neighbours, so
                                    // the scan starts at 2 and includes radius itself.
                                    int dist = 2;
                                    while (true) {
                                        int upD = HashUtil.rowBaseBefore(y, dist, 0, width);
                                        int downD = HashUtil.rowBaseAfter(y, dist, lastRow, width);
                                        int leftD = Math.max(0, x - dist);
                                        int rightD = Math.min(lastCol, x + dist);
                                        int northValue = luma[upD + x] & 0xff;
                                        if (northValue > maxNorth) {
                                            maxNorth = northValue;
                                        }
                                        int southValue = luma[downD + x] & 0xff;
                                        if (southValue > maxSouth) {
                                            maxSouth = southValue;
                                        }
                                        int westValue = luma[rowBase + leftD] & 0xff;
                                        if (westValue > maxWest) {
                                            maxWest = westValue;
                                        }
                                        int eastValue = luma[rowBase + rightD] & 0xff;
                                        if (eastValue > maxEast) {
                                            maxEast = eastValue;
                                        }
                                        int northWestValue = luma[upD + leftD] & 0xff;
                                        if (northWestValue > maxNorthWest) {
                                            maxNorthWest = northWestValue;
                                        }
                                        int southEastValue = luma[downD + rightD] & 0xff;
                                        if (southEastValue > maxSouthEast) {
                                            maxSouthEast = southEastValue;
                                        }
                                        int northEastValue = luma[upD + rightD] & 0xff;
                                        if (northEastValue > maxNorthEast) {
                                            maxNorthEast = northEastValue;
                                        }
                                        int southWestValue = luma[downD + leftD] & 0xff;
                                        if (southWestValue > maxSouthWest) {
                                            maxSouthWest = southWestValue;
                                        }
                                        if (dist == radius) {
                                            break;
                                        }
                                        dist++;
                                    }
                                }
                                // Lighter pixels need brighter surroundings. Above 168 the
                                // surround must reach 204 and lie 18 above the pixel; otherwise it
                                // must reach 196 and lie 16 above.
                                int gap = value <= 168 ? 16 : 18;
                                int floor = value <= 168 ? 196 : 204;
                                int vertical = Math.min(maxNorth, maxSouth);
                                int horizontal = Math.min(maxWest, maxEast);
                                int diagonalDown = Math.min(maxNorthWest, maxSouthEast);
                                int diagonalUp = Math.min(maxNorthEast, maxSouthWest);
                                boolean darkCenter = (x > 0 || x < lastCol) && minAround <= value + 16;
                                // The pixel must be at most 8 brighter than its direct north and
                                // south neighbours and at most 12 brighter than the darker of the
                                // one-step and two-step pixels. The dimmer of the brightest pixels
                                // found north and south within radius must also meet floor and
                                // gap.
                                boolean verticalStroke = value <= Math.min(north, south) + 8
                                        && value <= Math.min(minNorth, minSouth) + 12 && vertical >= floor
                                        && vertical - value >= gap && darkCenter;
                                boolean horizontalStroke = value <= Math.min(west, east) + 8
                                        && value <= Math.min(minWest, minEast) + 12 && horizontal >= floor
                                        && horizontal - value >= gap && darkCenter;
                                // The diagonal case uses fixed limits and never fires above 194.
                                // Either diagonal pair must be at least 120 and within 6 of the
                                // pixel, with the brightest along that diagonal at least 218 and
                                // 28 above it. The third alternative needs the pixel within 6 of
                                // the darkest of all eight neighbours, with both axis surrounds
                                // bright.
                                boolean diagonalStroke = value <= 194
                                        && (value <= Math.min(northWest, southEast) + 6
                                        && Math.min(northWest, southEast) >= 120 && diagonalDown >= 218
                                        && diagonalDown - value >= 28
                                        || value <= Math.min(northEast, southWest) + 6
                                        && Math.min(northEast, southWest) >= 120 && diagonalUp >= 218
                                        && diagonalUp - value >= 28
                                        || value <= minAround + 6 && minAround >= 120
                                        && Math.max(vertical, horizontal) >= 222 && Math.min(vertical, horizontal) >= 214
                                        && Math.min(vertical, horizontal) - value >= 28);
                                if (verticalStroke || horizontalStroke || diagonalStroke) {
                                    // Matched pixels are pushed near black. Up to 168 the new
                                    // value is value * 36 / 256 clamped to 12..24, so 100 becomes
                                    // 14 and 48 would give 6 and is lifted to 12. Above 168 it is
                                    // 18 plus (value - 169) * 8 / 46, so 169 gives 18 and 214
                                    // gives 25.
                                    value = value <= 168 ? RangesKt.coerceIn(value * 36 >>> 8, 12, 24)
                                            : RangesKt.coerceIn((value - 169) * 8 / 46 + 18, 18, 26);
                                }
                            }
                            // Every near-edge pixel is written, changed or not, so smoothed stays
                            // equal to luma wherever no stroke was found.
                            smoothed[idx] = (byte) value;
                        }
                    }
                }
            }
        } else {
            // Same stroke test as the fallback above; a change to one must be made to both.
            for (int y = 0; y < height; y++) {
                int rowBase = y * width;
                int up1 = HashUtil.rowBaseBefore(y, 1, 0, width);
                int lastRow = height - 1;
                int down1 = Math.min(lastRow, y + 1) * width;
                int up2 = HashUtil.rowBaseBefore(y, 2, 0, width);
                int down2 = HashUtil.rowBaseAfter(y, 2, lastRow, width);
                for (int x = 0; x < width; x++) {
                    int idx = rowBase + x;
                    if (nearEdge[idx]) {
                        int value = luma[idx] & 0xff;
                        int spread = chroma[idx] & 0xff;
                        if (48 <= value && value < 215 && spread <= 24) {
                            int left1 = Math.max(0, x - 1);
                            int lastCol = width - 1;
                            int right1 = Math.min(lastCol, x + 1);
                            int left2 = Math.max(0, x - 2);
                            int right2 = Math.min(lastCol, x + 2);
                            int west = luma[rowBase + left1] & 0xff;
                            int east = luma[rowBase + right1] & 0xff;
                            int north = luma[up1 + x] & 0xff;
                            int south = luma[down1 + x] & 0xff;
                            int northWest = luma[up1 + left1] & 0xff;
                            int northEast = luma[up1 + right1] & 0xff;
                            int southWest = luma[left1 + down1] & 0xff;
                            int southEast = luma[right1 + down1] & 0xff;
                            int minDiagonal = Math.min(Math.min(northWest, northEast), Math.min(southWest, southEast));
                            int minAround = Math.min(Math.min(Math.min(west, east), Math.min(north, south)), minDiagonal);
                            int minWest = Math.min(west, luma[left2 + rowBase] & 0xff);
                            int minEast = Math.min(east, luma[right2 + rowBase] & 0xff);
                            int minNorth = Math.min(north, luma[up2 + x] & 0xff);
                            int minSouth = Math.min(south, luma[down2 + x] & 0xff);
                            int maxNorth = north;
                            int maxSouth = south;
                            int maxWest = west;
                            int maxEast = east;
                            int maxNorthWest = northWest;
                            int maxNorthEast = northEast;
                            int maxSouthWest = southWest;
                            int maxSouthEast = southEast;
                            // Brightest value seen in each direction up to the search radius.
                            if (2 <= radius) {
                                int dist = 2;
                                while (true) {
                                    int upD = HashUtil.rowBaseBefore(y, dist, 0, width);
                                    int downD = HashUtil.rowBaseAfter(y, dist, lastRow, width);
                                    int leftD = Math.max(0, x - dist);
                                    int rightD = Math.min(lastCol, x + dist);
                                    int northValue = luma[upD + x] & 0xff;
                                    if (northValue > maxNorth) {
                                        maxNorth = northValue;
                                    }
                                    int southValue = luma[downD + x] & 0xff;
                                    if (southValue > maxSouth) {
                                        maxSouth = southValue;
                                    }
                                    int westValue = luma[rowBase + leftD] & 0xff;
                                    if (westValue > maxWest) {
                                        maxWest = westValue;
                                    }
                                    int eastValue = luma[rowBase + rightD] & 0xff;
                                    if (eastValue > maxEast) {
                                        maxEast = eastValue;
                                    }
                                    int northWestValue = luma[upD + leftD] & 0xff;
                                    if (northWestValue > maxNorthWest) {
                                        maxNorthWest = northWestValue;
                                    }
                                    int southEastValue = luma[downD + rightD] & 0xff;
                                    if (southEastValue > maxSouthEast) {
                                        maxSouthEast = southEastValue;
                                    }
                                    int northEastValue = luma[upD + rightD] & 0xff;
                                    if (northEastValue > maxNorthEast) {
                                        maxNorthEast = northEastValue;
                                    }
                                    int southWestValue = luma[downD + leftD] & 0xff;
                                    if (southWestValue > maxSouthWest) {
                                        maxSouthWest = southWestValue;
                                    }
                                    if (dist == radius) {
                                        break;
                                    }
                                    dist++;
                                }
                            }
                            int gap = value <= 168 ? 16 : 18;
                            int floor = value <= 168 ? 196 : 204;
                            int vertical = Math.min(maxNorth, maxSouth);
                            int horizontal = Math.min(maxWest, maxEast);
                            int diagonalDown = Math.min(maxNorthWest, maxSouthEast);
                            int diagonalUp = Math.min(maxNorthEast, maxSouthWest);
                            boolean darkCenter = (x > 0 || x < lastCol) && minAround <= value + 16;
                            boolean verticalStroke = value <= Math.min(north, south) + 8
                                    && value <= Math.min(minNorth, minSouth) + 12 && vertical >= floor
                                    && vertical - value >= gap && darkCenter;
                            boolean horizontalStroke = value <= Math.min(west, east) + 8
                                    && value <= Math.min(minWest, minEast) + 12 && horizontal >= floor
                                    && horizontal - value >= gap && darkCenter;
                            boolean diagonalStroke = value <= 194
                                    && (value <= Math.min(northWest, southEast) + 6
                                    && Math.min(northWest, southEast) >= 120 && diagonalDown >= 218
                                    && diagonalDown - value >= 28
                                    || value <= Math.min(northEast, southWest) + 6
                                    && Math.min(northEast, southWest) >= 120 && diagonalUp >= 218
                                    && diagonalUp - value >= 28
                                    || value <= minAround + 6 && minAround >= 120
                                    && Math.max(vertical, horizontal) >= 222 && Math.min(vertical, horizontal) >= 214
                                    && Math.min(vertical, horizontal) - value >= 28);
                            if (verticalStroke || horizontalStroke || diagonalStroke) {
                                value = value <= 168 ? RangesKt.coerceIn(value * 36 >>> 8, 12, 24)
                                        : RangesKt.coerceIn((value - 169) * 8 / 46 + 18, 18, 26);
                            }
                        }
                        smoothed[idx] = (byte) value;
                    }
                }
            }
        }
        // Cleanup probe distances also scale with the shorter side. A 1000 px side gives 1000 /
        // 220, about 4.5, which the clamp holds at 4 or more, and 1000 / 85, about 11.8, raised to
        // 12. minReach never exceeds farReach, because the ranges 4..9 and 12..28 do not overlap.
        int minReach = Math.max(4, Math.min(9, MathKt.roundToInt(minSide / 220.0F)));
        int farReach = Math.max(12, Math.min(28, MathKt.roundToInt(minSide / 85.0F)));
        byte[] result = new byte[size];
        if (height >= 256 && !(Thread.currentThread() instanceof RenderThread)) {
            int band = (height + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int part = 0; part < 4; part++) {
                int start = part * band;
                int end = Math.min(height, start + band);
                if (start < end) {
                    tasks.add(new MaskCleanupTask(start, end, width, height, smoothed, nearEdge, chroma, minReach, radius,
                            farReach, result));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                for (int y = 0; y < height; y++) {
                    int rowBase = y * width;
                    int up1 = HashUtil.rowBaseBefore(y, 1, 0, width);
                    int lastRow = height - 1;
                    int down1 = Math.min(lastRow, y + 1) * width;
                    int up2 = HashUtil.rowBaseBefore(y, 2, 0, width);
                    int down2 = HashUtil.rowBaseAfter(y, 2, lastRow, width);
                    for (int x = 0; x < width; x++) {
                        int idx = rowBase + x;
                        // Pixels outside nearEdge skip every test and only pass through the tone
                        // curve. Since smoothed equals luma there, their output matches the
                        // no-mask path.
                        int value = smoothed[idx] & 0xff;
                        if (nearEdge[idx]) {
                            int spread = chroma[idx] & 0xff;
                            // Only bright, nearly gray pixels near the mask edge can change here,
                            // and they can only become white.
                            if (spread <= 20 && value >= 182) {
                                // This is the negation of the fast case: spread of at most 18 with
                                // value of at least 234 goes straight to white in the else branch.
                                // Everything else needs the neighbourhood tests.
                                if (spread > 18 || value < 234) {
                                    int left1 = Math.max(0, x - 1);
                                    int lastCol = width - 1;
                                    int right1 = Math.min(lastCol, x + 1);
                                    int left2 = Math.max(0, x - 2);
                                    int right2 = Math.min(lastCol, x + 2);
                                    // All reads come from smoothed and the write goes to result,
                                    // so whitening one pixel never changes what its neighbours see
                                    // in this pass.
                                    int west = smoothed[left1 + rowBase] & 0xff;
                                    int east = smoothed[right1 + rowBase] & 0xff;
                                    int north = smoothed[up1 + x] & 0xff;
                                    int south = smoothed[down1 + x] & 0xff;
                                    int west2 = smoothed[left2 + rowBase] & 0xff;
                                    int east2 = smoothed[right2 + rowBase] & 0xff;
                                    int north2 = smoothed[up2 + x] & 0xff;
                                    int south2 = smoothed[down2 + x] & 0xff;
                                    int minNorth = Math.min(north, north2);
                                    int minSouth = Math.min(south, south2);
                                    int minWest = Math.min(west, west2);
                                    int minEast = Math.min(east, east2);
                                    int minAround = Math.min(Math.min(minNorth, minSouth), Math.min(minWest, minEast));
                                    // Distances 1 and 2 are already folded into minNorth to
                                    // minEast, so the walk starts at 3 and keeps the darkest value
                                    // in each direction out to minReach. minAround was taken
                                    // before this walk, so it reflects only pixels within two
                                    // steps.
                                    if (3 <= minReach) {
                                        int dist = 3;
                                        while (true) {
                                            int upValue = smoothed[Math.max(0, y - dist) * width + x] & 0xff;
                                            if (upValue < minNorth) {
                                                minNorth = upValue;
                                            }
                                            int downValue = smoothed[Math.min(lastRow, y + dist) * width + x] & 0xff;
                                            if (downValue < minSouth) {
                                                minSouth = downValue;
                                            }
                                            int leftValue = smoothed[HashUtil.columnBefore(x, dist, 0, rowBase)] & 0xff;
                                            if (leftValue < minWest) {
                                                minWest = leftValue;
                                            }
                                            int rightValue = smoothed[HashUtil.columnAfter(x, dist, lastCol, rowBase)] & 0xff;
                                            if (rightValue < minEast) {
                                                minEast = rightValue;
                                            }
                                            if (dist == minReach) {
                                                break;
                                            }
                                            dist++;
                                        }
                                    }
                                    int maxAround = Math.max(Math.max(west, east), Math.max(north, south));
                                    // The final test reads maxAround only together with minAround
                                    // <= 85. Without this scan, maxAround holds just the four
                                    // direct neighbours.
                                    if (minAround <= 85 || value >= 230) {
                                        int dist = 2;
                                        if (2 <= radius) {
                                            while (true) {
                                                int upValue = smoothed[Math.max(0, y - dist) * width + x] & 0xff;
                                                if (upValue > maxAround) {
                                                    maxAround = upValue;
                                                }
                                                int downValue = smoothed[Math.min(lastRow, y + dist) * width + x] & 0xff;
                                                if (downValue > maxAround) {
                                                    maxAround = downValue;
                                                }
                                                int leftValue = smoothed[HashUtil.columnBefore(x, dist, 0, rowBase)] & 0xff;
                                                if (leftValue > maxAround) {
                                                    maxAround = leftValue;
                                                }
                                                int rightValue = smoothed[HashUtil.columnAfter(x, dist, lastCol, rowBase)] & 0xff;
                                                if (rightValue > maxAround) {
                                                    maxAround = rightValue;
                                                }
                                                if (dist == radius) {
                                                    break;
                                                }
                                                dist++;
                                            }
                                        }
                                    }
                                    // A dark gap counts as bridged when bright paper lies beyond it on at least two sides.
                                    boolean bridged;
                                    // This triggers only when both opposite directions hit a value
                                    // of 85 or darker within minReach, and the pixel is at least
                                    // 40 brighter than the darker of the two.
                                    if (minNorth <= 85 && minSouth <= 85 && value >= Math.min(minNorth, minSouth) + 40
                                            || minWest <= 85 && minEast <= 85 && value >= Math.min(minWest, minEast) + 40) {
                                        // + binds tighter than >>>, so this is the mean of the two
                                        // reaches: minReach 5 and farReach 12 give 8.
                                        int midReach = minReach + farReach >>> 1;
                                        int brightSides;
                                        // Each of the four directions counts once if either probe,
                                        // at midReach or at farReach, reaches 238. Up and down
                                        // probes are clamped to the first and last row, so near
                                        // those rows they may read the same pixel twice.
                                        if (Math.max(smoothed[Math.max(0, y - midReach) * width + x] & 0xff,
                                                smoothed[Math.max(0, y - farReach) * width + x] & 0xff) >= 238) {
                                            brightSides = 1;
                                        } else {
                                            brightSides = 0;
                                        }
                                        boolean brightBelow = Math.max(smoothed[Math.min(lastRow, y + midReach) * width + x] & 0xff,
                                                smoothed[Math.min(lastRow, y + farReach) * width + x] & 0xff) >= 238;
                                        boolean brightLeft = Math.max(smoothed[HashUtil.columnBefore(x, midReach, 0, rowBase)] & 0xff,
                                                smoothed[HashUtil.columnBefore(x, farReach, 0, rowBase)] & 0xff) >= 238;
                                        boolean brightRight = Math.max(smoothed[HashUtil.columnAfter(x, midReach, lastCol, rowBase)] & 0xff,
                                                smoothed[HashUtil.columnAfter(x, farReach, lastCol, rowBase)] & 0xff) >= 238;
                                        if (brightBelow) {
                                            brightSides++;
                                        }
                                        if (brightLeft) {
                                            brightSides++;
                                        }
                                        if (brightRight) {
                                            brightSides++;
                                        }
                                        bridged = brightSides >= 2;
                                    } else {
                                        bridged = false;
                                    }
                                    // A bright pixel is whitened when it is bridged, or when ink
                                    // of 85 or darker lies within two steps and paper of 238 or
                                    // more lies within radius.
                                    if (bridged || minAround <= 85 && maxAround >= 238) {
                                        value = 255;
                                    }
                                } else {
                                    value = 255;
                                }
                            }
                        }
                        // Same tone mapping as the no-mask path; whitened pixels become 0xFF
                        // directly.
                        result[idx] = value >= 250 ? (byte) -1 : (byte) table[value];
                    }
                }
            }
        } else {
            // Same cleanup as the fallback above, with the fast white case tested first; a change
            // to one must be made to both.
            for (int y = 0; y < height; y++) {
                int rowBase = y * width;
                int up1 = HashUtil.rowBaseBefore(y, 1, 0, width);
                int lastRow = height - 1;
                int down1 = Math.min(lastRow, y + 1) * width;
                int up2 = HashUtil.rowBaseBefore(y, 2, 0, width);
                int down2 = HashUtil.rowBaseAfter(y, 2, lastRow, width);
                for (int x = 0; x < width; x++) {
                    int idx = rowBase + x;
                    int value = smoothed[idx] & 0xff;
                    if (nearEdge[idx]) {
                        int spread = chroma[idx] & 0xff;
                        if (spread <= 20 && value >= 182) {
                            if (spread <= 18 && value >= 234) {
                                value = 255;
                            } else {
                                int left1 = Math.max(0, x - 1);
                                int lastCol = width - 1;
                                int right1 = Math.min(lastCol, x + 1);
                                int left2 = Math.max(0, x - 2);
                                int right2 = Math.min(lastCol, x + 2);
                                int west = smoothed[left1 + rowBase] & 0xff;
                                int east = smoothed[right1 + rowBase] & 0xff;
                                int north = smoothed[up1 + x] & 0xff;
                                int south = smoothed[down1 + x] & 0xff;
                                int west2 = smoothed[left2 + rowBase] & 0xff;
                                int east2 = smoothed[right2 + rowBase] & 0xff;
                                int north2 = smoothed[up2 + x] & 0xff;
                                int south2 = smoothed[down2 + x] & 0xff;
                                int minNorth = Math.min(north, north2);
                                int minSouth = Math.min(south, south2);
                                int minWest = Math.min(west, west2);
                                int minEast = Math.min(east, east2);
                                int minAround = Math.min(Math.min(minNorth, minSouth), Math.min(minWest, minEast));
                                int dist = 3;
                                if (3 <= minReach) {
                                    while (true) {
                                        int upValue = smoothed[Math.max(0, y - dist) * width + x] & 0xff;
                                        if (upValue < minNorth) {
                                            minNorth = upValue;
                                        }
                                        int downValue = smoothed[Math.min(lastRow, y + dist) * width + x] & 0xff;
                                        if (downValue < minSouth) {
                                            minSouth = downValue;
                                        }
                                        int leftValue = smoothed[HashUtil.columnBefore(x, dist, 0, rowBase)] & 0xff;
                                        if (leftValue < minWest) {
                                            minWest = leftValue;
                                        }
                                        int rightValue = smoothed[HashUtil.columnAfter(x, dist, lastCol, rowBase)] & 0xff;
                                        if (rightValue < minEast) {
                                            minEast = rightValue;
                                        }
                                        if (dist == minReach) {
                                            break;
                                        }
                                        dist++;
                                    }
                                }
                                int maxAround = Math.max(Math.max(west, east), Math.max(north, south));
                                if ((minAround <= 85 || value >= 230) && 2 <= radius) {
                                    int reach = 2;
                                    while (true) {
                                        int upValue = smoothed[Math.max(0, y - reach) * width + x] & 0xff;
                                        if (upValue > maxAround) {
                                            maxAround = upValue;
                                        }
                                        int downValue = smoothed[Math.min(lastRow, y + reach) * width + x] & 0xff;
                                        if (downValue > maxAround) {
                                            maxAround = downValue;
                                        }
                                        int leftValue = smoothed[HashUtil.columnBefore(x, reach, 0, rowBase)] & 0xff;
                                        if (leftValue > maxAround) {
                                            maxAround = leftValue;
                                        }
                                        int rightValue = smoothed[HashUtil.columnAfter(x, reach, lastCol, rowBase)] & 0xff;
                                        if (rightValue > maxAround) {
                                            maxAround = rightValue;
                                        }
                                        if (reach == radius) {
                                            break;
                                        }
                                        reach++;
                                    }
                                }
                                // A dark gap counts as bridged when bright paper lies beyond it on at least two sides.
                                boolean bridged;
                                if (minNorth <= 85 && minSouth <= 85 && value >= Math.min(minNorth, minSouth) + 40
                                        || minWest <= 85 && minEast <= 85 && value >= Math.min(minWest, minEast) + 40) {
                                    int midReach = minReach + farReach >>> 1;
                                    int brightSides;
                                    if (Math.max(smoothed[Math.max(0, y - midReach) * width + x] & 0xff,
                                            smoothed[Math.max(0, y - farReach) * width + x] & 0xff) >= 238) {
                                        brightSides = 1;
                                    } else {
                                        brightSides = 0;
                                    }
                                    boolean brightBelow = Math.max(smoothed[Math.min(lastRow, y + midReach) * width + x] & 0xff,
                                            smoothed[Math.min(lastRow, y + farReach) * width + x] & 0xff) >= 238;
                                    boolean brightLeft = Math.max(smoothed[HashUtil.columnBefore(x, midReach, 0, rowBase)] & 0xff,
                                            smoothed[HashUtil.columnBefore(x, farReach, 0, rowBase)] & 0xff) >= 238;
                                    boolean brightRight = Math.max(smoothed[HashUtil.columnAfter(x, midReach, lastCol, rowBase)] & 0xff,
                                            smoothed[HashUtil.columnAfter(x, farReach, lastCol, rowBase)] & 0xff) >= 238;
                                    if (brightBelow) {
                                        brightSides++;
                                    }
                                    if (brightLeft) {
                                        brightSides++;
                                    }
                                    if (brightRight) {
                                        brightSides++;
                                    }
                                    bridged = brightSides >= 2;
                                } else {
                                    bridged = false;
                                }
                                if (bridged || minAround <= 85 && maxAround >= 238) {
                                    value = 255;
                                }
                            }
                        }
                    }
                    result[idx] = value >= 250 ? (byte) -1 : (byte) table[value];
                }
            }
        }
        return result;
    }
}
