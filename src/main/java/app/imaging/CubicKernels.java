package app.imaging;

import app.util.HashUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

/**
 * Turns a gray page into a mostly white output, keeping darker strokes and repairing shadow areas.
 * The work is a threshold stage, a shadow repair stage and five stroke-growth passes.
 */
public final class CubicKernels {
    // Document archetype tags.
    public static final String[] documentTypes = {
        "CLEAN_SCREENSHOT",
        "SHADOWED_PHOTO_DOC",
        "ILLUSTRATED_MIXED",
        "STAMPED_COLOR_DOC",
        "MOIRE_OR_FAINT_DOC"
    };
    public static final Object lock = new Object();
    public static final Object sentinel = new Object();

    public static final BoundedCache lruCache = new BoundedCache(4, 0.75f, true, 1);

    /**
     * Builds a new width * height array; the inputs are only read. Pixels not written stay 255,
     * and written ones fall in 115..250. gray, tone, src and mask must each hold at least width *
     * height entries in row-major order. Work is split into row bands unless the caller is a
     * RenderThread or the image is short.
     */
    public final byte[] enhance(
        byte[] gray,
        byte[] tone,
        int[] src,
        byte[] mask,
        int width,
        int height
    ) {
        int size = width * height;
        byte[] out = new byte[size];
        for (int i_new = 0; i_new < size; i_new++) {
            out[i_new] = (byte) 255;
        }
        boolean[] shadow = new boolean[size];
        // Bright background pixels are marked as shadow candidates; darker ink is lifted by its luma ratio.
        if (height >= (4 * 64) && !(Thread.currentThread() instanceof RenderThread)) {
            // chunk is height / 4 rounded up, so height 1000 gives four bands of 250 rows. The
            // last band may be shorter, and the y0 < y1 check drops a band that would be empty.
            int chunk = (height + 3) / 4;
            ArrayList<Object> tasks = new ArrayList<Object>(4);
            for (int t = 0; t < 4; t++) {
                int y0 = t * chunk;
                int y1 = Math.min(height, y0 + chunk);
                if (y0 < y1) {
                    tasks.add(new ThresholdTask(y0, y1, width, mask, gray, src, shadow, out));
                }
            }
            // Cancellation and OutOfMemoryError propagate unchanged; any other failure falls back
            // to the serial loop.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                // Parallel run failed: redo the whole image on this thread.
                for (int i_new = 0; i_new < size; i_new++) {
                    int v = gray[i_new] & 255;
                    int s = src[i_new];
                    // The weights sum to 256, so the shift keeps luma in 0..255; all three bytes
                    // at 255 give 255 * 256 >>> 8 = 255.
                    int luma = (s & 255) * 29 + (s >>> 8 & 255) * 150 + (s >>> 16 & 255) * 77 >>> 8;
                    // Only pixels with mask bit 1 set and bit 2 clear are processed; all others
                    // stay 255 here.
                    if ((mask[i_new] & 1) != 0 && (mask[i_new] & 2) == 0) {
                        boolean whiteBg = luma >= 244;
                        int cleared;
                        if (whiteBg) {
                            if (v <= 252) {
                                shadow[i_new] = true;
                            }
                            // For example, v = 200 gives 194, and v = 100 is floored to 115.
                            int compressed = v - 6;
                            cleared = Math.max(115, Math.min(compressed, 246));
                        } else if (luma > v) {
                            // Here luma > v >= 0, so luma is at least 1 and the ratio stays below
                            // 255. For example, v = 100 and luma = 200 give 100 * 255 / 200 = 127.
                            int maxGreen = Math.max(1, luma);
                            int curvedChroma = v * 255 / maxGreen;
                            cleared = Math.max(118, Math.min(curvedChroma, 250));
                        } else {
                            cleared = 255;
                        }
                        out[i_new] = (byte) cleared;
                    }
                }
            }
        } else {
            for (int i_new = 0; i_new < size; i_new++) {
                int v = gray[i_new] & 255;
                int s = src[i_new];
                int luma = (s & 255) * 29 + (s >>> 8 & 255) * 150 + (s >>> 16 & 255) * 77 >>> 8;
                if ((mask[i_new] & 1) != 0 && (mask[i_new] & 2) == 0) {
                    boolean whiteBg = luma >= 244;
                    int cleared;
                    if (whiteBg) {
                        if (v <= 252) {
                            shadow[i_new] = true;
                        }
                        int compressed = v - 6;
                        cleared = Math.max(115, Math.min(compressed, 246));
                    } else if (luma > v) {
                        int maxGreen = Math.max(1, luma);
                        int curvedChroma = v * 255 / maxGreen;
                        cleared = Math.max(118, Math.min(curvedChroma, 250));
                    } else {
                        cleared = 255;
                    }
                    out[i_new] = (byte) cleared;
                }
            }
        }

