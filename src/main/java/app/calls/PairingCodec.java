/*
 * Draws and reads a 21-by-21 pairing grid that carries a six-character code, either six digits or
 * six characters from ALPHABET. renderCode lays out finder patterns, a type block and two copies
 * of the payload, the second with every bit inverted, each copy guarded by a BCH-style check. It
 * then hides the same payload in near-white header pixels. decodeBitmap first tries those header
 * pixels, then looks for finder centers in a thresholded, downscaled image, and finally falls back
 * to the bounding box of all dark pixels. Each path hands sampled bits to decodeGrid. The text
 * helpers validate, clean and format typed codes by the same rules.
 */
package app.calls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Arrays;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Holds only static members and is never instantiated; all state is in the static tables, which
 * are filled once by the static block.
 */
public abstract class PairingCodec {

    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /**
     * Grid cells (row, column) that hold the 36 bits of an alphanumeric payload, most significant
     * bit first; renderCode and decodeGrid both walk it in this order.
     */
    public static final int[][] bitCoordsA;

    /**
     * Cells that hold the inverted copy of the alphanumeric payload, also 36 entries, in the same
     * bit order as bitCoordsA.
     */
    public static final int[][] bitCoordsB;

    // Fixed 25-bit pattern in the upper-right data block that marks a numeric code.
    private static final int countXXBChecked = 22698643;

    // Fixed 25-bit pattern in the upper-right data block that marks an alphanumeric code.
    private static final int countXXBUnChecked = 10855788;

    static {
        // The 5x5 upper-left data block, rows and columns 8-12, gives bits 0-24. The numeric path
        // in decodeGrid reads the same block.
        ArrayList coords = new ArrayList(10);
        for (int row = 8; row < 13; row++) {
            for (int col = 8; col < 13; col++) {
                coords.add(new int[]{row, col});
            }
        }
        // Ten more cells in rows 1-2, between the top finder patterns, give bits 25-34.
        for (int row2 = 1; row2 < 3; row2++) {
            for (int col2 = 8; col2 < 13; col2++) {
                coords.add(new int[]{row2, col2});
            }
        }
        // One last cell brings bitCoordsA to 36 entries, matching the 30 data bits plus 6 check
        // bits.
        coords.add(new int[]{3, 8});
        bitCoordsA = (int[][]) coords.toArray(new int[0][]);
        // The lower-left data block, rows 14-18 and columns 8-12, gives the first 25 entries. This
        // is the same block the numeric path uses for its inverted copy.
        ArrayList coords2 = new ArrayList(10);
        for (int row3 = 14; row3 < 19; row3++) {
            for (int col3 = 8; col3 < 13; col3++) {
                coords2.add(new int[]{row3, col3});
            }
        }
        // Ten cells in rows 14-15, columns 14-18, lie above the small lower-right mark, which
        // starts at row 17.
        for (int row4 = 14; row4 < 16; row4++) {
            for (int col4 = 14; col4 < 19; col4++) {
                coords2.add(new int[]{row4, col4});
            }
        }
        coords2.add(new int[]{16, 14});
        // codeTable is declared after this block, and static initializers run in textual order.
        // Moving codeTable above the block would leave it null.
        bitCoordsB = (int[][]) coords2.toArray(new int[0][]);
    }

    /** The name the dialog code reads the cell table by: bitCoordsA. */
    public static final int[][] codeTable = bitCoordsA;

