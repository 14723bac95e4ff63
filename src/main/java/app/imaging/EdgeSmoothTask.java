/*
 * Darkens masked mid-tone pixels in one band of rows, startRow up to endRow exclusive, when they
 * look like a thin line with bright pixels on both sides along some axis or diagonal. Each pixel
 * whose mask is set is written to output, either unchanged or replaced by a dark value. Pixels
 * whose mask is false are never written, so output keeps whatever the caller put there. Neighbour
 * reads reach up to radius pixels away and may fall outside the band, but only the band's own
 * indexes are written, so bands can run side by side.
 */
package app.imaging;

import java.util.concurrent.Callable;

import app.util.HashUtil;
import kotlin.ranges.RangesKt;
import kotlin.Unit;

public final class EdgeSmoothTask implements Callable, Runnable {
    public final int startRow;
    public final int endRow;
    public final int width;
    public final int height;
    /**
     * mask, pixels and gradients share one row-major layout with width values per row.
     */
    public final boolean[] mask;
    public final byte[] pixels;
    /**
     * Read as unsigned; a masked pixel whose gradient is above 24 is copied to output unchanged.
     */
    public final byte[] gradients;
    /**
     * The farthest distance, in pixels, searched for brightness in each of the eight directions.
     * Values below 2 limit the search to the immediate neighbours.
     */
    public final int radius;
    public final byte[] output;

