/*
 * Checks the pure-Java super-resolution path without an ONNX runtime: a tiny model is written as
 * protobuf bytes by hand, read back by OnnxGraphReader, and run over a page by
 * DocSuperResOnnxEngine.runTiled. The helpers nest in the order ONNX expects, with tensors and
 * nodes inside a graph inside a model, and each message is placed as a length-delimited field of
 * its parent.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The pure-Java super-resolution engine: no model here, and a small model read from ONNX bytes runs tile by tile. */
public class SuperResolutionTest {
    /**
     * Protobuf base-128 varint: seven bits per byte, lowest group first, with the high bit set on
     * every byte but the last; 300 becomes 0xAC 0x02.
     */
    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void field(ByteArrayOutputStream out, int number, byte[] bytes) {
        // The key carries wire type 2, length-delimited, and is followed by the byte count and the
        // bytes.
        varint(out, (number << 3) | 2);
        varint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void field(ByteArrayOutputStream out, int number, String s) {
        field(out, number, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void intField(ByteArrayOutputStream out, int number, long v) {
        // The key carries wire type 0, a plain varint value.
        varint(out, number << 3);
        varint(out, v);
    }

    private static byte[] tensor(String name, long[] dims, float[] data) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // TensorProto fields: 1 is the repeated dims, 2 is the data type (1 means float), 8 is the
        // name, and 9 is the raw data as little-endian floats.
        for (long d : dims) intField(t, 1, d);
        intField(t, 2, 1);
        field(t, 8, name);
        ByteBuffer raw = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : data) raw.putFloat(f);
        field(t, 9, raw.array());
        return t.toByteArray();
    }

    private static byte[] node(String op, String[] in, String out, byte[]... attributes) {
        ByteArrayOutputStream n = new ByteArrayOutputStream();
        // NodeProto fields: 1 is the inputs, 2 the output, 4 the op type, and 5 the attributes.
        for (String s : in) field(n, 1, s);
        field(n, 2, out);
        field(n, 4, op);
        for (byte[] a : attributes) field(n, 5, a);
        return n.toByteArray();
    }

    /** Conv 1 → 4 channels copying the centre pixel, then DepthToSpace(2): a 2x nearest-neighbour enlargement. */
    private static byte[] model() {
        float[] weights = new float[4 * 9];
        // Each of the four output filters is 1 only at index 4 of its 3 x 3 kernel, the centre
        // tap, so every output channel equals the input pixel.
        for (int c = 0; c < 4; c++) weights[c * 9 + 4] = 1f;
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // AttributeProto with the name blocksize and the int value 2 in field 3.
        field(block, 1, "blocksize");
        intField(block, 3, 2);
        ByteArrayOutputStream graph = new ByteArrayOutputStream();
        // GraphProto fields: 1 holds the nodes, 5 the initializers w and b, 11 the graph input x,
        // and 12 the graph output out; the zero bias leaves the copies unchanged.
        field(graph, 1, node("Conv", new String[]{"x", "w", "b"}, "y"));
        field(graph, 1, node("DepthToSpace", new String[]{"y"}, "out", block.toByteArray()));
        field(graph, 5, tensor("w", new long[]{4, 1, 3, 3}, weights));
        field(graph, 5, tensor("b", new long[]{4}, new float[4]));
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        field(value, 1, "x");
        field(graph, 11, value.toByteArray());
        value.reset();
        field(value, 1, "out");
        field(graph, 12, value.toByteArray());
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        // ModelProto: field 1 is IR version 7 and field 7 is the graph.
        intField(model, 1, 7);
        field(model, 7, graph.toByteArray());
        return model.toByteArray();
    }

    @Test
    public void withoutAModelTheEngineHasNothingToRun() {
        // With no model available, getModel returns null and marks the load as attempted, and a
        // second call still returns null.
        assertNull(DocSuperResOnnxEngine.getModel());
        assertTrue(DocSuperResOnnxEngine.modelLoadAttempted);
        assertNull(DocSuperResOnnxEngine.getModel());
    }

    @Test
    public void aModelReadFromOnnxBytesDoublesThePageTileByTile() {
        LayerGraph graph = OnnxGraphReader.parseModel(model());
        // The assertions show name holding the graph input's name and rootName holding the
        // output's; the Conv layer gives four channels.
        assertEquals("x", graph.name);
        assertEquals("out", graph.rootName);
        assertEquals(2, graph.layers.size());
        assertEquals(4, graph.channels);
        int w = 200, h = 90;
        float[] page = new float[w * h];
        java.util.Arrays.fill(page, 1f);
        // A 30 x 30 dark square at x 150..179, y 30..59 on white paper.
        for (int y = 30; y < 60; y++) for (int x = 150; x < 180; x++) page[y * w + x] = 0.1f;
        float[] big = DocSuperResOnnxEngine.runTiled(graph, page, w, h, null);
        // The output is 2w x 2h = 400 x 180, four values per input pixel.
        assertEquals(4 * w * h, big.length);
        // Output row 91, column 320 comes from input (160, 45), inside the square; the next two
        // checks read input (20, 10) and (100, 45), which are plain paper.
        assertEquals(0.1f, big[(2 * 45 + 1) * 2 * w + 2 * 160], 1e-6f);
        assertEquals(1f, big[(2 * 10) * 2 * w + 2 * 20], 1e-6f);
        assertEquals(1f, big[(2 * 45) * 2 * w + 2 * 100], 1e-6f);
    }
}
