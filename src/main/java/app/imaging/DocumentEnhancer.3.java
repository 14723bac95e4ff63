package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import app.util.HashUtil;
import java.util.Arrays;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;

/**
 * Static-only holder. removeWatermarkBand edits the given bitmap in place, one row at a time.
 */
public final class DocumentEnhancer {
    public static volatile Context appContext;
    public static volatile long counter;
    public static final String[] TYPES = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};
    public static final LRUCache lruCache = new LRUCache(4, 0.75F, true, 1);

    // Removes a semi-transparent watermark from one horizontal band of the image. wmTransU8 holds the
    // watermark's transparency (255 = untouched) on a padW x padH grid that spans the whole image.
    public static void removeWatermarkBand(Bitmap bandBitmap, int bandTop, int imageHeight, byte[] wmTransU8,
            int padW, int padH, int T, int[] wmArgb, Function0 task) {
        // bandTop is this band's first row in the whole image. T shifts grayCap and the lower
        // bound of the faint-stroke test.
        int width = bandBitmap.getWidth();
        int height = bandBitmap.getHeight();
        // Returns without touching the bitmap if the band or the grid is empty, or if wmTransU8 is
        // shorter than padW * padH.
        if (width > 0 && height > 0 && width > 0 && height > 0 && padW > 0 && padH > 0) {
            int length = wmTransU8.length;
            int maskSize = padW * padH;
            if (length >= maskSize) {
                int hasArgb;
                // Colour data is used only when it covers the whole grid. Otherwise hasArgb is 0,
                // which turns off the watermark-colour checks, forceWhite and paper tint.
                if (wmArgb != null && wmArgb.length >= maskSize) {
                    hasArgb = 1;
                } else {
                    hasArgb = 0;
                }
                // Grid rows span the whole image, so rows are scaled against the image height.
                // Taking the max keeps the band's last row inside the mapping even if imageHeight
                // is smaller than bandTop + height. Example: padH 100 over 2000 rows gives scaleY
                // 0.05, and image row 1000 lands near grid row 50.
                int fullHeight = Math.max(bandTop + height, imageHeight);
                // A grid row counts as marked if any of its cells is below 255. Image rows whose
                // two grid rows are both unmarked are never loaded or written.
                boolean[] rowHasWatermark = new boolean[padH];
                int anyWatermark = 0;
                for (int row = 0; row < padH; row++) {
                    int rowOffset = row * padW;
                    for (int col = 0; col < padW; col++) {
                        if ((wmTransU8[rowOffset + col] & 0xff) < 255) {
                            rowHasWatermark[row] = true;
                            anyWatermark = 1;
                            break;
                        }
                    }
                }
                // If the whole grid is 255 the bitmap is left untouched.
                if (anyWatermark != 0) {
                    float scaleX = (float) padW / width;
                    float scaleY = (float) padH / fullHeight;
                    int maxCol = padW - 1;
                    float maxColF = maxCol;
                    int maxRow = padH - 1;
                    float maxRowF = maxRow;
                    int[] col0 = new int[width];
                    int[] col1 = new int[width];
                    int[] colWeight = new int[width];
                    // These are per-column lookups shared by every row: the two neighbouring grid
                    // columns and the 0..256 fixed-point weight of the second one. At the right
                    // edge col1 equals col0, so the edge column is simply repeated.
                    for (int x = 0; x < width; x++) {
                        float srcX = RangesKt.coerceIn(HashUtil.mapPixelCenter(x, 0.5F, scaleX, 0.5F), 0.0F, maxColF);
                        int x0 = (int) srcX;
                        col0[x] = x0;
                        col1[x] = Math.min(maxCol, x0 + 1);
                        colWeight[x] = RangesKt.coerceIn((int) HashUtil.fraction(srcX, x0, 256.0F, 0.5F), 0, 256);
                    }
                    // The neighbourhood radii grow with image width. Example: width 4000 gives 2,
                    // 5 and 9. Width 8000 gives 5, 10 and 16.
                    int nearRadius = Math.max(2, width / 1600);
                    int midRadius = Math.max(5, width / 800);
                    int farRadius = Math.max(9, width / 480);
                    // the row ring buffer is a power of two large enough for the widest vertical window
                    int ringSize = 32;
                    int wideRadius;
                    while (true) {
                        wideRadius = farRadius * 2;
                        if (ringSize >= wideRadius + 8) {
                            break;
                        }
                        ringSize <<= 1;
                    }
                    int ringMask = ringSize - 1;
                    int[][] rowPixels = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        rowPixels[slot] = new int[width];
                    }
                    // Slots start at 255, which reads as white luma, white corrected value and no
                    // watermark until a row is loaded into them.
                    int[][] rowLuma = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        int[] filled = new int[width];
                        for (int k = 0; k < width; k++) {
                            filled[k] = 255;
                        }
                        rowLuma[slot] = filled;
                    }
                    int[][] rowCorrected = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        int[] filled = new int[width];
                        for (int k = 0; k < width; k++) {
                            filled[k] = 255;
                        }
                        rowCorrected[slot] = filled;
                    }
                    int[][] rowTrans = new int[ringSize][];
                    for (int slot = 0; slot < ringSize; slot++) {
                        int[] filled = new int[width];
                        for (int k = 0; k < width; k++) {
                            filled[k] = 255;
                        }
                        rowTrans[slot] = filled;
                    }
                    boolean[] slotHasWatermark = new boolean[ringSize];
                    int[] outRow = new int[width];
                    // This is the gray level that detected strokes are darkened to. Example: T =
                    // 120 gives 106.
                    int grayCap = RangesKt.coerceIn(T - 14, 88, 132);
                    // This is the last band row held in the ring, or -1 when none is.
                    int loadedRow = -1;
                    for (int y = 0; y < height; y++) {
                        int wmRow0 = (int) RangesKt.coerceIn(HashUtil.mapPixelCenter(bandTop + y, 0.5F, scaleY, 0.5F), 0.0F, maxRowF);
                        int wmRow1 = Math.min(maxRow, wmRow0 + 1);
                        // This uses the same grid-row mapping as the loader below. Only rows that
                        // touch a marked grid row are processed.
                        if (rowHasWatermark[wmRow0] || rowHasWatermark[wmRow1]) {
                            int yFarUp = y - farRadius;
                            int firstNeeded = yFarUp - 1;
                            // Once rows have been skipped, the ring may lag behind. The window for
                            // row y starts at y - farRadius, so loading jumps to that row (or row
                            // 0). It never moves backwards, so no row is ever loaded twice.
                            loadedRow = loadedRow < firstNeeded ? Math.max(-1, firstNeeded) : loadedRow;
                            int yFarDown = y + farRadius;
                            int lastRow = height - 1;
                            // Loading stops at the band's last row. Neighbours past either band
                            // edge are clamped to the edge row instead of reading adjacent bands.
                            int loadUntil = RangesKt.coerceIn(yFarDown, 0, lastRow);
                            // load rows into the ring buffer down to the lowest row the vertical window reaches
                            while (loadedRow < loadUntil) {
                                loadedRow++;
                                // task.checkpoint is called once per 64 loaded rows: rows 0, 64,
                                // 128 and so on.
                                if ((loadedRow & 0x3f) == 0) {
                                    task.invoke();
                                }
                                int slot = loadedRow & ringMask;
                                float srcY = RangesKt.coerceIn(HashUtil.mapPixelCenter(bandTop + loadedRow, 0.5F, scaleY, 0.5F), 0.0F, maxRowF);
                                int srcRow0 = (int) srcY;
                                int srcRow1 = Math.min(maxRow, srcRow0 + 1);
                                boolean hasWm;
                                if (!rowHasWatermark[srcRow0] && !rowHasWatermark[srcRow1]) {
                                    hasWm = false;
                                } else {
                                    hasWm = true;
                                }
                                slotHasWatermark[slot] = hasWm;
                                int[] pixels = rowPixels[slot];
                                int[] luma = rowLuma[slot];
                                int[] corrected = rowCorrected[slot];
                                int[] trans = rowTrans[slot];
                                bandBitmap.getPixels(pixels, 0, width, 0, loadedRow, width, 1);
                                // Unmarked rows still need luma and corrected values, because they
                                // act as neighbours for marked rows. Here corrected equals luma
                                // and trans is 255.
                                if (!hasWm) {
                                    Arrays.fill(trans, 255);
                                    for (int x = 0; x < width; x++) {
                                        int argb = pixels[x];
                                        // The luma weights 77, 150 and 29 (red, green, blue) add
                                        // up to 256, approximating the BT.601 weights. Shifting
                                        // right by 8 therefore keeps the result in 0..255, and
                                        // pure white gives 255.
                                        corrected[x] = luma[x] = (argb & 0xff) * 29
                                                + ((argb >>> 8 & 0xff) * 150 + (argb >>> 16 & 0xff) * 77) >>> 8;
                                    }
                                } else {
                                    // bilinear sample of the watermark transparency, using only non-opaque taps
                                    int rowWeight = RangesKt.coerceIn((int) HashUtil.fraction(srcY, srcRow0, 256.0F, 0.5F), 0, 256);
                                    int invRowWeight = 256 - rowWeight;
                                    int offset0 = srcRow0 * padW;
                                    int offset1 = srcRow1 * padW;
                                    for (int x = 0; x < width; x++) {
                                        int argb = pixels[x];
                                        int gray = (argb & 0xff) * 29
                                                + ((argb >>> 8 & 0xff) * 150 + (argb >>> 16 & 0xff) * 77) >>> 8;
                                        luma[x] = gray;
                                        int c0 = col0[x];
                                        int c1 = col1[x];
                                        byte b00 = wmTransU8[offset0 + c0];
                                        int t00 = b00 & 0xff;
                                        byte b01 = wmTransU8[offset0 + c1];
                                        int t01 = b01 & 0xff;
                                        byte b10 = wmTransU8[offset1 + c0];
                                        int t10 = b10 & 0xff;
                                        byte b11 = wmTransU8[offset1 + c1];
                                        int t11 = b11 & 0xff;
                                        // The AND of the four bytes is 255 only when all four taps
                                        // are 255. In that case the pixel is left as it is.
                                        if ((b01 & b00 & b10 & b11 & 0xff) == 255) {
                                            trans[x] = 255;
                                            corrected[x] = gray;
                                        } else {
                                            int wx = colWeight[x];
                                            int invWx = 256 - wx;
                                            int weightSum;
                                            int weightedSum;
                                            // This is bilinear interpolation of the transparency,
                                            // but taps at 255 (no watermark) are left out and the
                                            // rest are renormalised by weightSum. This keeps the
                                            // clear surroundings from diluting the watermark edge.
                                            // With all four taps in, the weights add up to 256 *
                                            // 256 = 65536. Adding weightSum >>> 1 before dividing
                                            // rounds to nearest.
                                            if (t00 < 255) {
                                                weightSum = invWx * invRowWeight;
                                                weightedSum = t00 * weightSum;
                                            } else {
                                                weightSum = 0;
                                                weightedSum = 0;
                                            }
                                            if (t01 < 255) {
                                                int w = wx * invRowWeight;
                                                weightSum += w;
                                                weightedSum = w * t01 + weightedSum;
                                            }
                                            if (t10 < 255) {
                                                int w = invWx * rowWeight;
                                                weightSum += w;
                                                weightedSum = w * t10 + weightedSum;
                                            }
                                            if (t11 < 255) {
                                                int w = wx * rowWeight;
                                                weightSum += w;
                                                weightedSum = w * t11 + weightedSum;
                                            }
                                            int transparency;
                                            if (weightSum > 0) {
                                                // The result must stay below 255 so the pixel still
                                                // counts as marked, and above zero because it is the
                                                // divisor just below.
                                                transparency = RangesKt.coerceIn((weightedSum + (weightSum >>> 1)) / weightSum, 115, 254);
                                            } else {
                                                // If no tap below 255 carries any weight, for
                                                // example when the weight sits entirely on a clear
                                                // corner, the darkest of the four taps is used
                                                // instead.
                                                transparency = RangesKt.coerceIn(Math.min(Math.min(t00, t01), Math.min(t10, t11)), 115, 254);
                                            }
                                            trans[x] = transparency;
                                            // This undoes the watermark's darkening, treated as
                                            // gray * transparency / 255, with rounding and a cap
                                            // at white. Example: gray 180 and transparency 200
                                            // give (45900 + 100) / 200 = 230.
                                            corrected[x] = Math.min(255, (gray * 255 + (transparency >>> 1)) / transparency);
                                        }
                                    }
                                }
                            }
                            // Every row up to y has already been loaded at this point, and a row
                            // is only written after it is loaded. So all neighbour reads below see
                            // the band's original pixels, never output written for earlier rows.
                            int slot = y & ringMask;
                            if (slotHasWatermark[slot]) {
                                int[] pixels = rowPixels[slot];
                                int[] luma = rowLuma[slot];
                                int[] corrected = rowCorrected[slot];
                                int[] trans = rowTrans[slot];
                                int yUp1 = y - 1;
                                // Neighbour rows are clamped into the band and then mapped to ring
                                // slots. Each lookup below picks the sample 1, nearRadius,
                                // midRadius or farRadius away.
                                int[] lumaUp1 = rowLuma[Math.max(0, yUp1) & ringMask];
                                int yDown1 = y + 1;
                                int[] lumaDown1 = rowLuma[Math.min(lastRow, yDown1) & ringMask];
                                int yUpNear = y - nearRadius;
                                int[] lumaUpNear = rowLuma[Math.max(0, yUpNear) & ringMask];
                                int yDownNear = y + nearRadius;
                                int[] lumaDownNear = rowLuma[Math.min(lastRow, yDownNear) & ringMask];
                                int yUpMid = y - midRadius;
                                int[] lumaUpMid = rowLuma[Math.max(0, yUpMid) & ringMask];
                                int yDownMid = y + midRadius;
                                int[] lumaDownMid = rowLuma[Math.min(lastRow, yDownMid) & ringMask];
                                int[] lumaUpFar = rowLuma[Math.max(0, yFarUp) & ringMask];
                                int[] lumaDownFar = rowLuma[Math.min(lastRow, yFarDown) & ringMask];
                                int[] corrUp1 = rowCorrected[Math.max(0, yUp1) & ringMask];
                                int[] corrDown1 = rowCorrected[Math.min(lastRow, yDown1) & ringMask];
                                int[] corrUpNear = rowCorrected[Math.max(0, yUpNear) & ringMask];
                                int[] corrDownNear = rowCorrected[Math.min(lastRow, yDownNear) & ringMask];
                                int[] corrUpMid = rowCorrected[Math.max(0, yUpMid) & ringMask];
                                int[] corrDownMid = rowCorrected[Math.min(lastRow, yDownMid) & ringMask];
                                int[] corrUpFar = rowCorrected[Math.max(0, yFarUp) & ringMask];
                                int[] corrDownFar = rowCorrected[Math.min(lastRow, yFarDown) & ringMask];
                                int wmOffset0 = wmRow0 * padW;
                                int wmOffset1 = wmRow1 * padW;
                                int changed = 0;
                                for (int x = 0; x < width; x++) {
                                    // A trans value of 255 means the pixel lies outside the
                                    // watermark and is copied unchanged.
                                    int alpha = trans[x];
                                    int argb = pixels[x];
                                    if (alpha >= 255) {
                                        outRow[x] = argb;
                                    } else {
                                        int red = argb >>> 16 & 0xff;
                                        int green = argb >>> 8 & 0xff;
                                        int blue = argb & 0xff;
                                        int gray = luma[x];
                                        int chroma = Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
                                        // Pixels with luma 105 or darker are kept as they are.
                                        if (gray <= 105) {
                                            outRow[x] = argb;
                                        } else {
                                            int colorful;
                                            // This starts from the pixel's own chroma. When colour
                                            // data exists, it is replaced by the watermark's
                                            // chroma at the four surrounding grid points.
                                            if (chroma >= 14) {
                                                colorful = 1;
                                            } else {
                                                colorful = 0;
                                            }
                                            int forceWhite;
                                            int paperTint;
                                            int tintCap;
                                            if (hasArgb != 0) {
                                                // inspect the watermark's own colour at the four surrounding grid points
                                                int c0 = col0[x];
                                                int c1 = col1[x];
                                                int argb00 = wmArgb[wmOffset0 + c0];
                                                int argb01 = wmArgb[wmOffset0 + c1];
                                                int argb10 = wmArgb[wmOffset1 + c0];
                                                int argb11 = wmArgb[wmOffset1 + c1];
                                                int maxLuma = 0;
                                                int minLuma = 255;
                                                int maxChroma = 0;
                                                for (int corner = 0; corner < 4; corner++) {
                                                    int cornerArgb;
                                                    if (corner != 0) {
                                                        if (corner != 1) {
                                                            if (corner != 2) {
                                                                cornerArgb = argb11;
                                                            } else {
                                                                cornerArgb = argb10;
                                                            }
                                                        } else {
                                                            cornerArgb = argb01;
                                                        }
                                                    } else {
                                                        cornerArgb = argb00;
                                                    }
                                                    int cornerRed = cornerArgb >>> 16 & 0xff;
                                                    int cornerGreen = cornerArgb >>> 8 & 0xff;
                                                    int cornerBlue = cornerArgb & 0xff;
                                                    int cornerChroma = Math.max(cornerRed, Math.max(cornerGreen, cornerBlue))
                                                            - Math.min(cornerRed, Math.min(cornerGreen, cornerBlue));
                                                    int cornerLuma = cornerBlue * 29 + (cornerGreen * 150 + cornerRed * 77) >>> 8;
                                                    if (cornerChroma > maxChroma) {
                                                        maxChroma = cornerChroma;
                                                    }
                                                    if (cornerLuma < minLuma) {
                                                        minLuma = cornerLuma;
                                                    }
                                                    if (cornerLuma > maxLuma) {
                                                        maxLuma = cornerLuma;
                                                    }
                                                }
                                                if (maxChroma > 13) {
                                                    colorful = 1;
                                                } else {
                                                    colorful = 0;
                                                }
                                                // forceWhite marks a coloured pixel under a
                                                // watermark that is neutral and very light at all
                                                // four corners (luma 240 or more). Such a pixel
                                                // becomes white.
                                                if (chroma >= 14 && colorful == 0 && minLuma >= 240) {
                                                    forceWhite = 1;
                                                } else {
                                                    forceWhite = 0;
                                                }
                                                // paperTint marks a neutral mid-light watermark
                                                // whose corner lumas are 150..235 and within 30 of
                                                // each other. Such pixels are lifted only up to
                                                // maxLuma + 4, never past 238, and skip the stroke
                                                // checks. Example: maxLuma 200 gives tintCap 204.
                                                if (colorful == 0 && maxChroma <= 14 && 165 <= maxLuma && maxLuma < 235 && minLuma >= 150
                                                        && maxLuma - minLuma <= 30) {
                                                    maxLuma += 4;
                                                    tintCap = Math.min(238, maxLuma);
                                                    paperTint = 1;
                                                } else {
                                                    tintCap = 255;
                                                    paperTint = 0;
                                                }
                                            } else {
                                                forceWhite = 0;
                                                tintCap = 255;
                                                paperTint = 0;
                                            }
                                            // This is the colour branch: chroma of 34 or more, or
                                            // of 15 or more when the watermark itself is known to
                                            // be coloured.
                                            if (chroma >= 34 || chroma >= 15 && colorful != 0 && hasArgb != 0) {
                                                if (forceWhite != 0) {
                                                    // The value -1 is 0xFFFFFFFF, opaque white.
                                                    outRow[x] = -1;
                                                    // changed is set only when the output differs from
                                                    // the input, so a row with no real change is never
                                                    // written back.
                                                    if (argb == -1) {
                                                        continue;
                                                    }
                                                    changed = 1;
                                                    continue;
                                                }
                                                if (colorful != 0) {
                                                    // Each channel is divided by the transparency
                                                    // separately, so hue is kept. Example: red 200 at
                                                    // alpha 230 gives (51000 + 115) / 230 = 222.
                                                    int half = alpha >>> 1;
                                                    int outRed = Math.min(255, (red * 255 + half) / alpha);
                                                    int outGreen = Math.min(255, (green * 255 + half) / alpha);
                                                    if ((outRow[x] = Math.min(255, (blue * 255 + half) / alpha)
                                                            | (outRed << 16 | 0xff000000 | outGreen << 8)) == argb) {
                                                        continue;
                                                    }
                                                    changed = 1;
                                                    continue;
                                                }
                                            }
                                            int corrGray = corrected[x];
                                            // dark pixels that look like thin text strokes keep their ink instead of being lifted
                                            textCheck: {
                                                // The stroke checks run only for mid-gray pixels,
                                                // outside paper tint, that are either fairly neutral
                                                // or under a neutral watermark.
                                                if (paperTint == 0 && (gray <= 212 && corrGray <= 234 && (chroma <= 28 || colorful == 0))) {
                                                    int left1 = Math.max(0, x - 1);
                                                    int lastCol = width - 1;
                                                    int right1 = Math.min(lastCol, x + 1);
                                                    int leftNear = Math.max(0, x - nearRadius);
                                                    int rightNear = Math.min(lastCol, x + nearRadius);
                                                    int leftMid = Math.max(0, x - midRadius);
                                                    int rightMid = Math.min(lastCol, x + midRadius);
                                                    int leftFar = Math.max(0, x - farRadius);
                                                    int rightFar = Math.min(lastCol, x + farRadius);
                                                    // A fairly bright candidate is treated as ink only
                                                    // if some sample in the cross around it is 148 or
                                                    // darker. Without such a sample the block is left
                                                    // and the pixel is lifted. Horizontally the cross
                                                    // reaches wideRadius, but vertically only farRadius,
                                                    // because the ring holds no rows beyond that.
                                                    if (gray > 176 || corrGray > 220) {
                                                        int leftWide = Math.max(0, x - wideRadius);
                                                        int rightWide = Math.min(lastCol, x + wideRadius);
                                                        if (Math.min(Math.min(Math.min(luma[leftNear], luma[rightNear]),
                                                                Math.min(Math.min(luma[leftMid], luma[rightMid]),
                                                                Math.min(Math.min(luma[leftFar], luma[rightFar]),
                                                                Math.min(luma[leftWide], luma[rightWide])))),
                                                                Math.min(Math.min(lumaUpNear[x], lumaDownNear[x]),
                                                                Math.min(Math.min(lumaUpMid[x], lumaDownMid[x]),
                                                                Math.min(lumaUpFar[x], lumaDownFar[x])))) > 148) {
                                                            break textCheck;
                                                        }
                                                    }
                                                    int upLumaMax = Math.max(Math.max(lumaUp1[x], lumaUpNear[x]),
                                                            Math.max(lumaUpMid[x], lumaUpFar[x]));
                                                    int downLumaMax = Math.max(Math.max(lumaDown1[x], lumaDownNear[x]),
                                                            Math.max(lumaDownMid[x], lumaDownFar[x]));
                                                    int leftLumaMax = Math.max(Math.max(luma[left1], luma[leftNear]),
                                                            Math.max(luma[leftMid], luma[leftFar]));
                                                    int rightLumaMax = Math.max(Math.max(luma[right1], luma[rightNear]),
                                                            Math.max(luma[rightMid], luma[rightFar]));
                                                    // Each peak is the brighter side's maximum on the
                                                    // dimmer side. A line needs brighter paper on both
                                                    // sides, not just one.
                                                    int vertLumaPeak = Math.min(upLumaMax, downLumaMax);
                                                    int horLumaPeak = Math.min(leftLumaMax, rightLumaMax);
                                                    int upCorrMax = Math.max(Math.max(corrUp1[x], corrUpNear[x]),
                                                            Math.max(corrUpMid[x], corrUpFar[x]));
                                                    int downCorrMax = Math.max(Math.max(corrDown1[x], corrDownNear[x]),
                                                            Math.max(corrDownMid[x], corrDownFar[x]));
                                                    int leftCorrMax = Math.max(Math.max(corrected[left1], corrected[leftNear]),
                                                            Math.max(corrected[leftMid], corrected[leftFar]));
                                                    int rightCorrMax = Math.max(Math.max(corrected[right1], corrected[rightNear]),
                                                            Math.max(corrected[rightMid], corrected[rightFar]));
                                                    int vertCorrPeak = Math.min(upCorrMax, downCorrMax);
                                                    int horCorrPeak = Math.min(leftCorrMax, rightCorrMax);
                                                    int hLineStrong;
                                                    // hLineStrong marks a pixel that is no brighter than
                                                    // the rows directly above and below it. It also
                                                    // needs paper at least 8 (or 16) brighter
                                                    // vertically, left and right neighbours of similar
                                                    // darkness, and corrected paper that reaches 214.
                                                    if (gray <= Math.min(lumaUp1[x], lumaDown1[x]) + 2
                                                            && (Math.min(Math.max(lumaUp1[x], lumaUpNear[x]),
                                                            Math.max(lumaDown1[x], lumaDownNear[x])) >= gray + 8
                                                            || vertLumaPeak >= gray + 16) && vertLumaPeak - gray >= 14
                                                            && Math.min(luma[left1], luma[right1]) <= gray + 12 && (corrGray
                                                            <= Math.min(corrUp1[x], corrDown1[x]) + 3 && vertCorrPeak >= 214
                                                            && vertCorrPeak - corrGray >= 15)) {
                                                        hLineStrong = 1;
                                                    } else {
                                                        hLineStrong = 0;
                                                    }
                                                    int hLineSoft;
                                                    // This is a looser form of the test for thinner or
                                                    // fainter horizontal strokes. It is checked only
                                                    // when the strong test failed.
                                                    if (hLineStrong == 0 && gray <= 184 && corrGray <= 220
                                                            && gray <= Math.min(lumaUp1[x], lumaDown1[x]) + 9
                                                            && (Math.min(Math.max(corrUpNear[x], corrUpMid[x]),
                                                            Math.max(corrDownNear[x], corrDownMid[x])) >= 222 && vertLumaPeak - gray >= 16
                                                            && vertCorrPeak - corrGray >= 18
                                                            && Math.max(luma[left1], luma[right1]) <= gray + 14)) {
                                                        hLineSoft = 1;
                                                    } else {
                                                        hLineSoft = 0;
                                                    }
                                                    int vLineStrong;
                                                    // These are the same two tests with the axes
                                                    // swapped, for vertical strokes.
                                                    if (gray <= Math.min(luma[left1], luma[right1]) + 2
                                                            && ((Math.min(Math.max(luma[left1], luma[leftNear]),
                                                            Math.max(luma[right1], luma[rightNear])) >= gray + 8
                                                            || horLumaPeak >= gray + 16) && horLumaPeak - gray >= 14
                                                            && Math.min(lumaUp1[x], lumaDown1[x]) <= gray + 12
                                                            && corrGray <= Math.min(corrected[left1], corrected[right1]) + 3
                                                            && horCorrPeak >= 214 && horCorrPeak - corrGray >= 15)) {
                                                        vLineStrong = 1;
                                                    } else {
                                                        vLineStrong = 0;
                                                    }
                                                    int vLineSoft;
                                                    if (vLineStrong == 0 && gray <= 184 && corrGray <= 220
                                                            && gray <= Math.min(luma[left1], luma[right1]) + 9
                                                            && (Math.min(Math.max(corrected[leftNear], corrected[leftMid]),
                                                            Math.max(corrected[rightNear], corrected[rightMid])) >= 222 && horLumaPeak - gray >= 16
                                                            && horCorrPeak - corrGray >= 18
                                                            && Math.max(lumaUp1[x], lumaDown1[x]) <= gray + 14)) {
                                                        vLineSoft = 1;
                                                    } else {
                                                        vLineSoft = 0;
                                                    }
                                                    int junction;
                                                    // junction marks a dark pixel with dark neighbours
                                                    // both sideways and vertically, and bright corrected
                                                    // paper in at least two of the four diagonal
                                                    // corners. This is where strokes cross or turn. It
                                                    // counts as vertical.
                                                    if (hLineStrong == 0 && hLineSoft == 0 && vLineStrong == 0 && vLineSoft == 0 && gray <= 172
                                                            && corrGray <= 214) {
                                                        int darkSideways = luma[left1] <= 174 && luma[leftNear] <= 178
                                                                || luma[right1] <= 174 && luma[rightNear] <= 178 ? 1 : 0;
                                                        int darkVertical = lumaUp1[x] <= 174 && lumaUpNear[x] <= 178
                                                                || lumaDown1[x] <= 174 && lumaDownNear[x] <= 178 ? 1 : 0;
                                                        if (darkSideways != 0 && darkVertical != 0) {
                                                            int brightCorners;
                                                            if (Math.max(corrUpNear[leftNear], corrUpMid[leftMid]) >= 224) {
                                                                brightCorners = 1;
                                                            } else {
                                                                brightCorners = 0;
                                                            }
                                                            if (Math.max(corrUpNear[rightNear], corrUpMid[rightMid]) >= 224) {
                                                                brightCorners++;
                                                            }
                                                            if (Math.max(corrDownNear[leftNear], corrDownMid[leftMid]) >= 224) {
                                                                brightCorners++;
                                                            }
                                                            if (Math.max(corrDownNear[rightNear], corrDownMid[rightMid]) >= 224) {
                                                                brightCorners++;
                                                            }
                                                            if (brightCorners >= 2) {
                                                                junction = 1;
                                                            } else {
                                                                junction = 0;
                                                            }
                                                        } else {
                                                            junction = 0;
                                                        }
                                                    } else {
                                                        junction = 0;
                                                    }
                                                    int onHorizontal;
                                                    if (hLineStrong == 0 && hLineSoft == 0) {
                                                        onHorizontal = 0;
                                                    } else {
                                                        onHorizontal = 1;
                                                    }
                                                    int onVertical;
                                                    if (vLineStrong == 0 && vLineSoft == 0 && junction == 0) {
                                                        onVertical = 0;
                                                    } else {
                                                        onVertical = 1;
                                                    }
                                                    // Diagonal A compares against the up-right and
                                                    // down-left samples, so it matches a line running
                                                    // from up-left to down-right. Diagonal B is the
                                                    // mirror case.
                                                    int upRightLumaMax = Math.max(Math.max(lumaUp1[right1], lumaUpNear[rightNear]),
                                                            Math.max(lumaUpMid[rightMid], lumaUpFar[rightFar]));
                                                    int downLeftLumaMax = Math.max(Math.max(lumaDown1[left1], lumaDownNear[leftNear]),
                                                            Math.max(lumaDownMid[leftMid], lumaDownFar[leftFar]));
                                                    int upRightCorrMax = Math.max(Math.max(corrUp1[right1], corrUpNear[rightNear]),
                                                            Math.max(corrUpMid[rightMid], corrUpFar[rightFar]));
                                                    int downLeftCorrMax = Math.max(Math.max(corrDown1[left1], corrDownNear[leftNear]),
                                                            Math.max(corrDownMid[leftMid], corrDownFar[leftFar]));
                                                    int diagALumaPeak = Math.min(upRightLumaMax, downLeftLumaMax);
                                                    int diagACorrPeak = Math.min(upRightCorrMax, downLeftCorrMax);
                                                    int upLeftLumaMax = Math.max(Math.max(lumaUp1[left1], lumaUpNear[leftNear]),
                                                            Math.max(lumaUpMid[leftMid], lumaUpFar[leftFar]));
                                                    int downRightLumaMax = Math.max(Math.max(lumaDown1[right1], lumaDownNear[rightNear]),
                                                            Math.max(lumaDownMid[rightMid], lumaDownFar[rightFar]));
                                                    int upLeftCorrMax = Math.max(Math.max(corrUp1[left1], corrUpNear[leftNear]),
                                                            Math.max(corrUpMid[leftMid], corrUpFar[leftFar]));
                                                    int downRightCorrMax = Math.max(Math.max(corrDown1[right1], corrDownNear[rightNear]),
                                                            Math.max(corrDownMid[rightMid], corrDownFar[rightFar]));
                                                    int diagBLumaPeak = Math.min(upLeftLumaMax, downRightLumaMax);
                                                    int diagBCorrPeak = Math.min(upLeftCorrMax, downRightCorrMax);
                                                    int onDiagonal;
                                                    if (onHorizontal == 0 && onVertical == 0 && gray <= 176 && corrGray <= 216) {
                                                        int diagA = gray <= Math.min(lumaUp1[right1], lumaDown1[left1]) + 3
                                                                && diagALumaPeak - gray >= 18
                                                                && Math.max(lumaUp1[left1], lumaDown1[right1]) <= gray + 14
                                                                && corrGray <= Math.min(corrUp1[right1], corrDown1[left1]) + 3
                                                                && diagACorrPeak >= 222 && diagACorrPeak - corrGray >= 20 ? 1 : 0;
                                                        int diagB = gray <= Math.min(lumaUp1[left1], lumaDown1[right1]) + 3
                                                                && diagBLumaPeak - gray >= 18
                                                                && Math.max(lumaUp1[right1], lumaDown1[left1]) <= gray + 14
                                                                && corrGray <= Math.min(corrUp1[left1], corrDown1[right1]) + 3
                                                                && diagBCorrPeak >= 222 && diagBCorrPeak - corrGray >= 20 ? 1 : 0;
                                                        if (diagA != 0 || diagB != 0) {
                                                            onDiagonal = 1;
                                                        } else {
                                                            onDiagonal = 0;
                                                        }
                                                    } else {
                                                        onDiagonal = 0;
                                                    }
                                                    int faintStroke;
                                                    // faintStroke applies only to pixels at least 26
                                                    // darker than the transparency, no brighter than
                                                    // 172, with corrected gray in [T - 6, 197). Example:
                                                    // T = 150 and alpha 200 allow gray up to 172 and
                                                    // corrected gray 144..196.
                                                    if (onHorizontal == 0 && onVertical == 0 && onDiagonal == 0
                                                            && gray <= Math.min(172, alpha - 26)
                                                            && (T - 6 <= corrGray && corrGray < 197 ? 1 : 0) != 0) {
                                                        int acrossH;
                                                        if (corrGray <= Math.min(corrected[left1], corrected[right1]) + 6
                                                                && Math.min(Math.min(corrected[left1], corrected[right1]),
                                                                Math.min(corrected[leftNear], corrected[rightNear])) >= 92
                                                                && (horCorrPeak >= 224 && horCorrPeak - corrGray >= 30 && horLumaPeak - gray >= 20)) {
                                                            acrossH = 1;
                                                        } else {
                                                            acrossH = 0;
                                                        }
                                                        int acrossV;
                                                        if (corrGray <= Math.min(corrUp1[x], corrDown1[x]) + 6
                                                                && (Math.min(Math.min(corrUp1[x], corrDown1[x]),
                                                                Math.min(corrUpNear[x], corrDownNear[x])) >= 92
                                                                && (vertCorrPeak >= 224 && vertCorrPeak - corrGray >= 30 && vertLumaPeak - gray >= 20))) {
                                                            acrossV = 1;
                                                        } else {
                                                            acrossV = 0;
                                                        }
                                                        int acrossDiagA;
                                                        if (corrGray <= Math.min(corrUp1[right1], corrDown1[left1]) + 6
                                                                && (Math.min(Math.min(corrUp1[right1], corrDown1[left1]),
                                                                Math.min(corrUpNear[rightNear], corrDownNear[leftNear])) >= 92 && diagACorrPeak >= 224
                                                                && diagACorrPeak - corrGray >= 30 && diagALumaPeak - gray >= 20)) {
                                                            acrossDiagA = 1;
                                                        } else {
                                                            acrossDiagA = 0;
                                                        }
                                                        int acrossDiagB = corrGray <= Math.min(corrUp1[left1], corrDown1[right1]) + 6
                                                                && Math.min(Math.min(corrUp1[left1], corrDown1[right1]),
                                                                Math.min(corrUpNear[leftNear], corrDownNear[rightNear])) >= 92 && diagBCorrPeak >= 224
                                                                && diagBCorrPeak - corrGray >= 30 && diagBLumaPeak - gray >= 20 ? 1 : 0;
                                                        faintStroke = acrossH == 0 && acrossV == 0 && acrossDiagA == 0 && acrossDiagB == 0 ? 0 : 1;
                                                    } else {
                                                        faintStroke = 0;
                                                    }
                                                    if (onHorizontal != 0 || onVertical != 0 || onDiagonal != 0 || faintStroke != 0) {
                                                        // Detected ink is written as a neutral gray no
                                                        // lighter than grayCap. Example: gray 150 with
                                                        // grayCap 120 gives 0xFF787878.
                                                        int ink = Math.min(gray, grayCap);
                                                        changed = (outRow[x] = ink
                                                                | (ink << 16 | 0xff000000 | ink << 8)) != argb ? 1
                                                                : changed;
                                                        continue;
                                                    }
                                                }
                                            }
                                            // Pixels whose corrected gray reaches 222 and are
                                            // neutral, or lie under a neutral watermark, become
                                            // pure white, and so do forceWhite pixels. Paper-tint
                                            // pixels never do.
                                            if (paperTint == 0 && (forceWhite != 0 || corrGray >= 222 && (chroma <= 24 || colorful == 0))) {
                                                outRow[x] = -1;
                                                if (argb == -1) {
                                                    continue;
                                                }
                                            } else {
                                                // Only paper tint keeps its cap. Every other lifted
                                                // pixel may reach 255.
                                                if (paperTint == 0) {
                                                    tintCap = 255;
                                                }
                                                int half = alpha >>> 1;
                                                int outRed = Math.min(tintCap, (red * 255 + half) / alpha);
                                                int outGreen = Math.min(tintCap, (green * 255 + half) / alpha);
                                                if ((outRow[x] = Math.min(tintCap, (blue * 255 + half) / alpha)
                                                        | (outRed << 16 | 0xff000000 | outGreen << 8)) == argb) {
                                                    continue;
                                                }
                                            }
                                            changed = 1;
                                        }
                                    }
                                }
                                // Only rows with at least one changed pixel are written back.
                                if (changed != 0) {
                                    bandBitmap.setPixels(outRow, 0, width, 0, y, width, 1);
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
    }
}
