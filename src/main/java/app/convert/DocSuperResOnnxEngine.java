/*
 * Upscales a one-channel float image by two by interpreting a parsed ONNX layer graph in pure
 * Java. getModel loads and parses the model bytes once. loadModelBytes looks for them in the asset
 * loader, then the class loaders, then local asset files. runTiled cuts the image into 80-pixel
 * tiles over a white output buffer, then runs processTile on them in the calling thread or hands
 * the tile list to worker tasks on the shared executor. processTile crops each tile with a margin,
 * walks the graph node by node over a name-to-tensor map, frees tensors by use count, and copies
 * only the tile's core back into the shared output.
 */
package app.convert;

import app.activation.MultiFunction;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import app.printer.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 直接读取内置 ONNX 模型的轻量文档图片 2 倍超分引擎。
 *
 * <p>这里用纯 Java 实现本模型所需的 Conv/PRelu/Concat/DepthToSpace/Clip/LeakyRelu 等算子；
 * 图片按 80px tile 分块处理，分块较多时并行执行。</p>
 */
public final class DocSuperResOnnxEngine {

    /**
     * Every source in loadModelBytes uses this path; leading slashes are stripped before the
     * class-loader lookups.
     */
    private static final String ASSET_PATH = "models/doc_print_sr_x2.onnx";
    /**
     * Core tile edge in input pixels; the last tile in a row or column is narrower, so a width of
     * 200 gives cores of 80, 80 and 40.
     */
    private static final int TILE = 80;

    /**
     * Operation codes read by elementwise to pick add, subtract or multiply.
     */
    private static final int OP_ADD = 0;
    private static final int OP_SUB = 1;
    private static final int OP_MUL = 2;

