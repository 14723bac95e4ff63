/*
 * Cleans one band of rows of an 8-bit image. For a pixel that is masked, has tone at most 20 and a
 * value of at least 182, it looks along the four axis directions for dark strokes and distant
 * white, and may raise the pixel to 255. Every pixel in the band is then written through
 * DocumentEnhancer.gammaTable, with 250 and above forced to 255. Output is written only for rows
 * startRow to endRow - 1, but neighbour reads reach rows outside the band. The work is exposed
 * through both call and run.
 */
package app.imaging;

import kotlin.Unit;
import app.util.HashUtil;
import java.util.concurrent.Callable;

public final class MaskCleanupTask implements Callable, Runnable {
    public final int startRow;
    public final int endRow;
    public final int width;
    public final int height;
    public final byte[] source;
    public final boolean[] mask;
    public final byte[] tone;
    /**
     * Search distances along each axis: strongRadius bounds the dark-minimum search, weakRadius
     * the bright-maximum search, and farRadius, together with its midpoint with strongRadius, sets
     * where distant white is tested.
     */
    public final int strongRadius;
    public final int weakRadius;
    public final int farRadius;
    public final byte[] output;

    public MaskCleanupTask(int startRow, int endRow, int width, int height, byte[] source, boolean[] mask, byte[] tone, int strongRadius, int weakRadius, int farRadius, byte[] output) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.height = height;
        this.source = source;
        this.mask = mask;
        this.tone = tone;
        this.strongRadius = strongRadius;
        this.weakRadius = weakRadius;
        this.farRadius = farRadius;
        this.output = output;
    }

    /** The band as a Runnable, for the pipeline's Runnable task lists; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    /**
     * Returns Unit.INSTANCE, which carries no data; the result is the writes into output.
     */
    @Override
    public final Object call() {
        // A band with startRow at or above endRow writes nothing.
        for (int y = this.startRow; y < this.endRow; y++) {
            int rowIdx = y * this.width;
            int rowUp = HashUtil.offsetBefore(y, 1, 0, this.width);
            // Neighbour rows are clamped at the top and bottom of the image, so edge rows reuse
            // the nearest existing row instead of indexing outside source.
            int rowDown = Math.min(this.height - 1, y + 1) * this.width;
            int rowUp1 = HashUtil.offsetBefore(y, 2, 0, this.width);
            int rowDown2 = HashUtil.offsetAfter(y, 2, this.height - 1, this.width);

            for (int x = 0; x < this.width; x++) {
                int idx = rowIdx + x;
                // Masking with 0xFF turns the signed byte into 0..255 before any threshold
                // comparison.
                int sourceValue = this.source[idx] & 0xFF;

                // Decide whether a bright masked pixel should be snapped to pure white.
                if (this.mask[idx] && (this.tone[idx] & 0xFF) <= 20 && sourceValue >= 182) {
                    // Tone 19 or 20, or a value below 234, requires the neighbourhood test. Tone
                    // 18 or less with a value of 234 or more is snapped directly in the else
                    // branch.
                    if ((this.tone[idx] & 0xFF) > 18 || sourceValue < 234) {
                        int xLeft = Math.max(0, x - 1);
                        int xRight = Math.min(this.width - 1, x + 1);
                        int xLeft2 = Math.max(0, x - 2);
                        int xRight2 = Math.min(this.width - 1, x + 2);

                        int left = this.source[rowIdx + xLeft] & 0xFF;
                        int right = this.source[rowIdx + xRight] & 0xFF;
                        int up = this.source[rowUp + x] & 0xFF;
                        int down = this.source[rowDown + x] & 0xFF;
                        int left2 = this.source[rowIdx + xLeft2] & 0xFF;
                        int right2 = this.source[rowIdx + xRight2] & 0xFF;
                        int up2 = this.source[rowUp1 + x] & 0xFF;
                        int down2 = this.source[rowDown2 + x] & 0xFF;

                        int localMinUp = Math.min(up, up2);
                        int localMinDown = Math.min(down, down2);
                        int localMinLeft = Math.min(left, left2);
                        int localMinRight = Math.min(right, right2);
                        // localMinAll uses only distances 1 and 2 and is fixed before the loop
                        // below extends the four arm minima out to strongRadius.
                        int localMinAll = Math.min(Math.min(localMinUp, localMinDown), Math.min(localMinLeft, localMinRight));
                        for (int distance = 3; distance <= this.strongRadius; distance++) {
                            int sampleUp = this.source[Math.max(0, y - distance) * this.width + x] & 0xFF;
                            localMinUp = Math.min(localMinUp, sampleUp);
                            int sampleDown = this.source[Math.min(this.height - 1, y + distance) * this.width + x] & 0xFF;
                            localMinDown = Math.min(localMinDown, sampleDown);
                            int sampleLeft = this.source[HashUtil.indexBefore(x, distance, 0, rowIdx)] & 0xFF;
                            localMinLeft = Math.min(localMinLeft, sampleLeft);
                            int sampleRight = this.source[HashUtil.indexAfter(x, distance, this.width - 1, rowIdx)] & 0xFF;
                            localMinRight = Math.min(localMinRight, sampleRight);
                        }

                        // localMaxAll starts from the four direct neighbours. It is widened out to
                        // weakRadius only when a dark pixel lies within two steps or the pixel
                        // itself is already 230 or brighter.
                        int localMaxAll = Math.max(Math.max(up, down), Math.max(left, right));
                        if (localMinAll <= 85 || sourceValue >= 230) {
                            for (int distance = 2; distance <= this.weakRadius; distance++) {
                                int sampleUp = this.source[Math.max(0, y - distance) * this.width + x] & 0xFF;
                                localMaxAll = Math.max(localMaxAll, sampleUp);
                                int sampleDown = this.source[Math.min(this.height - 1, y + distance) * this.width + x] & 0xFF;
                                localMaxAll = Math.max(localMaxAll, sampleDown);
                                int sampleLeft = this.source[HashUtil.indexBefore(x, distance, 0, rowIdx)] & 0xFF;
                                localMaxAll = Math.max(localMaxAll, sampleLeft);
                                int sampleRight = this.source[HashUtil.indexAfter(x, distance, this.width - 1, rowIdx)] & 0xFF;
                                localMaxAll = Math.max(localMaxAll, sampleRight);
                            }
                        }

                        // An axis qualifies when both of its arms reach a value of 85 or less and
                        // the pixel is at least 40 above the darker arm; arm minima of 60 and 80
                        // need a value of at least 100.
                        boolean freeVertical = localMinUp <= 85 && localMinDown <= 85 && sourceValue >= Math.min(localMinUp, localMinDown) + 40;
                        boolean freeHorizontal = localMinLeft <= 85 && localMinRight <= 85 && sourceValue >= Math.min(localMinLeft, localMinRight) + 40;
                        boolean edgeMove = freeVertical || freeHorizontal;
                        boolean preservedEdge = false;
                        if (edgeMove) {
                            // The + binds tighter than >>>, so this is (strongRadius + farRadius)
                            // / 2; radii 4 and 10 give 7.
                            int middleRadius = this.strongRadius + this.farRadius >>> 1;
                            boolean lightUp = Math.max(this.source[Math.max(0, y - middleRadius) * this.width + x] & 0xFF, this.source[Math.max(0, y - this.farRadius) * this.width + x] & 0xFF) >= 238;
                            boolean lightDown = Math.max(this.source[Math.min(this.height - 1, y + middleRadius) * this.width + x] & 0xFF, this.source[Math.min(this.height - 1, y + this.farRadius) * this.width + x] & 0xFF) >= 238;
                            boolean lightLeft = Math.max(this.source[HashUtil.indexBefore(x, middleRadius, 0, rowIdx)] & 0xFF, this.source[HashUtil.indexBefore(x, this.farRadius, 0, rowIdx)] & 0xFF) >= 238;
                            boolean lightRight = Math.max(this.source[HashUtil.indexAfter(x, middleRadius, this.width - 1, rowIdx)] & 0xFF, this.source[HashUtil.indexAfter(x, this.farRadius, this.width - 1, rowIdx)] & 0xFF) >= 238;
                            int lightVotes = 0;
                            if (lightUp) {
                                lightVotes++;
                            }
                            if (lightDown) {
                                lightVotes++;
                            }
                            if (lightLeft) {
                                lightVotes++;
                            }
                            if (lightRight) {
                                lightVotes++;
                            }
                            // At least two of the four directions must show 238 or more at either
                            // the middle or the far distance.
                            preservedEdge = lightVotes >= 2;
                        }

                        // A dark pixel within two steps together with a bright one within
                        // weakRadius also forces white. If neither condition holds, the value
                        // keeps its original level.
                        if (preservedEdge || (localMinAll <= 85 && localMaxAll >= 238)) {
                            sourceValue = 255;
                        }
                    } else {
                        // Low tone and a value of 234 or more are enough to whiten the pixel
                        // without looking at any neighbours.
                        sourceValue = 255;
                    }
                }

                // Values of 250 and above become pure white; the rest go through the gamma table.
                this.output[idx] = sourceValue >= 250
                        ? (byte) 255
                        : (byte) DocumentEnhancer.gammaTable[sourceValue];
            }
        }
        return Unit.INSTANCE;
    }
}
