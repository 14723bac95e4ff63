package app.imaging;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import app.util.HashUtil;
import kotlin.Triple;
import kotlin.collections.MapsKt;

public final class DocumentEnhancer {
    public static volatile EngineHandle instance;
    public static final Object stateLock = new Object();
    public static final Object cacheLock = new Object();
    public static volatile Object defaultState = MapsKt.emptyMap();
    public static final int[][] ditherMatrix;

    /**
     * Rotates a row-major w×h ARGB buffer by a multiple of 90 degrees, clockwise for positive
     * angles. Any other angle returns the input array itself, with its own dimensions, and makes
     * no copy.
     */
    public final Triple rotate(int[] argb, int w, int h, int degrees) {
        // Normalizes into 0..359 so that negative and large angles match the cases below. For
        // example, -90 becomes 270 and 450 becomes 90.
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees == 90) {
            int[] dst = new int[h * w];
            // Only images with at least 128 rows are split into tasks. On a WorkerThread the work
            // always runs serially here, so a worker never fans out more tasks and then waits on
            // them.
            if (h >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
                // This is the ceiling of h/4, so four ranges cover every row. For example, h=130
                // gives chunk 33 and the ranges 0-33, 33-66, 66-99 and 99-130.
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(h, y0 + chunk);
                    // The check skips empty trailing ranges, so no task gets y0 >= y1.
                    if (y0 < y1) tasks.add(new TransposeRangeTask(y0, y1, w, h, dst, h, argb));
                }
                // Cancellation and OutOfMemoryError propagate. Any other failure redoes the whole
                // rotation serially, and that pass writes every dst entry, so partial output from
                // failed tasks is overwritten.
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    // The 32×32 tiles keep both the row reads and the column writes, which are h
                    // apart, within a small working set.
                    int tile = 32;
                    for (int y0 = 0; y0 < h; y0 += tile) {
                        int y1 = Math.min(h, y0 + tile);
                        for (int x0 = 0; x0 < w; x0 += tile) {
                            int x1 = Math.min(w, x0 + tile);
                            for (int y = y0; y < y1; y++) {
                                int srcRow = y * w;
                                int dstCol = h - 1 - y;
                                for (int x = x0; x < x1; x++) {
                                    // Source (x, y) lands at row x, column h-1-y of an output
                                    // whose rows are h long, so the top source row becomes the
                                    // right column.
                                    dst[x * h + dstCol] = argb[srcRow + x];
                                }
                            }
                        }
                    }
                }
            } else {
                int tile = 32;
                for (int y0 = 0; y0 < h; y0 += tile) {
                    int y1 = Math.min(h, y0 + tile);
                    for (int x0 = 0; x0 < w; x0 += tile) {
                        int x1 = Math.min(w, x0 + tile);
                        for (int y = y0; y < y1; y++) {
                            int srcRow = y * w;
                            int dstCol = h - 1 - y;
                            for (int x = x0; x < x1; x++) {
                                dst[x * h + dstCol] = argb[srcRow + x];
                            }
                        }
                    }
                }
            }
            // A quarter turn swaps width and height, so h is passed where w was.
            return new Triple(dst, h, w);
        }
        if (degrees == 180) {
            int n = w * h;
            int[] dst = new int[n];
            if (h >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(h, y0 + chunk);
                    if (y0 < y1) tasks.add(new RotateRangeTask(y0, y1, w, dst, argb, n));
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    // A half turn reverses the flat array. With w=3 and h=2, index 0 at (0,0)
                    // swaps with index 5 at (2,1).
                    for (int i = 0; i < n; i++) {
                        dst[i] = argb[n - 1 - i];
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    dst[i] = argb[n - 1 - i];
                }
            }
            // A half turn keeps the dimensions.
            return new Triple(dst, w, h);
        }
        if (degrees == 270) {
            int[] dst = new int[h * w];
            if (h >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int y0 = t * chunk;
                    int y1 = Math.min(h, y0 + chunk);
                    if (y0 < y1) tasks.add(new RotateRangeTask(y0, y1, w, dst, h, argb));
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    int tile = 32;
                    for (int y0 = 0; y0 < h; y0 += tile) {
                        int y1 = Math.min(h, y0 + tile);
                        for (int x0 = 0; x0 < w; x0 += tile) {
                            int x1 = Math.min(w, x0 + tile);
                            for (int y = y0; y < y1; y++) {
                                int srcRow = y * w;
                                for (int x = x0; x < x1; x++) {
                                    // Source (x, y) lands at row w-1-x, column y, so the left
                                    // source column becomes the bottom row. This is a
                                    // counterclockwise quarter turn.
                                    dst[(w - 1 - x) * h + y] = argb[srcRow + x];
                                }
                            }
                        }
                    }
                }
            } else {
                int tile = 32;
                for (int y0 = 0; y0 < h; y0 += tile) {
                    int y1 = Math.min(h, y0 + tile);
                    for (int x0 = 0; x0 < w; x0 += tile) {
                        int x1 = Math.min(w, x0 + tile);
                        for (int y = y0; y < y1; y++) {
                            int srcRow = y * w;
                            for (int x = x0; x < x1; x++) {
                                dst[(w - 1 - x) * h + y] = argb[srcRow + x];
                            }
                        }
                    }
                }
            }
            return new Triple(dst, h, w);
        }
        // The same array is returned, so writes to the result also change argb.
        return new Triple(argb, w, h);
    }

    /** Separable box blur: a horizontal pass into a temporary buffer, then a vertical pass. */
    public final float[] boxBlur(int w, float[] srcFloat, int h, int r) throws CloneNotSupportedException {
        // r <= 0 returns a copy, never srcFloat itself. Each window is clamped to the image, and
        // each output is divided by the real sample count, so edges average fewer pixels instead
        // of padding.
        if (r <= 0) {
            return srcFloat.clone();
        }
        int size = w * h;
        float[] temp = new float[size];

        // The horizontal pass is split by rows once there are at least 64 of them.
        if (h >= (1 << 6) && !(Thread.currentThread() instanceof WorkerThread)) {
            int chunk = (h + 3) / 4;
            ArrayList<Runnable> tasks = new ArrayList<>(4);
            for (int t = 0; t < 4; t++) {
                int yStart = t * chunk;
                int yEnd = Math.min(h, yStart + chunk);
                if (yStart < yEnd) tasks.add(new RowWindowTask(yStart, yEnd, w, r, 0, srcFloat, temp));
            }
            // As in rotate, any failure other than cancellation or OutOfMemoryError recomputes the
            // full pass serially. That pass writes every temp entry.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable fallback) {
                int x1 = Math.min(w - 1, r);
                for (int y = 0; y < h; y++) {
                    int row = y * w;
                    float sum = 0f;
                    int count = 0;
                    for (int x = 0; x <= x1; x++) {
                        sum += srcFloat[row + x];
                        count++;
                    }
                    for (int x = 0; x < w; x++) {
                        temp[row + x] = sum / count;
                        int addX = x + r + 1;
                        int subX = x - r;
                        if (addX < w) {
                            sum += srcFloat[row + addX];
                            count++;
                        }
                        if (subX >= 0) {
                            sum -= srcFloat[row + subX];
                            count--;
                        }
                    }
                }
            }
        } else {
            // This keeps the first window inside the row when r >= w. For example, w=3 and r=5
            // gives x1=2 and count 3.
            int x1 = Math.min(w - 1, r);
            for (int y = 0; y < h; y++) {
                int row = y * w;
                float sum = 0f;
                int count = 0;
                for (int x = 0; x <= x1; x++) {
                    sum += srcFloat[row + x];
                    count++;
                }
                for (int x = 0; x < w; x++) {
                    // The average is stored before the window slides. With w=5 and r=2, x=0
                    // averages 0..2 (count 3), x=1 averages 0..3 (4), x=2 averages 0..4 (5), and
                    // x=3 averages 1..4 (4).
                    temp[row + x] = sum / count;
                    int addX = x + r + 1;
                    int subX = x - r;
                    if (addX < w) {
                        sum += srcFloat[row + addX];
                        count++;
                    }
                    if (subX >= 0) {
                        sum -= srcFloat[row + subX];
                        count--;
                    }
                }
            }
        }

        float[] dst = new float[size];
        // The vertical pass is split only when w >= 128. It works on 64-column blocks, handed out
        // to at most four tasks as consecutive runs of perCore blocks.
        if (w >= (1 << 7) && !(Thread.currentThread() instanceof WorkerThread)) {
            int blockW = 64;
            // This is the ceiling of w/64. For example, w=200 gives 4 blocks, the last one 8
            // columns wide.
            int numBlocks = (w + blockW - 1) / blockW;
            int cores = Math.min(4, numBlocks);
            int perCore = HashUtil.splitCount(numBlocks, cores, 1, cores);
            ArrayList<Runnable> tasks = new ArrayList<>(cores);
            for (int t = 0; t < cores; t++) {
                int blkStart = t * perCore;
                int blkEnd = Math.min(numBlocks, blkStart + perCore);
                if (blkStart < blkEnd) tasks.add(new ColumnWindowTask(blkStart, blkEnd, w, h, r, w, temp, dst));
            }
            // Any failure other than cancellation or OutOfMemoryError recomputes the vertical pass
            // serially. That pass writes every dst entry.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable fallback) {
                int colBlk = 64;
                for (int x0 = 0; x0 < w; x0 += colBlk) {
                    int x1 = Math.min(w, x0 + colBlk);
                    int bw = x1 - x0;
                    float[] colSum = new float[bw];
                    int y1 = Math.min(h - 1, r);
                    int count = y1 + 1;
                    for (int y = 0; y <= y1; y++) {
                        int srcRow = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            colSum[x] += temp[srcRow + x];
                        }
                    }
                    for (int y = 0; y < h; y++) {
                        int outRow = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            dst[outRow + x] = colSum[x] / count;
                        }
                        int addY = y + r + 1;
                        int subY = y - r;
                        if (addY < h) {
                            int addRow = addY * w + x0;
                            for (int x = 0; x < bw; x++) {
                                colSum[x] += temp[addRow + x];
                            }
                            count++;
                        }
                        if (subY >= 0) {
                            int subRow = subY * w + x0;
                            for (int x = 0; x < bw; x++) {
                                colSum[x] -= temp[subRow + x];
                            }
                            count--;
                        }
                    }
                }
            }
        } else {
            int colBlk = 64;
            for (int x0 = 0; x0 < w; x0 += colBlk) {
                int x1 = Math.min(w, x0 + colBlk);
                int bw = x1 - x0;
                // colSum keeps one running sum per column of the block. Each row slice read is
                // contiguous, instead of stepping w floats per sample.
                float[] colSum = new float[bw];
                int y1 = Math.min(h - 1, r);
                // The count is shared by every column in the block, because it depends only on how
                // many rows the window covers.
                int count = y1 + 1;
                for (int y = 0; y <= y1; y++) {
                    int srcRow = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        colSum[x] += temp[srcRow + x];
                    }
                }
                for (int y = 0; y < h; y++) {
                    int outRow = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        dst[outRow + x] = colSum[x] / count;
                    }
                    int addY = y + r + 1;
                    int subY = y - r;
                    if (addY < h) {
                        int addRow = addY * w + x0;
                        for (int x = 0; x < bw; x++) {
                            colSum[x] += temp[addRow + x];
                        }
                        count++;
                    }
                    if (subY >= 0) {
                        int subRow = subY * w + x0;
                        for (int x = 0; x < bw; x++) {
                            colSum[x] -= temp[subRow + x];
                        }
                        count--;
                    }
                }
            }
        }
        return dst;
    }

    /** Separable sliding-window maximum, each pass using a monotonic deque of indices. */
    public final float[] slidingMaxFilter(int w, int h, int rx, int ry, float[] gray) throws CloneNotSupportedException {
        float[] rowMax;
        // The output at x is the maximum over x-rx..x+rx, clamped to the row. When rx <= 0 the
        // horizontal pass is skipped.
        if (rx > 0) {
            rowMax = new float[w * h];
            if (h >= (1 << 6) && !(Thread.currentThread() instanceof WorkerThread)) {
                int chunk = (h + 3) / 4;
                ArrayList<Runnable> tasks = new ArrayList<>(4);
                for (int t = 0; t < 4; t++) {
                    int yStart = t * chunk;
                    int yEnd = Math.min(h, yStart + chunk);
                    if (yStart < yEnd)
                        tasks.add(new RowWindowTask(yStart, yEnd, w, rx, 1, gray, rowMax));
                }
                // Any failure other than cancellation or OutOfMemoryError redoes the horizontal
                // pass serially. That pass writes every rowMax entry.
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable fallback) {
                    int[] deque = new int[w + 2];
                    for (int y = 0; y < h; y++) {
                        int rowBase = y * w;
                        int end = w + rx;
                        int dqHead = 0;
                        int dqTail = 0;
                        for (int i = 0; i < end; i++) {
                            if (i < w) {
                                float curValue = gray[rowBase + i];
                                while (dqTail > dqHead && gray[deque[dqTail - 1] + rowBase] <= curValue) {
                                    dqTail--;
                                }
                                deque[dqTail++] = i;
                            }
                            int outIdx = i - rx;
                            if (outIdx >= 0) {
                                int outLim = outIdx - rx;
                                while (dqHead < dqTail && deque[dqHead] < outLim) {
                                    dqHead++;
                                }
                                rowMax[outIdx + rowBase] = gray[deque[dqHead] + rowBase];
                            }
                        }
                    }
                }
            } else {
                // Each index is pushed at most once per row, so w+2 slots always suffice. Values
                // along the deque never increase from head to tail.
                int[] deque = new int[w + 2];
                for (int y = 0; y < h; y++) {
                    int rowBase = y * w;
                    // The loop runs rx steps past the row end to emit the last rx outputs. The
                    // output for outIdx is written once i reaches outIdx+rx, after its whole
                    // window has been read.
                    int end = w + rx;
                    int dqHead = 0;
                    int dqTail = 0;
                    for (int i = 0; i < end; i++) {
                        if (i < w) {
                            float curValue = gray[rowBase + i];
                            // Popping on equal values keeps the newer index, which stays in the
                            // window longer.
                            while (dqTail > dqHead && gray[deque[dqTail - 1] + rowBase] <= curValue) {
                                dqTail--;
                            }
                            deque[dqTail++] = i;
                        }
                        int outIdx = i - rx;
                        if (outIdx >= 0) {
                            int outLim = outIdx - rx;
                            // Indices left of outIdx-rx are dropped. The deque is never empty at
                            // the read, because the last pushed index, min(i, w-1), is at least
                            // outIdx and is never evicted.
                            while (dqHead < dqTail && deque[dqHead] < outLim) {
                                dqHead++;
                            }
                            rowMax[outIdx + rowBase] = gray[deque[dqHead] + rowBase];
                        }
                    }
                }
            }
        } else {
            // The copy ensures the result never aliases gray, even when both radii are zero.
            rowMax = gray.clone();
        }

        // With no vertical radius, the horizontal result is returned as is.
        if (ry <= 0) {
            return rowMax;
        }

        float[] out = new float[w * h];
        // The vertical pass is split only when w >= 64, using 32-column blocks.
        if (w >= (1 << 6) && !(Thread.currentThread() instanceof WorkerThread)) {
            int blockW = 32;
            int numBlocks = (w + blockW - 1) / 32;
            int cores = Math.min(4, numBlocks);
            int perCore = HashUtil.splitCount(numBlocks, cores, 1, cores);
            ArrayList<Runnable> tasks = new ArrayList<>(cores);
            for (int t = 0; t < cores; t++) {
                int blkStart = t * perCore;
                int blkEnd = Math.min(numBlocks, blkStart + perCore);
                if (blkStart < blkEnd) tasks.add(new ColumnWindowTask(blkStart, blkEnd, w, h, w, ry, 1, rowMax, out));
            }
            // Any failure other than cancellation or OutOfMemoryError recomputes every block
            // serially. That pass fills all of out.
            try {
                runAllAndWait(this, tasks);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (OutOfMemoryError oom) {
                throw oom;
            } catch (Throwable fallback) {
                for (int x0 = 0; x0 < w; x0 += blockW) {
                    int x1 = Math.min(w, x0 + blockW);
                    int bw = x1 - x0;
                    float[] transp = new float[bw * h];
                    float[] slidingMax = new float[bw * h];
                    for (int y = 0; y < h; y++) {
                        int srcOff = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            transp[x * h + y] = rowMax[srcOff + x];
                        }
                    }
                    int[] deque = new int[h + 2];
                    for (int x = 0; x < bw; x++) {
                        int rowBase = x * h;
                        int dqHead = 0;
                        int dqTail = 0;
                        int end = h + ry;
                        for (int i = 0; i < end; i++) {
                            if (i < h) {
                                float curValue = transp[rowBase + i];
                                while (dqTail > dqHead && transp[rowBase + deque[dqTail - 1]] <= curValue) {
                                    dqTail--;
                                }
                                deque[dqTail++] = i;
                            }
                            int outIdx = i - ry;
                            if (outIdx >= 0) {
                                int outLim = outIdx - ry;
                                while (dqHead < dqTail && deque[dqHead] < outLim) {
                                    dqHead++;
                                }
                                slidingMax[rowBase + outIdx] = transp[rowBase + deque[dqHead]];
                            }
                        }
                    }
                    for (int y = 0; y < h; y++) {
                        int outOff = y * w + x0;
                        for (int x = 0; x < bw; x++) {
                            out[outOff + x] = slidingMax[x * h + y];
                        }
                    }
                }
            }
        } else {
            int blockW = 32;
            for (int x0 = 0; x0 < w; x0 += blockW) {
                int x1 = Math.min(w, x0 + blockW);
                int bw = x1 - x0;
                // The block is transposed so that each column becomes contiguous and the same
                // deque loop applies with length h. The result is transposed back into out at the
                // end.
                float[] transp = new float[bw * h];
                float[] slidingMax = new float[bw * h];
                for (int y = 0; y < h; y++) {
                    int srcOff = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        transp[x * h + y] = rowMax[srcOff + x];
                    }
                }
                // One deque serves every column, because head and tail reset per column.
                int[] deque = new int[h + 2];
                for (int x = 0; x < bw; x++) {
                    int rowBase = x * h;
                    int dqHead = 0;
                    int dqTail = 0;
                    int end = h + ry;
                    for (int i = 0; i < end; i++) {
                        if (i < h) {
                            float curValue = transp[rowBase + i];
                            while (dqTail > dqHead && transp[rowBase + deque[dqTail - 1]] <= curValue) {
                                dqTail--;
                            }
                            deque[dqTail++] = i;
                        }
                        int outIdx = i - ry;
                        if (outIdx >= 0) {
                            int outLim = outIdx - ry;
                            while (dqHead < dqTail && deque[dqHead] < outLim) {
                                dqHead++;
                            }
                            slidingMax[rowBase + outIdx] = transp[rowBase + deque[dqHead]];
                        }
                    }
                }
                for (int y = 0; y < h; y++) {
                    int outOff = y * w + x0;
                    for (int x = 0; x < bw; x++) {
                        out[outOff + x] = slidingMax[x * h + y];
                    }
                }
            }
        }
        return out;
    }

    /**
     * Two box passes give triangular weights in the interior, spanning 4r+1 pixels. For example,
     * r=1 weights the neighbours 1,2,3,2,1 over 9.
     */
    public final float[] boxBlurTwice(int w, float[] srcFloat, int h, int r) throws CloneNotSupportedException {
        return boxBlur(w, boxBlur(w, srcFloat, h, r), h, r);
    }
}