    public static volatile CachedSrEntry sessionHolder;
    /**
     * Optional first source of model bytes; loadModelBytes calls it with ASSET_PATH and casts the
     * result to an InputStream, and a null result or any failure falls through to the next source.
     */
    public static volatile MultiFunction assetLoader;
    /**
     * Parsed graph, or null before the first load and after a failed one.
     */
    public static volatile LayerGraph cachedModel;
    /**
     * Set once the first load attempt ends, successful or not, so a failed load is never retried
     * and getModel keeps returning null.
     */
    public static volatile boolean modelLoadAttempted;
    public static volatile EngineState engineState;
    /**
     * Held only while the model is loaded, so two threads never load it at once.
     */
    public static final Object LOCK = new Object();
    /**
     * Worker count clamped to 2..8: 1 core gives 2, 4 cores give 4, 16 cores give 8.
     */
    public static final int threadCount = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 8));
    /**
     * Created on first use; runTiled casts its value to ExecutorService and submits the tile tasks
     * to it.
     */
    public static final Lazy executor = LazyKt.lazy(new Kernel(3));

    /**
     * Double-checked lazy load: the volatile reads let callers skip the lock once a model exists
     * or the attempt has finished, and the checks are repeated under LOCK so only one thread
     * parses.
     */
    public static LayerGraph getModel() {
        LayerGraph local = cachedModel;
        if (local != null) return local;
        // A finished failed attempt returns null here without taking the lock.
        if (modelLoadAttempted) return cachedModel;
        synchronized (LOCK) {
            local = cachedModel;
            if (local != null) return local;
            if (modelLoadAttempted) return cachedModel;
            try {
                byte[] bytes = loadModelBytes();
                // Byte arrays of 256 bytes or less are treated as no model and are not parsed.
                cachedModel = bytes != null && bytes.length > 256 ? OnnxGraphReader.parseModel(bytes) : null;
            } catch (Throwable e) {
                // Any parse error, including an Error, leaves the model null instead of
                // propagating.
                cachedModel = null;
            } finally {
                modelLoadAttempted = true;
            }
            return cachedModel;
        }
    }

    /**
     * Returns a (2*width)x(2*height) row-major buffer; input must hold width*height row-major
     * values in which 1 is white. task runs before each tile in the sequential path and is handed
     * to every worker in the parallel one.
     */
    public static float[] runTiled(LayerGraph root, float[] input, int width, int height,
                                   Function0 task) {
        int outWidth = width * 2;
        int outHeight = height * 2;
        float[] output = new float[outWidth * outHeight];
        // Pre-filled with white, because processTile returns early for blank tiles and never
        // writes their area.
        for (int i = 0; i < output.length; i++) {
            output[i] = 1f;
        }

        // Row-major tile grid: width 170 and height 90 give x starts 0, 80, 160 with widths 80,
        // 80, 10 and y starts 0, 80 with heights 80, 10, so 6 tiles.
        ArrayList<TileSpec> tiles = new ArrayList<>(64);
        for (int y = 0; y < height; y += TILE) {
            int coreH = Math.min(TILE, height - y);
            for (int x = 0; x < width; x += TILE) {
                int coreW = Math.min(TILE, width - x);
                tiles.add(new TileSpec(x, y, coreW, coreH));
            }
        }

        // Each tile is read with this many extra context pixels on every side, so the model's
        // receptive field sees real neighbours at tile seams.
        int overlap = root.depth;
        // With at most two tiles the work stays in the calling thread, and one scratch helper is
        // reused for every tile.
        if (tiles.size() <= 2 || threadCount <= 1) {
            ActivityHelper s = new ActivityHelper(root.channels);
            for (TileSpec tile : tiles) {
                if (task != null) task.invoke();
                processTile(root, input, width, height, output, outWidth, tile, overlap, s);
            }
            return output;
        }

        // Every worker shares the cancel flag and the next-tile counter; workers is the smaller of
        // threadCount and the tile count, so 6 tiles with 8 threads give 6 tasks.
        AtomicBoolean canceled = new AtomicBoolean(false);
        AtomicInteger nextTileIndex = new AtomicInteger(0);
        int workers = Math.min(threadCount, tiles.size());
        List<Callable<?>> tasks = new ArrayList<>(workers);
        for (int i = 0; i < workers; i++) {
            tasks.add(new PageRenderTask(root, canceled, task, nextTileIndex,
                    tiles, input, width, height, output, outWidth, overlap));
        }
        List<Future<?>> futures = new ArrayList<>(tasks.size());
        try {
            for (Callable<?> taskCallable : tasks) {
                // All tasks are submitted before the first wait, so the workers run together.
                futures.add(((ExecutorService) executor.getValue()).submit(taskCallable));
            }
            for (Future<?> future : futures) {
                // Waits in submission order; the first failure jumps to a catch below.
                future.get();
            }
        } catch (ExecutionException e) {
            // One worker failed: the flag stops the others, the futures are cancelled, and the
            // cause is rethrown unchanged, with a CancellationException kept as is and any other
            // cause thrown unchecked.
            canceled.set(true);
            for (Future<?> future : futures) future.cancel(true);
            Throwable cause = e.getCause();
            if (cause instanceof CancellationException) {
                throw (CancellationException) cause;
            }
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        } catch (InterruptedException e) {
            // The waiting thread was interrupted: workers are stopped, the interrupt flag is
            // restored for the caller, and a CancellationException is thrown.
            canceled.set(true);
            for (Future<?> future : futures) future.cancel(true);
            Thread.currentThread().interrupt();
            throw new CancellationException("DocSuperResOnnxEngine interrupted");
        } catch (Throwable e) {
            // Any other failure, such as one from submit, also stops the workers before it
            // propagates.
            canceled.set(true);
            for (Future<?> future : futures) future.cancel(true);
            throw e;
        }

        // If the flag was set during a run that raised no exception here, task is invoked once
        // more and the result is dropped as cancelled.
        if (canceled.get()) {
            if (task != null) task.invoke();
            throw new CancellationException("DocSuperResOnnxEngine aborted");
        }
        return output;
    }

    /**
     * Runs the graph on one tile plus its margin and writes the doubled core into output. With
     * core x0 80, width 80, overlap 4 and image width 170, the crop spans x 76..164, so extW is
     * 88.
     */
    public static void processTile(LayerGraph root, float[] input, int width, int height,
                                   float[] output, int outWidth, TileSpec tile,
                                   int overlap, ActivityHelper scratch) {
        int extStartX = Math.max(0, tile.coreX0 - overlap);
        int extStartY = Math.max(0, tile.coreY0 - overlap);
        int coreRightX = tile.coreX0 + tile.coreW;
        int coreBottomY = tile.coreY0 + tile.coreH;
        int extEndX = Math.min(width, coreRightX + overlap);
        int extEndY = Math.min(height, coreBottomY + overlap);
        int extW = extEndX - extStartX;
        int extH = extEndY - extStartY;
        float[] crop = new float[extW * extH];
        // Starts at white, so the scan finds the darkest crop value, margin included.
        float minV = 1f;
        for (int y = 0; y < extH; y++) {
            int srcPos = (extStartY + y) * width + extStartX;
            int dstPos = y * extW;
            for (int x = 0; x < extW; x++) {
                float v = input[srcPos + x];
                crop[dstPos + x] = v;
                if (v < minV) minV = v;
            }
        }
        // 整块接近纯白时保持输出的默认白色
        if (minV >= 0.99999f) return;

        // The map holds the initializer tensors plus the crop as a 1-channel tensor under the
        // graph input name; every node reads its inputs from here and writes its output back.
        HashMap<String, Tensor> env = new HashMap<>(root.layers.size() * 2 + root.refCounts.size());
        env.putAll(root.refCounts);
        env.put(root.name, new Tensor(1, crop, extH, extW));
        // Counts how many node inputs name each intermediate tensor; empty names (absent optional
        // inputs) and initializers are not counted.
        HashMap<String, Integer> useCount = new HashMap<>(root.layers.size() * 2);
        for (LayerNode node : root.layers) {
            for (String name : node.inputs) {
                if (name.isEmpty() || root.refCounts.containsKey(name)) continue;
                Integer c = useCount.get(name);
                useCount.put(name, (c == null ? 0 : c) + 1);
            }
        }
        // The graph output gets one extra use so release never drops it before the copy-out below.
        Integer outCount = useCount.get(root.rootName);
        useCount.put(root.rootName, (outCount == null ? 0 : outCount) + 1);

        // Nodes must come in topological order, since each one looks up its inputs in env by name.
        for (int li = 0; li < root.layers.size(); li++) {
            LayerNode node = root.layers.get(li);
            String op = node.opType;
            ArrayList<String> ins = node.inputs;
            ArrayList<String> outs = node.outputs;
            HashMap<String, long[]> ia = node.longs;
            HashMap<String, Float> fa = node.floats;

            // Conv 的输出只被紧随其后的 PRelu 使用时，合并为一次 3x3 卷积计算
            if (op.equals("Conv") && li + 1 < root.layers.size()) {
                String convOut = outs.isEmpty() ? null : outs.get(0);
                if (convOut == null) {
                    convOut = "";
                }
                LayerNode next = root.layers.get(li + 1);
                // The fusion applies only when the Conv output is not the graph output, has
                // exactly one consumer, and that consumer is the very next node, a PRelu taking it
                // as its first input.
                if (!convOut.isEmpty() && !convOut.equals(root.rootName)
                        && Integer.valueOf(1).equals(useCount.get(convOut))
                        && next.opType.equals("PRelu")
                        && Objects.equals(next.inputs.isEmpty() ? null : next.inputs.get(0), convOut)) {
                    Tensor convX = env.get(ins.get(0));
                    Tensor convW = env.get(ins.get(1));
                    Tensor convB = ins.size() >= 3 && !ins.get(2).isEmpty() ? env.get(ins.get(2)) : null;
                    long[] ks = ia.get("kernel_shape");
                    // A missing kernel_shape falls back to the weight tensor's height and width,
                    // and missing pads fall back to half the kernel, so a 3x3 kernel gets pad 1.
                    int k0 = ks != null && ks.length > 0 ? (int) ks[0] : convW.height;
                    int k1 = ks != null && ks.length > 1 ? (int) ks[1] : convW.width;
                    long[] pads = ia.get("pads");
                    int p0 = pads != null && pads.length > 0 ? (int) pads[0] : k0 / 2;
                    int p1 = pads != null && pads.length > 1 ? (int) pads[1] : k1 / 2;
                    // Only 3x3 with pad 1 is fused; any other kernel falls through to the generic
                    // Conv case, and the PRelu then runs as its own node.
                    if (k0 == 3 && k1 == 3 && p0 == 1 && p1 == 1) {
                        // The PRelu slope goes into the row loop, so the plain Conv output is
                        // never stored as a tensor.
                        Tensor prelu = convolve3x3(convX, convW, convB, scratch,
                                env.get(next.inputs.get(1)));
                        if (!next.outputs.isEmpty()) env.put(next.outputs.get(0), prelu);
                        // The Conv output never entered env, so its count is dropped instead of
                        // released; then the Conv inputs and the PRelu slope are released.
                        useCount.remove(convOut);
                        for (String name : ins) root.release(name, useCount, env);
                        if (next.inputs.size() >= 2) root.release(next.inputs.get(1), useCount, env);
                        // Skips the PRelu node, which the fused call already computed.
                        li++;
                        continue;
                    }
                }
            }

            String first = ins.isEmpty() ? null : ins.get(0);
            if (first == null) {
                first = "";
            }
            // The first input may be overwritten in place only if it is an intermediate whose
            // single remaining consumer is this node. Writing into the graph input, the graph
            // output or a shared initializer would corrupt later readers, and initializers are
            // read by every tile thread.
            boolean canReuseFirst = !first.isEmpty() && !first.equals(root.name) && !first.equals(root.rootName)
                    && !root.refCounts.containsKey(first) && Integer.valueOf(1).equals(useCount.get(first));
            Tensor result;
            switch (op) {
                case "Conv": {
                    Tensor x = env.get(ins.get(0));
                    Tensor w = env.get(ins.get(1));
                    Tensor b = ins.size() >= 3 && !ins.get(2).isEmpty() ? env.get(ins.get(2)) : null;
                    long[] ks = ia.get("kernel_shape");
                    int k0 = ks != null && ks.length > 0 ? (int) ks[0] : w.height;
                    int k1 = ks != null && ks.length > 1 ? (int) ks[1] : w.width;
                    long[] pads = ia.get("pads");
                    int p0 = pads != null && pads.length > 0 ? (int) pads[0] : k0 / 2;
                    int p1 = pads != null && pads.length > 1 ? (int) pads[1] : k1 / 2;
                    // Same 3x3 fast path as the fused case, without a slope; other kernel sizes
                    // use the generic loop.
                    result = k0 == 3 && k1 == 3 && p0 == 1 && p1 == 1
                            ? convolve3x3(x, w, b, scratch, null)
                            : conv(x, w, b, k0, k1, p0, p1);
                    break;
                }
                case "PRelu":
                    result = prelu(env.get(ins.get(0)), env.get(ins.get(1)), canReuseFirst);
                    break;
                case "Relu":
                    result = unary(env.get(ins.get(0)), canReuseFirst,
                            v -> v > 0f ? v : 0f);
                    break;
                case "LeakyRelu": {
                    Float alphaF = fa.get("alpha");
                    // ONNX's default alpha of 0.01 applies when the attribute is absent.
                    float alpha = alphaF != null ? alphaF : 0.01f;
                    result = unary(env.get(ins.get(0)), canReuseFirst,
                            v -> v >= 0f ? v : v * alpha);
                    break;
                }
                case "Clip": {
                    Tensor src = env.get(ins.get(0));
                    Float minAttr = fa.get("min");
                    // Each bound comes from the first element of the optional second or third
                    // input, then from the attribute, then stays open; for example, no inputs and
                    // no attributes leave values untouched.
                    float min = ins.size() >= 2 && !ins.get(1).isEmpty()
                            ? env.get(ins.get(1)).data[0] : minAttr != null ? minAttr : -Float.MAX_VALUE;
                    Float maxAttr = fa.get("max");
                    float max = ins.size() >= 3 && !ins.get(2).isEmpty()
                            ? env.get(ins.get(2)).data[0] : maxAttr != null ? maxAttr : Float.MAX_VALUE;
                    result = unary(src, canReuseFirst, v -> Math.max(min, Math.min(v, max)));
                    break;
                }
                case "Sigmoid":
                    result = unary(env.get(ins.get(0)), canReuseFirst, v -> 1.0f / ((float) Math.exp(-v) + 1.0f));
                    break;
                case "Add":
                    result = elementwise(env.get(ins.get(0)), env.get(ins.get(1)), OP_ADD, canReuseFirst);
                    break;
                case "Sub":
                    result = elementwise(env.get(ins.get(0)), env.get(ins.get(1)), OP_SUB, canReuseFirst);
                    break;
                case "Mul":
                    result = elementwise(env.get(ins.get(0)), env.get(ins.get(1)), OP_MUL, canReuseFirst);
                    break;
                case "MaxPool":
                    result = maxPool(env.get(ins.get(0)), ia);
                    break;
                case "DepthToSpace":
                    result = depthToSpace(env.get(ins.get(0)), node);
                    break;
                case "Concat":
                    result = concat(ins, env);
                    break;
                case "Identity":
                    // The same tensor object is stored under the output name, so the two names
                    // share data.
                    result = env.get(ins.get(0));
                    break;
                case "Constant":
                    // Constant nodes carry a tensor prepared on the node; it is stored without
                    // copying.
                    result = node.constant;
                    if (result == null) {
                        throw new IllegalStateException("Constant 节点缺少 value 张量");
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("不支持的 ONNX 算子: " + op);
            }
            // Only the first output of a node is stored; inputs are released afterwards, so a
            // tensor read by this node is freed once its last consumer has run.
            if (!outs.isEmpty()) env.put(outs.get(0), result);
            for (String name : ins) root.release(name, useCount, env);
        }

        Tensor eroded = env.get(root.rootName);
        if (eroded == null) {
            throw new IllegalStateException("ONNX 输出张量缺失: " + root.rootName);
        }
        // Maps the core from crop coordinates to doubled ones. With extStartX 76 and core x0 80,
        // copying starts at x 8 of the 176-wide result, writes 160 values per row from output x
        // 160, and leaves the doubled margin behind.
        int cropOutW = extW * 2;
        int cropStartX = (tile.coreX0 - extStartX) * 2;
        int cropStartY = (tile.coreY0 - extStartY) * 2;
        int copyW = tile.coreW * 2;
        int copyH = tile.coreH * 2;
        int dstStartX = tile.coreX0 * 2;
        int dstStartY = tile.coreY0 * 2;
        for (int y = 0; y < copyH; y++) {
            // Rows are read from the start of the result's data, so only its first channel plane
            // reaches the image.
            System.arraycopy(eroded.data, (cropStartY + y) * cropOutW + cropStartX,
                    output, (dstStartY + y) * outWidth + dstStartX, copyW);
        }
    }

    /**
     * Same-size 3x3 convolution with stride 1 and zero padding, done row by row. For each output
     * row, patch row ic*9+ky*3+kx holds input channel ic at row y+ky-1 shifted by kx-1, with zeros
     * past the edges, so the weight index ic*9+ky*3+kx lines up with it. When a slope is given,
     * negatives are scaled as in PRelu.
     */
    public static Tensor convolve3x3(Tensor x, Tensor w, Tensor bias, ActivityHelper it, Tensor slope) {
        int height = x.height;
        int width = x.width;
        int hw = height * width;
        int inC = x.channels;
        int kernel = 3;

        int outC = w.batch;
        float[] result = new float[outC * hw];
        float[] biasData = bias != null ? bias.data : null;
        float[] thresholdData = slope != null ? slope.data : null;
        boolean perChannel = thresholdData != null && thresholdData.length >= outC;

        // Patch size is inC*9*width floats, for example 32 channels of width 88 give 25344.
        int patchSize = inC * kernel * kernel * width;
        // The helper's buffers are reused across calls; when one is too short, a larger local
        // array is allocated for this call.
        float[] patchData = (float[]) it.patch;
        if (patchData.length < patchSize) {
            patchData = new float[patchSize];
        }
        float[] a = (float[]) it.acc0;
        if (a.length < width) {
            a = new float[width];
        }
        float[] a2 = (float[]) it.acc1;
        if (a2.length < width) {
            a2 = new float[width];
        }
        float[] a3 = (float[]) it.acc2;
        if (a3.length < width) {
            a3 = new float[width];
        }
        float[] a4 = (float[]) it.acc3;
        if (a4.length < width) {
            a4 = new float[width];
        }

        for (int y = 0; y < height; y++) {
            for (int ic = 0; ic < inC; ic++) {
                int xBase = ic * hw;
                int patchRow = ic * kernel * kernel;
                int p0 = patchRow * width;
                int p1 = (patchRow + 1) * width;
                int p2 = (patchRow + 2) * width;
                float[] xd = x.data;

                // Row y-1 exists: the left-shifted copy starts with a zero and the right-shifted
                // copy ends with one, which is the horizontal padding.
                if (y > 0) {
                    int src = xBase + (y - 1) * width;
                    patchData[p0] = 0f;
                    // For width 1 the shifted copies have no interior values, only the zero edge
                    // entries.
                    if (width - 1 > 0) System.arraycopy(xd, src, patchData, p0 + 1, width - 1);
                    System.arraycopy(xd, src, patchData, p1, width);
                    if (width - 1 > 0) System.arraycopy(xd, src + 1, patchData, p2, width - 1);
                    patchData[p2 + width - 1] = 0f;
                } else {
                    // On the first output row the three ky=0 patch rows lie above the image and
                    // are all zero.
                    Arrays.fill(patchData, p0, p2 + width, 0f);
                }

                int row1 = patchRow + 3;
                int row2 = patchRow + 4;
                int row3 = patchRow + 5;
                int y1 = xBase + y * width;
                patchData[row1 * width] = 0f;
                if (width - 1 > 0) System.arraycopy(xd, y1, patchData, row1 * width + 1, width - 1);
                System.arraycopy(xd, y1, patchData, row2 * width, width);
                if (width - 1 > 0) System.arraycopy(xd, y1 + 1, patchData, row3 * width, width - 1);
                patchData[row3 * width + width - 1] = 0f;

                int row4 = patchRow + 6;
                int row5 = patchRow + 7;
                int row6 = patchRow + 8;
                if (y + 1 < height) {
                    int srcY = xBase + (y + 1) * width;
                    patchData[row4 * width] = 0f;
                    if (width - 1 > 0) System.arraycopy(xd, srcY, patchData, row4 * width + 1, width - 1);
                    System.arraycopy(xd, srcY, patchData, row5 * width, width);
                    if (width - 1 > 0) System.arraycopy(xd, srcY + 1, patchData, row6 * width, width - 1);
                    patchData[row6 * width + width - 1] = 0f;
                } else {
                    // On the last output row the three ky=2 patch rows lie below the image and are
                    // all zero.
                    Arrays.fill(patchData, row4 * width, row6 * width + width, 0f);
                }
            }

            int outBase = y * width;
            int oc = 0;
            float[] weight = w.data;
            // Four output channels share each pass over the patch, so every patch value is loaded
            // once for four accumulators; the loop after this one handles the rest, so outC 18
            // gives four groups of four and then 2 single channels.
            for (; oc + 3 < outC; oc += 4) {
                // Accumulators start at the bias, or at zero when there is no bias.
                Arrays.fill(a, 0, width, biasData != null ? biasData[oc] : 0f);
                Arrays.fill(a2, 0, width, biasData != null ? biasData[oc + 1] : 0f);
                Arrays.fill(a3, 0, width, biasData != null ? biasData[oc + 2] : 0f);
                Arrays.fill(a4, 0, width, biasData != null ? biasData[oc + 3] : 0f);

                int w0 = oc * inC * kernel * kernel;
                int w1 = (oc + 1) * inC * kernel * kernel;
                int w2 = (oc + 2) * inC * kernel * kernel;
                int w3 = (oc + 3) * inC * kernel * kernel;
                for (int icOffset = 0; icOffset < inC * kernel * kernel; icOffset++) {
                    float v0 = weight[w0 + icOffset];
                    float v1 = weight[w1 + icOffset];
                    float v2 = weight[w2 + icOffset];
                    float v3 = weight[w3 + icOffset];
                    int srcRow = icOffset * width;
                    for (int i = 0; i < width; i++) {
                        float pv = patchData[srcRow + i];
                        a[i] += v0 * pv;
                        a2[i] += v1 * pv;
                        a3[i] += v2 * pv;
                        a4[i] += v3 * pv;
                    }
                }

                // The slope is per channel when it has at least outC values; otherwise its first
                // value applies to every channel.
                if (thresholdData != null) {
                    scaleNegatives(perChannel ? thresholdData[oc] : thresholdData[0], width, a);
                    scaleNegatives(perChannel ? thresholdData[oc + 1] : thresholdData[0], width, a2);
                    scaleNegatives(perChannel ? thresholdData[oc + 2] : thresholdData[0], width, a3);
                    scaleNegatives(perChannel ? thresholdData[oc + 3] : thresholdData[0], width, a4);
                }
                // Output is channel-major: channel oc's row y starts at oc*hw + y*width.
                int outPos0 = oc * hw + outBase;
                int outPos1 = (oc + 1) * hw + outBase;
                int outPos2 = (oc + 2) * hw + outBase;
                int outPos3 = (oc + 3) * hw + outBase;
                System.arraycopy(a, 0, result, outPos0, width);
                System.arraycopy(a2, 0, result, outPos1, width);
                System.arraycopy(a3, 0, result, outPos2, width);
                System.arraycopy(a4, 0, result, outPos3, width);
            }

            for (; oc < outC; oc++) {
                float bv = biasData != null ? biasData[oc] : 0f;
                Arrays.fill(a, 0, width, bv);
                int wBase = oc * inC * kernel * kernel;
                for (int icOffset = 0; icOffset < inC * kernel * kernel; icOffset++) {
                    float wv = weight[wBase + icOffset];
                    int srcRow = icOffset * width;
                    for (int i = 0; i < width; i++) {
                        a[i] += wv * patchData[srcRow + i];
                    }
                }
                if (thresholdData != null) {
                    scaleNegatives(perChannel ? thresholdData[oc] : thresholdData[0], width, a);
                }
                System.arraycopy(a, 0, result, oc * hw + outBase, width);
            }
        }
        return new Tensor(outC, result, height, width);
    }

    /**
     * Scales only the negative values among the first count entries; zero and positive values stay
     * unchanged.
     */
    public static void scaleNegatives(float scale, int count, float[] data) {
        for (int i = 0; i < count; i++) {
            float v = data[i];
            if (v < 0f) data[i] = v * scale;
        }
    }

    /**
     * Generic stride-1 convolution that keeps the input's height and width whatever the kernel and
     * pads; output (oy, ox) reads input (oy+ky-padH, ox+kx-padW), and taps outside the image are
     * skipped. For example, kernel 5 with pad 2 reads ix from ox-2 to ox+2.
     */
    private static Tensor conv(Tensor x, Tensor w, Tensor b, int kh, int kw, int padH, int padW) {
        int inC = x.channels;
        int h = x.height;
        int iw = x.width;
        int outC = w.batch;
        int hw = h * iw;
        float[] out = new float[outC * hw];
        float[] bd = b != null ? b.data : null;
        for (int oc = 0; oc < outC; oc++) {
            float bias = bd != null ? bd[oc] : 0f;
            for (int idx = oc * hw; idx < (oc + 1) * hw; idx++) out[idx] = bias;
            for (int ic = 0; ic < inC; ic++) {
                int xBase = ic * hw;
                // Weights are laid out as [outC][inC][kh][kw].
                int wBase = (oc * inC + ic) * kh * kw;
                for (int ky = 0; ky < kh; ky++) {
                    for (int kx = 0; kx < kw; kx++) {
                        float kv = w.data[wBase + ky * kw + kx];
                        // Zero weights add nothing, so their full-plane pass is skipped.
                        if (kv == 0f) continue;
                        for (int oy = 0; oy < h; oy++) {
                            int iy = oy + ky - padH;
                            if (iy < 0 || iy >= h) continue;
                            int outBase = oc * hw + oy * iw;
                            int inBase = xBase + iy * iw;
                            for (int ox = 0; ox < iw; ox++) {
                                int ix = ox + kx - padW;
                                if (ix < 0 || ix >= iw) continue;
                                out[outBase + ox] += kv * x.data[inBase + ix];
                            }
                        }
                    }
                }
            }
        }
        return new Tensor(outC, out, h, iw);
    }

    private interface UnaryOp {
        float apply(float v);
    }

    private static Tensor unary(Tensor in, boolean reuse, UnaryOp op) {
        // With reuse the input array is overwritten and the same tensor is returned; otherwise a
        // new tensor of the same shape is made.
        float[] dst = reuse ? in.data : new float[in.data.length];
        for (int i = 0; i < dst.length; i++) dst[i] = op.apply(in.data[i]);
        return reuse ? in : new Tensor(in.channels, dst, in.height, in.width);
    }

    private static Tensor prelu(Tensor x, Tensor slope, boolean reuse) {
        int hw = x.height * x.width;
        float[] dst = reuse ? x.data : new float[x.data.length];
        // Per-channel slope when it has at least one value per channel; otherwise its first value
        // applies to all channels.
        boolean perChannel = slope.data.length >= x.channels;
        for (int c = 0; c < x.channels; c++) {
            float s = perChannel ? slope.data[c] : slope.data[0];
            int base = c * hw;
            for (int i = 0; i < hw; i++) {
                float v = x.data[base + i];
                dst[base + i] = v >= 0f ? v : v * s;
            }
        }
        return reuse ? x : new Tensor(x.channels, dst, x.height, x.width);
    }

    /**
     * Handles equal sizes, a single-value operand on either side, and otherwise broadcasts the
     * smaller tensor across the larger one's channels by taking one value per channel as y[c % y
     * length]. So 32 channels against 16 values give channel 17 the value y[1]. Subtraction keeps
     * a minus b in every case.
     */
    public static Tensor elementwise(Tensor a, Tensor b, int op, boolean reuse) {
        int la = a.data.length;
        int lb = b.data.length;
        int ch = a.channels;
        int h = a.height;
        int w = a.width;
        if (la == lb) {
            // Equal lengths keep a's shape, even if b's channel, height and width differ.
            float[] dst = reuse ? a.data : new float[la];
            for (int i = 0; i < la; i++) {
                float av = a.data[i];
                float bv = b.data[i];
                dst[i] = op == OP_ADD ? av + bv : op == OP_SUB ? av - bv : av * bv;
            }
            return reuse ? a : new Tensor(ch, dst, h, w);
        }
        // A single-value a yields a result shaped like b, so a's array can't be reused.
        if (la == 1) {
            float av = a.data[0];
            float[] dst = new float[lb];
            for (int i = 0; i < lb; i++) {
                float bv = b.data[i];
                dst[i] = op == OP_ADD ? bv + av : op == OP_SUB ? av - bv : bv * av;
            }
            return new Tensor(b.channels, dst, b.height, b.width);
        }
        if (lb == 1) {
            float bv = b.data[0];
            float[] dst = reuse ? a.data : new float[la];
            for (int i = 0; i < la; i++) {
                float av = a.data[i];
                dst[i] = op == OP_ADD ? av + bv : op == OP_SUB ? av - bv : av * bv;
            }
            return reuse ? a : new Tensor(ch, dst, h, w);
        }
        // The larger operand fixes the output shape, and xIsA restores the operand order for
        // subtraction.
        Tensor x = la > lb ? a : b;
        Tensor y = la > lb ? b : a;
        boolean xIsA = la > lb;
        int lx = x.data.length;
        int hw = x.height * x.width;
        float[] dst = new float[lx];
        for (int c = 0; c < x.channels; c++) {
            float yv = y.data[c % y.data.length];
            int base = c * hw;
            for (int i = 0; i < hw; i++) {
                float xv = x.data[base + i];
                dst[base + i] = op == OP_ADD ? xv + yv : op == OP_SUB ? (xIsA ? xv - yv : yv - xv) : xv * yv;
            }
        }
        return new Tensor(x.channels, dst, x.height, x.width);
    }

    /**
     * Stride-1 max pooling that keeps the input size; each window is clipped to the image. A
     * missing kernel_shape defaults to 3 and missing pads to half the kernel, so at ox 0 with k 3
     * and p 1 the window spans x 0..1.
     */
    private static Tensor maxPool(Tensor x, HashMap<String, long[]> at) {
        long[] ks = at.get("kernel_shape");
        int k0 = ks != null && ks.length > 0 ? (int) ks[0] : 3;
        int k1 = ks != null && ks.length > 1 ? (int) ks[1] : 3;
        long[] pads = at.get("pads");
        int p0 = pads != null && pads.length > 0 ? (int) pads[0] : k0 / 2;
        int p1 = pads != null && pads.length > 1 ? (int) pads[1] : k1 / 2;
        int height = x.height;
        int w = x.width;
        int hw = height * w;
        float[] dst = new float[x.data.length];
        for (int c = 0; c < x.channels; c++) {
            int base = c * hw;
            for (int oy = 0; oy < height; oy++) {
                int y0 = Math.max(0, oy - p0);
                int y1 = Math.min(height - 1, oy + k0 - 1 - p0);
                int outBase = base + oy * w;
                for (int ox = 0; ox < w; ox++) {
                    int x0 = Math.max(0, ox - p1);
                    int x1 = Math.min(w - 1, ox + k1 - 1 - p1);
                    // 窗口越界部分不参与比较
                    float max = -Float.MAX_VALUE;
                    for (int iy = y0; iy <= y1; iy++) {
                        int inBase = base + iy * w;
                        for (int ix = x0; ix <= x1; ix++) {
                            float v = x.data[inBase + ix];
                            if (v > max) max = v;
                        }
                    }
                    dst[outBase + ox] = max;
                }
            }
        }
        return new Tensor(x.channels, dst, x.height, x.width);
    }

    /**
     * Moves blocks of channels into blockSize x blockSize spatial cells. Output channel oc at
     * (h*bs+bi, w*bs+bj) reads input channel (bi*bs+bj)*outC+oc in DCR mode, or oc*bs*bs+bi*bs+bj
     * in CRD mode. Any mode other than CRD, case ignored, is treated as DCR, and blocksize
     * defaults to 2.
     */
    private static Tensor depthToSpace(Tensor x, LayerNode node) {
        Long blockValue = node.ints.get("blocksize");
        int blockSize = (int) (blockValue != null ? blockValue : 2L);
        String mode = node.strings.get("mode");
        if (mode == null) mode = "DCR";
        int inC = x.channels;
        // Channels must divide evenly into blocks; for example, 12 channels with blocksize 2 give
        // 3 output channels, while 6 channels are rejected.
        if (blockSize <= 0 || blockSize > 16 || inC < blockSize * blockSize || inC % (blockSize * blockSize) != 0) {
            throw new IllegalArgumentException("Invalid DepthToSpace blocksize=" + blockSize + " for channels=" + inC);
        }
        int outC = inC / (blockSize * blockSize);
        int h = x.height;
        int outH = h * blockSize;
        int w = x.width;
        int outW = w * blockSize;
        int inPlane = h * w;
        int outPlane = outH * outW;
        float[] dst = new float[outC * outPlane];
        boolean dcr = !mode.equalsIgnoreCase("CRD");
        for (int oc = 0; oc < outC; oc++) {
            int outBase = oc * outPlane;
            for (int bi = 0; bi < blockSize; bi++) {
                for (int bj = 0; bj < blockSize; bj++) {
                    // With blocksize 2 and 4 input channels in DCR, channels 0..3 fill the
                    // top-left, top-right, bottom-left and bottom-right of each 2x2 cell.
                    int srcC = dcr ? (bi * blockSize + bj) * outC + oc : oc * blockSize * blockSize + bi * blockSize + bj;
                    int srcBase = srcC * inPlane;
                    for (int hw = 0; hw < h; hw++) {
                        int inRow = srcBase + hw * w;
                        int outRow = outBase + (hw * blockSize + bi) * outW + bj;
                        for (int xw = 0; xw < w; xw++) {
                            dst[outRow + xw * blockSize] = x.data[inRow + xw];
                        }
                    }
                }
            }
        }
        return new Tensor(outC, dst, outH, outW);
    }

    /**
     * Joins tensors along the channel axis in input order; every input is taken to have the first
     * one's height and width, and each contiguous channel block is copied in one call.
     */
    private static Tensor concat(ArrayList<String> names, HashMap<String, Tensor> env) {
        Tensor first = env.get(names.get(0));
        int h = first.height;
        int w = first.width;
        int hw = h * w;
        int totalC = 0;
        for (String name : names) totalC += env.get(name).channels;
        float[] dst = new float[totalC * hw];
        int pos = 0;
        for (String name : names) {
            Tensor t = env.get(name);
            System.arraycopy(t.data, 0, dst, pos * hw, t.channels * hw);
            pos += t.channels;
        }
        return new Tensor(totalC, dst, h, w);
    }

    /**
     * Tries the asset loader, then the context class loader and this class's loader, then three
     * asset paths relative to the working directory; every failure is swallowed, and null means
     * nothing was found.
     */
    public static byte[] loadModelBytes() {
        try {
            MultiFunction loader = assetLoader;
            if (loader != null) {
                try (InputStream in = (InputStream) loader.invoke(ASSET_PATH)) {
                    if (in != null) return readAllBytes(in);
                }
            }
        } catch (Throwable e) {
            // 读取失败时继续尝试类路径和本地文件
        }
        // Leading slashes are stripped because ClassLoader resource names are never absolute.
        int start = 0;
        while (start < ASSET_PATH.length() && ASSET_PATH.charAt(start) == '/') {
            start++;
        }
        String resourcePath = ASSET_PATH.substring(start);
        for (ClassLoader loader : new ClassLoader[]{Thread.currentThread().getContextClassLoader(),
                DocSuperResOnnxEngine.class.getClassLoader()}) {
            if (loader == null) continue;
            try (InputStream in = loader.getResourceAsStream(resourcePath)) {
                if (in != null) return readAllBytes(in);
            } catch (Throwable e) {
                // 尝试下一个类加载器
            }
        }
        byte[] bytes = null;
        for (String path : new String[]{"app/src/main/assets/" + resourcePath, "../app/src/main/assets/" + resourcePath,
                "src/main/assets/" + resourcePath}) {
            File file = new File(path);
            // Missing files and files of 256 bytes or less are skipped, the same size limit
            // getModel applies.
            if (!file.isFile() || file.length() <= 256) continue;
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (Throwable e) {
                // 只尝试第一个存在的文件
            }
            // Stops at the first file that passes the checks even if reading it failed, in which
            // case the result stays null.
            break;
        }
        return bytes;
    }

    /**
     * Reads until end of stream into a growing buffer; the stream is not closed here, since each
     * caller closes it with try-with-resources.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 1024);
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // 不声明 throws 直接抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the throwable propagates unchanged while
        // callers write "throw sneakyThrow(...)" so the compiler sees a throw.
        throw (T) thrown;
    }
}