        // Sample every third shadow pixel to size the tone thresholds.
        int dark = 0;
        int strongDark = 0;
        int darkFloor = 28;
        // dark counts sampled shadow pixels, not all of them, so the 32-pixel minimum below
        // applies to the sample.
        for (int i_new = 0; i_new < size; i_new += 3) {
            if (!shadow[i_new]) {
                continue;
            }
            int gv = tone[i_new] & 255;
            if (gv > 24) {
                strongDark++;
                int cand = gv + 14;
                if (cand > darkFloor) {
                    // darkFloor only rises and is capped at 190; for example, tone 60 lifts it to
                    // 74.
                    darkFloor = Math.min(190, cand);
                }
            }
            dark++;
        }

        // For example, dark = 100 and strongDark = 20 give 20 * 5 = 100, which counts as strong.
        // Fewer than 32 sampled shadow pixels never do.
        boolean strongPhoto = dark >= 32 && strongDark * 5 >= dark;
        int darkThreshold = strongPhoto ? darkFloor : 28;
        int edgeFlatThreshold = strongPhoto ? darkFloor : 20;
        // This stays at or below 200; darkFloor 190 gives 198.
        int strongThreshold = strongPhoto ? Math.min(200, darkFloor + 8) : 24;
        // For example, a 2080 x 2600 image gives 40. Any short side under 832 keeps the floor of
        // 16.
        int shadowRadius = Math.max(16, Math.min(width, height) / 52);
        boolean[] rowShadow = new boolean[height];
        for (int y = 0; y < height; y++) {
            int base = y * width;
            for (int x = 0; x < width; x++) {
                if (shadow[base + x]) {
                    rowShadow[y] = true;
                    break;
                }
            }
        }

