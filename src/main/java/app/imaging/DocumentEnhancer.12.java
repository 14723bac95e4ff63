package app.imaging;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import app.util.HashUtil;

public final class DocumentEnhancer {

    public static final Object cacheLock2 = new Object();
    public static final Object cacheLock3 = new Object();

    public static final int[][] ditherMatrix;

    /**
     * Separable sliding-window minimum over a width x height image: rows with radiusX,
     * then columns with radiusY, each pass using a monotonic index deque.
     */
    public final float[] slidingMinFilter(int width, int height, int radiusX, int radiusY, float[] src) throws CloneNotSupportedException {
        float[] result;
        float[] rowPass;
        if (radiusX > 0) {
            rowPass = new float[width * height];
            // Work is split only when the caller is not already a WorkerThread. Code running on a
            // worker filters inline instead.
            if (height >= 64 && !(Thread.currentThread() instanceof WorkerThread)) {
                // This is ceiling division into four bands; height 100 gives 25 rows per task.
                int rowsPerTask = (height + 3) / 4;
                ArrayList tasks = new ArrayList<>(4);
                for (int task = 0; task < 4; ++task) {
                    int start = task * rowsPerTask;
                    int end = Math.min(height, start + rowsPerTask);
                    if (start < end) {
                        tasks.add(new RowWindowTask(start, end, width, radiusX, 2, src, rowPass));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException ce) {
                    throw ce;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable error) {
                    // Parallel run failed: redo the row pass on this thread.
                    int[] deque = new int[width + 2];
                    for (int y = 0; y < height; ++y) {
                        int rowOffset = y * width;
                        int head = 0;
                        int tail = 0;
                        int limit = width + radiusX;
                        // The scan runs radiusX past the row end so the last outputs get written,
                        // since output out is produced once x reaches out + radiusX. With width 5
                        // and radiusX 2, x runs 0..6 and out runs 0..4.
                        for (int x = 0; x < limit; ++x) {
                            float value;
                            if (x < width) {
                                value = src[rowOffset + x];
                                // Popping on >= keeps deque values strictly increasing from head
                                // to tail, so the head is always the window minimum. Among equal
                                // values the newest index survives, because it leaves the window
                                // last.
                                while (tail > head && src[rowOffset + deque[tail - 1]] >= value) {
                                    --tail;
                                }
                                deque[tail++] = x;
                            }
                            int out = x - radiusX;
                            if (out >= 0) {
                                // Windows are clamped at the row edges: a negative windowStart
                                // evicts nothing, so out 0 with radiusX 2 takes the minimum of
                                // indices 0..2.
                                int windowStart = out - radiusX;
                                while (head < tail && deque[head] < windowStart) {
                                    ++head;
                                }
                                rowPass[rowOffset + out] = src[rowOffset + deque[head]];
                            }
                        }
                    }
                }
            } else {
                int[] deque = new int[width + 2];
                for (int y = 0; y < height; ++y) {
                    int rowOffset = y * width;
                    int head = 0;
                    int tail = 0;
                    int limit = width + radiusX;
                    for (int x = 0; x < limit; ++x) {
                        float value;
                        if (x < width) {
                            value = src[rowOffset + x];
                            while (tail > head && src[rowOffset + deque[tail - 1]] >= value) {
                                --tail;
                            }
                            deque[tail++] = x;
                        }
                        int out = x - radiusX;
                        if (out >= 0) {
                            int windowStart = out - radiusX;
                            while (head < tail && deque[head] < windowStart) {
                                ++head;
                            }
                            rowPass[rowOffset + out] = src[rowOffset + deque[head]];
                        }
                    }
                }
            }
        } else {
            // A zero or negative radiusX skips the row pass. The copy means the returned array is
            // never src, even when both radii skip filtering.
            rowPass = (float[]) src.clone();
        }
        if (radiusY > 0) {
            result = new float[width * height];
            if (width >= 64 && !(Thread.currentThread() instanceof WorkerThread)) {
                // Columns are handled in blocks of 32; width 100 gives 4 blocks, the last holding
                // 4 columns. The task ranges below count blocks, not columns.
                int blockCount = (width + 31) / 32;
                int taskCount = Math.min(4, blockCount);
                int blocksPerTask = HashUtil.chunkSize(blockCount, taskCount, 1, taskCount);
                ArrayList tasks = new ArrayList<>(taskCount);
                for (int task = 0; task < taskCount; ++task) {
                    int start = task * blocksPerTask;
                    int end = Math.min(blockCount, start + blocksPerTask);
                    if (start < end) {
                        tasks.add(new ColumnWindowTask(start, end, width, height, width, radiusY, 2, rowPass, result));
                    }
                }
                try {
                    runAllAndWait(this, tasks);
                } catch (CancellationException ce) {
                    throw ce;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                } catch (Throwable error) {
                    // Parallel run failed: redo the column pass on this thread, 32 columns at a time.
                    for (int blockStart = 0; blockStart < width; blockStart += 32) {
                        int blockEnd = Math.min(width, blockStart + 32);
                        int blockWidth = blockEnd - blockStart;
                        int blockSize = blockWidth * height;
                        float[] transposed = new float[blockSize];
                        float[] filtered = new float[blockSize];
                        for (int y = 0; y < height; ++y) {
                            int rowOffset = y * width + blockStart;
                            for (int column = 0; column < blockWidth; ++column) {
                                transposed[column * height + y] = rowPass[rowOffset + column];
                            }
                        }
                        int[] deque = new int[height + 2];
                        for (int column = 0; column < blockWidth; ++column) {
                            int columnOffset = column * height;
                            int head = 0;
                            int tail = 0;
                            int limit = height + radiusY;
                            for (int y = 0; y < limit; ++y) {
                                float value;
                                if (y < height) {
                                    value = transposed[columnOffset + y];
                                    while (tail > head && transposed[columnOffset + deque[tail - 1]] >= value) {
                                        --tail;
                                    }
                                    deque[tail++] = y;
                                }
                                int out = y - radiusY;
                                if (out >= 0) {
                                    int windowStart = out - radiusY;
                                    while (head < tail && deque[head] < windowStart) {
                                        ++head;
                                    }
                                    filtered[columnOffset + out] = transposed[columnOffset + deque[head]];
                                }
                            }
                        }
                        for (int y = 0; y < height; ++y) {
                            int rowOffset = y * width + blockStart;
                            for (int column = 0; column < blockWidth; ++column) {
                                result[rowOffset + column] = filtered[column * height + y];
                            }
                        }
                    }
                }
            } else {
                for (int blockStart = 0; blockStart < width; blockStart += 32) {
                    int blockEnd = Math.min(width, blockStart + 32);
                    int blockWidth = blockEnd - blockStart;
                    int blockSize = blockWidth * height;
                    float[] transposed = new float[blockSize];
                    float[] filtered = new float[blockSize];
                    for (int y = 0; y < height; ++y) {
                        int rowOffset = y * width + blockStart;
                        for (int column = 0; column < blockWidth; ++column) {
                            // Transposing the block makes each column contiguous, so the column
                            // scan matches the row pass with height in place of width.
                            transposed[column * height + y] = rowPass[rowOffset + column];
                        }
                    }
                    int[] deque = new int[height + 2];
                    for (int column = 0; column < blockWidth; ++column) {
                        int columnOffset = column * height;
                        int head = 0;
                        int tail = 0;
                        int limit = height + radiusY;
                        for (int y = 0; y < limit; ++y) {
                            float value;
                            if (y < height) {
                                value = transposed[columnOffset + y];
                                while (tail > head && transposed[columnOffset + deque[tail - 1]] >= value) {
                                    --tail;
                                }
                                deque[tail++] = y;
                            }
                            int out = y - radiusY;
                            if (out >= 0) {
                                int windowStart = out - radiusY;
                                while (head < tail && deque[head] < windowStart) {
                                    ++head;
                                }
                                filtered[columnOffset + out] = transposed[columnOffset + deque[head]];
                            }
                        }
                    }
                    for (int y = 0; y < height; ++y) {
                        int rowOffset = y * width + blockStart;
                        for (int column = 0; column < blockWidth; ++column) {
                            result[rowOffset + column] = filtered[column * height + y];
                        }
                    }
                }
            }
        } else {
            // With radiusY zero or negative, the row-pass array is returned as is.
            result = rowPass;
        }
        return result;
    }

}