    public EdgeSmoothTask(int startRow, int endRow, int width, int height, boolean[] mask, byte[] pixels, byte[] gradients, int radius, byte[] output) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.pixels = pixels;
        this.gradients = gradients;
        this.radius = radius;
        this.output = output;
    }

    /** The band as a Runnable, for the pipeline's Runnable task lists; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    @Override
    public final Object call() {
        // Darkens thin mid-tone strokes that sit between bright areas
        int nextRow;
        for (int row = this.startRow; row < this.endRow; row = nextRow) {
            int width = this.width;
            int rowOffset = row * width;
            int previousRowOffset = HashUtil.rowStartBefore(row, 1, 0, width);
            int lastRow = this.height - 1;
            nextRow = row + 1;
            int nextRowOffset = Math.min(lastRow, nextRow) * width;
            int twoAboveOffset = HashUtil.rowStartBefore(row, 2, 0, width);
            int twoBelowOffset = HashUtil.rowStartAfter(row, 2, lastRow, width);
            for (int x = 0; x < width; x++) {
                int index = rowOffset + x;
                if (this.mask[index]) {
                    byte[] pixels = this.pixels;
                    int value = pixels[index] & 0xff;
                    int gradient = this.gradients[index] & 0xff;
                    // Candidates have a value from 48 to 214 and a gradient of at most 24; every
                    // other masked pixel is copied unchanged.
                    if (48 <= value && value < 215 && gradient <= 24) {
                        // Columns are clamped to the image edge, so a pixel at x = 0 uses itself
                        // as its west neighbour.
                        int left1 = Math.max(0, x - 1);
                        int lastColumn = width - 1;
                        int right1 = Math.min(lastColumn, x + 1);
                        int left2 = Math.max(0, x - 2);
                        int right2 = Math.min(lastColumn, x + 2);
                        int west = pixels[rowOffset + left1] & 0xff;
                        int east = pixels[rowOffset + right1] & 0xff;
                        int north = pixels[previousRowOffset + x] & 0xff;
                        int south = pixels[nextRowOffset + x] & 0xff;
                        int northWest = pixels[previousRowOffset + left1] & 0xff;
                        int northEast = pixels[previousRowOffset + right1] & 0xff;
                        int southWest = pixels[left1 + nextRowOffset] & 0xff;
                        int southEast = pixels[right1 + nextRowOffset] & 0xff;
                        // minNeighbour is the darkest of the eight neighbours. minWest, minEast,
                        // minNorth and minSouth each take the darker of the one-step and two-step
                        // pixels on that side.
                        int minDiagonal = Math.min(Math.min(northWest, northEast), Math.min(southWest, southEast));
                        int minNeighbour = Math.min(Math.min(Math.min(west, east), Math.min(north, south)), minDiagonal);
                        int minWest = Math.min(west, pixels[left2 + rowOffset] & 0xff);
                        int minEast = Math.min(east, pixels[right2 + rowOffset] & 0xff);
                        int minNorth = Math.min(north, pixels[twoAboveOffset + x] & 0xff);
                        int minSouth = Math.min(south, pixels[twoBelowOffset + x] & 0xff);
                        int radius = this.radius;
                        int maxSouthWest;
                        int maxNorthWest;
                        int maxEast;
                        int maxSouthEast;
                        int maxWest;
                        int maxNorthEast;
                        int maxSouth;
                        int maxNorth;
                        // The maxima already hold the distance-1 neighbours, so the scan starts at
                        // distance 2; for example, radius 4 scans distances 2, 3 and 4. The guard
                        // keeps the loop from starting when radius is below 2, where it could not
                        // end at distance == radius.
                        if (2 <= radius) {
                            int distance = 2;
                            maxSouthWest = southWest;
                            maxNorthWest = northWest;
                            maxEast = east;
                            maxSouthEast = southEast;
                            maxWest = west;
                            maxNorthEast = northEast;
                            maxSouth = south;
                            maxNorth = north;
                            // Brightest value seen in each of the eight directions up to the radius
                            while (true) {
                                int aboveOffset = HashUtil.rowStartBefore(row, distance, 0, width);
                                int belowOffset = HashUtil.rowStartAfter(row, distance, lastRow, width);
                                int leftColumn = Math.max(0, x - distance);
                                int rightColumn = Math.min(lastColumn, x + distance);
                                int farNorth = pixels[aboveOffset + x] & 0xff;
                                if (farNorth > maxNorth) {
                                    maxNorth = farNorth;
                                }
                                int farSouth = pixels[belowOffset + x] & 0xff;
                                if (farSouth > maxSouth) {
                                    maxSouth = farSouth;
                                }
                                int farWest = pixels[rowOffset + leftColumn] & 0xff;
                                if (farWest > maxWest) {
                                    maxWest = farWest;
                                }
                                int farEast = pixels[rowOffset + rightColumn] & 0xff;
                                if (farEast > maxEast) {
                                    maxEast = farEast;
                                }
                                int farNorthWest = pixels[aboveOffset + leftColumn] & 0xff;
                                if (farNorthWest > maxNorthWest) {
                                    maxNorthWest = farNorthWest;
                                }
                                int farSouthEast = pixels[belowOffset + rightColumn] & 0xff;
                                if (farSouthEast > maxSouthEast) {
                                    maxSouthEast = farSouthEast;
                                }
                                int farNorthEast = pixels[aboveOffset + rightColumn] & 0xff;
                                if (farNorthEast > maxNorthEast) {
                                    maxNorthEast = farNorthEast;
                                }
                                int farSouthWest = pixels[belowOffset + leftColumn] & 0xff;
                                if (farSouthWest > maxSouthWest) {
                                    maxSouthWest = farSouthWest;
                                }
                                if (distance == radius) {
                                    break;
                                }
                                distance++;
                            }
                        } else {
                            maxSouthEast = southEast;
                            maxNorthEast = northEast;
                            maxSouthWest = southWest;
                            maxNorthWest = northWest;
                            maxWest = west;
                            maxEast = east;
                            maxNorth = north;
                            maxSouth = south;
                        }
                        // Brighter candidates, 169 and up, need a slightly higher contrast and a
                        // brighter surround.
                        int minContrast;
                        if (value <= 168) {
                            minContrast = 16;
                        } else {
                            minContrast = 18;
                        }
                        int minBright;
                        if (value <= 168) {
                            minBright = 196;
                        } else {
                            minBright = 204;
                        }
                        // Each axis takes the dimmer of its two sides, so both sides must be
                        // bright for that axis to count; for example, maxNorth 230 and maxSouth
                        // 220 give vertical 220.
                        int vertical = Math.min(maxNorth, maxSouth);
                        int horizontal = Math.min(maxWest, maxEast);
                        int diagonal = Math.min(maxNorthWest, maxSouthEast);
                        int antiDiagonal = Math.min(maxNorthEast, maxSouthWest);
                        // Some neighbour must be no more than 16 brighter than the pixel.
                        boolean nearNeighbours = (x > 0 || x < lastColumn) && minNeighbour <= value + 16;
                        // Worked case: value 100, north 95, south 98, two above 90, two below 92,
                        // maxNorth 230 and maxSouth 220. Then 100 <= 103, 100 <= 102, 220 >= 196
                        // and 220 - 100 >= 16, so with nearNeighbours the test passes.
                        boolean verticalStroke = value <= Math.min(north, south) + 8 && value <= Math.min(minNorth, minSouth) + 12 && vertical >= minBright
                                && vertical - value >= minContrast && nearNeighbours;
                        // The same test along the row, using west and east instead of north and
                        // south.
                        boolean horizontalStroke = value <= Math.min(west, east) + 8 && value <= Math.min(minWest, minEast) + 12 && horizontal >= minBright
                                && horizontal - value >= minContrast && nearNeighbours;
                        // The diagonal tests are stricter: value must be at most 194, and the pair
                        // along one diagonal must be at least 120 and within 6 of value. That
                        // diagonal's bright sides must also reach 218 and be 28 above value. The
                        // last alternative asks this of all eight neighbours, with one axis at
                        // least 222 and the other at least 214 and 28 above value.
                        boolean diagonalStroke = value <= 194 && (value <= Math.min(northWest, southEast) + 6 && Math.min(northWest, southEast) >= 120 && diagonal >= 218
                                && diagonal - value >= 28 || (value <= Math.min(northEast, southWest) + 6 && Math.min(northEast, southWest) >= 120
                                && antiDiagonal >= 218 && antiDiagonal - value >= 28 || value <= minNeighbour + 6 && minNeighbour >= 120
                                && Math.max(vertical, horizontal) >= 222 && Math.min(vertical, horizontal) >= 214
                                && Math.min(vertical, horizontal) - value >= 28));
                        if (verticalStroke || horizontalStroke || diagonalStroke) {
                            // Darker candidates scale by 36/256 into the range 12 to 24; for
                            // example, 100 gives 14, and 60 gives 8, which is raised to 12.
                            // Brighter ones map 169 to 18 and 214 to 18 + 45 * 8 / 46 = 25,
                            // limited to 18 to 26.
                            value = value <= 168 ? RangesKt.coerceIn(value * 36 >>> 8, 12, 24) : RangesKt.coerceIn((value - 169) * 8 / 46 + 18, 18, 26);
                        }
                    }
                    // Written whether or not the value changed, so every masked pixel in the band
                    // gets an output value.
                    this.output[index] = (byte) value;
                }
            }
        }
        return Unit.INSTANCE;
    }
}