        // Rows near shadow rows: fill untouched pixels from the edge values around them.
        byte[] shadowed = Arrays.copyOf(out, out.length);
        // The serial cutoff here is 128 rows, unlike the 256 used by the threshold stage and the
        // growth passes.
        if (height < 128 || Thread.currentThread() instanceof RenderThread) {
            for (int y = 0; y < height; y++) {
                int y0 = Math.max(0, y - shadowRadius);
                int y1 = Math.min(height - 1, y + shadowRadius);
                boolean hasShadow = false;
                for (int a = y0; a <= y1; a++) {
                    if (rowShadow[a]) {
                        hasShadow = true;
                        break;
                    }
                }
                if (!hasShadow) {
                    continue;
                }
                int base = y * width;
                for (int i_new = 0; i_new < width; i_new++) {
                    int idx = base + i_new;
                    // Pixels the threshold stage already darkened are left as they are.
                    if ((out[idx] & 255) < 255) {
                        continue;
                    }
                    int cand = gray[idx] & 255;
                    if ((mask[idx] & 2) != 0) {
                        continue;
                    }
                    if (cand >= 251) {
                        continue;
                    }
                    int maxDark = tone[idx] & 255;
                    if (maxDark > darkThreshold) {
                        continue;
                    }
                    int maxCand = cand;
                    int cx0 = Math.max(0, i_new - 2);
                    int cx1 = Math.min(width - 1, i_new + 2);
                    for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                        int yb = yy * width;
                        for (int xx = cx0; xx <= cx1; xx++) {
                            int neighbor = gray[yb + xx] & 255;
                            if (neighbor > maxCand) {
                                maxCand = neighbor;
                            }
                        }
                    }
                    // A pixel whose 5x5 neighbourhood, clipped at the border, reaches gray 250 is
                    // not repaired.
                    if (maxCand >= 250) {
                        continue;
                    }
                    int repairSum = 0;
                    int repairCount = 0;
                    // Edge values are read from out, never from shadowed, so a repair never sees
                    // repairs made to its neighbours. That keeps the result independent of row
                    // order and lets bands run in parallel.
                    int up = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, -1);
                    int down = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, 1);
                    int left = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 0);
                    int right = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 0);
                    int ul = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, -1);
                    int dr = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 1);
                    int ur = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, -1);
                    int dl = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 1);
                    // Only opposite pairs that both found an edge contribute.
                    if (up < 255 && down < 255) {
                        repairSum += up + down;
                        repairCount += 2;
                    }
                    if (left < 255 && right < 255) {
                        repairSum += left + right;
                        repairCount += 2;
                    }
                    if (ul < 255 && dr < 255) {
                        repairSum += ul + dr;
                        repairCount += 2;
                    }
                    if (ur < 255 && dl < 255) {
                        repairSum += ur + dl;
                        repairCount += 2;
                    }
                    if (repairCount > 0) {
                        // This is a rounded mean. For example, up = 150 and down = 170 give (320 +
                        // 1) / 2 = 160, which is then clamped to 118..246.
                        int smooth = Math.max(118, Math.min((repairSum + (repairCount >>> 1)) / repairCount, 246));
                        shadowed[idx] = (byte) smooth;
                    }
                }
            }
        } else {
            int chunk = (height + 3) / 4;
            ArrayList<Object> tasks = new ArrayList<Object>(4);
            for (int t = 0; t < 4; t++) {
                int y0 = t * chunk;
                int y1 = Math.min(height, y0 + chunk);
                if (y0 < y1) {
                    tasks.add(new SmoothingTask(y0, y1, shadowRadius, height, rowShadow, width,
                        out, mask, gray, tone, darkThreshold, shadowed, shadow));
                }
            }
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                // Parallel run failed: redo all rows on this thread.
                for (int y = 0; y < height; y++) {
                    int y0 = Math.max(0, y - shadowRadius);
                    int y1 = Math.min(height - 1, y + shadowRadius);
                    boolean hasShadow = false;
                    for (int a = y0; a <= y1; a++) {
                        if (rowShadow[a]) {
                            hasShadow = true;
                            break;
                        }
                    }
                    if (!hasShadow) {
                        continue;
                    }
                    int base = y * width;
                    for (int i_new = 0; i_new < width; i_new++) {
                        int idx = base + i_new;
                        if ((out[idx] & 255) < 255) {
                            continue;
                        }
                        int cand = gray[idx] & 255;
                        if ((mask[idx] & 2) != 0) {
                            continue;
                        }
                        if (cand >= 251) {
                            continue;
                        }
                        int maxDark = tone[idx] & 255;
                        if (maxDark > darkThreshold) {
                            continue;
                        }
                        int maxCand = cand;
                        int cx0 = Math.max(0, i_new - 2);
                        int cx1 = Math.min(width - 1, i_new + 2);
                        for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                            int yb = yy * width;
                            for (int xx = cx0; xx <= cx1; xx++) {
                                int neighbor = gray[yb + xx] & 255;
                                if (neighbor > maxCand) {
                                    maxCand = neighbor;
                                }
                            }
                        }
                        if (maxCand >= 250) {
                            continue;
                        }
                        int repairSum = 0;
                        int repairCount = 0;
                        int up = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, -1);
                        int down = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 0, 1);
                        int left = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 0);
                        int right = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 0);
                        int ul = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, -1);
                        int dr = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, 1);
                        int ur = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, 1, -1);
                        int dl = findEdgeValue(shadowRadius, i_new, y, width, height, shadow, out, -1, 1);
                        if (up < 255 && down < 255) {
                            repairSum += up + down;
                            repairCount += 2;
                        }
                        if (left < 255 && right < 255) {
                            repairSum += left + right;
                            repairCount += 2;
                        }
                        if (ul < 255 && dr < 255) {
                            repairSum += ul + dr;
                            repairCount += 2;
                        }
                        if (ur < 255 && dl < 255) {
                            repairSum += ur + dl;
                            repairCount += 2;
                        }
                        if (repairCount > 0) {
                            int smooth = Math.max(118, Math.min((repairSum + (repairCount >>> 1)) / repairCount, 246));
                            shadowed[idx] = (byte) smooth;
                        }
                    }
                }
            }
        }

        // Five passes that grow dark strokes into neighbouring white pixels; the last pass uses the strong threshold.
        for (int pass = 0; pass < 5; ++pass) {
            // Each pass reads only shadowed and writes only outTmp. A stroke therefore grows by at
            // most one pixel per pass, five over the whole loop, and bands never see each other's
            // writes.
            byte[] outTmp = Arrays.copyOf(shadowed, shadowed.length);
            boolean totalPass = pass == 4;
            if (height < (4 * 64) || Thread.currentThread() instanceof RenderThread) {
                for (int y = 0; y < height; ++y) {
                    int rowBase = y * width;
                    int yUp = HashUtil.clampedRowBase(y, 1, 0, width);
                    // The bottom row reads itself as the row below, and clamped columns likewise
                    // read the pixel itself. That pixel is 255 here, so it never lowers the
                    // minimum.
                    int yDn = Math.min(height - 1, y + 1) * width;
                    for (int col = 0; col < width; ++col) {
                        int i_new = rowBase + col;
                        // Only still-white pixels can be filled. Because outTmp starts as a copy,
                        // a filled pixel keeps its value in later passes.
                        if ((shadowed[i_new] & 255) < 255) continue;
                        if ((mask[i_new] & 2) != 0) {
                            continue;
                        }
                        int small = gray[i_new] & 255;
                        int tv = tone[i_new] & 255;
                        if (small >= 253) continue;
                        if (!totalPass) {
                            // Passes 1 to 3 only fill gray 168..251 with tone at or below
                            // edgeFlatThreshold. Pass 0 uses darkThreshold and pass 4 uses
                            // strongThreshold.
                            if (pass >= 1) {
                                if (tv > edgeFlatThreshold || small < 168 || small >= 252) {
                                    continue;
                                }
                            } else if (tv > darkThreshold) {
                                continue;
                            }
                        } else if (tv > strongThreshold) {
                            continue;
                        }
                        // Dark pixels next to near-white gray are left alone.
                        if (small < 168) {
                            int maxNear = small;
                            int cx0 = Math.max(0, col - 2);
                            int cx1 = Math.min(width - 1, col + 2);
                            for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                                int yb = yy * width;
                                for (int xx = cx0; xx <= cx1; xx++) {
                                    int neighbor = gray[yb + xx] & 255;
                                    if (neighbor > maxNear) {
                                        maxNear = neighbor;
                                    }
                                }
                            }
                            if (maxNear >= 251) {
                                continue;
                            }
                        }
                        int xLeft = Math.max(0, col - 1);
                        int xRight = Math.min(width - 1, col + 1);
                        int minCand = shadowed[rowBase + xLeft] & 255;
                        minCand = Math.min(minCand, shadowed[rowBase + xRight] & 255);
                        minCand = Math.min(minCand, shadowed[yUp + col] & 255);
                        minCand = Math.min(minCand, shadowed[yDn + col] & 255);
                        minCand = Math.min(minCand, shadowed[yUp + xLeft] & 255);
                        minCand = Math.min(minCand, shadowed[yUp + xRight] & 255);
                        minCand = Math.min(minCand, shadowed[yDn + xLeft] & 255);
                        minCand = Math.min(minCand, shadowed[yDn + xRight] & 255);
                        // A stroke spreads only from a neighbour at 248 or darker; neighbours at
                        // 249..254 do not spread.
                        if (minCand <= 248) {
                            if (!totalPass && pass >= 1) {
                                // For example, minCand 180 with gray 200 gives 194 and stays 180.
                                // With gray 170 the cap is 164, which wins.
                                if (small <= 248) {
                                    int adjusted = small - 6;
                                    int compressed = Math.max(115, Math.min(adjusted, 246));
                                    minCand = Math.min(minCand, compressed);
                                }
                            }
                            // The result is always 115..248, so a filled pixel is below 255 and
                            // skipped in every later pass.
                            outTmp[i_new] = (byte) Math.max(115, Math.min(minCand, 248));
                        }
                    }
                }
            } else {
                int chunk = (height + 3) / 4;
                ArrayList<Object> tasks = new ArrayList<Object>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(height, y0 + chunk);
                    if (y0 < y1) {
                        tasks.add(new FilterTask(y0, y1, width, height, shadowed, mask,
                            gray, tone, totalPass, strongThreshold, pass,
                            edgeFlatThreshold, darkThreshold, outTmp));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException e) {
                    throw e;
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Throwable e) {
                    // Parallel run failed: redo this pass on this thread.
                    for (int y = 0; y < height; ++y) {
                        int rowBase = y * width;
                        int yUp = HashUtil.clampedRowBase(y, 1, 0, width);
                        int yDn = Math.min(height - 1, y + 1) * width;
                        for (int col = 0; col < width; ++col) {
                            int i_new = rowBase + col;
                            if ((shadowed[i_new] & 255) < 255) continue;
                            if ((mask[i_new] & 2) != 0) {
                                continue;
                            }
                            int small = gray[i_new] & 255;
                            int tv = tone[i_new] & 255;
                            if (small >= 253) continue;
                            if (!totalPass) {
                                if (pass >= 1) {
                                    if (tv > edgeFlatThreshold || small < 168 || small >= 252) {
                                        continue;
                                    }
                                } else if (tv > darkThreshold) {
                                    continue;
                                }
                            } else if (tv > strongThreshold) {
                                continue;
                            }
                            if (small < 168) {
                                int maxNear = small;
                                int cx0 = Math.max(0, col - 2);
                                int cx1 = Math.min(width - 1, col + 2);
                                for (int yy = Math.max(0, y - 2); yy <= Math.min(height - 1, y + 2); yy++) {
                                    int yb = yy * width;
                                    for (int xx = cx0; xx <= cx1; xx++) {
                                        int neighbor = gray[yb + xx] & 255;
                                        if (neighbor > maxNear) {
                                            maxNear = neighbor;
                                        }
                                    }
                                }
                                if (maxNear >= 251) {
                                    continue;
                                }
                            }
                            int xLeft = Math.max(0, col - 1);
                            int xRight = Math.min(width - 1, col + 1);
                            int minCand = shadowed[rowBase + xLeft] & 255;
                            minCand = Math.min(minCand, shadowed[rowBase + xRight] & 255);
                            minCand = Math.min(minCand, shadowed[yUp + col] & 255);
                            minCand = Math.min(minCand, shadowed[yDn + col] & 255);
                            minCand = Math.min(minCand, shadowed[yUp + xLeft] & 255);
                            minCand = Math.min(minCand, shadowed[yUp + xRight] & 255);
                            minCand = Math.min(minCand, shadowed[yDn + xLeft] & 255);
                            minCand = Math.min(minCand, shadowed[yDn + xRight] & 255);
                            if (minCand <= 248) {
                                if (!totalPass && pass >= 1) {
                                    if (small <= 248) {
                                        int adjusted = small - 6;
                                        int compressed = Math.max(115, Math.min(adjusted, 246));
                                        minCand = Math.min(minCand, compressed);
                                    }
                                }
                                outTmp[i_new] = (byte) Math.max(115, Math.min(minCand, 248));
                            }
                        }
                    }
                }
            }
            // The next pass reads this pass's output; the previous array is not reused.
            shadowed = outTmp;
        }
        return shadowed;
    }
}