    /**
     * Sets a 7x7 finder pattern with its top-left corner at (row, col): a dark outer ring, a light
     * ring, and a dark 3x3 core. The caller must leave room for 7 cells in each direction.
     */
    public static final void drawFinderPattern(boolean[][] modules, int row, int col) {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                boolean ring = r == 0 || r == 6 || c == 0 || c == 6;
                boolean core = 2 <= r && r < 5 && 2 <= c && c < 5;
                modules[row + r][col + c] = ring || core;
            }
        }
    }

    /**
     * Shrinks the paint's text size in proportion to how far the text overflows maxWidth, but
     * never below 16. For example, text measuring 1000 at size 40 with maxWidth 500 is drawn at
     * size 20. The original size is restored afterwards so the caller's paint is unchanged.
     */
    public static final void drawFittedText(Canvas canvas, String text, float baseline, Paint paint, float maxWidth) {
        float originalSize = paint.getTextSize();
        float measured = paint.measureText(text);
        if (measured > maxWidth && measured > 1.0f) {
            float scaledSize = maxWidth / measured * originalSize;
            paint.setTextSize(RangesKt.coerceAtLeast(scaledSize, 16.0f));
        }
        // The x position is fixed at 400, so the text sits centered only on an 800-wide canvas
        // when the paint uses centered alignment.
        canvas.drawText(text, 800 / 2.0f, baseline, paint);
        paint.setTextSize(originalSize);
    }

    /**
     * Tests five run lengths against the 1:1:3:1:1 finder profile. One unit is total/7, and each
     * run may be off by 65% of a unit, or three times that for the middle run. For example, counts
     * [2,2,6,2,2] give a unit of 2 and a tolerance of 1.3, so they pass.
     */
    public static boolean matchesFinderRatio(int[] counts) {
        int total = ArraysKt.sum(counts);
        // Fewer than 7 pixels cannot give each run at least one unit.
        if (total < 7) {
            return false;
        }
        float unit = total / 7.0f;
        float tolerance = 0.65f * unit;
        return Math.abs(unit - counts[0]) < tolerance && Math.abs(unit - counts[1]) < tolerance && Math.abs((unit * 3.0f) - counts[2]) < 3.0f * tolerance && Math.abs(unit - counts[3]) < tolerance && Math.abs(unit - counts[4]) < tolerance;
    }

    /**
     * Finds finder centers in a row-major dark/light map. It scans every second row with a
     * five-run state machine, confirms each hit with a vertical scan through its center, and then
     * merges nearby hits. It returns a list of Pair(Float x, Float y) in image pixels.
     */
    public static ArrayList findFinderCenters(boolean[] bits, int width, int height) {
        ArrayList centers = new ArrayList<>();
        int[] counts = new int[5];
        // Every second row is scanned.
        IntProgression rowRange = RangesKt.step(RangesKt.until(0, height), 2);
        int rowIndex = rowRange.getFirst();
        int lastRow = rowRange.getLast();
        int dir = rowRange.getStep();
        if (dir > 0 && rowIndex <= lastRow || dir < 0 && lastRow <= rowIndex) {
            while (true) {
                int row = rowIndex * width;
                Arrays.fill(counts, 0);
                // Even states count dark runs and odd states count light runs. A candidate is
                // checked only when a light pixel ends run 4, so a pattern whose last dark run
                // reaches the right edge is never tested.
                int state = 0;
                for (int col = 0; col < width; col++) {
                    if (bits[row + col]) {
                        if ((state & 1) == 1) {
                            state++;
                        }
                        counts[state] = counts[state] + 1;
                    } else if ((state & 1) == 1) {
                        counts[state] = counts[state] + 1;
                    } else if (state == 4) {
                        // Here col is the first light pixel after the last dark run. Stepping back
                        // over runs 4 and 3 reaches the end of the middle run, and half of that
                        // run then gives its center. For example, with col 50 and counts
                        // [2,2,6,2,2], cx = 50-2-2-3 = 43.
                        if (matchesFinderRatio(counts)) {
                            int total = ArraysKt.sum(counts);
                            float xMid = (col - counts[4]) - counts[3];
                            float cx = xMid - (counts[2] / 2.0f);
                            int centerX = (int) cx;
                            float cy = Float.NaN;
                            if (centerX >= 0 && centerX < width) {
                                // Confirm the candidate with a vertical scan through its center.
                                int[] cross = new int[5];
                                // The upward scan counts the middle dark run, then light, then
                                // dark. Each outer run is capped at the width of the horizontal
                                // middle run, and the candidate is dropped if it hits the top edge
                                // before the outer light run.
                                int top = rowIndex;
                                while (top >= 0 && bits[(top * width) + centerX]) {
                                    cross[2] = cross[2] + 1;
                                    top--;
                                }
                                if (top >= 0) {
                                    while (top >= 0) {
                                        if (!bits[(top * width) + centerX]) {
                                            if (cross[1] > counts[2]) {
                                                break;
                                            }
                                            cross[1] = cross[1] + 1;
                                            top--;
                                        } else {
                                            break;
                                        }
                                    }
                                    if (top >= 0 && cross[1] <= counts[2]) {
                                        while (top >= 0) {
                                            if (bits[(top * width) + centerX]) {
                                                if (cross[0] > counts[2]) {
                                                    break;
                                                }
                                                cross[0] = cross[0] + 1;
                                                top--;
                                            } else {
                                                break;
                                            }
                                        }
                                        if (cross[0] <= counts[2]) {
                                            // The downward scan starts one row below, because
                                            // rowIndex itself was already counted into cross[2]
                                            // going up.
                                            int bottom = rowIndex + 1;
                                            while (bottom < height && bits[(bottom * width) + centerX]) {
                                                cross[2] = cross[2] + 1;
                                                bottom++;
                                            }
                                            if (bottom < height) {
                                                while (bottom < height) {
                                                    if (!bits[(bottom * width) + centerX]) {
                                                        if (cross[3] > counts[2]) {
                                                            break;
                                                        }
                                                        cross[3] = cross[3] + 1;
                                                        bottom++;
                                                    } else {
                                                        break;
                                                    }
                                                }
                                                if (bottom < height && cross[3] <= counts[2]) {
                                                    while (bottom < height) {
                                                        if (bits[(bottom * width) + centerX]) {
                                                            if (cross[4] > counts[2]) {
                                                                break;
                                                            }
                                                            cross[4] = cross[4] + 1;
                                                            bottom++;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    // The vertical total must be within 40% of the
                                                    // horizontal total. For example, with total 14,
                                                    // |sum-14|*5 must be below 28, so sums from 9 to 19
                                                    // pass.
                                                    if (cross[4] <= counts[2] && Math.abs(ArraysKt.sum(cross) - total) * 5 < total * 2 && matchesFinderRatio(cross)) {
                                                        cy = (bottom - cross[4]) - cross[3];
                                                        cy -= cross[2] / 2.0f;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!Float.isNaN(cy)) {
                                Float boxedX = cx;
                                Float boxedY = cy;
                                centers.add(new Pair(boxedX, boxedY));
                            }
                        }
                        // This shifts the last dark-light-dark runs into slots 0-2 and counts the
                        // current light pixel as run 3. Overlapping patterns are therefore still
                        // found without rescanning.
                        counts[0] = counts[2];
                        counts[1] = counts[3];
                        counts[2] = counts[4];
                        counts[3] = 1;
                        counts[4] = 0;
                        state = 3;
                    } else {
                        state++;
                        counts[state] = counts[state] + 1;
                    }
                }
                if (rowIndex == lastRow) {
                    break;
                }
                rowIndex += dir;
            }
        }
        // Merge centers closer than 12 pixels on both axes by averaging them.
        ArrayList merged = new ArrayList<>();
        // A hit within 12 pixels of an already kept center on both axes replaces it with the
        // midpoint of the two. For example, (100,100) then (104,102) becomes (102,101). Later hits
        // therefore weigh more than earlier ones.
        Iterator it = centers.iterator();
        while (it.hasNext()) {
            Pair p = (Pair) it.next();
            Iterator existingIt = merged.iterator();
            int i = 0;
            int mergeIndex = -1;
            while (true) {
                if (!existingIt.hasNext()) {
                    break;
                }
                Pair existing = (Pair) existingIt.next();
                if (Math.abs(((Number) existing.getFirst()).floatValue() - ((Number) p.getFirst()).floatValue()) < 12.0f && Math.abs(((Number) existing.getSecond()).floatValue() - ((Number) p.getSecond()).floatValue()) < 12.0f) {
                    mergeIndex = i;
                    break;
                }
                i++;
            }
            if (mergeIndex < 0) {
                merged.add(p);
            } else {
                Pair existing2 = (Pair) merged.get(mergeIndex);
                Float avgX = (((Number) p.getFirst()).floatValue() + ((Number) existing2.getFirst()).floatValue()) * 0.5f;
                Float avgY = (((Number) p.getSecond()).floatValue() + ((Number) existing2.getSecond()).floatValue()) * 0.5f;
                merged.set(mergeIndex, new Pair(avgX, avgY));
            }
        }
        return merged;
    }

    /**
     * Samples the pixel at the center of module (r, c) for a grid whose top-left corner is (fX,
     * fY). Coordinates are clamped to the image. For example, c = 2 with strideX 10 and fX 5 reads
     * x = 30.
     */
    public static final boolean sampleModule(float fX, float strideX, int width, float fY, float strideY, int height, boolean[] bits, int r, int c) {
        int remoteXInt = RangesKt.coerceIn(MathKt.roundToInt(((c + 0.5f) * strideX) + fX), 0, width - 1);
        int remoteYInt = RangesKt.coerceIn(MathKt.roundToInt(((r + 0.5f) * strideY) + fY), 0, height - 1);
        return bits[(remoteYInt * width) + remoteXInt];
    }

    /**
     * Packs six alphabet characters, 5 bits each, into a 30-bit value, first character highest.
     * Lookup is case-sensitive, so a lowercase or unknown character becomes index 0, the same as
     * '2'. The string must have at least 6 characters.
     */
    public static long parseCode6(String code6) {
        long value = 0;
        for (int i = 0; i < 6; i++) {
            int charIndex = StringsKt.indexOf(ALPHABET, code6.charAt(i), 0, false);
            if (charIndex < 0) {
                charIndex = 0;
            }
            value = (value << 5) | (charIndex & 31L);
        }
        return value & 1073741823L;
    }

    /**
     * Reads the upper-right type block first and then decodes the matching payload layout that
     * renderCode writes. It returns the code string, or null when the type is unknown or neither
     * copy passes its check.
     */
    public static String decodeGrid(boolean[] bits, int width, int height, float fX, float fY, float strideX, float strideY) {
        // The upper-right data block tells which code type the grid carries.
        int htBcc = 0;
        for (int r = 8; r < 13; r++) {
            for (int c = 14; c < 19; c++) {
                htBcc = (htBcc << 1) | (sampleModule(fX, strideX, width, fY, strideY, height, bits, r, c) ? 1 : 0);
            }
        }
        // Up to 3 of the 25 type bits may be misread. The numeric pattern is tested first, so a
        // block within 3 bits of both patterns is decoded as numeric.
        if (Integer.bitCount((countXXBChecked ^ htBcc) & 33554431) <= 3) {
            int packed = 0;
            for (int r3 = 8; r3 < 13; r3++) {
                for (int c3 = 8; c3 < 13; c3++) {
                    packed = (packed << 1) | (sampleModule(fX, strideX, width, fY, strideY, height, bits, r3, c3) ? 1 : 0);
                }
            }
            // The top 20 bits are the number and the low 5 bits are the check; values of 1000000
            // or more are rejected. A valid result is left-padded, so 42 becomes "000042".
            int dataC = (packed >>> 5) & 1048575;
            if (dataC >= 0 && dataC < 1000000 && bchCheck5(dataC) == (packed & 31)) {
                String str = String.valueOf(dataC);
                return StringsKt.padStart(str, 6, '0');
            }
            // The fallback copy in the lower-left block is stored inverted, so a light module
            // reads as a 1.
            int comp = 0;
            for (int r4 = 14; r4 < 19; r4++) {
                for (int c4 = 8; c4 < 13; c4++) {
                    comp = (comp << 1) | (!sampleModule(fX, strideX, width, fY, strideY, height, bits, r4, c4) ? 1 : 0);
                }
            }
            int dataC2 = (comp >>> 5) & 1048575;
            if (dataC2 >= 0 && dataC2 < 1000000 && bchCheck5(dataC2) == (comp & 31)) {
                String str2 = String.valueOf(dataC2);
                return StringsKt.padStart(str2, 6, '0');
            }
            return null;
        }
        if (Integer.bitCount((countXXBUnChecked ^ htBcc) & 33554431) <= 3) {
            long bA = 0;
            for (int[] coord : bitCoordsA) {
                bA = (bA << 1) | (sampleModule(fX, strideX, width, fY, strideY, height, bits, coord[0], coord[1]) ? 1L : 0L);
            }
            // The top 30 of the 36 bits are the data and the low 6 are the check. If this fails,
            // the inverted copy at bitCoordsB is tried in the same way.
            long dataA = (bA >>> 6) & 1073741823L;
            if (bchCheck6(dataA) == (int) (bA & 63)) {
                return toCodeString(dataA);
            }
            long bB = 0;
            for (int[] coord2 : bitCoordsB) {
                bB = (bB << 1) | (!sampleModule(fX, strideX, width, fY, strideY, height, bits, coord2[0], coord2[1]) ? 1L : 0L);
            }
            long dataB = (bB >>> 6) & 1073741823L;
            if (bchCheck6(dataB) == (int) (bB & 63)) {
                return toCodeString(dataB);
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the pairing code found in the bitmap, or null. The caller's bitmap is never
     * recycled. Only the converted copy and the scaled working bitmap are freed in the finally
     * block.
     */
    public static String decodeBitmap(Bitmap bitmap) {
        if (bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        Bitmap copyBitmap = bitmap;
        // Pixels of a HARDWARE bitmap cannot be read with getPixels, so such a bitmap is first
        // copied to ARGB_8888.
        if (Build.VERSION.SDK_INT >= 26 && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (copyBitmap == null) {
                return null;
            }
        }
        Bitmap bitmapL = null;
        try {
            // The header pixels must match exact shades, so they are read before any scaling blurs
            // them.
            String strL = readHeaderCode(copyBitmap);
            if (strL != null) {
                return strL;
            }
            // The longer side is scaled down to at most 900 pixels and never up, with each side at
            // least 42. For example, 1800x1200 becomes 900x600.
            float perfScale = Math.min(1.0f, (float) 900 / Math.max(copyBitmap.getWidth(), copyBitmap.getHeight()));
            int workingWidth = Math.max(42, MathKt.roundToInt(copyBitmap.getWidth() * perfScale));
            int workingHeight = Math.max(42, MathKt.roundToInt(copyBitmap.getHeight() * perfScale));
            bitmapL = (workingWidth == copyBitmap.getWidth() && workingHeight == copyBitmap.getHeight()) ? copyBitmap : Bitmap.createScaledBitmap(copyBitmap, workingWidth, workingHeight, true);
            int[] scratchPixels = new int[workingWidth * workingHeight];
            bitmapL.getPixels(scratchPixels, 0, workingWidth, 0, 0, workingWidth, workingHeight);
            boolean[] moduleBits = new boolean[scratchPixels.length];
            for (int scan = 0; scan < scratchPixels.length; scan++) {
                int color = scratchPixels[scan];
                // Integer luma with weights 77, 150 and 29, which sum to 256, so shifting by 8
                // divides by 256. Pixels below 135 count as dark.
                int lum = (((Color.red(color) * 77) + (Color.green(color) * 150)) + (Color.blue(color) * 29)) >> 8;
                moduleBits[scan] = lum < 135;
            }
            // At most 48 centers are kept, which bounds the triple loop below.
            List list = CollectionsKt.take(findFinderCenters(moduleBits, workingWidth, workingHeight), 48);
            if (list.size() >= 3) {
                int size = list.size();
                for (int topLeftIndex = 0; topLeftIndex < size; topLeftIndex++) {
                    for (int topRightIndex = 0; topRightIndex < size; topRightIndex++) {
                        if (topLeftIndex == topRightIndex) {
                            continue;
                        }
                        Pair tl = (Pair) list.get(topLeftIndex);
                        Pair tr = (Pair) list.get(topRightIndex);
                        float spanX = ((Number) tr.getFirst()).floatValue() - ((Number) tl.getFirst()).floatValue();
                        float spanY = Math.abs(((Number) tr.getSecond()).floatValue() - ((Number) tl.getSecond()).floatValue());
                        // The top-right center must lie at least 28 pixels to the right of the
                        // top-left and be nearly level with it, drifting vertically by at most 15%
                        // of the horizontal span.
                        if (spanX < 28.0f || spanY > spanX * 0.15f) {
                            continue;
                        }
                        int size2 = list.size();
                        for (int i = 0; i < size2; i++) {
                            if (i != topLeftIndex && i != topRightIndex) {
                                Pair lp = (Pair) list.get(i);
                                float fSpanY = ((Number) lp.getSecond()).floatValue() - ((Number) tl.getSecond()).floatValue();
                                float fSpanX = Math.abs(((Number) lp.getFirst()).floatValue() - ((Number) tl.getFirst()).floatValue());
                                // The bottom-left center must lie at least 28 pixels below, be
                                // nearly plumb, and give a span within 20% of the horizontal one.
                                // The first triple that decodes wins.
                                if (fSpanY >= 28.0f && fSpanX <= fSpanY * 0.15f && Math.abs(spanX - fSpanY) <= Math.max(spanX, fSpanY) * 0.2f) {
                                    // Finder centers sit 3.5 modules in from the grid edge, 14 modules apart.
                                    float strideX = spanX / 14.0f;
                                    float strideY = fSpanY / 14.0f;
                                    // Stepping 3.5 modules back from the top-left center reaches
                                    // the grid corner. For example, spanX 140 gives a stride of 10
                                    // and a corner at tl.x - 35.
                                    String strDecodeGrid = decodeGrid(moduleBits, workingWidth, workingHeight, ((Number) tl.getFirst()).floatValue() - (strideX * 3.5f), ((Number) tl.getSecond()).floatValue() - (3.5f * strideY), strideX, strideY);
                                    if (strDecodeGrid != null) {
                                        return strDecodeGrid;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Fallback: treat the bounding box of all dark pixels as the 21x21 grid.
            int minX = workingWidth;
            int minY = workingHeight;
            int maxX = -1;
            int maxY = -1;
            for (int y = 0; y < workingHeight; y++) {
                for (int x = 0; x < workingWidth; x++) {
                    if (moduleBits[(y * workingWidth) + x]) {
                        if (x < minX) {
                            minX = x;
                        }
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                    }
                }
            }
            String cornerResult = null;
            // Each side must be more than 21 pixels, roughly one pixel per module, before the box
            // is treated as the grid.
            if (maxX > minX + 20 && maxY > minY + 20) {
                cornerResult = decodeGrid(moduleBits, workingWidth, workingHeight, minX, minY, ((maxX - minX) + 1.0f) / 21.0f, ((maxY - minY) + 1.0f) / 21.0f);
            }
            return cornerResult;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (bitmapL != null && bitmapL != copyBitmap && bitmapL != bitmap && !bitmapL.isRecycled()) {
                bitmapL.recycle();
            }
            if (copyBitmap != bitmap && !copyBitmap.isRecycled()) {
                copyBitmap.recycle();
            }
        }
    }

    /**
     * Accepts only ASCII letters, digits, spaces, tabs, hyphens and en or em dashes after the
     * optional prefix. After cleaning, exactly 6 characters must remain and form a numeric or
     * alphabet code. For example, "remote: 12o-456" cleans to "120456" and passes, while "1AB345"
     * fails because 1 is not in ALPHABET.
     */
    public static boolean isValidInput(String raw) {
        String strStripRemotePrefix = stripRemotePrefix(raw);
        int len = strStripRemotePrefix.length();
        for (int i = 0; i < len; i++) {
            char c = strStripRemotePrefix.charAt(i);
            boolean sep = c == ' ' || c == '\t' || c == '-' || c == '\u2013' || c == '\u2014';
            // The upper bounds ':', '{' and '[' are the characters just past '9', 'z' and 'Z'.
            boolean alnum = ('0' <= c && c < ':') || ('a' <= c && c < '{') || ('A' <= c && c < '[');
            if (!sep && !alnum) {
                return false;
            }
        }
        String strCleanCode = cleanCode(strStripRemotePrefix);
        if (strCleanCode.length() != 6) {
            return false;
        }
        return isNumericCode(strCleanCode) || isCode6(strCleanCode);
    }

    public static boolean isNumericCode(String code) {
        if (code.length() != 6) {
            return false;
        }
        int len = code.length();
        for (int i = 0; i < len; i++) {
            char c = code.charAt(i);
            if ('0' > c || c >= ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the length is 6 and every character is in ALPHABET. Lowercase letters fail, since
     * the lookup is case-sensitive.
     */
    public static boolean isCode6(String code) {
        if (code.length() != 6) {
            return false;
        }
        int len = code.length();
        for (int i = 0; i < len; i++) {
            if (StringsKt.indexOf(ALPHABET, code.charAt(i), 0, false) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: "123456" becomes "123 - 456". normalizeCode guarantees the 6 characters that both
     * substrings need.
     */
    public static String formatCodeGroups(String code) {
        String strNormalizeCode = normalizeCode(code);
        String strSubstring = strNormalizeCode.substring(0, 3);
        String strSubstring2 = strNormalizeCode.substring(3, 6);
        return strSubstring + " - " + strSubstring2;
    }

    /**
     * Long input is truncated to its first 6 cleaned characters and short input is left-padded
     * with '0'. For example, "42" becomes "000042".
     */
    public static String normalizeCode(String raw) {
        String strSubstring;
        String strCleanCode = cleanCode(raw);
        if (strCleanCode.length() >= 6) {
            strSubstring = strCleanCode.substring(0, 6);
        } else {
            strSubstring = StringsKt.padStart(strCleanCode, 6, '0');
        }
        return strSubstring;
    }

    public static String cleanCode(String raw) {
        String strStripRemotePrefix = stripRemotePrefix(raw);
        StringBuilder sb = new StringBuilder(strStripRemotePrefix.length());
        int len = strStripRemotePrefix.length();
        for (int i = 0; i < len; i++) {
            char c = strStripRemotePrefix.charAt(i);
            if ('0' <= c && c < ':') {
                sb.append(c);
            } else if (c == 'o' || c == 'O') {
                sb.append('0');
            } else if (c == 'i' || c == 'I') {
                sb.append('1');
            } else if ('a' <= c && c < '{') {
                char cUpperCase = Character.toUpperCase(c);
                sb.append(cUpperCase);
            } else if ('A' <= c && c < '[') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String stripRemotePrefix(String raw) {
        String trimmed = StringsKt.trim((CharSequence) raw).toString();
        if (StringsKt.startsWith(trimmed, "remote://", true)) {
            String strSubstring = trimmed.substring(9);
            trimmed = StringsKt.trim((CharSequence) strSubstring).toString();
        } else if (StringsKt.startsWith(trimmed, "remote:", true)) {
            String strSubstring2 = trimmed.substring(7);
            trimmed = StringsKt.trim((CharSequence) strSubstring2).toString();
        }
        return trimmed;
    }

    /**
     * Runs the 20 data bits, most significant first, through a 5-bit shift register with a fixed
     * seed. When the outgoing bit differs from the data bit, a fixed tap pattern is XORed in. The
     * final register is the 5-bit check that renderCode writes and decodeGrid and readHeaderCode
     * compare.
     */
    public static int bchCheck5(int data20) {
        int checkBits = 26;
        for (int i = 19; -1 < i; i--) {
            int fb = (checkBits >>> 4) & 1;
            checkBits = (checkBits << 1) & 31;
            int bit = (data20 >>> i) & 1;
            if ((bit ^ fb) != 0) {
                checkBits ^= 21;
            }
        }
        return checkBits & 31;
    }

    /**
     * Uses the same scheme as bchCheck5, but over 30 data bits with a 6-bit register, seed and
     * taps.
     */
    public static int bchCheck6(long data30) {
        int checkBits = 45;
        for (int i = 29; -1 < i; i--) {
            int fb = (checkBits >>> 5) & 1;
            checkBits = (checkBits << 1) & 63;
            int bit = (int) ((data30 >>> i) & 1);
            if ((bit ^ fb) != 0) {
                checkBits ^= 39;
            }
        }
        return checkBits & 63;
    }

    /**
     * This is the inverse of parseCode6: slot 0 takes the top 5 bits and slot 5 the lowest. For
     * example, 0 gives "222222".
     */
    public static String toCodeString(long data30) {
        char[] out = new char[6];
        for (int i = 5; -1 < i; i--) {
            int idx = (int) ((data30 >>> ((5 - i) * 5)) & 31);
            out[i] = ALPHABET.charAt(idx);
        }
        return new String(out);
    }

    // Hides the code in the first pixel rows: 254 grey encodes a 1 bit, pure white a 0 bit.
    public static void writeMarkerRows(Bitmap bitmap, String cleanCode) {
        // Images narrower than 33 pixels or shorter than 2 are left untouched, since the header
        // needs up to 33 pixels in row 0 and 11 in row 1.
        if (bitmap.getWidth() < 33 || bitmap.getHeight() < 2) {
            return;
        }
        if (isNumericCode(cleanCode)) {
            Integer integerT = StringsKt.toIntOrNull(cleanCode);
            int digits = integerT != null ? RangesKt.coerceIn(integerT.intValue(), 0, 999999) : 0;
            // The 25-bit payload is 20 digit bits followed by 5 check bits. The constant ORed
            // above it supplies the marker bits that readHeaderCode reads from bits 25-32.
            int padded = (digits & 1048575) << 5;
            long data = (padded | (bchCheck5(digits) & 31)) & 33554431L;
            long packed = data | 0xb4000000L;
            // Pixel x holds bit 32-x, so the 33 pixels carry bits 32 down to 0, most significant
            // first.
            for (int x = 0; x < 33; x++) {
                int bit2 = (int) ((packed >>> (32 - x)) & 1);
                int shade = bit2 == 1 ? 254 : 255;
                bitmap.setPixel(x, 0, Color.argb(255, shade, shade, shade));
            }
            return;
        }
        if (isCode6(cleanCode)) {
            long data6 = parseCode6(cleanCode);
            // The 36-bit payload plus the marker above it makes 44 bits. Row 0 carries bits 43-11
            // and row 1 carries bits 10-0.
            long packed6 = ((data6 << 6) | (bchCheck6(data6) & 63)) & 68719476735L;
            long row1Bits = packed6 | 0x5b000000000L;
            for (int x2 = 0; x2 < 33; x2++) {
                int bit3 = (int) ((row1Bits >>> (43 - x2)) & 1);
                int shade3 = bit3 == 1 ? 254 : 255;
                bitmap.setPixel(x2, 0, Color.argb(255, shade3, shade3, shade3));
            }
            for (int x3 = 0; x3 < 11; x3++) {
                int bit4 = (int) ((row1Bits >>> (10 - x3)) & 1);
                int shade4 = bit4 == 1 ? 254 : 255;
                bitmap.setPixel(x3, 1, Color.argb(255, shade4, shade4, shade4));
            }
        }
    }

    /**
     * Rebuilds the bits that writeMarkerRows stores in the top rows. It returns null as soon as
     * any channel is below 252, so ordinary image content is rejected early. A bit is 1 only when
     * the pixel is exactly 254 grey; any shade from 252 to 255 that is not 254 reads as 0.
     */
    public static String readHeaderCode(Bitmap bitmap) {
        if (bitmap.isRecycled() || bitmap.getWidth() < 33 || bitmap.getHeight() < 2) {
            return null;
        }
        long row0 = 0;
        for (int x = 0; x < 33; x++) {
            int pixel = bitmap.getPixel(x, 0);
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            if (red < 252 || green < 252 || blue < 252) {
                return null;
            }
            long bit = (red == 254 && green == 254 && blue == 254) ? 1L : 0L;
            row0 = (row0 << 1) | bit;
        }
        // Bits 25-32 of row 0 form the marker. A value of 90 means numeric and 91 means
        // alphanumeric.
        int marker = (int) ((row0 >>> 25) & 255);
        if (marker == 90) {
            int packed = (int) (row0 & 33554431);
            int data = (packed >>> 5) & 1048575;
            if (data < 0 || data >= 1000000 || bchCheck5(data) != (packed & 31)) {
                return null;
            }
            String str = String.valueOf(data);
            return StringsKt.padStart(str, 6, '0');
        }
        if (marker != 91) {
            return null;
        }
        long rawLow11 = 0;
        for (int x2 = 0; x2 < 11; x2++) {
            int pixel2 = bitmap.getPixel(x2, 1);
            int red2 = Color.red(pixel2);
            int green2 = Color.green(pixel2);
            int blue2 = Color.blue(pixel2);
            if (red2 < 252 || green2 < 252 || blue2 < 252) {
                return null;
            }
            long bit2 = (red2 == 254 && green2 == 254 && blue2 == 254) ? 1L : 0L;
            rawLow11 = (rawLow11 << 1) | bit2;
        }
        // The low 25 bits of row 0 become bits 35-11 of the payload, and the 11 pixels of row 1
        // fill bits 10-0.
        long packed6 = ((row0 & 33554431) << 11) | rawLow11;
        long data6 = (packed6 >>> 6) & 1073741823;
        int check = (int) (packed6 & 63);
        if (bchCheck6(data6) != check) {
            return null;
        }
        return toCodeString(data6);
    }

    /**
     * Returns a new square ARGB bitmap of the clamped size, from 33 to 2048, with the code drawn
     * as a grid and repeated in the header rows.
     */
    public static Bitmap renderCode(String pairingCode, int size) {
        int size2 = RangesKt.coerceIn(size, 33, 2048);
        String code = normalizeCode(pairingCode);
        int modules = 21;
        boolean[][] bits = new boolean[21][];
        for (int r = 0; r < 21; r++) {
            bits[r] = new boolean[21];
        }
        drawFinderPattern(bits, 0, 0);
        drawFinderPattern(bits, 0, 14);
        drawFinderPattern(bits, 14, 0);
        // The timing cells alternate dark and light between the finder patterns, with dark on even
        // indices: 8, 10 and 12.
        for (int i = 8; i < 13; i++) {
            bits[6][i] = i % 2 == 0;
            bits[i][6] = i % 2 == 0;
        }
        // The lower-right 4x4 mark has dark cells on rows and columns 18 and 20, plus the center
        // (19,19).
        for (int r2 = 17; r2 < 21; r2++) {
            for (int c = 17; c < 21; c++) {
                bits[r2][c] = r2 == 18 || r2 == 20 || c == 18 || c == 20;
            }
        }
        bits[19][19] = true;
        int markIdx = 24;
        if (isNumericCode(code)) {
            Integer integerT = StringsKt.toIntOrNull(code);
            int digits = integerT != null ? RangesKt.coerceIn(integerT.intValue(), 0, 999999) : 0;
            int padded = (digits & 1048575) << 5;
            int corner = padded | (bchCheck5(digits) & 31);
            // Bits go out from bit 24 down to 0 in row-major order. This matches decodeGrid, which
            // shifts each sample into the low end.
            int idx = 24;
            for (int r3 = 8; r3 < 13; r3++) {
                for (int c2 = 8; c2 < 13; c2++) {
                    bits[r3][c2] = ((corner >>> idx) & 1) == 1;
                    idx--;
                }
            }
            int compIdx = 24;
            for (int r4 = 14; r4 < 19; r4++) {
                for (int c3 = 8; c3 < 13; c3++) {
                    bits[r4][c3] = ((corner >>> compIdx) & 1) == 0;
                    compIdx--;
                }
            }
            for (int r5 = 8; r5 < 13; r5++) {
                for (int c4 = 14; c4 < 19; c4++) {
                    bits[r5][c4] = ((countXXBChecked >>> markIdx) & 1) == 1;
                    markIdx--;
                }
            }
        } else {
            // A code that is neither numeric nor from the alphabet is drawn as "234567".
            // writeMarkerRows writes no header for such a code.
            String eff = isCode6(code) ? code : "234567";
            long data6 = parseCode6(eff);
            long packed6 = ((data6 << 6) | (bchCheck6(data6) & 63)) & 68719476735L;
            // Bit i goes to bitCoordsA[i], and its inverse goes to bitCoordsB[i]. Both tables must
            // therefore have exactly 36 entries.
            for (int i2 = 0; i2 < 36; i2++) {
                boolean on = ((packed6 >>> (35 - i2)) & 1) == 1;
                int[] iArr = bitCoordsA[i2];
                int r6 = iArr[0];
                int c5 = iArr[1];
                bits[r6][c5] = on;
                int[] iArr2 = bitCoordsB[i2];
                int r7 = iArr2[0];
                int c6 = iArr2[1];
                bits[r7][c6] = !on;
            }
            for (int r8 = 8; r8 < 13; r8++) {
                for (int c7 = 14; c7 < 19; c7++) {
                    bits[r8][c7] = ((countXXBUnChecked >>> markIdx) & 1) == 1;
                    markIdx--;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size2, size2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(-1);
        // 21 modules plus a 3-module quiet zone on each side.
        float cell = (float) size2 / (modules + 6);
        Paint modulePaint = new Paint(1);
        modulePaint.setColor(-16777216);
        modulePaint.setStyle(Paint.Style.FILL);
        for (int r9 = 0; r9 < modules; r9++) {
            for (int c8 = 0; c8 < modules; c8++) {
                if (bits[r9][c8]) {
                    float left = (c8 + 3) * cell;
                    float top = (r9 + 3) * cell;
                    // Each rectangle is extended by half a pixel so that neighbouring dark cells
                    // leave no hairline gaps.
                    canvas.drawRect(left, top, left + cell + 0.5f, top + cell + 0.5f, modulePaint);
                }
            }
        }
        // The header rows fall inside the white quiet zone at the top left, so they never
        // overwrite grid modules.
        writeMarkerRows(bitmap, normalizeCode(pairingCode));
        return bitmap;
    }
}
