/*
 * Runs small ONNX models and two model-free image passes entirely on the JVM. loadModelFromBytes
 * parses a model into a ModelConfig that is kept in one of the shared models slots. The entry
 * points read a slot under the INSTANCE lock, wrap planar float input as a batch-1 tensor and hand
 * it to execute, which walks the nodes in file order and dispatches each one through apply to its
 * operator routine. Heavy loops are split into row bands and spread by parallelFor. The watermark
 * cleaner runs its analysis band pass, mask dilation and gray-box search before the colour
 * estimate and the restoring band pass, because each step reads the arrays the previous one
 * filled.
 */
package app.imaging;

import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;
import kotlin.jvm.internal.Ref;

/**
 * The pure-JVM runtime that HawkeyeNativeAi falls back to when the native library is absent.
 *
 * <ul>
 * <li>Models: {@link #loadModelFromBytes} reads an ONNX file (protobuf, through ProtoReader) into a
 * {@link ModelConfig} of initialisers and OpNode layers; the slots in {@link #models} are guarded by
 * {@code synchronized (INSTANCE)} in HawkeyeNativeAi. {@link #runModel} interprets the graph on
 * float tensors (NCHW) with the operators listed in {@link #execute}; an operator it does not know
 * makes the run fail, and the caller then takes its own no-model path.</li>
 * <li>Classic image work that needs no model: watermark and gray-box cleaning
 * ({@link #cleanWatermarks}) and the upscale plus edge-aware acutance pass
 * ({@link #measureUpscaledAcutance}).</li>
 * <li>The band kernels the parallel-for bodies call (BandKernel, PoolConsumer, FilterBandTask,
 * TileWriter).</li>
 * </ul>
 */
public final class CubicKernel {
    /**
     * The single shared instance: map reaches the instance method transform through it, and
     * model() synchronizes on its monitor.
     */
    public static final CubicKernel INSTANCE = new CubicKernel();

    /** One parsed model per slot 0..7 (quad, OSD/scene, illumination, deblur, det, rec, spare). */
    public static final ModelConfig[] models = new ModelConfig[8];

    private CubicKernel() {
    }

    // =============================================================================================
    // Model loading (ONNX protobuf)
    // =============================================================================================

