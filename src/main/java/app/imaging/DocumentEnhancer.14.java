package app.imaging;

import app.util.HashUtil;
import kotlin.Triple;
import kotlin.collections.SetsKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.ranges.RangesKt;

public final class DocumentEnhancer {
    public static volatile long lastTimestamp;
    public static final DocumentEnhancer INSTANCE = new DocumentEnhancer();
    public static final String[] documentClassLabels = {"CLEAN_SCREENSHOT", "SHADOWED_PHOTO_DOC", "ILLUSTRATED_MIXED",
            "STAMPED_COLOR_DOC", "MOIRE_OR_FAINT_DOC"};
    public static final Object firstLock = new Object();
    public static final Object secondLock = new Object();
    public static final Object thirdLock = new Object();
    public static volatile Object primaryValue = MapsKt.emptyMap();
    public static volatile Object secondaryValue = SetsKt.emptySet();
    public static final LruMap recentCache = new LruMap(4, 0.75F, true, 1);
    public static final Object fourthLock = new Object();
    public static final int[] sharedTable;
    public static final AtomicInteger sequence;

    /**
     * Rewrites ink in place around each region, padded by a margin that scales with sx. inkMax is
     * only ever raised, never lowered.
     */
    public final void refineRegions(float[] ink, float[] inkMax, float[] spread, int width, int height, List regions, float sx) throws CloneNotSupportedException {
        float outerRadiusRaw = sx * 3.5f;

        // pad and blurRadius share one formula with a minimum of 3. An sx of 2 gives 7.
        int pad = Math.max(3, MathKt.roundToInt(outerRadiusRaw));

        int innerRadius = HashUtil.scaledRadius(sx, 1.5f, 1);

        int filamentRadius = HashUtil.scaledRadius(sx, 2.5f, 2);

        int strokeSearchRadius = HashUtil.scaledRadius(sx, 7.0f, 7);

        int blurRadius = Math.max(3, MathKt.roundToInt(outerRadiusRaw));

        Iterator iterator = regions.iterator();
        while (true) {
            if (iterator.hasNext()) {
                GrayHighlightBox next = (GrayHighlightBox) iterator.next();
                int rx = next.x;
                int rw = next.width;
                // Boxes narrower than 8 or shorter than 6 are left untouched.
                if (rw >= 8 && next.height >= 6) {
                    int ry = next.y;
                    int rh = next.height;
                    int y0 = Math.max(0, ry - pad);
                    int y1 = Math.min(height, ry + rh + pad);
                    int x0 = Math.max(0, rx - pad);
                    int x1 = Math.min(width, rw + rx + pad);
                    int cw = x1 - x0;
                    int ch = y1 - y0;
                    if (cw > 0) {
                        if (ch > 0) {
                            int area = cw * ch;
                            // Snapshots of ink and spread, so every pass reads unmodified values
                            // while results go to rectifiedLocal.
                            float[] origIns = new float[area];
                            float[] origSpread = new float[area];
                            for (int row = 0; row < ch; row++) {
                                int sourceOffset = HashUtil.rowOffset(y0, row, width, x0);
                                for (int column = 0; column < cw; column++) {
                                    int destinationIndex = (row * cw) + column;
                                    int sourceIndex = sourceOffset + column;
                                    origIns[destinationIndex] = ink[sourceIndex];
                                    origSpread[destinationIndex] = spread[sourceIndex];
                                }
                            }
                            int localX = rx - x0;
                            int localY = ry - y0;
                            // Clips the box to the crop when it reaches past the image edge.
                            int localWidth = Math.min(rw, cw - localX);
                            int localHeight = Math.min(rh, ch - localY);
                            if (localWidth > 2) {
                                if (localHeight > 2) {
                                    int localArea = localWidth * localHeight;
                                    float[] localIns = new float[localArea];
                                    float[] binary = new float[localArea];
                                    float[] weight = new float[localArea];
                                    float medianInk = next.medG;
                                    // Pixels below min(0.5, 0.7·medG) count as structure. A medG
                                    // of 0.6 gives a threshold of 0.42.
                                    float structureThreshold = Math.min(0.5f, medianInk * 0.7f);
                                    for (int row2 = 0; row2 < localHeight; row2++) {
                                        for (int column2 = 0; column2 < localWidth; column2++) {
                                            float inkValue = origIns[localX + column2 + ((localY + row2) * cw)];
                                            int localIndex = (row2 * localWidth) + column2;
                                            localIns[localIndex] = inkValue;
                                            binary[localIndex] = inkValue < structureThreshold ? 1.0f : 0.0f;
                                            weight[localIndex] = RangesKt.coerceIn(inkValue, medianInk - 0.04f, medianInk + 0.06f);
                                        }
                                    }
                                    // A result below 0.5 means no structure pixel lies within
                                    // innerRadius.
                                    float[] closedThreshold = slidingMaxFilter(localWidth, localHeight, innerRadius, innerRadius, binary);
                                    float[] structureScore = slidingMaxFilter(localWidth, localHeight, strokeSearchRadius, strokeSearchRadius, weight);
                                    // A max filter, then a min filter over the stroke radius, then
                                    // two box blurs give a smooth local base level for
                                    // normalising.
                                    float[] structureBase = boxBlurTwice(localWidth, slidingMinFilter(localWidth, localHeight, strokeSearchRadius, strokeSearchRadius, structureScore), localHeight, blurRadius);
                                    // Starting from the original copy keeps the pad ring unchanged
                                    // except where the filament pass below overwrites it.
                                    float[] rectifiedLocal = (float[]) origIns.clone();
                                    for (int row3 = 0; row3 < localHeight; row3++) {
                                        for (int column3 = 0; column3 < localWidth; column3++) {
                                            int localIndex2 = (row3 * localWidth) + column3;
                                            float originalInk = localIns[localIndex2];
                                            // Pixels at 0.5 or above with no structure nearby are
                                            // set to 1.0.
                                            if (closedThreshold[localIndex2] < 0.5f && originalInk >= 0.5f) {
                                                rectifiedLocal[localX + column3 + ((localY + row3) * cw)] = 1.0f;
                                            } else {
                                                // The 0.45 floor caps the gain at about 2.2. Next
                                                // comes a stretch of (v − 0.04) / 0.88. For example,
                                                // 0.5 / 0.8 = 0.625 becomes about 0.665.
                                                float local = originalInk / Math.max(structureBase[localIndex2], 0.45f);
                                                rectifiedLocal[localX + column3 + ((localY + row3) * cw)] = RangesKt.coerceIn((RangesKt.coerceIn(local, 0.0f, 1.0f) - 0.04f) / 0.88f, 0.0f, 1.0f);
                                            }
                                        }
                                    }
                                    float[] lineRegionMask = new float[area];
                                    for (int row4 = localY; row4 < localY + localHeight; row4++) {
                                        for (int column4 = localX; column4 < localX + localWidth; column4++) {
                                            lineRegionMask[(row4 * cw) + column4] = 1.0f;
                                        }
                                    }
                                    // Nonzero only within innerRadius of the box, so the filament
                                    // pass reaches just the ring around it.
                                    float[] lineRegionNearby = slidingMaxFilter(cw, ch, innerRadius, innerRadius, lineRegionMask);
                                    float[] intensityMask = new float[area];
                                    for (int intensityIndex = 0; intensityIndex < area; intensityIndex++) {
                                        intensityMask[intensityIndex] = origIns[intensityIndex] < 0.62f ? 1.0f : 0.0f;
                                    }
                                    float[] nearbyIntensityDilatedMask = slidingMaxFilter(cw, ch, filamentRadius, filamentRadius, intensityMask);
                                    for (int filamentIndex = 0; filamentIndex < area; filamentIndex++) {
                                        // Ring pixels set to 1.0 need three things: no value under
                                        // 0.62 within filamentRadius, a value of at least 0.56,
                                        // and spread under 0.095.
                                        if (lineRegionNearby[filamentIndex] > 0.5f && lineRegionMask[filamentIndex] < 0.5f && nearbyIntensityDilatedMask[filamentIndex] < 0.5f && origIns[filamentIndex] >= 0.56f && origSpread[filamentIndex] < 0.095f) {
                                            rectifiedLocal[filamentIndex] = 1.0f;
                                        }
                                    }
                                    // The whole padded crop is written back, including the ring,
                                    // not just the box.
                                    for (int row5 = 0; row5 < ch; row5++) {
                                        int destinationOffset = HashUtil.rowOffset(y0, row5, width, x0);
                                        for (int column5 = 0; column5 < cw; column5++) {
                                            float rectifiedValue = rectifiedLocal[(row5 * cw) + column5];
                                            int outputIndex = destinationOffset + column5;
                                            ink[outputIndex] = rectifiedValue;
                                            if (rectifiedValue > inkMax[outputIndex]) {
                                                inkMax[outputIndex] = rectifiedValue;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                return;
            }
        }
    }
    /**
     * Returns a perspective-corrected, fully opaque copy of the page, or null when the model is
     * not loaded, the image is under 160 pixels on a side, or any geometry or mask check fails.
     */
    public final Triple detectAndRectify(int width, int height, int[] argb) {
        float borderRatio;
        if (!HawkeyeNativeAi.INSTANCE.isModelLoaded(0)) {
            return null;
        }
        if (width < 160 || height < 160) {
            return null;
        }
        // The border band is 2% of each dimension and at least 2 pixels. A 1000-pixel-tall image
        // gives 20 rows top and bottom.
        int borderY = Math.max(2, (int) (height * 0.02f));
        int borderX = Math.max(2, (int) (width * 0.02f));
        int sampledPixels = 0;
        int brightBorderPixels = 0;
        for (int y = 0; y < borderY; y++) {
            int topOffset = y * width;
            int bottomOffset = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                if (brightnessOf(argb[topOffset + x]) > 0.88f) {
                    brightBorderPixels++;
                }
                if (brightnessOf(argb[bottomOffset + x]) > 0.88f) {
                    brightBorderPixels++;
                }
                sampledPixels += 2;
            }
        }
        // The side columns skip the top and bottom bands, so corner pixels are counted only once.
        for (int y2 = borderY; y2 < height - borderY; y2++) {
            int rowOffset = y2 * width;
            for (int x2 = 0; x2 < borderX; x2++) {
                if (brightnessOf(argb[rowOffset + x2]) > 0.88f) {
                    brightBorderPixels++;
                }
                if (brightnessOf(argb[(rowOffset + width) - 1 - x2]) > 0.88f) {
                    brightBorderPixels++;
                }
                sampledPixels += 2;
            }
        }
        if (sampledPixels > 0) {
            borderRatio = (float) brightBorderPixels / sampledPixels;
        } else {
            borderRatio = 0.0f;
        }
        // A border that is more than 86% bright returns null before the model runs.
        if (borderRatio > 0.86f) {
            return null;
        }
        // 196608 = 3 × 256 × 256: a planar three-channel input at the model's fixed 256x256 size.
        float[] input = new float[196608];
        resampleArgbToPlanar(argb, width, height, 256, 256, input);
        float[] output = HawkeyeNativeAi.INSTANCE.runModel(0, input, 256, 256);
        if (output == null) {
            return null;
        }
        // 20480 = 5 × 4096: one 64x64 mask channel followed by four 64x64 corner heatmaps.
        if (output.length < 20480) {
            return null;
        }
        float[][] normalizedCorners = {new float[2], new float[2], new float[2], new float[2]};
        float minimumCornerConfidence = 1.0f;
        // The peak cell of each corner heatmap is refined to a 5x5 weighted centroid and then
        // normalised to 0..1 by dividing by 63. Near the grid edge, clamping makes border cells
        // count more than once.
        for (int corner = 0; corner < 4; corner++) {
            int channelOffset = (corner + 1) * 4096;
            float bestConfidence = -1.0f;
            int bestIndex = 0;
            for (int cell = 0; cell < 4096; cell++) {
                float value = output[channelOffset + cell];
                if (value > bestConfidence) {
                    bestConfidence = value;
                    bestIndex = cell;
                }
            }
            // Only the weakest corner's peak is checked against 0.34, so one vague corner rejects
            // the whole quad.
            if (bestConfidence < minimumCornerConfidence) {
                minimumCornerConfidence = bestConfidence;
            }
            int bestY = bestIndex / 64;
            int bestX = bestIndex % 64;
            float sumWeights = 0.0f;
            float weightedX = 0.0f;
            float weightedY = 0.0f;
            for (int y = -2; y < 3; y++) {
                int sampleY = RangesKt.coerceIn(bestY + y, 0, 63);
                for (int x = -2; x < 3; x++) {
                    int sampleX = RangesKt.coerceIn(bestX + x, 0, 63);
                    float weight = Math.max(0.0f, output[HashUtil.gridIndex(sampleY, 64, channelOffset, sampleX)]);
                    sumWeights += weight;
                    weightedX += sampleX * weight;
                    weightedY += sampleY * weight;
                }
            }
            // If every weight in the window is zero or negative, the raw peak cell is used
            // instead.
            if (sumWeights > 1.0E-5f) {
                normalizedCorners[corner][0] = (weightedX / sumWeights) / 63.0f;
                normalizedCorners[corner][1] = (weightedY / sumWeights) / 63.0f;
            } else {
                normalizedCorners[corner][0] = bestX / 63.0f;
                normalizedCorners[corner][1] = bestY / 63.0f;
            }
        }
        if (minimumCornerConfidence < 0.34f) {
            return null;
        }
        float signedArea = 0.0f;
        // Every vertex must turn the same way (cross product above 1e-4), so the quad is convex
        // with one fixed winding. The opposite corner order is rejected, not reordered. Edges must
        // also span at least 0.12 of the frame, and each angle must lie between 42 and 138
        // degrees.
        for (int i = 0; i < 4; i++) {
            float ax = normalizedCorners[i][0];
            float ay = normalizedCorners[i][1];
            float bx = normalizedCorners[(i + 1) & 3][0];
            float by = normalizedCorners[(i + 1) & 3][1];
            float cx = normalizedCorners[(i + 2) & 3][0];
            float cy = normalizedCorners[(i + 2) & 3][1];
            float cross = ((bx - ax) * (cy - by)) - ((by - ay) * (cx - bx));
            if (cross <= 1.0E-4f) {
                return null;
            }
            signedArea += (ax * by) - (bx * ay);
            float inward1X = ay - by;
            float inward1Y = ax - bx;
            float inward2X = cy - by;
            float inward2Y = cx - bx;
            float edgeACurrent = (float) Math.hypot(inward1X, inward1Y);
            float edgeBCurrent = (float) Math.hypot(inward2X, inward2Y);
            if (edgeACurrent < 0.12f || edgeBCurrent < 0.12f) {
                return null;
            }
            double angle = Math.toDegrees(Math.acos(RangesKt.coerceIn(((inward1X * inward2X) + (inward1Y * inward2Y)) / (edgeACurrent * edgeBCurrent), -1.0f, 1.0f)));
            if (angle < 42.0d || angle > 138.0d) {
                return null;
            }
        }
        // Shoelace area in normalised units. The quad must cover between 16% and 94.5% of the
        // frame.
        float area = Math.abs(signedArea) * 0.5f;
        if (area < 0.16f || area > 0.945f) {
            return null;
        }
        float[][] corners = new float[4][];
        for (int i2 = 0; i2 < 4; i2++) {
            corners[i2] = new float[]{normalizedCorners[i2][0] * 63.0f, normalizedCorners[i2][1] * 63.0f};
        }
        // The document mask in channel 0 must be high inside the detected quad and clearly lower outside it.
        float outsideSum = 0.0f;
        float insideSum = 0.0f;
        int outsideCount = 0;
        int insideCount = 0;
        for (int py = 0; py < 64; py++) {
            for (int px = 0; px < 64; px++) {
                float value = output[((py * 64) + px) + 0];
                boolean isInside = true;
                for (int c = 0; c < 4; c++) {
                    float[] current = corners[c];
                    float[] next = corners[(c + 1) & 3];
                    // This half-plane test uses the same winding as the convexity check. A cell is
                    // inside only if no edge puts it more than 0.001 on the outer side.
                    if (((py - current[1]) * (next[0] - current[0])) - ((px - current[0]) * (next[1] - current[1])) < -0.001f) {
                        isInside = false;
                    }
                }
                if (isInside) {
                    insideSum += value;
                    insideCount++;
                } else {
                    outsideSum += value;
                    outsideCount++;
                }
            }
        }
        float insideDensity = insideCount > 0 ? insideSum / insideCount : 0.0f;
        if (insideDensity < 0.65f) {
            return null;
        }
        // With no outside cells, the outside mean defaults to 1.0. The contrast check then fails
        // unless the inside mean is at least 1.38.
        if ((insideDensity - (outsideCount > 0 ? outsideSum / outsideCount : 1.0f)) < 0.38f) {
            return null;
        }
        float[][] quad = new float[4][];
        for (int i3 = 0; i3 < 4; i3++) {
            quad[i3] = new float[]{normalizedCorners[i3][0] * (width - 1), normalizedCorners[i3][1] * (height - 1)};
        }
        float centerX = 0.0f;
        float centerY = 0.0f;
        for (int i4 = 0; i4 < 4; i4++) {
            centerX += quad[i4][0] * 0.25f;
            centerY += quad[i4][1] * 0.25f;
        }
        // Each corner is passed through ColorBlend.scaleAround with factor 0.985 about the corner
        // centroid.
        for (int i5 = 0; i5 < 4; i5++) {
            quad[i5][0] = HashUtil.scaleAround(quad[i5][0], centerX, 0.985f, centerX);
            quad[i5][1] = HashUtil.scaleAround(quad[i5][1], centerY, 0.985f, centerY);
        }
        float topWidth = (float) Math.hypot(quad[1][0] - quad[0][0], quad[1][1] - quad[0][1]);
        float bottomWidth = (float) Math.hypot(quad[2][0] - quad[3][0], quad[2][1] - quad[3][1]);
        float leftHeight = (float) Math.hypot(quad[3][0] - quad[0][0], quad[3][1] - quad[0][1]);
        float rightHeight = (float) Math.hypot(quad[2][0] - quad[1][0], quad[2][1] - quad[1][1]);
        // Output size averages opposite edges, with at least 64 pixels per side. For example, top
        // 800 and bottom 780 give a width of 790.
        int targetWidth = Math.max(64, MathKt.roundToInt((topWidth + bottomWidth) * 0.5f));
        int targetHeight = Math.max(64, MathKt.roundToInt((leftHeight + rightHeight) * 0.5f));
        // Destination corners run top-left, top-right, bottom-right, bottom-left. Corner heatmaps
        // 1 to 4 must come in that order, or the output comes out mirrored or rotated.
        float[][] destination = {new float[]{0.0f, 0.0f}, new float[]{targetWidth - 1, 0.0f}, new float[]{targetWidth - 1, targetHeight - 1}, new float[]{0.0f, targetHeight - 1}};
        double[][] matrix = new double[8][];
        for (int i6 = 0; i6 < 8; i6++) {
            matrix[i6] = new double[9];
        }
        // Each corner adds two rows of an 8x9 augmented system for the homography that maps output
        // pixels back to source pixels, with h8 fixed at 1. The rows encode h0·x + h1·y + h2 −
        // h6·x·X − h7·y·X = X, and the same for Y with h3..h5.
        for (int i7 = 0; i7 < 4; i7++) {
            double destX = destination[i7][0];
            double destY = destination[i7][1];
            double sourceX = quad[i7][0];
            double sourceY = quad[i7][1];
            int row1 = i7 * 2;
            matrix[row1][0] = destX;
            matrix[row1][1] = destY;
            double[] dArr = matrix[row1];
            dArr[2] = 1.0d;
            dArr[6] = (-sourceX) * destX;
            dArr[7] = (-sourceX) * destY;
            dArr[8] = sourceX;
            double[] dArr2 = matrix[row1 + 1];
            dArr2[3] = destX;
            dArr2[4] = destY;
            dArr2[5] = 1.0d;
            dArr2[6] = (-sourceY) * destX;
            dArr2[7] = (-sourceY) * destY;
            dArr2[8] = sourceY;
        }
        // Gauss-Jordan elimination with partial pivoting; a near-zero pivot means no homography fits the corners.
        int eliminated = 0;
        while (true) {
            if (eliminated < 8) {
                int pivot = eliminated;
                for (int row = eliminated + 1; row < 8; row++) {
                    if (Math.abs(matrix[row][eliminated]) > Math.abs(matrix[pivot][eliminated])) {
                        pivot = row;
                    }
                }
                // Pivots below 1e-11 end detection with null rather than dividing by them.
                if (Math.abs(matrix[pivot][eliminated]) < 1.0E-11d) {
                    return null;
                }
                double[] temp = matrix[eliminated];
                matrix[eliminated] = matrix[pivot];
                matrix[pivot] = temp;
                double pivotValue = matrix[eliminated][eliminated];
                for (int col = eliminated; col < 9; col++) {
                    double[] dArr3 = matrix[eliminated];
                    dArr3[col] = dArr3[col] / pivotValue;
                }
                for (int row2 = 0; row2 < 8; row2++) {
                    if (row2 != eliminated) {
                        double factor = matrix[row2][eliminated];
                        if (Math.abs(factor) > 1.0E-15d) {
                            for (int col2 = eliminated; col2 < 9; col2++) {
                                double[] dArr4 = matrix[row2];
                                dArr4[col2] = dArr4[col2] - (matrix[eliminated][col2] * factor);
                            }
                        }
                    }
                }
                eliminated++;
            } else {
                double[] solution = new double[9];
                for (int k = 0; k < 9; k++) {
                    solution[k] = k < 8 ? matrix[k][8] : 1.0d;
                }
                int[] rectified = new int[targetWidth * targetHeight];
                double h0 = solution[0];
                double h1 = solution[1];
                double h2 = solution[2];
                double h3 = solution[3];
                double h4 = solution[4];
                double h5 = solution[5];
                double h6 = solution[6];
                double h7 = solution[7];
                double h8 = solution[8];
                // The homography is stepped along each row by adding h0, h3 and h6 per column,
                // instead of multiplying out every pixel.
                for (int ty = 0; ty < targetHeight; ty++) {
                    int rowStart = ty * targetWidth;
                    double rowBaseX = (h1 * ty) + h2;
                    double rowBaseY = (h4 * ty) + h5;
                    double rowBaseW = (h7 * ty) + h8;
                    double currentX = rowBaseX;
                    double currentY = rowBaseY;
                    double currentW = rowBaseW;
                    for (int tx = 0; tx < targetWidth; tx++) {
                        // A near-zero w is not divided by. The unscaled coordinates are used and
                        // then clamped into the image.
                        double inverseW = Math.abs(currentW) > 1.0E-9d ? 1.0d / currentW : 1.0d;
                        float sourceX2 = RangesKt.coerceIn((float) (currentX * inverseW), 0.0f, width - 1);
                        float sourceY2 = RangesKt.coerceIn((float) (currentY * inverseW), 0.0f, height - 1);
                        int x02 = (int) sourceX2;
                        int x12 = Math.min(width - 1, x02 + 1);
                        int y02 = (int) sourceY2;
                        int y12 = Math.min(height - 1, y02 + 1);
                        int p00 = argb[(y02 * width) + x02];
                        int p10 = argb[(y02 * width) + x12];
                        int p01 = argb[(y12 * width) + x02];
                        int p11 = argb[(y12 * width) + x12];
                        float tx2 = sourceX2 - x02;
                        float ty2 = sourceY2 - y02;
                        // The output is always fully opaque. Source alpha is dropped, and each
                        // colour channel is blended bilinearly on its own.
                        rectified[rowStart + tx] = ((-16777216) | (blendChannel((p00 >>> 16) & 255, (p10 >>> 16) & 255, (p01 >>> 16) & 255, (p11 >>> 16) & 255, tx2, ty2) << 16) | (blendChannel((p00 >>> 8) & 255, (p10 >>> 8) & 255, (p01 >>> 8) & 255, (p11 >>> 8) & 255, tx2, ty2) << 8) | blendChannel(p00 & 255, p10 & 255, p01 & 255, p11 & 255, tx2, ty2));
                        currentX += h0;
                        currentY += h3;
                        currentW += h6;
                    }
                }
                return new Triple(rectified, targetWidth, targetHeight);
            }
        }
    }
}