    /**
     * Parses an ONNX ModelProto. Returns null when the bytes hold no graph with at least one node.
     * Malformed protobuf throws (the caller treats that as "not loaded").
     */
    public static ModelConfig loadModelFromBytes(byte[] bytes) {
        // ModelProto field 7 is the graph; every other top-level field, such as the IR version,
        // opset imports and metadata, is skipped by its wire type. If field 7 occurs more than
        // once, the last one read is kept.
        ProtoReader model = new ProtoReader(bytes, 0, bytes.length, 1);
        ProtoReader graph = null;
        // The tag varint holds the field number above the low three bits and the wire type in
        // those bits: tag 0x3A is field 7 with wire type 2, length-delimited.
        while (model.hasRemaining()) {
            long tag = model.readVarint();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == 7 && wire == 2) {
                graph = model.readMessage();
            } else {
                model.skipField(wire);
            }
        }
        // A file without a graph field gives null, the same as a graph that holds no node.
        if (graph == null) {
            return null;
        }
        ArrayList<String> inputs = new ArrayList<>();
        ArrayList<String> outputs = new ArrayList<>();
        HashMap<String, Tensor> initializers = new HashMap<>();
        ArrayList<OpNode> layers = new ArrayList<>();
        // GraphProto fields read here are 1 node, 5 initializer, 11 input and 12 output;
        // value_info and the rest are skipped. Nodes are kept in file order, and execute depends
        // on that, since ONNX stores them topologically sorted.
        while (graph.hasRemaining()) {
            long tag = graph.readVarint();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == 1 && wire == 2) {
                layers.add(readNode(graph.readMessage()));
            } else if (field == 5 && wire == 2) {
                // readTensor returns the tensor's name through this one-element array, and the
                // name keys the initializer map that execute copies at the start of every run.
                String[] name = new String[1];
                Tensor t = readTensor(graph.readMessage(), name);
                initializers.put(name[0], t);
            } else if ((field == 11 || field == 12) && wire == 2) {
                // Only the name of each ValueInfoProto is kept. Type and shape are dropped, so
                // input shapes come from the callers.
                String name = readValueInfoName(graph.readMessage());
                (field == 11 ? inputs : outputs).add(name);
            } else {
                graph.skipField(wire);
            }
        }
        if (layers.isEmpty()) {
            return null;
        }
        // Graph inputs that also have an initializer are weights, not feeds. Removing them makes
        // inputs.get(0) the real data input that execute binds.
        inputs.removeAll(initializers.keySet());
        boolean biasFlag = false;
        // Each node is given its position in layers as its index. biasFlag becomes true when any
        // Conv node has a third input, its bias.
        for (OpNode node : layers) {
            node.setIndex(layers.indexOf(node));
            if ("Conv".equals(node.opType) && node.inputs.size() > 2) {
                biasFlag = true;
            }
        }
        // When the last node is a Softmax, its first input name is recorded so recognizeTopK can
        // stop one node early and take the logits. Otherwise the name is the empty string.
        OpNode last = layers.get(layers.size() - 1);
        boolean softmaxFlag = "Softmax".equals(last.opType) && !last.inputs.isEmpty();
        String softmaxInput = softmaxFlag ? (String) last.inputs.get(0) : "";
        return new ModelConfig(inputs, outputs, initializers, layers, biasFlag, softmaxFlag, softmaxInput);
    }

    /**
     * Reads field 1, the name, of a ValueInfoProto. A message without that field yields the empty
     * string.
     */
    private static String readValueInfoName(ProtoReader r) {
        String name = "";
        while (r.hasRemaining()) {
            long tag = r.readVarint();
            if ((tag >>> 3) == 1 && (tag & 7) == 2) {
                name = r.readString();
            } else {
                r.skipField((int) (tag & 7));
            }
        }
        return name;
    }

    /**
     * NodeProto fields read are 1 input, 2 output, 4 op_type and 5 attribute; the node name and
     * domain go to skipField. Empty input names are kept, and execute turns them into null
     * operands.
     */
    private static OpNode readNode(ProtoReader r) {
        ArrayList<String> in = new ArrayList<>();
        ArrayList<String> out = new ArrayList<>();
        String opType = "";
        Map<String, Long> ints = new HashMap<>();
        Map<String, Float> floats = new HashMap<>();
        Map<String, String> strings = new HashMap<>();
        Map<String, Object> lists = new HashMap<>();
        Tensor tensor = null;
        float[] constants = null;
        while (r.hasRemaining()) {
            long tag = r.readVarint();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == 1 && wire == 2) {
                in.add(r.readString());
            } else if (field == 2 && wire == 2) {
                out.add(r.readString());
            } else if (field == 4 && wire == 2) {
                opType = r.readString();
            } else if (field == 5 && wire == 2) {
                // Each AttributeProto is parsed into its own locals and then filed by name into
                // the map for its kind: field 2 float, 3 int, 4 string, 5 tensor, 7 floats and 8
                // ints. The lists are accepted both packed (wire type 2) and as one value per tag.
                ProtoReader a = r.readMessage();
                String name = "";
                Float f = null;
                Long i = null;
                String s = null;
                Tensor t = null;
                ArrayList<Float> fl = new ArrayList<>();
                ArrayList<Long> il = new ArrayList<>();
                while (a.hasRemaining()) {
                    long at = a.readVarint();
                    int af = (int) (at >>> 3);
                    int aw = (int) (at & 7);
                    if (af == 1 && aw == 2) {
                        name = a.readString();
                    } else if (af == 2 && aw == 5) {
                        f = a.readFloat();
                    } else if (af == 3 && aw == 0) {
                        i = a.readVarint();
                    } else if (af == 4 && aw == 2) {
                        s = a.readString();
                    } else if (af == 5 && aw == 2) {
                        t = readTensor(a.readMessage(), new String[1]);
                    } else if (af == 7 && aw == 2) {
                        ProtoReader p = a.readMessage();
                        while (p.hasRemaining()) {
                            fl.add(p.readFloat());
                        }
                    } else if (af == 7 && aw == 5) {
                        fl.add(a.readFloat());
                    } else if (af == 8 && aw == 2) {
                        ProtoReader p = a.readMessage();
                        while (p.hasRemaining()) {
                            il.add(p.readVarint());
                        }
                    } else if (af == 8 && aw == 0) {
                        il.add(a.readVarint());
                    } else {
                        a.skipField(aw);
                    }
                }
                // An attribute that carries several value fields lands in more than one map.
                // Integer lists go into lists under their name, where ints() finds them as long[].
                if (f != null) {
                    floats.put(name, f);
                }
                if (i != null) {
                    ints.put(name, i);
                }
                if (s != null) {
                    strings.put(name, s);
                }
                // Only a tensor attribute named value becomes the node's tensor, which the
                // Constant case returns as it is.
                if (t != null && "value".equals(name)) {
                    tensor = t;
                }
                if (!il.isEmpty()) {
                    long[] v = new long[il.size()];
                    for (int k = 0; k < v.length; k++) {
                        v[k] = il.get(k);
                    }
                    lists.put(name, v);
                }
                // Float lists are not keyed by name: each one replaces constants, so a node keeps
                // the last float list it carries. Resize and Upsample read it as scales, and
                // Constant reads it as a 1-D value.
                if (!fl.isEmpty()) {
                    constants = new float[fl.size()];
                    for (int k = 0; k < constants.length; k++) {
                        constants[k] = fl.get(k);
                    }
                }
            } else {
                r.skipField(wire);
            }
        }
        return new OpNode(opType, in, out, ints, floats, strings, lists, tensor, constants, 0);
    }

    /**
     * TensorProto fields read are 1 dims, 2 data_type, 4 float_data, 5 int32_data, 7 int64_data, 8
     * name and 9 raw_data. data_type defaults to 1, float.
     */
    private static Tensor readTensor(ProtoReader r, String[] nameOut) {
        ArrayList<Long> dims = new ArrayList<>();
        int type = 1;
        ArrayList<Float> floats = new ArrayList<>();
        ArrayList<Long> longs = new ArrayList<>();
        byte[] raw = null;
        int rawPos = 0;
        int rawLen = 0;
        nameOut[0] = "";
        while (r.hasRemaining()) {
            long tag = r.readVarint();
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (field == 1 && wire == 0) {
                dims.add(r.readVarint());
            } else if (field == 1 && wire == 2) {
                ProtoReader p = r.readMessage();
                while (p.hasRemaining()) {
                    dims.add(p.readVarint());
                }
            } else if (field == 2 && wire == 0) {
                type = (int) r.readVarint();
            } else if (field == 4 && wire == 2) {
                ProtoReader p = r.readMessage();
                while (p.hasRemaining()) {
                    floats.add(p.readFloat());
                }
            } else if (field == 4 && wire == 5) {
                floats.add(r.readFloat());
            } else if ((field == 5 || field == 7) && wire == 2) {
                ProtoReader p = r.readMessage();
                while (p.hasRemaining()) {
                    longs.add(p.readVarint());
                }
            } else if ((field == 5 || field == 7) && wire == 0) {
                longs.add(r.readVarint());
            } else if (field == 8 && wire == 2) {
                nameOut[0] = r.readString();
            } else if (field == 9 && wire == 2) {
                // The bytes of raw_data are not decoded here. Only the reader's buffer and the
                // slice bounds are recorded, and decoding runs after the loop, once the type and
                // dims are known.
                ProtoReader p = r.readMessage();
                raw = p.buf;
                rawPos = p.pos;
                rawLen = p.limit - p.pos;
            } else {
                r.skipField(wire);
            }
        }
        // A tensor with no dims is a scalar: count stays 1, so data holds one value. A zero
        // dimension gives count 0 and empty arrays.
        int[] shape = new int[dims.size()];
        int count = 1;
        for (int i = 0; i < shape.length; i++) {
            shape[i] = (int) (long) dims.get(i);
            count *= shape[i];
        }
        float[] data = new float[count];
        long[] longData = null;
        // raw_data is little-endian, as ONNX specifies. Type codes: 1 float, 2 uint8, 3 int8, 6
        // int32, 7 int64, 9 bool, 10 float16 and 11 double; any other type throws. int64 values
        // are also kept exactly in longData, because a float holds integers exactly only up to
        // 2^24.
        if (raw != null) {
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(raw, rawPos, rawLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            if (type == 7) {
                longData = new long[count];
            }
            for (int i = 0; i < count; i++) {
                switch (type) {
                    case 1:
                        data[i] = bb.getFloat();
                        break;
                    case 6:
                        data[i] = bb.getInt();
                        break;
                    case 7:
                        longData[i] = bb.getLong();
                        data[i] = longData[i];
                        break;
                    case 11:
                        data[i] = (float) bb.getDouble();
                        break;
                    case 10:
                        data[i] = halfToFloat(bb.getShort());
                        break;
                    case 2:
                    case 9:
                        data[i] = bb.get() & 0xff;
                        break;
                    case 3:
                        data[i] = bb.get();
                        break;
                    default:
                        throw new IllegalArgumentException("tensor type " + type);
                }
            }
        } else if (!floats.isEmpty()) {
            for (int i = 0; i < count && i < floats.size(); i++) {
                data[i] = floats.get(i);
            }
        } else if (!longs.isEmpty()) {
            longData = new long[count];
            for (int i = 0; i < count && i < longs.size(); i++) {
                longData[i] = longs.get(i);
                data[i] = longData[i];
            }
        }
        return new Tensor(shape, data, longData);
    }

    /**
     * Converts an IEEE 754 half to a float. A normal half has its exponent rebiased from 15 to
     * 127, which is where the 112 comes from: 0x3C00 has exponent 15 and mantissa 0, giving (15 +
     * 112) << 23, which is 1.0f.
     */
    private static float halfToFloat(short h) {
        int bits = h & 0xffff;
        int sign = (bits & 0x8000) << 16;
        int exp = (bits >>> 10) & 0x1f;
        int mant = bits & 0x3ff;
        // Zero and subnormal halves are mant * 2^-24, so mantissa 1 gives about 5.96e-8, the
        // smallest positive half.
        if (exp == 0) {
            float v = mant / 16777216f;
            return sign != 0 ? -v : v;
        }
        // Exponent 31 is infinity when the mantissa is 0 and NaN otherwise. It maps to the float's
        // all-ones exponent, with the mantissa shifted up into place.
        if (exp == 31) {
            return Float.intBitsToFloat(sign | 0x7f800000 | (mant << 13));
        }
        return Float.intBitsToFloat(sign | ((exp + 112) << 23) | (mant << 13));
    }

    // =============================================================================================
    // Model entry points
    // =============================================================================================

    private static ModelConfig model(int slot) {
        // The slot is read under the INSTANCE monitor, which makes a slot assigned on another
        // thread under the same lock visible here. A slot outside 0..7 gives null, the same as an
        // empty one.
        synchronized (INSTANCE) {
            return slot >= 0 && slot < models.length ? models[slot] : null;
        }
    }

    /**
     * Runs the model in slot on a planar 3-channel input of rows x cols (batch 1) and returns its
     * first output, or null when the slot is empty.
     */
    public final float[] runModel(int slot, float[] rgb, int rows, int cols) {
        // rgb must hold 3 * rows * cols values in channel-plane order. Only the graph's first
        // input is fed, and only its first declared output is returned. A null stopAt runs every
        // node.
        ModelConfig m = model(slot);
        if (m == null) {
            return null;
        }
        Map<String, Tensor> out = execute(m, new Tensor(new int[]{1, 3, rows, cols}, rgb), null);
        Tensor first = out.get((String) m.outputs.get(0));
        return first != null ? first.data : null;
    }

    /** Scene / orientation model (slot 1) on a 192x192 planar RGB input. */
    public final float[] detectScene(float[] rgb) {
        return runModel(1, rgb, 192, 192);
    }

    /**
     * Text-line recognition (slot 5) on a planar 3 x 48 x width input. Returns, for each time step,
     * the topK best classes as (class id, probability) pairs, best first: T * topK * 2 floats.
     */
    public final float[] recognizeTopK(float[] rgb, int width, int topK) {
        ModelConfig m = model(5);
        if (m == null || topK <= 0) {
            return null;
        }
        // When the model ends in a Softmax, the run stops at that node's input, the logits, and
        // the softmax is redone below in parallel bands. Otherwise the first output is used as
        // probabilities unchanged.
        String want = m.softmaxFlag ? m.finalSoftmaxInputName : (String) m.outputs.get(0);
        Map<String, Tensor> out = execute(m, new Tensor(new int[]{1, 3, 48, width}, rgb), want);
        Tensor t = out.get(want);
        if (t == null) {
            return null;
        }
        // The last axis is the class axis, and everything before it is flattened into time steps:
        // an output of 40 x 97 values with 97 classes gives 40 steps.
        int classes = t.shape[t.shape.length - 1];
        int steps = t.data.length / classes;
        float[] probs;
        if (m.softmaxFlag) {
            probs = new float[t.data.length];
            Kernel logits = new Kernel(t.data);
            // Bands are 16 steps each, so 40 steps make (40 + 15) / 16 = 3 tasks.
            int stride = 16;
            parallelFor((steps + stride - 1) / stride, new PreviewLayoutParams(stride, steps, classes, logits, probs));
        } else {
            probs = t.data;
        }
        int k = Math.min(topK, classes);
        float[] result = new float[steps * topK * 2];
        int[] best = new int[k];
        // For each step, best holds the k highest classes in falling order, built by insertion. A
        // class goes into the first slot that is empty or holds a lower probability; the lower
        // entries move down one and the last falls off. Ties keep the earlier class. With k = 2
        // and probabilities 0.1, 0.6 and 0.3, best goes [0, -1], then [1, 0], then [1, 2].
        for (int s = 0; s < steps; s++) {
            int o = s * classes;
            Arrays.fill(best, -1);
            for (int c = 0; c < classes; c++) {
                float p = probs[o + c];
                for (int j = 0; j < k; j++) {
                    if (best[j] < 0 || p > probs[o + best[j]]) {
                        System.arraycopy(best, j, best, j + 1, k - j - 1);
                        best[j] = c;
                        break;
                    }
                }
            }
            // Each step takes topK pairs of (class, probability), so the stride stays topK even
            // when classes is smaller than topK. Pairs past k stay 0.
            for (int j = 0; j < k; j++) {
                result[(s * topK + j) * 2] = best[j];
                result[(s * topK + j) * 2 + 1] = probs[o + best[j]];
            }
        }
        return result;
    }

    /**
     * Deblur and 2x super-resolution (slot 3) of a gray plane, in 256-pixel tiles with a 16-pixel
     * overlap that is feathered between neighbouring tiles. Returns (2*width) x (2*height) values.
     */
    public final float[] deblurUpscale2x(float[] grayIn, int width, int height) {
        ModelConfig m = model(3);
        if (m == null) {
            return null;
        }
        // acc collects the weighted model outputs and wsum the weights, so overlapping tiles
        // average into each other.
        int ow = width * 2;
        int oh = height * 2;
        float[] acc = new float[ow * oh];
        float[] wsum = new float[ow * oh];
        int tile = 256;
        int overlap = 16;
        // A new tile starts every 240 pixels, and x0 is pulled back so the last tile ends at the
        // image edge. For width 600 the tiles start at 0, 240 and 344, and the loop stops once a
        // tile reaches the edge. An image narrower than 256 gets one tile of its own width.
        int step = tile - overlap;
        for (int ty = 0; ty < height; ty += step) {
            for (int tx = 0; tx < width; tx += step) {
                int x0 = Math.max(0, Math.min(tx, width - tile));
                int y0 = Math.max(0, Math.min(ty, height - tile));
                int tw = Math.min(tile, width - x0);
                int th = Math.min(tile, height - y0);
                float[] in = new float[tw * th];
                for (int y = 0; y < th; y++) {
                    System.arraycopy(grayIn, (y0 + y) * width + x0, in, y * tw, tw);
                }
                // Each tile is a 1-channel batch of th x tw. The model must return at least 2th x
                // 2tw values, or the whole upscale returns null instead of a partial plane.
                Map<String, Tensor> out = execute(m, new Tensor(new int[]{1, 1, th, tw}, in), null);
                Tensor t = out.get((String) m.outputs.get(0));
                if (t == null || t.data.length < 4 * tw * th) {
                    return null;
                }
                // Output pixels are weighted by feather in both directions. The ramps cover the 32
                // output pixels that match the 16-pixel input overlap, and they apply only on
                // sides where another tile lies.
                for (int y = 0; y < 2 * th; y++) {
                    float wy = feather(y, 2 * th, 2 * overlap, y0 > 0, y0 + th < height);
                    for (int x = 0; x < 2 * tw; x++) {
                        float w = wy * feather(x, 2 * tw, 2 * overlap, x0 > 0, x0 + tw < width);
                        int o = (2 * y0 + y) * ow + 2 * x0 + x;
                        acc[o] += t.data[y * 2 * tw + x] * w;
                        wsum[o] += w;
                    }
                }
                if (tx + tile >= width) {
                    break;
                }
            }
            if (ty + tile >= height) {
                break;
            }
        }
        // Each pixel is its weighted sum divided by its total weight, clamped to 0..1. A pixel
        // whose total weight is 0 becomes 1, paper white.
        for (int i = 0; i < acc.length; i++) {
            acc[i] = wsum[i] > 0f ? Math.max(0f, Math.min(1f, acc[i] / wsum[i])) : 1f;
        }
        return acc;
    }

    /**
     * Gives a tile's blend weight: 1 inside, falling linearly over ramp samples at an edge shared
     * with a neighbour. With ramp 32, i = 0 gives 0.5 / 32, about 0.016, and i = 31 gives about
     * 0.98. Where a tile meets the image border the weight stays 1.
     */
    private static float feather(int i, int n, int ramp, boolean rampStart, boolean rampEnd) {
        float w = 1f;
        if (rampStart && i < ramp) {
            w = Math.min(w, (i + 0.5f) / ramp);
        }
        if (rampEnd && i >= n - ramp) {
            w = Math.min(w, (n - i - 0.5f) / ramp);
        }
        return w;
    }

    // =============================================================================================
    // Graph interpreter
    // =============================================================================================

    /**
     * Runs the graph with input as its (single) graph input and returns every value it produced.
     * When stopAt is given, the run ends as soon as that value exists. Supported operators: Conv,
     * ConvTranspose, BatchNormalization, Relu, LeakyRelu, PRelu, Sigmoid, Tanh, Clip, HardSigmoid,
     * HardSwish, Add, Sub, Mul, Div, Sqrt, Concat, MaxPool, AveragePool, GlobalAveragePool, Resize,
     * Upsample, Reshape, Flatten, Transpose, Squeeze, Unsqueeze, Identity, Dropout, Cast, Constant,
     * Shape, Gather, Slice, Softmax, MatMul, Gemm, DepthToSpace, Pad and ReduceMean.
     */
    static Map<String, Tensor> execute(ModelConfig m, Tensor input, String stopAt) {
        // values starts as a copy of the initializer map, so a run adds its intermediate tensors
        // to its own map and leaves the shared ModelConfig as it was. The input tensor is bound to
        // the first remaining graph input name.
        HashMap<String, Tensor> values = new HashMap<>(m.nameMap);
        values.put((String) m.inputs.get(0), input);
        for (Object o : m.layers) {
            OpNode node = (OpNode) o;
            // An empty input name marks an optional operand that was left out and becomes null. A
            // name that has not been produced yet also reads as null.
            Tensor[] in = new Tensor[node.inputs.size()];
            for (int i = 0; i < in.length; i++) {
                String name = (String) node.inputs.get(i);
                in[i] = name.isEmpty() ? null : values.get(name);
            }
            // Only the node's first output is stored. When stopAt is given, the check after each
            // node ends the run once that value exists, so later nodes are not evaluated.
            Tensor result = apply(node, in);
            values.put((String) node.outputs.get(0), result);
            node.setReady(true);
            if (stopAt != null && values.containsKey(stopAt)) {
                break;
            }
        }
        return values;
    }

    private static Tensor apply(OpNode n, Tensor[] in) {
        // Dispatches on the op type. Identity, Dropout and Cast return their input tensor itself,
        // so Cast leaves the float values unchanged.
        switch (n.opType) {
            case "Identity":
            case "Dropout":
            case "Cast":
                return in[0];
            case "Constant":
                return n.tensor != null ? n.tensor : new Tensor(new int[]{n.constants.length}, n.constants);
            case "Relu":
                return map(in[0], 0f, 1);
            case "LeakyRelu":
                return map(in[0], n.getFloatAttr("alpha", 0.01f), 2);
            case "Sigmoid":
                return map(in[0], 0f, 3);
            case "Tanh":
                return map(in[0], 0f, 4);
            case "HardSigmoid":
                return map(in[0], n.getFloatAttr("alpha", 0.2f), 6);
            case "HardSwish":
                return map(in[0], 0f, 7);
            // Clip takes min and max from inputs 2 and 3 when present (newer opsets) and otherwise
            // from the attributes. A bound that is missing everywhere does not limit.
            case "Clip": {
                float lo = in.length > 1 && in[1] != null ? in[1].data[0] : n.getFloatAttr("min", -Float.MAX_VALUE);
                float hi = in.length > 2 && in[2] != null ? in[2].data[0] : n.getFloatAttr("max", Float.MAX_VALUE);
                float[] d = new float[in[0].data.length];
                for (int i = 0; i < d.length; i++) {
                    d[i] = Math.max(lo, Math.min(hi, in[0].data[i]));
                }
                return new Tensor(in[0].shape, d);
            }
            case "Sqrt": {
                float[] d = new float[in[0].data.length];
                for (int i = 0; i < d.length; i++) {
                    d[i] = (float) Math.sqrt(in[0].data[i]);
                }
                return new Tensor(in[0].shape, d);
            }
            // PRelu goes through the broadcasting binary op, so a per-channel slope of shape
            // [C,1,1] applies across an NCHW tensor.
            case "PRelu":
                return binary(in[0], in[1], 4);
            case "Add":
                return binary(in[0], in[1], 0);
            case "Sub":
                return binary(in[0], in[1], 1);
            case "Mul":
                return binary(in[0], in[1], 2);
            case "Div":
                return binary(in[0], in[1], 3);
            case "Conv":
                return conv(n, in[0], in[1], in.length > 2 ? in[2] : null);
            case "ConvTranspose":
                return convTranspose(n, in[0], in[1], in.length > 2 ? in[2] : null);
            case "BatchNormalization":
                return batchNorm(n, in);
            case "MaxPool":
            case "AveragePool":
                return pool(n, in[0], "MaxPool".equals(n.opType));
            case "GlobalAveragePool":
                return globalAveragePool(in[0]);
            case "Resize":
            case "Upsample":
                return resize(n, in);
            case "Concat":
                return concat(n, in);
            case "Reshape":
                return reshape(in[0], in[1]);
            // Flatten folds the axes before axis into the first dimension and the rest into the
            // second, reusing the data array: [1,64,7,7] with axis 1 gives [1, 3136]. Axis 0 gives
            // a = 1.
            case "Flatten": {
                int axis = (int) n.getIntAttr("axis", 1);
                int[] s = in[0].shape;
                int a = 1;
                for (int i = 0; i < axis; i++) {
                    a *= s[i];
                }
                return new Tensor(new int[]{a, in[0].data.length / Math.max(1, a)}, in[0].data);
            }
            case "Transpose":
                return transpose(in[0], ints(n, "perm"));
            case "Squeeze":
            case "Unsqueeze":
                return squeeze(n, in);
            // Shape returns the dimensions both as floats and as exact longs, so Gather, Reshape,
            // Slice and the other shape consumers can read integers through longsOf.
            case "Shape": {
                int[] s = in[0].shape;
                float[] d = new float[s.length];
                long[] l = new long[s.length];
                for (int i = 0; i < s.length; i++) {
                    d[i] = s[i];
                    l[i] = s[i];
                }
                return new Tensor(new int[]{s.length}, d, l);
            }
            case "Gather":
                return gather(n, in[0], in[1]);
            case "Slice":
                return slice(n, in);
            case "Softmax":
                return softmax(n, in[0]);
            case "MatMul":
                return matmul(in[0], in[1], null, false);
            case "Gemm":
                return gemm(n, in);
            case "DepthToSpace":
                return depthToSpace(n, in[0]);
            case "Pad":
                return pad(n, in);
            case "ReduceMean":
                return reduceMean(n, in);
            default:
                throw new UnsupportedOperationException("ONNX op " + n.opType);
        }
    }

    /**
     * readNode stores integer-list attributes as long[]. A missing attribute, or one of another
     * kind, gives null, which the callers treat as absent.
     */
    private static long[] ints(OpNode n, String name) {
        Object v = n.intsAttrs.get(name);
        return v instanceof long[] ? (long[]) v : null;
    }

    /**
     * Converts a tensor to longs one element at a time through getAsLong. A null tensor stays
     * null, so an absent optional input reads the same as a missing attribute.
     */
    private static long[] longsOf(Tensor t) {
        if (t == null) {
            return null;
        }
        long[] out = new long[t.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = t.getAsLong(i);
        }
        return out;
    }

    /**
     * Multiplies the dimensions together: an empty shape counts as one element, and any zero
     * dimension gives 0.
     */
    private static int count(int[] shape) {
        int c = 1;
        for (int s : shape) {
            c *= s;
        }
        return c;
    }

    /** Element-wise activation through {@link #transform}. */
    private static Tensor map(Tensor t, float scale, int mode) {
        float[] d = new float[t.data.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = INSTANCE.transform(t.data[i], scale, mode);
        }
        return new Tensor(t.shape, d);
    }

    /** Broadcasting binary op: 0 add, 1 sub, 2 mul, 3 div, 4 PRelu (a < 0 ? a * b : a). */
    private static Tensor binary(Tensor a, Tensor b, int op) {
        // Shapes are aligned from the right, with missing leading dimensions counted as 1, and
        // each output dimension is the larger of the pair. Each pair must be equal or contain a 1,
        // as ONNX broadcasting requires.
        int rank = Math.max(a.shape.length, b.shape.length);
        int[] shape = new int[rank];
        int[] sa = new int[rank];
        int[] sb = new int[rank];
        for (int i = 0; i < rank; i++) {
            int da = i - (rank - a.shape.length) >= 0 ? a.shape[i - (rank - a.shape.length)] : 1;
            int db = i - (rank - b.shape.length) >= 0 ? b.shape[i - (rank - b.shape.length)] : 1;
            shape[i] = Math.max(da, db);
            sa[i] = da;
            sb[i] = db;
        }
        int total = count(shape);
        float[] d = new float[total];
        boolean same = Arrays.equals(a.shape, b.shape);
        // Equal shapes with at least 4096 elements skip the index arithmetic. d starts as a copy
        // of b, so the blend pass, which adds a's rows into d, leaves a + b. Rows run along the
        // last axis, 64 rows per band.
        if (op == 0 && same && total >= 4096) {
            // Residual adds of equal shapes go through the blend pass, a band of rows at a time.
            System.arraycopy(b.data, 0, d, 0, total);
            int w = shape[rank - 1];
            int rows = total / Math.max(1, w);
            int stride = 64;
            parallelFor((rows + stride - 1) / stride, new PoolConsumer(stride, rows, w, rows, 1, 2, a.data, d));
            return new Tensor(shape, d);
        }
        // idx walks the output coordinates like an odometer. ia and ib are row-major offsets in
        // each operand's own aligned shape, where a size-1 axis adds 0. With a of shape [2,3] and
        // b of shape [3], aligned to [1,3], output (1, 2) reads a[5] and b[2].
        int[] idx = new int[rank];
        for (int i = 0; i < total; i++) {
            int ia = 0;
            int ib = 0;
            for (int k = 0; k < rank; k++) {
                ia = ia * sa[k] + (sa[k] == 1 ? 0 : idx[k]);
                ib = ib * sb[k] + (sb[k] == 1 ? 0 : idx[k]);
            }
            float x = a.data[ia];
            float y = b.data[ib];
            switch (op) {
                case 0:
                    d[i] = x + y;
                    break;
                case 1:
                    d[i] = x - y;
                    break;
                case 2:
                    d[i] = x * y;
                    break;
                case 3:
                    d[i] = x / y;
                    break;
                default:
                    d[i] = x < 0f ? x * y : x;
                    break;
            }
            // Advances the odometer: the last axis is incremented, and when it wraps to 0 the
            // carry moves to the axis before it.
            for (int k = rank - 1; k >= 0; k--) {
                if (++idx[k] < shape[k]) {
                    break;
                }
                idx[k] = 0;
            }
        }
        return new Tensor(shape, d);
    }

    /**
     * A single-value attribute is used for both axes, and a missing one gives def for both.
     */
    private static int[] spatial(OpNode n, String name, int def) {
        long[] v = ints(n, name);
        return v == null ? new int[]{def, def} : new int[]{(int) v[0], (int) v[v.length > 1 ? 1 : 0]};
    }

    /** pads as {top, left, bottom, right}; SAME_UPPER/SAME_LOWER computed from the output size. */
    private static int[] pads(OpNode n, int h, int w, int kh, int kw, int sh, int sw, int dh, int dw) {
        // For SAME padding the output is ceil(size / stride), and the total padding is what the
        // dilated kernel needs to produce it. SAME_UPPER puts the odd pixel at the end and
        // SAME_LOWER at the start. Height 4, stride 1 and kernel 2 need 1 pixel: top 0 and bottom
        // 1 for SAME_UPPER, top 1 and bottom 0 for SAME_LOWER. Other values read the pads
        // attribute, which defaults to none.
        String auto = n.getStrAttr("auto_pad", "NOTSET");
        if (auto.startsWith("SAME")) {
            int oh = (h + sh - 1) / sh;
            int ow = (w + sw - 1) / sw;
            int ph = Math.max(0, (oh - 1) * sh + (kh - 1) * dh + 1 - h);
            int pw = Math.max(0, (ow - 1) * sw + (kw - 1) * dw + 1 - w);
            boolean upper = auto.equals("SAME_UPPER");
            return new int[]{upper ? ph / 2 : ph - ph / 2, upper ? pw / 2 : pw - pw / 2,
                    upper ? ph - ph / 2 : ph / 2, upper ? pw - pw / 2 : pw / 2};
        }
        long[] p = ints(n, "pads");
        // ONNX lists 2-D pads as begins then ends, so the order here is y_begin, x_begin, y_end,
        // x_end, as the result array expects.
        return p == null || p.length < 4 ? new int[4] : new int[]{(int) p[0], (int) p[1], (int) p[2], (int) p[3]};
    }

    private static Tensor conv(OpNode n, Tensor x, Tensor w, Tensor b) {
        int batch = x.shape[0];
        int c = x.shape[1];
        int h = x.shape[2];
        int wd = x.shape[3];
        int m = w.shape[0];
        int cg = w.shape[1];
        int kh = w.shape[2];
        int kw = w.shape[3];
        int group = (int) n.getIntAttr("group", 1);
        int[] st = spatial(n, "strides", 1);
        int[] dl = spatial(n, "dilations", 1);
        int[] p = pads(n, h, wd, kh, kw, st[0], st[1], dl[0], dl[1]);
        // The output size is (input + pads - dilated kernel) / stride + 1, rounded down: 224 rows,
        // pads 1 and 1, kernel 3 and stride 2 give (224 + 2 - 3) / 2 + 1 = 112.
        int oh = (h + p[0] + p[2] - ((kh - 1) * dl[0] + 1)) / st[0] + 1;
        int ow = (wd + p[1] + p[3] - ((kw - 1) * dl[1] + 1)) / st[1] + 1;
        float[] out = new float[batch * m * oh * ow];
        // Each group has mg output channels. Output channel o belongs to group g = o / mg and
        // reads input channels g*cg to g*cg + cg - 1. A depthwise layer with 32 channels and group
        // 32 has mg = 1 and cg = 1, so channel o reads only input channel o.
        int mg = m / group;
        float[] xd = x.data;
        float[] wdata = w.data;
        // There is one parallel task per (batch, output channel) pair, and each writes only its
        // own output plane. Taps that fall into the padding are skipped, which has the same effect
        // as zero padding.
        parallelFor(batch * m, oc -> {
            int bi = oc / m;
            int o = oc - bi * m;
            int g = o / mg;
            float bias = b != null ? b.data[o] : 0f;
            int outBase = (bi * m + o) * oh * ow;
            for (int oy = 0; oy < oh; oy++) {
                for (int ox = 0; ox < ow; ox++) {
                    float sum = bias;
                    for (int ic = 0; ic < cg; ic++) {
                        int inPlane = (bi * c + g * cg + ic) * h * wd;
                        int wBase = (o * cg + ic) * kh * kw;
                        for (int ky = 0; ky < kh; ky++) {
                            int iy = oy * st[0] - p[0] + ky * dl[0];
                            if (iy < 0 || iy >= h) {
                                continue;
                            }
                            int row = inPlane + iy * wd;
                            for (int kx = 0; kx < kw; kx++) {
                                int ix = ox * st[1] - p[1] + kx * dl[1];
                                if (ix >= 0 && ix < wd) {
                                    sum += xd[row + ix] * wdata[wBase + ky * kw + kx];
                                }
                            }
                        }
                    }
                    out[outBase + oy * ow + ox] = sum;
                }
            }
        });
        return new Tensor(new int[]{batch, m, oh, ow}, out);
    }

    /**
     * Transposed convolution by scatter: every input pixel adds its value times the kernel into
     * the output window it covers, with weights laid out as [C, M/group, kH, kW]. The loops run
     * serially because different input pixels add into the same output cells.
     */
    private static Tensor convTranspose(OpNode n, Tensor x, Tensor w, Tensor b) {
        int batch = x.shape[0];
        int c = x.shape[1];
        int h = x.shape[2];
        int wd = x.shape[3];
        int group = (int) n.getIntAttr("group", 1);
        int mg = w.shape[1];
        int m = mg * group;
        int kh = w.shape[2];
        int kw = w.shape[3];
        int[] st = spatial(n, "strides", 1);
        long[] pl = ints(n, "pads");
        int[] p = pl == null ? new int[4] : new int[]{(int) pl[0], (int) pl[1], (int) pl[2], (int) pl[3]};
        long[] op = ints(n, "output_padding");
        // The output size is (input - 1) * stride + kernel - pads + output_padding: 16 rows,
        // stride 2, kernel 4 and pads 1 and 1 give 15 * 2 + 4 - 2 = 32.
        int oh = (h - 1) * st[0] + kh - p[0] - p[2] + (op != null ? (int) op[0] : 0);
        int ow = (wd - 1) * st[1] + kw - p[1] - p[3] + (op != null ? (int) op[op.length > 1 ? 1 : 0] : 0);
        float[] out = new float[batch * m * oh * ow];
        int cg = c / group;
        for (int bi = 0; bi < batch; bi++) {
            for (int ic = 0; ic < c; ic++) {
                int g = ic / cg;
                int inPlane = (bi * c + ic) * h * wd;
                for (int om = 0; om < mg; om++) {
                    int o = g * mg + om;
                    int wBase = (ic * mg + om) * kh * kw;
                    int outPlane = (bi * m + o) * oh * ow;
                    for (int iy = 0; iy < h; iy++) {
                        for (int ix = 0; ix < wd; ix++) {
                            float v = x.data[inPlane + iy * wd + ix];
                            for (int ky = 0; ky < kh; ky++) {
                                int oy = iy * st[0] - p[0] + ky;
                                if (oy < 0 || oy >= oh) {
                                    continue;
                                }
                                for (int kx = 0; kx < kw; kx++) {
                                    int ox = ix * st[1] - p[1] + kx;
                                    if (ox >= 0 && ox < ow) {
                                        out[outPlane + oy * ow + ox] += v * w.data[wBase + ky * kw + kx];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The bias is added to every output element once, after all scatter contributions for
            // that batch item are in.
            if (b != null) {
                for (int o = 0; o < m; o++) {
                    int outPlane = (bi * m + o) * oh * ow;
                    for (int i = 0; i < oh * ow; i++) {
                        out[outPlane + i] += b.data[o];
                    }
                }
            }
        }
        return new Tensor(new int[]{batch, m, oh, ow}, out);
    }

    /**
     * The inputs follow ONNX order: X, scale, bias, running mean and running variance, the last
     * four one value per channel.
     */
    private static Tensor batchNorm(OpNode n, Tensor[] in) {
        Tensor x = in[0];
        float eps = n.getFloatAttr("epsilon", 1e-5f);
        int c = x.shape[1];
        // plane is the number of elements per channel per batch item, so (i / plane) % c gives the
        // channel of flat index i.
        int plane = count(x.shape) / (x.shape[0] * c);
        float[] d = new float[x.data.length];
        for (int i = 0; i < d.length; i++) {
            int ch = (i / plane) % c;
            float inv = (float) (1.0 / Math.sqrt(in[4].data[ch] + eps));
            d[i] = (x.data[i] - in[3].data[ch]) * inv * in[1].data[ch] + in[2].data[ch];
        }
        return new Tensor(x.shape, d);
    }

    /**
     * MaxPool / AveragePool. Square non-overlapping windows without padding go through BandKernel
     * (first pass max, second pass average); other windows are done here.
     */
    private static Tensor pool(OpNode n, Tensor x, boolean max) {
        int batchC = x.shape[0] * x.shape[1];
        int h = x.shape[2];
        int w = x.shape[3];
        int[] k = spatial(n, "kernel_shape", 1);
        int[] st = spatial(n, "strides", 1);
        int[] p = pads(n, h, w, k[0], k[1], st[0], st[1], 1, 1);
        // The fast path needs a square window whose stride equals its size, no padding, and sides
        // divisible by the window, as with 2x2 stride 2 on a 64 x 64 map, so every window lies
        // wholly inside its plane. Mode 0 selects the max pass and mode 1 the average pass.
        boolean simple = k[0] == k[1] && st[0] == k[0] && st[1] == k[1] && p[0] == 0 && p[1] == 0 && p[2] == 0 && p[3] == 0
                && h % k[0] == 0 && w % k[1] == 0;
        int oh = (h + p[0] + p[2] - k[0]) / st[0] + 1;
        int ow = (w + p[1] + p[3] - k[1]) / st[1] + 1;
        float[] out = new float[batchC * oh * ow];
        if (simple) {
            int rows = batchC * oh;
            int stride = 16;
            parallelFor((rows + stride - 1) / stride, new BandKernel(stride, rows, w, h, batchC, k[0], max ? 0 : 1, x.data, out));
        } else {
            // On the general path, taps that fall into the padding are skipped for both pool
            // kinds. For average pooling they count towards the divisor only when
            // count_include_pad is set. max(1, cnt) keeps a window lying wholly in the padding
            // from dividing by 0.
            boolean countPad = n.getIntAttr("count_include_pad", 0) != 0;
            for (int c = 0; c < batchC; c++) {
                for (int oy = 0; oy < oh; oy++) {
                    for (int ox = 0; ox < ow; ox++) {
                        float acc = max ? -Float.MAX_VALUE : 0f;
                        int cnt = 0;
                        for (int ky = 0; ky < k[0]; ky++) {
                            int iy = oy * st[0] - p[0] + ky;
                            for (int kx = 0; kx < k[1]; kx++) {
                                int ix = ox * st[1] - p[1] + kx;
                                if (iy < 0 || iy >= h || ix < 0 || ix >= w) {
                                    if (countPad) {
                                        cnt++;
                                    }
                                    continue;
                                }
                                float v = x.data[(c * h + iy) * w + ix];
                                acc = max ? Math.max(acc, v) : acc + v;
                                cnt++;
                            }
                        }
                        out[(c * oh + oy) * ow + ox] = max ? acc : acc / Math.max(1, cnt);
                    }
                }
            }
        }
        return new Tensor(new int[]{x.shape[0], x.shape[1], oh, ow}, out);
    }

    private static Tensor globalAveragePool(Tensor x) {
        int batchC = x.shape[0] * x.shape[1];
        // Each plane's mean is summed in double, so a large feature map loses less precision
        // before the single division.
        int plane = x.data.length / batchC;
        float[] out = new float[batchC];
        for (int c = 0; c < batchC; c++) {
            double s = 0;
            for (int i = 0; i < plane; i++) {
                s += x.data[c * plane + i];
            }
            out[c] = (float) (s / plane);
        }
        return new Tensor(new int[]{x.shape[0], x.shape[1], 1, 1}, out);
    }

    /**
     * Resize / Upsample of the two last axes. Nearest mode at an integer factor goes through
     * BandKernel's third pass, other nearest factors through Flags.computeRowF; linear mode at
     * exactly 2x through PoolConsumer's horizontal and vertical passes, otherwise through
     * Flags.computeRowE (upscaling) or ImageOps.downscaleRows (shrinking).
     */
    private static Tensor resize(OpNode n, Tensor[] in) {
        Tensor x = in[0];
        int rank = x.shape.length;
        int h = x.shape[rank - 2];
        int w = x.shape[rank - 1];
        int planes = x.data.length / (h * w);
        int oh;
        int ow;
        // Resize inputs are X, roi, scales and sizes; Upsample's are X and scales. sizes wins over
        // scales, and both win over a float-list attribute; only their last two entries are used.
        // With none of them the input comes back unchanged. Scaled sizes round down: 15 rows at
        // scale 2.5 give 37.
        Tensor sizes = in.length > 3 ? in[3] : null;
        Tensor scales = "Upsample".equals(n.opType) ? (in.length > 1 ? in[1] : null) : (in.length > 2 ? in[2] : null);
        if (sizes != null && sizes.size() >= 2) {
            oh = (int) sizes.getAsLong(sizes.size() - 2);
            ow = (int) sizes.getAsLong(sizes.size() - 1);
        } else if (scales != null && scales.size() >= 2) {
            oh = (int) Math.floor(h * scales.data[scales.size() - 2]);
            ow = (int) Math.floor(w * scales.data[scales.size() - 1]);
        } else if (n.getConstants() != null && n.getConstants().length >= 2) {
            float[] s = n.getConstants();
            oh = (int) Math.floor(h * s[s.length - 2]);
            ow = (int) Math.floor(w * s[s.length - 1]);
        } else {
            return x;
        }
        int[] shape = x.shape.clone();
        shape[rank - 2] = oh;
        shape[rank - 1] = ow;
        float[] out = new float[planes * oh * ow];
        // Every mode string other than nearest takes the linear paths below.
        String mode = n.getStrAttr("mode", "nearest");
        int rows = planes * oh;
        int stride = 16;
        int bands = (rows + stride - 1) / stride;
        if (mode.equals("nearest")) {
            // Equal integer factors on both axes, such as 32 x 32 to 64 x 64, go through the band
            // kernel's replication pass, mode 2.
            if (oh % h == 0 && ow % w == 0 && oh / h == ow / w) {
                parallelFor(bands, new BandKernel(stride, rows, w, h, planes, oh / h, 2, x.data, out));
            } else {
                // Other nearest factors map output index i to floor(i * in / out), clamped to the
                // last input index: 3 columns stretched to 5 read columns 0, 0, 1, 1 and 2.
                int[] xs = new int[ow];
                int[] ys = new int[oh];
                for (int i = 0; i < ow; i++) {
                    xs[i] = Math.min(w - 1, (int) (i * (float) w / ow));
                }
                for (int i = 0; i < oh; i++) {
                    ys[i] = Math.min(h - 1, (int) (i * (float) h / oh));
                }
                Ref.IntRef inW = new Ref.IntRef();
                inW.element = w;
                Ref.IntRef inH = new Ref.IntRef();
                inH.element = h;
                parallelFor(bands, new RowFunctionConsumer(stride, rows, planes, ow, inW, inH, xs, x.data, out, ys));
            }
        } else if (oh == 2 * h && ow == 2 * w) {
            // An exact 2x linear resize runs in two band passes: the first stretches every input
            // row to 2w samples into half, which holds planes * h such rows, and the second
            // interpolates each output row between two rows of half.
            float[] half = new float[planes * h * ow];
            int hr = planes * h;
            parallelFor((hr + stride - 1) / stride, new PoolConsumer(stride, hr, w, h, planes, 0, x.data, half));
            parallelFor(bands, new PoolConsumer(stride, rows, w, h, planes, 1, half, out));
        } else if (oh >= h && ow >= w) {
            int[] x0 = new int[ow];
            int[] x1 = new int[ow];
            float[] wx = new float[ow];
            int[] y0 = new int[oh];
            int[] y1 = new int[oh];
            float[] wy = new float[oh];
            taps(w, ow, x0, x1, wx);
            taps(h, oh, y0, y1, wy);
            Ref.IntRef inW = new Ref.IntRef();
            inW.element = w;
            Ref.IntRef inH = new Ref.IntRef();
            inH.element = h;
            parallelFor(bands, new RowConsumerE(stride, rows, planes, ow, inW, inH, x0, x1, x.data, wx, wy, y0, y1, out));
        } else {
            parallelFor(bands, new ResampleBandTask(stride, rows, w, h, planes, x.data, ow, oh, out, 0));
        }
        return new Tensor(shape, out);
    }

    /**
     * Half-pixel mapping for linear interpolation: output i samples input position (i + 0.5) * in
     * / out - 0.5, clamped to 0..in-1. From 2 samples to 4 the positions are 0, 0.25, 0.75 and 1
     * (clamped from 1.25), so i0/i1/weight are 0/1/0, 0/1/0.25, 0/1/0.75 and 1/1/0.
     */
    private static void taps(int in, int out, int[] i0, int[] i1, float[] wt) {
        float s = (float) in / out;
        for (int i = 0; i < out; i++) {
            float f = Math.max(0f, Math.min(in - 1, (i + 0.5f) * s - 0.5f));
            i0[i] = (int) f;
            i1[i] = Math.min(in - 1, i0[i] + 1);
            wt[i] = f - i0[i];
        }
    }

    /**
     * A negative axis counts from the end. outer is the product of the dimensions before the axis,
     * and for each outer index every input adds one contiguous chunk in turn. Concatenating
     * [1,2,H,W] and [1,3,H,W] on axis 1 gives outer 1 and chunks of 2HW and 3HW floats.
     */
    private static Tensor concat(OpNode n, Tensor[] in) {
        int rank = in[0].shape.length;
        int axis = (int) n.getIntAttr("axis", 1);
        if (axis < 0) {
            axis += rank;
        }
        int outer = 1;
        for (int i = 0; i < axis; i++) {
            outer *= in[0].shape[i];
        }
        int[] shape = in[0].shape.clone();
        shape[axis] = 0;
        for (Tensor t : in) {
            shape[axis] += t.shape[axis];
        }
        float[] out = new float[count(shape)];
        int pos = 0;
        for (int o = 0; o < outer; o++) {
            for (Tensor t : in) {
                int chunk = t.data.length / outer;
                System.arraycopy(t.data, o * chunk, out, pos, chunk);
                pos += chunk;
            }
        }
        return new Tensor(shape, out);
    }

    /**
     * A target dimension of 0 copies the input dimension at the same position, and a single -1 is
     * inferred from the element count: [2,3,4] reshaped to [0,-1,4] gives 2, 24 / 8 = 3 and 4. The
     * new tensor is built on x.data and x.longData.
     */
    private static Tensor reshape(Tensor x, Tensor shapeT) {
        long[] want = longsOf(shapeT);
        int[] shape = new int[want.length];
        int known = 1;
        int free = -1;
        for (int i = 0; i < want.length; i++) {
            int v = (int) want[i];
            if (v == 0) {
                v = x.shape[i];
            }
            if (v == -1) {
                free = i;
                v = 1;
            } else {
                known *= v;
            }
            shape[i] = v;
        }
        if (free >= 0) {
            shape[free] = x.data.length / Math.max(1, known);
        }
        return new Tensor(shape, x.data, x.longData);
    }

    /**
     * Without perm the axes are reversed. The output coordinates advance as an odometer, and each
     * one reads the input at the sum of idx[k] * inStride[perm[k]]: [2,3] with perm [1,0] gives
     * [3,2], and output (j, i) reads input offset i * 3 + j.
     */
    private static Tensor transpose(Tensor x, long[] permL) {
        int rank = x.shape.length;
        int[] perm = new int[rank];
        for (int i = 0; i < rank; i++) {
            perm[i] = permL != null ? (int) permL[i] : rank - 1 - i;
        }
        int[] shape = new int[rank];
        for (int i = 0; i < rank; i++) {
            shape[i] = x.shape[perm[i]];
        }
        int[] inStride = new int[rank];
        int s = 1;
        for (int i = rank - 1; i >= 0; i--) {
            inStride[i] = s;
            s *= x.shape[i];
        }
        float[] out = new float[x.data.length];
        int[] idx = new int[rank];
        for (int o = 0; o < out.length; o++) {
            int src = 0;
            for (int k = 0; k < rank; k++) {
                src += idx[k] * inStride[perm[k]];
            }
            out[o] = x.data[src];
            for (int k = rank - 1; k >= 0; k--) {
                if (++idx[k] < shape[k]) {
                    break;
                }
                idx[k] = 0;
            }
        }
        return new Tensor(shape, out);
    }

    /**
     * Squeeze without axes drops every size-1 dimension. With axes, negative positions are
     * normalised and removed from the highest down, so the earlier positions stay valid.
     */
    private static Tensor squeeze(OpNode n, Tensor[] in) {
        Tensor x = in[0];
        long[] axes = in.length > 1 && in[1] != null ? longsOf(in[1]) : ints(n, "axes");
        ArrayList<Integer> shape = new ArrayList<>();
        for (int s : x.shape) {
            shape.add(s);
        }
        if ("Squeeze".equals(n.opType)) {
            if (axes == null) {
                shape.removeIf(v -> v == 1);
            } else {
                long[] sorted = axes.clone();
                for (int i = 0; i < sorted.length; i++) {
                    if (sorted[i] < 0) {
                        sorted[i] += x.shape.length;
                    }
                }
                Arrays.sort(sorted);
                for (int i = sorted.length - 1; i >= 0; i--) {
                    shape.remove((int) sorted[i]);
                }
            }
        } else {
            // Unsqueeze counts negative axes against the output rank and inserts in ascending
            // order, so each position refers to the final shape: [3,4] with axes 0 and -1 gives
            // rank 4, positions 0 and 3, and shape [1,3,4,1].
            int rank = x.shape.length + axes.length;
            long[] sorted = axes.clone();
            for (int i = 0; i < sorted.length; i++) {
                if (sorted[i] < 0) {
                    sorted[i] += rank;
                }
            }
            Arrays.sort(sorted);
            for (long a : sorted) {
                shape.add((int) a, 1);
            }
        }
        int[] s = new int[shape.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = shape.get(i);
        }
        return new Tensor(s, x.data, x.longData);
    }

    /**
     * The output shape is x's dimensions before axis, then the index tensor's shape, then x's
     * dimensions after axis, so a scalar index removes the axis. Negative indices count from the
     * end. Each pick copies one block of inner contiguous values, and longData is carried when x
     * has it, so Shape followed by Gather keeps exact integers.
     */
    private static Tensor gather(OpNode n, Tensor x, Tensor idx) {
        int axis = (int) n.getIntAttr("axis", 0);
        if (axis < 0) {
            axis += x.shape.length;
        }
        int outer = 1;
        for (int i = 0; i < axis; i++) {
            outer *= x.shape[i];
        }
        int dim = x.shape[axis];
        int inner = x.data.length / Math.max(1, outer * dim);
        long[] ids = longsOf(idx);
        int[] shape = new int[x.shape.length - 1 + idx.shape.length];
        int k = 0;
        for (int i = 0; i < axis; i++) {
            shape[k++] = x.shape[i];
        }
        for (int s : idx.shape) {
            shape[k++] = s;
        }
        for (int i = axis + 1; i < x.shape.length; i++) {
            shape[k++] = x.shape[i];
        }
        float[] out = new float[outer * ids.length * inner];
        long[] outL = x.longData != null ? new long[out.length] : null;
        for (int o = 0; o < outer; o++) {
            for (int j = 0; j < ids.length; j++) {
                int id = (int) (ids[j] < 0 ? ids[j] + dim : ids[j]);
                int src = (o * dim + id) * inner;
                int dst = (o * ids.length + j) * inner;
                System.arraycopy(x.data, src, out, dst, inner);
                if (outL != null) {
                    System.arraycopy(x.longData, src, outL, dst, inner);
                }
            }
        }
        return new Tensor(shape, out, outL);
    }

    /**
     * starts, ends, axes and steps come from inputs in newer opsets and from attributes in older
     * ones. A negative start or end has the dimension added, and both are then clamped to 0..dim:
     * on a dimension of 10, start -3 with a very large end gives 7..10, three elements. Axes that
     * are not named keep their full range.
     */
    private static Tensor slice(OpNode n, Tensor[] in) {
        Tensor x = in[0];
        int rank = x.shape.length;
        long[] starts = in.length > 1 ? longsOf(in[1]) : ints(n, "starts");
        long[] ends = in.length > 2 ? longsOf(in[2]) : ints(n, "ends");
        long[] axes = in.length > 3 && in[3] != null ? longsOf(in[3]) : ints(n, "axes");
        long[] steps = in.length > 4 && in[4] != null ? longsOf(in[4]) : null;
        int[] b = new int[rank];
        int[] e = x.shape.clone();
        int[] st = new int[rank];
        Arrays.fill(st, 1);
        for (int i = 0; i < starts.length; i++) {
            int a = axes != null ? (int) axes[i] : i;
            if (a < 0) {
                a += rank;
            }
            int dim = x.shape[a];
            long s0 = starts[i] < 0 ? starts[i] + dim : starts[i];
            long e0 = ends[i] < 0 ? ends[i] + dim : ends[i];
            b[a] = (int) Math.max(0, Math.min(dim, s0));
            e[a] = (int) Math.max(0, Math.min(dim, e0));
            st[a] = steps != null ? (int) steps[i] : 1;
        }
        // Each output dimension holds ceil((end - begin) / step) elements, floored at 0.
        int[] shape = new int[rank];
        for (int i = 0; i < rank; i++) {
            shape[i] = Math.max(0, (e[i] - b[i] + st[i] - 1) / st[i]);
        }
        int[] stride = new int[rank];
        int s = 1;
        for (int i = rank - 1; i >= 0; i--) {
            stride[i] = s;
            s *= x.shape[i];
        }
        int total = count(shape);
        float[] out = new float[total];
        long[] outL = x.longData != null ? new long[total] : null;
        int[] idx = new int[rank];
        for (int o = 0; o < total; o++) {
            int src = 0;
            for (int k = 0; k < rank; k++) {
                src += (b[k] + idx[k] * st[k]) * stride[k];
            }
            out[o] = x.data[src];
            if (outL != null) {
                outL[o] = x.longData[src];
            }
            for (int k = rank - 1; k >= 0; k--) {
                if (++idx[k] < shape[k]) {
                    break;
                }
                idx[k] = 0;
            }
        }
        return new Tensor(shape, out, outL);
    }

    /** Softmax over the last axis, a band of rows at a time through PreviewLayoutParams. */
    private static Tensor softmax(OpNode n, Tensor x) {
        int width = x.shape[x.shape.length - 1];
        int rows = x.data.length / width;
        float[] out = new float[x.data.length];
        int stride = 16;
        parallelFor((rows + stride - 1) / stride, new PreviewLayoutParams(stride, rows, width, new Kernel(x.data), out));
        return new Tensor(x.shape, out);
    }

    /** Batched matrix product of the last two axes (B broadcast over the batch), as Flags chunks. */
    private static Tensor matmul(Tensor a, Tensor b, float[] bias, boolean transB) {
        // A is read as batches of m x k, and B as k x nCols, or as nCols x k with transB. A rank-1
        // A is a single row and gives shape [nCols]. The batch count comes from A alone.
        int m = a.shape.length >= 2 ? a.shape[a.shape.length - 2] : 1;
        int k = a.shape[a.shape.length - 1];
        int nCols = transB ? b.shape[0] : b.shape[b.shape.length - 1];
        int batches = a.data.length / (m * k);
        int[] shape = a.shape.clone();
        shape[shape.length - 1] = nCols;
        if (shape.length < 2) {
            shape = new int[]{nCols};
        }
        float[] out = new float[batches * m * nCols];
        int length = m * nCols;
        // Each batch's m * nCols outputs are split into chunks of 128 elements that run in
        // parallel, and the batches run one after another.
        int chunks = (length + 127) / 128;
        for (int z = 0; z < batches; z++) {
            int zz = z;
            parallelFor(chunks, step -> Flags.processChunk(k, length, m, nCols, zz, k, transB ? 1 : 0, nCols,
                    step * 128, 128, a.data, out, null, b.data, bias));
        }
        return new Tensor(shape, out);
    }

    private static Tensor gemm(OpNode n, Tensor[] in) {
        Tensor a = in[0];
        // Gemm computes alpha * A * B + beta * C, with A transposed first when transA is set. The
        // bias is pre-scaled by beta / alpha, so multiplying the whole product by alpha afterwards
        // leaves beta * C: with alpha 2 and beta 1, a bias of 4 is stored as 2 and ends as 4.
        if (n.getIntAttr("transA", 0) != 0) {
            a = transpose(a, new long[]{1, 0});
        }
        boolean transB = n.getIntAttr("transB", 0) != 0;
        float alpha = n.getFloatAttr("alpha", 1f);
        float beta = n.getFloatAttr("beta", 1f);
        float[] bias = null;
        if (in.length > 2 && in[2] != null) {
            bias = in[2].data.clone();
            for (int i = 0; i < bias.length; i++) {
                bias[i] *= beta / alpha;
            }
        }
        Tensor r = matmul(a, in[1], bias, transB);
        if (alpha != 1f) {
            for (int i = 0; i < r.data.length; i++) {
                r.data[i] *= alpha;
            }
        }
        return r;
    }

    /** DepthToSpace (DCR at any block size; CRD at block 2 through TileWriter). */
    private static Tensor depthToSpace(OpNode n, Tensor x) {
        // The output has c / bs^2 channels and bs times the height and width. DCR takes the block
        // offset from the outer channel index and CRD from the inner one: with bs 2 and 8 input
        // channels, output channel 1 at block offset (1, 0) reads input channel 5 in DCR and 6 in
        // CRD.
        int bs = (int) n.getIntAttr("blocksize", 2);
        int c = x.shape[1];
        int h = x.shape[2];
        int w = x.shape[3];
        int oc = c / (bs * bs);
        float[] out = new float[x.data.length];
        boolean crd = "CRD".equals(n.getStrAttr("mode", "DCR"));
        // Batch-1 CRD with block 2 is written by TileWriter in bands of 64 (channel, row) items.
        // Every other case uses the index loops below.
        if (crd && bs == 2 && x.shape[0] == 1) {
            int items = oc * h;
            int stride = 64;
            parallelFor((items + stride - 1) / stride, new TileWriter(stride, items, h, null, 0, 0, h * w, w, 0, 4 * h * w, 2 * w, 0, out, x.data, 1f));
        } else {
            for (int b = 0; b < x.shape[0]; b++) {
                for (int ch = 0; ch < oc; ch++) {
                    for (int y = 0; y < h * bs; y++) {
                        for (int xx = 0; xx < w * bs; xx++) {
                            int by = y % bs;
                            int bx = xx % bs;
                            int src = crd ? ch * bs * bs + by * bs + bx : (by * bs + bx) * oc + ch;
                            out[((b * oc + ch) * h * bs + y) * w * bs + xx] = x.data[((b * c + src) * h + y / bs) * w + xx / bs];
                        }
                    }
                }
            }
        }
        return new Tensor(new int[]{x.shape[0], oc, h * bs, w * bs}, out);
    }

    private static Tensor pad(OpNode n, Tensor[] in) {
        Tensor x = in[0];
        int rank = x.shape.length;
        // pads lists all begins and then all ends, so axis k grows by p[k] + p[k + rank]. It comes
        // from the second input when that is given and from the attribute otherwise.
        long[] p = in.length > 1 && in[1] != null ? longsOf(in[1]) : ints(n, "pads");
        float value = in.length > 2 && in[2] != null ? in[2].data[0] : n.getFloatAttr("value", 0f);
        String mode = n.getStrAttr("mode", "constant");
        int[] shape = new int[rank];
        for (int i = 0; i < rank; i++) {
            shape[i] = x.shape[i] + (int) p[i] + (int) p[i + rank];
        }
        float[] out = new float[count(shape)];
        int[] idx = new int[rank];
        int[] stride = new int[rank];
        int s = 1;
        for (int i = rank - 1; i >= 0; i--) {
            stride[i] = s;
            s *= x.shape[i];
        }
        // Each output coordinate is shifted back by the begin padding. Constant mode fills outside
        // positions with value, edge mode clamps to the border, and any other mode mirrors without
        // repeating the border: on an axis of length 4, -2 maps to 2 and 5 maps to 1.
        for (int o = 0; o < out.length; o++) {
            int src = 0;
            boolean inside = true;
            for (int k = 0; k < rank; k++) {
                int v = idx[k] - (int) p[k];
                if (v < 0 || v >= x.shape[k]) {
                    if (mode.equals("constant")) {
                        inside = false;
                        break;
                    }
                    v = mode.equals("edge") ? Math.max(0, Math.min(x.shape[k] - 1, v))
                            : (v < 0 ? -v : 2 * (x.shape[k] - 1) - v);
                }
                src += v * stride[k];
            }
            out[o] = inside ? x.data[src] : value;
            for (int k = rank - 1; k >= 0; k--) {
                if (++idx[k] < shape[k]) {
                    break;
                }
                idx[k] = 0;
            }
        }
        return new Tensor(shape, out);
    }

    /**
     * Without axes every axis is reduced. Each input element adds into the output cell found by
     * zeroing its reduced coordinates, and each sum is divided by the number of inputs per cell:
     * [1,3,4,4] over axes 2 and 3 gives 3 means of 16 values each. keepdims 0 drops the reduced
     * axes from the shape.
     */
    private static Tensor reduceMean(OpNode n, Tensor[] in) {
        Tensor x = in[0];
        int rank = x.shape.length;
        long[] axes = in.length > 1 && in[1] != null ? longsOf(in[1]) : ints(n, "axes");
        boolean keep = n.getIntAttr("keepdims", 1) != 0;
        boolean[] reduce = new boolean[rank];
        for (int i = 0; i < rank; i++) {
            reduce[i] = axes == null;
        }
        if (axes != null) {
            for (long a : axes) {
                reduce[(int) (a < 0 ? a + rank : a)] = true;
            }
        }
        int[] outShape = new int[rank];
        for (int i = 0; i < rank; i++) {
            outShape[i] = reduce[i] ? 1 : x.shape[i];
        }
        float[] sum = new float[count(outShape)];
        int[] idx = new int[rank];
        for (int i = 0; i < x.data.length; i++) {
            int o = 0;
            for (int k = 0; k < rank; k++) {
                o = o * outShape[k] + (reduce[k] ? 0 : idx[k]);
            }
            sum[o] += x.data[i];
            for (int k = rank - 1; k >= 0; k--) {
                if (++idx[k] < x.shape[k]) {
                    break;
                }
                idx[k] = 0;
            }
        }
        float div = (float) x.data.length / sum.length;
        for (int i = 0; i < sum.length; i++) {
            sum[i] /= div;
        }
        if (keep) {
            return new Tensor(outShape, sum);
        }
        ArrayList<Integer> s = new ArrayList<>();
        for (int i = 0; i < rank; i++) {
            if (!reduce[i]) {
                s.add(x.shape[i]);
            }
        }
        int[] shape = new int[s.size()];
        for (int i = 0; i < shape.length; i++) {
            shape[i] = s.get(i);
        }
        return new Tensor(shape, sum);
    }

    /**
     * Runs body(0) .. body(n-1), in parallel unless n is 1 or the caller is already one of the
     * engine's pool threads (whose nested waits could starve the pool).
     */
    static void parallelFor(int n, IntConsumer body) {
        // The parallel branch runs on the common ForkJoin pool. With n = 0 neither branch calls
        // the body.
        if (n <= 1 || Thread.currentThread() instanceof WorkerThread) {
            for (int i = 0; i < n; i++) {
                body.accept(i);
            }
        } else {
            IntStream.range(0, n).parallel().forEach(body);
        }
    }

    // =============================================================================================
    // Activations and band kernels
    // =============================================================================================

    /**
     * Activation by mode: 0 identity, 1 ReLU, 2 LeakyReLU (slope scale), 3 sigmoid, 4 tanh,
     * 5 clip to 0..scale, 6 hard sigmoid (slope scale, offset 0.5), 7 hard swish; others identity.
     */
    public final float transform(float v, float scale, int mode) {
        // Hard swish gives 3 * 1 = 3 at 3, 0 at -3, and about 0.67 at 1.
        switch (mode) {
            case 1:
                return v > 0f ? v : 0f;
            case 2:
                return v >= 0f ? v : v * scale;
            case 3:
                return (float) (1.0 / (1.0 + Math.exp(-v)));
            case 4:
                return (float) Math.tanh(v);
            case 5:
                return Math.max(0f, Math.min(scale, v));
            case 6:
                return Math.max(0f, Math.min(1f, v * scale + 0.5f));
            case 7:
                return v * Math.max(0f, Math.min(1f, v / 6f + 0.5f));
            default:
                return v;
        }
    }

    /**
     * Max pooling with a span x span window and stride span over depth planes of width x height;
     * rows from..to count output rows over all planes.
     */
    public static void firstBandPass(int width, int height, int depth, int span, int from, int to, float[] src, float[] dst) {
        poolRows(width, height, span, from, to, src, dst, true);
    }

    /** Average pooling, otherwise as {@link #firstBandPass}. */
    public static void secondBandPass(int width, int height, int depth, int span, int from, int to, float[] src, float[] dst) {
        poolRows(width, height, span, from, to, src, dst, false);
    }

    /**
     * r counts output rows across all planes: plane c = r / oh and row oy within it. With height 8
     * and span 2, oh is 4, so r = 5 is row 1 of plane 1 and reads input rows 2 and 3 of that
     * plane. The average multiplies the sum by 1 / span^2.
     */
    private static void poolRows(int width, int height, int span, int from, int to, float[] src, float[] dst, boolean max) {
        int oh = height / span;
        int ow = width / span;
        float norm = 1f / (span * span);
        for (int r = from; r < to; r++) {
            int c = r / oh;
            int oy = r - c * oh;
            int plane = c * width * height;
            for (int ox = 0; ox < ow; ox++) {
                float acc = max ? -Float.MAX_VALUE : 0f;
                for (int ky = 0; ky < span; ky++) {
                    int row = plane + (oy * span + ky) * width + ox * span;
                    for (int kx = 0; kx < span; kx++) {
                        float v = src[row + kx];
                        acc = max ? Math.max(acc, v) : acc + v;
                    }
                }
                dst[r * ow + ox] = max ? acc : acc * norm;
            }
        }
    }

    /** Nearest-neighbour upsampling by span over depth planes; rows count output rows. */
    public static void thirdBandPass(int width, int height, int depth, int span, int from, int to, float[] src, float[] dst) {
        // Each output pixel copies the source at (y / span, x / span), so with span 2 output rows
        // 0 and 1 both come from source row 0.
        int oh = height * span;
        int ow = width * span;
        for (int r = from; r < to; r++) {
            int c = r / oh;
            int y = r - c * oh;
            int srcRow = c * width * height + (y / span) * width;
            int dstRow = r * ow;
            for (int x = 0; x < ow; x++) {
                dst[dstRow + x] = src[srcRow + x / span];
            }
        }
    }

    /**
     * First half of a 2x linear resize: each of the rows from..to (over channels * height) is
     * stretched from width to 2*width samples (half-pixel centres, edges clamped).
     */
    public static void horizontalPass(int width, int height, int channels, int from, int to, float[] input, float[] output) {
        // At 2x the source position is x / 2 - 0.25, clamped at the edges. Output columns 0 to 3
        // sample 0, 0.25, 0.75 and 1.25, so column 1 is 0.75 of input 0 plus 0.25 of input 1.
        int ow = width * 2;
        for (int r = from; r < to; r++) {
            int src = r * width;
            int dst = r * ow;
            for (int x = 0; x < ow; x++) {
                float f = Math.max(0f, Math.min(width - 1, (x + 0.5f) * 0.5f - 0.5f));
                int x0 = (int) f;
                int x1 = Math.min(width - 1, x0 + 1);
                float t = f - x0;
                output[dst + x] = input[src + x0] * (1f - t) + input[src + x1] * t;
            }
        }
    }

    /**
     * Second half of a 2x linear resize: output rows from..to (over channels * 2*height), each
     * 2*width wide, are interpolated between rows of the horizontally stretched input.
     */
    public static void verticalPass(int width, int height, int channels, int from, int to, float[] input, float[] output) {
        int ow = width * 2;
        int oh = height * 2;
        for (int r = from; r < to; r++) {
            int c = r / oh;
            int y = r - c * oh;
            float f = Math.max(0f, Math.min(height - 1, (y + 0.5f) * 0.5f - 0.5f));
            int y0 = (int) f;
            int y1 = Math.min(height - 1, y0 + 1);
            float t = f - y0;
            // The input is the horizontally stretched buffer, height rows of 2 * width values per
            // plane, so source rows start at (c * height + y) * ow.
            int row0 = (c * height + y0) * ow;
            int row1 = (c * height + y1) * ow;
            int dst = r * ow;
            for (int x = 0; x < ow; x++) {
                output[dst + x] = input[row0 + x] * (1f - t) + input[row1 + x] * t;
            }
        }
    }

    /** Adds input into output for rows from..to (width values each): a residual or skip blend. */
    public static void blendPass(int width, int height, int channels, int from, int to, float[] input, float[] output) {
        // Rows are flattened, so from..to covers the values from index from * width up to to *
        // width.
        for (int i = from * width, end = to * width; i < end; i++) {
            output[i] += input[i];
        }
    }
    // =============================================================================================
    // Watermark and gray-box cleaning (no model)
    // =============================================================================================

    /**
     * Finds a light, semi-transparent overlay (a watermark) on the page and lifts it out, keeping
     * dark strokes and the anti-aliased pixels around them, and reports flat gray rectangles
     * (shaded boxes) separately so they are kept.
     *
     * <p>The paper level is estimated per 16-pixel cell (a high percentile of the cell's luma,
     * closed over three cells around so text and shaded boxes do not pull it down) and
     * interpolated per pixel.
     * Pixels at least about 5% darker than the paper but lighter than text are watermark
     * candidates; next to text only those with the watermark's own gray are cleaned. Candidate cells that are almost
     * completely covered and flat form gray boxes when they join into a filled rectangle of at least
     * 6 x 3 cells. The watermark colour is the mean of the darker half of the remaining candidates;
     * each candidate's opacity follows from its darkness against that colour, and the pixel is
     * restored as if the overlay were not there. scratch (width * height, may be null) receives the
     * transparency 255 * luma / paper (115..254) of every cleaned pixel and 255 elsewhere.
     */
    public final WatermarkStats cleanWatermarks(int[] argb, int width, int height, byte[] scratch) {
        // bytes is the caller's scratch when it is large enough and a new array otherwise. Either
        // way its first n entries start at 0xFF, so pixels that are not cleaned read 255. Images
        // under 16 pixels on either side return at once with no boxes.
        int n = width * height;
        byte[] bytes = scratch != null && scratch.length >= n ? scratch : new byte[n];
        Arrays.fill(bytes, 0, n, (byte) -1);
        java.util.List<GrayHighlightBox> none = java.util.Collections.emptyList();
        if (width < 16 || height < 16) {
            return new WatermarkStats(false, 0, 0f, 0, none);
        }
        // Paper level per 16x16 cell: the 90th percentile of its luma, then a 7x7-cell max and min
        // (a closing), so cells filled with text or a shaded box up to about 100 px across take
        // their neighbours' paper level while a shadow's slow change is followed.
        int cell = 16;
        // The coarse grid rounds up, so a 1000 x 750 page has 63 x 47 cells, and the last row and
        // column of cells may be partial.
        int cw = (width + cell - 1) / cell;
        int ch = (height + cell - 1) / cell;
        float[] coarse = new float[cw * ch];
        int[] hist = new int[64];
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                Arrays.fill(hist, 0);
                int total = 0;
                for (int y = cy * cell; y < Math.min(height, cy * cell + cell); y++) {
                    for (int x = cx * cell; x < Math.min(width, cx * cell + cell); x++) {
                        hist[luma8(argb[y * width + x]) >> 2]++;
                        total++;
                    }
                }
                // hist has 64 bins of 4 luma levels each. Walking down from the top bin, the first
                // bin at which more than a tenth of the cell's pixels have been counted sets the
                // level, at that bin's centre. A 256-pixel cell needs more than 25: with 10 pixels
                // in bin 63 and 20 in bin 62 the count reaches 30 at bin 62, and the level is 250
                // / 255, about 0.98.
                int need = total / 10;
                int bin = 63;
                for (int acc = 0; bin > 0; bin--) {
                    acc += hist[bin];
                    if (acc > need) {
                        break;
                    }
                }
                coarse[cy * cw + cx] = (bin * 4 + 2) / 255f;
            }
        }
        // A maximum followed by a minimum over 7 x 7 cells is a closing: dark patches narrower
        // than the window are filled from the paper around them. The result is floored at 0.55, so
        // no region is treated as paper darker than that.
        float[] closed = neighbourhood(neighbourhood(coarse, cw, ch, true, 3), cw, ch, false, 3);
        for (int i = 0; i < closed.length; i++) {
            closed[i] = Math.max(0.55f, Math.max(closed[i], coarse[i]));
        }
        float[] luma = new float[n];
        float[] chroma = new float[n];
        float[] paper = new float[n];
        float[] alpha = new float[n];
        boolean[] ink = new boolean[n];
        boolean[] nearInk = new boolean[n];
        boolean[] candidate = new boolean[n];
        boolean[] inBox = new boolean[n];
        float[] sumR = new float[height];
        float[] sumG = new float[height];
        float[] sumB = new float[height];
        float[] sumL = new float[height];
        float[] count = new float[height];
        float[] cleanedRows = new float[height];
        int[] firstCol = new int[height];
        int[] lastCol = new int[height];
        // The Ref wrappers carry the pixels, the paper grid, the grid size and the watermark
        // colour into the band tasks. colour starts as white and is replaced after the colour
        // estimate, before the restoring pass reads it. changed records whether any band altered a
        // pixel.
        Ref.ObjectRef pixels = new Ref.ObjectRef();
        pixels.element = argb;
        Ref.ObjectRef paperMap = new Ref.ObjectRef();
        paperMap.element = closed;
        Ref.ObjectRef dims = new Ref.ObjectRef();
        dims.element = new int[]{cw, ch};
        Ref.ObjectRef colour = new Ref.ObjectRef();
        colour.element = new float[]{1f, 1f, 1f, 1f};
        Ref.BooleanRef changed = new Ref.BooleanRef();
        float[] lumaWeights = {0.299f, 0.587f, 0.114f};
        // limits reaches filterBand as its bias array: 0.05 puts the full-overlay limit at opacity
        // 0.95, and 0.55 is the lowest luma a candidate may have.
        float[] limits = {0.05f, 0.55f};
        float[] norm = {1f / 255f};
        int stride = 64;
        int bands = (height + stride - 1) / stride;
        // minDark 13 means a candidate lies at least 13 / 255, about 0.051, below the paper level.
        // inkLevel 0.47 becomes 119, so text is luma at most 119 / 255 that is also under 70% of
        // the paper.
        float minDark = 13f;
        float inkLevel = 0.47f;
        FilterBandTask analyse = new FilterBandTask((float) cw / width, (float) ch / height, 0.06f, stride, height,
                width, height, 3, (int) minDark, (int) (inkLevel * 255), changed, pixels, paperMap, dims, colour, false,
                bytes, lumaWeights, limits, norm, luma, chroma, paper, alpha, sumR, sumG, sumB, sumL, count, cleanedRows,
                firstCol, lastCol, ink, nearInk, candidate, inBox);
        // First pass, with the restore flag off: it fills per-pixel luma, chroma and paper level,
        // the text and candidate masks, and the per-row candidate sums. It must finish before the
        // masks are dilated.
        parallelFor(bands, analyse);
        // Pixels next to text carry the strokes' anti-aliasing: they are cleaned only where they
        // have the watermark's own gray.
        boolean[] rows = new boolean[n];
        // Two dilation passes, through the scratch mask rows, grow the text mask into nearInk, the
        // surround of the strokes that is treated as anti-aliasing.
        parallelFor(bands, new RowDilateTask(stride, height, 1, 1, ink, width, rows, height, 0));
        parallelFor(bands, new RowDilateTask(stride, height, 1, 1, rows, width, nearInk, height, 1));
        // The gray-box search also marks inBox, which keeps box pixels out of the colour estimate
        // and out of the restore.
        ArrayList<GrayHighlightBox> boxes = findGrayBoxes(luma, candidate, nearInk, width, height, inBox);
        // Watermark colour: the darker half of the free candidates.
        double total = 0;
        double lumaSum = 0;
        for (int y = 0; y < height; y++) {
            total += count[y];
            lumaSum += sumL[y];
        }
        double sr = 0;
        double sg = 0;
        double sb = 0;
        double sl = 0;
        int dark = 0;
        int free = 0;
        // meanL is the mean luma of all candidates, including those near text and in boxes. Only
        // free candidates at or below it feed the colour, so the lighter fringe of the watermark
        // does not wash the colour out.
        float meanL = total > 0 ? (float) (lumaSum / total) : 1f;
        for (int i = 0; i < n; i++) {
            if (candidate[i] && !nearInk[i] && !inBox[i]) {
                free++;
                if (luma[i] <= meanL) {
                    int c = argb[i];
                    sr += ((c >>> 16) & 0xff) / 255.0;
                    sg += ((c >>> 8) & 0xff) / 255.0;
                    sb += (c & 0xff) / 255.0;
                    sl += luma[i];
                    dark++;
                }
            }
        }
        // coverage is the percentage of the page made up of free candidates. Cleaning needs at
        // least 150 of them and 0.15% coverage, which on a 1000 x 1000 page is 1500 pixels. These
        // early returns still report the gray boxes.
        float coverage = 100f * free / n;
        float paperMean = 0f;
        for (float v : closed) {
            paperMean += v;
        }
        paperMean /= closed.length;
        if (dark == 0 || free < 150 || coverage < 0.15f) {
            return new WatermarkStats(false, 0, coverage, boxes.size(), boxes);
        }
        float wr = (float) (sr / dark);
        float wg = (float) (sg / dark);
        float wb = (float) (sb / dark);
        float wl = (float) (sl / dark);
        // If the watermark colour is not at least 0.05 below the mean paper level, nothing is
        // restored and the boxes are still returned.
        if (wl > paperMean - 0.05f) {
            return new WatermarkStats(false, 0, coverage, boxes.size(), boxes);
        }
        colour.element = new float[]{wr, wg, wb, wl};
        // Regime 2 marks a coloured watermark, whose channel spread is at least 14 / 255, and
        // regime 1 a gray one. The regime is reported only when some pixel changed.
        int regime = Math.max(wr, Math.max(wg, wb)) - Math.min(wr, Math.min(wg, wb)) >= 14f / 255f ? 2 : 1;
        // The restore pass reads every buffer the analysis pass filled, so both tasks are given
        // the same arrays and must run in this order.
        FilterBandTask restore = new FilterBandTask((float) cw / width, (float) ch / height, 0.06f, stride, height,
                width, height, 3, (int) minDark, (int) (inkLevel * 255), changed, pixels, paperMap, dims, colour, true,
                bytes, lumaWeights, limits, norm, luma, chroma, paper, alpha, sumR, sumG, sumB, sumL, count, cleanedRows,
                firstCol, lastCol, ink, nearInk, candidate, inBox);
        parallelFor(bands, restore);
        return new WatermarkStats(changed.element, changed.element ? regime : 0, coverage, boxes.size(), boxes);
    }

    /**
     * Integer luma with weights 77, 150 and 29 out of 256, close to 0.299, 0.587 and 0.114. Pure
     * white gives 256 * 255 >> 8 = 255.
     */
    private static int luma8(int c) {
        return ((c >>> 16 & 0xff) * 77 + (c >>> 8 & 0xff) * 150 + (c & 0xff) * 29) >>> 8;
    }

    /** (2r+1)x(2r+1) maximum (max) or minimum of a small grid, edges clamped. */
    private static float[] neighbourhood(float[] g, int w, int h, boolean max, int r) {
        // At the grid edges the window shrinks instead of wrapping, so a corner cell with r = 3
        // looks at 4 x 4 cells.
        float[] out = new float[g.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float v = g[y * w + x];
                for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++) {
                    for (int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++) {
                        float u = g[yy * w + xx];
                        v = max ? Math.max(v, u) : Math.min(v, u);
                    }
                }
                out[y * w + x] = v;
            }
        }
        return out;
    }

    /**
     * Flat gray rectangles. An 8x8 cell is gray evidence when candidates make up at least 90% of
     * its pixels away from text (at least 4 of them) with a luma spread (standard deviation) of at
     * most 0.04; a cell that is all text (fewer than 4 pixels away from it, all candidates) is
     * neutral. Evidence cells grow 4-connected through evidence and neutral cells; a component whose
     * evidence spans a box of at least 6 x 3 cells that the component fills to 85%, at least half
     * of it evidence, becomes a box (in
     * pixels, with the median gray of its candidates), and its pixels are marked in inBox. Text
     * inside a shaded box therefore does not break it up.
     */
    private static ArrayList<GrayHighlightBox> findGrayBoxes(float[] luma, boolean[] candidate, boolean[] nearInk,
            int width, int height, boolean[] inBox) {
        // The grid rounds down, so pixels past the last full 8 x 8 cell on the right or bottom
        // never join a box. Cell state 0 is nothing, 1 neutral and 2 evidence.
        int cell = 8;
        int gw = width / cell;
        int gh = height / cell;
        byte[] state = new byte[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int hits = 0;
                int away = 0;
                double s = 0;
                double s2 = 0;
                for (int y = gy * cell; y < gy * cell + cell; y++) {
                    for (int x = gx * cell; x < gx * cell + cell; x++) {
                        int i = y * width + x;
                        if (nearInk[i]) {
                            continue;
                        }
                        away++;
                        if (candidate[i]) {
                            hits++;
                            s += luma[i];
                            s2 += luma[i] * luma[i];
                        }
                    }
                }
                // With all 64 pixels away from text, evidence needs 57 candidates, since 64 * 9 /
                // 10 is 57 in integers. The spread is sqrt(E[l^2] - mean^2), floored at 0 in case
                // rounding makes the difference negative.
                if (away >= 4 && hits >= away * 9 / 10) {
                    double mean = s / hits;
                    state[gy * gw + gx] = (byte) (Math.sqrt(Math.max(0, s2 / hits - mean * mean)) <= 0.04 ? 2 : 0);
                } else if (away < 4 && hits == away) {
                    state[gy * gw + gx] = 1;
                }
            }
        }
        ArrayList<GrayHighlightBox> boxes = new ArrayList<>();
        int[] label = new int[gw * gh];
        int[] stack = new int[gw * gh];
        int next = 0;
        // A flood fill starts from each unlabelled evidence cell and spreads through all non-zero
        // cells. A cell is labelled when pushed, so it enters the stack once and the stack never
        // needs more than gw * gh slots. The bounding box grows only on evidence cells, so neutral
        // cells link evidence without widening the box.
        for (int start = 0; start < state.length; start++) {
            if (state[start] != 2 || label[start] != 0) {
                continue;
            }
            next++;
            int sp = 0;
            stack[sp++] = start;
            label[start] = next;
            int minX = gw;
            int minY = gh;
            int maxX = -1;
            int maxY = -1;
            int cells = 0;
            int evidence = 0;
            while (sp > 0) {
                int c = stack[--sp];
                int cx = c % gw;
                int cy = c / gw;
                if (state[c] == 2) {
                    evidence++;
                    minX = Math.min(minX, cx);
                    maxX = Math.max(maxX, cx);
                    minY = Math.min(minY, cy);
                    maxY = Math.max(maxY, cy);
                }
                int[] nb = {cx > 0 ? c - 1 : -1, cx + 1 < gw ? c + 1 : -1, cy > 0 ? c - gw : -1, cy + 1 < gh ? c + gw : -1};
                for (int q : nb) {
                    if (q >= 0 && state[q] != 0 && label[q] == 0) {
                        label[q] = next;
                        stack[sp++] = q;
                    }
                }
            }
            // cells counts the component's labelled cells inside the box. A 6 x 3 box has 18 cells
            // and needs 18 * 85 / 100 = 15 of them in the component, at least half of those
            // evidence.
            int bw = maxX - minX + 1;
            int bh = maxY - minY + 1;
            for (int cy = minY; cy <= maxY; cy++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    if (label[cy * gw + cx] == next) {
                        cells++;
                    }
                }
            }
            if (bw >= 6 && bh >= 3 && cells >= bw * bh * 85 / 100 && evidence * 2 >= cells) {
                // The whole rectangle is marked inBox, text pixels included. The median is taken
                // over the rectangle's candidates and clamped to 0.45..0.96, and a box with no
                // candidates gets 0.5.
                int x0 = minX * cell;
                int y0 = minY * cell;
                int pw = bw * cell;
                int ph = bh * cell;
                float[] values = new float[pw * ph];
                int k = 0;
                for (int y = y0; y < y0 + ph; y++) {
                    for (int x = x0; x < x0 + pw; x++) {
                        int i = y * width + x;
                        inBox[i] = true;
                        if (candidate[i]) {
                            values[k++] = luma[i];
                        }
                    }
                }
                Arrays.sort(values, 0, k);
                float med = Math.max(0.45f, Math.min(0.96f, k > 0 ? values[k / 2] : 0.5f));
                boxes.add(new GrayHighlightBox(med, x0, y0, pw, ph));
            }
        }
        return boxes;
    }

    /**
     * One band (rows bandStart..bandEnd) of the watermark cleaner. With flag false it analyses:
     * luma (tA), chroma (tB) and the paper level (tC, bilinear in the coarse map inB of size inC at
     * scaleX/scaleY cells per pixel) of every pixel of the image inA, marks text (maskA: luma under
     * levelB/255 and 30% under the paper) and watermark candidates (maskC: at least levelA/255 under
     * the paper, not text), and sums each row's candidates into zBuf/aBuf/dBuf (R, G, B), eBuf
     * (luma) and hBuf (count), with their first and last column in idx and order. With flag true it
     * restores: every candidate outside the gray boxes (bMask) and, next to text (maskB), only with
     * the watermark's own gray (within 0.05 of inD's luma) gets its
     * opacity against the watermark colour inD (tD; below threshold it is left), its transparency in
     * bytes, and its colour with the overlay removed (never darker than before); iBuf counts them per
     * row and kernel is set when any pixel changed. weights holds the luma weights, bias the
     * opacity band {full-overlay limit - 1, lightest candidate luma}, norm the 1/255 scale; channels
     * is the colour channel count.
     */
    public static void filterBand(float scaleX, float scaleY, float threshold, int width, int height, int channels,
            int levelA, int levelB, int bandStart, int bandEnd, Ref.BooleanRef kernel, Ref.ObjectRef inA,
            Ref.ObjectRef inB, Ref.ObjectRef inC, Ref.ObjectRef inD, boolean flag, byte[] bytes, float[] weights,
            float[] bias, float[] norm, float[] tA, float[] tB, float[] tC, float[] tD, float[] zBuf, float[] aBuf,
            float[] dBuf, float[] eBuf, float[] hBuf, float[] iBuf, int[] idx, int[] order, boolean[] maskA,
            boolean[] maskB, boolean[] maskC, boolean[] bMask) {
        // Bands cover disjoint row ranges, and each band writes only its own rows of the per-pixel
        // and per-row arrays, so parallel bands do not overlap. k is the 1/255 scale.
        int[] argb = (int[]) inA.element;
        float k = norm[0];
        if (!flag) {
            float[] coarse = (float[]) inB.element;
            int[] dims = (int[]) inC.element;
            int cw = dims[0];
            int ch = dims[1];
            float minDark = levelA * k;
            float inkCeil = levelB * k;
            for (int y = bandStart; y < bandEnd; y++) {
                // The paper level is interpolated bilinearly in the coarse grid with half-pixel
                // centres. With width 1000 and 63 cells, scaleX is 0.063, so x = 500 sits at 500.5
                // * 0.063 - 0.5, about 31.03: cell 31 with weight 0.97 and cell 32 with 0.03.
                float fy = Math.max(0f, Math.min(ch - 1, (y + 0.5f) * scaleY - 0.5f));
                int cy0 = (int) fy;
                int cy1 = Math.min(ch - 1, cy0 + 1);
                float ty = fy - cy0;
                float r = 0f;
                float g = 0f;
                float b = 0f;
                float l = 0f;
                float cnt = 0f;
                int first = -1;
                int last = -1;
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    int c = argb[i];
                    float cr = ((c >>> 16) & 0xff) * k;
                    float cg = ((c >>> 8) & 0xff) * k;
                    float cb = (c & 0xff) * k;
                    float lum = cr * weights[0] + cg * weights[1] + cb * weights[2];
                    float fx = Math.max(0f, Math.min(cw - 1, (x + 0.5f) * scaleX - 0.5f));
                    int cx0 = (int) fx;
                    int cx1 = Math.min(cw - 1, cx0 + 1);
                    float tx = fx - cx0;
                    float top = coarse[cy0 * cw + cx0] * (1f - tx) + coarse[cy0 * cw + cx1] * tx;
                    float bottom = coarse[cy1 * cw + cx0] * (1f - tx) + coarse[cy1 * cw + cx1] * tx;
                    float pap = top * (1f - ty) + bottom * ty;
                    tA[i] = lum;
                    tB[i] = Math.max(cr, Math.max(cg, cb)) - Math.min(cr, Math.min(cg, cb));
                    tC[i] = pap;
                    // Text must be dark both outright and against the paper: with paper 0.95, luma
                    // 0.40 is text because it is under both 0.467 and 0.665, while 0.60 is not. A
                    // candidate is not text, lies at least minDark under the paper, and has luma
                    // of at least bias[1].
                    boolean isInk = lum <= inkCeil && lum <= pap * 0.7f;
                    maskA[i] = isInk;
                    boolean cand = !isInk && pap - lum >= minDark && lum >= bias[1];
                    maskC[i] = cand;
                    if (cand) {
                        r += cr;
                        g += cg;
                        b += cb;
                        l += lum;
                        cnt++;
                        if (first < 0) {
                            first = x;
                        }
                        last = x;
                    }
                }
                // The row totals and the first and last candidate columns let the restore pass
                // skip empty rows and scan only the span between them. first stays -1 in a row
                // with no candidate.
                zBuf[y] = r;
                aBuf[y] = g;
                dBuf[y] = b;
                eBuf[y] = l;
                hBuf[y] = cnt;
                idx[y] = first;
                order[y] = last;
            }
            return;
        }
        float[] wm = (float[]) inD.element;
        // At an opacity of full or more, the pixel is set straight to the paper level, which
        // avoids dividing by a 1 - a close to zero.
        float full = 1f - bias[0];
        boolean any = false;
        for (int y = bandStart; y < bandEnd; y++) {
            if (hBuf[y] == 0f) {
                continue;
            }
            int cleaned = 0;
            for (int x = Math.max(0, idx[y]); x <= order[y]; x++) {
                int i = y * width + x;
                // Candidates inside a gray box are left alone. Those next to text are cleaned only
                // when their luma is within 0.05 of the watermark's, so stroke edges are not
                // lightened.
                if (!maskC[i] || bMask[i] || (maskB[i] && Math.abs(tA[i] - wm[3]) > 0.05f)) {
                    continue;
                }
                float pap = tC[i];
                // Opacity is the pixel's distance below the paper relative to the watermark's own,
                // with the divisor at least 0.02: paper 0.95, watermark 0.75 and pixel 0.85 give
                // 0.10 / 0.20 = 0.5. Pixels with opacity under threshold are left unchanged.
                float a = Math.max(0f, Math.min(1f, (pap - tA[i]) / Math.max(0.02f, pap - wm[3])));
                tD[i] = a;
                if (a < threshold) {
                    continue;
                }
                // The transparency byte is 255 * luma / paper, clamped to 115..254; the example
                // pixel gives 255 * 0.85 / 0.95, about 228.
                bytes[i] = (byte) Math.max(115, Math.min(254, Math.round(255f * tA[i] / Math.max(0.02f, pap))));
                int c = argb[i];
                int out = 0xff000000;
                // Each channel is unmixed as (v - a * w) / (1 - a) and kept between its old value
                // and the paper: a channel of 0.85 with watermark 0.75 at a = 0.5 gives 0.475 /
                // 0.5 = 0.95. Shifts 16, 8 and 0 pair channels 0, 1 and 2 with red, green and
                // blue, the same order as the watermark colour, and alpha is set to opaque.
                for (int channel = 0; channel < channels; channel++) {
                    int shift = 16 - channel * 8;
                    float v = ((c >>> shift) & 0xff) * k;
                    float restored = a >= full ? pap : (v - a * wm[channel]) / (1f - a);
                    restored = Math.max(v, Math.min(pap, restored));
                    out |= Math.round(restored * 255f) << shift;
                }
                argb[i] = out;
                cleaned++;
            }
            iBuf[y] = cleaned;
            any |= cleaned > 0;
        }
        // In the shown code the shared flag is only ever set to true, under its own monitor, so
        // whatever order the bands finish in, it ends true if any band changed a pixel.
        if (any) {
            synchronized (kernel) {
                kernel.element = true;
            }
        }
    }

    // =============================================================================================
    // Upscale + edge-aware acutance (no model)
    // =============================================================================================

    /**
     * Resizes a gray plane (0..1) from srcWidth x srcHeight to dstWidth x dstHeight (bilinear up,
     * area average down) and then sharpens it in iterations passes (at least one) of
     * EdgeAwareRowFilter, 64-row tiles in parallel. weights is the optional guide: a map at the
     * destination size, or at the source size (sampled bilinearly); bright guide values weaken the
     * sharpening. radius is the filter's neighbourhood radius, which the tile filter fixes at 2.
     */
    public static float[] measureUpscaledAcutance(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int radius,
            int iterations, float[] grayIn, float[] weights) {
        float[] cur = new float[dstWidth * dstHeight];
        int stride = 16;
        int bands = (dstHeight + stride - 1) / stride;
        // The last argument is 1 when neither axis shrinks, which selects bilinear resampling, and
        // 0 otherwise, which selects area averaging.
        parallelFor(bands, new ResampleBandTask(stride, dstHeight, srcWidth, srcHeight, 1, grayIn, dstWidth, dstHeight, cur,
                dstWidth >= srcWidth && dstHeight >= srcHeight ? 1 : 0));
        // A destination narrower than 2 pixels is returned without sharpening.
        if (dstWidth < 2) {
            return cur;
        }
        // A guide with exactly the destination's pixel count is read directly. Any other non-empty
        // guide is sampled as a source-size map through the column taps and the
        // source-to-destination height ratio.
        boolean useGuide = weights != null && weights.length > 0;
        boolean directGuide = useGuide && weights.length == dstWidth * dstHeight;
        int[] lo = new int[dstWidth];
        int[] hi = new int[dstWidth];
        float[] wx = new float[dstWidth];
        taps(srcWidth, dstWidth, lo, hi, wx);
        float[] next = new float[cur.length];
        int tiles = (dstHeight + 63) / 64;
        // The passes alternate between cur and next, and after each swap cur holds the latest
        // result. iterations of 0 or less still run one pass. Each tile covers 64 rows.
        for (int pass = 0; pass < Math.max(1, iterations); pass++) {
            parallelFor(tiles, new EdgeAwareRowFilter(dstHeight, dstWidth, cur, next, useGuide, directGuide,
                    (float) srcHeight / dstHeight, srcHeight, srcWidth, weights, lo, hi, wx));
            float[] t = cur;
            cur = next;
            next = t;
        }
        return cur;
    }
}
