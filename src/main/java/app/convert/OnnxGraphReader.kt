/*
 * Turns ONNX protobuf bytes into a LayerGraph by walking nested messages with a small field
 * cursor, Message. parseModel finds the model's graph, graph collects its nodes, initializers,
 * inputs and outputs, node reads each node's fields and attributes, and tensor decodes
 * TensorProtos into 4-D float tensors. Every Message shares the caller's byte array and only moves
 * its own position, so sub-messages are read in place without copying bytes.
 */
package app.convert

import android.util.Half
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads an ONNX model (protobuf) into the LayerGraph the super-resolution engine runs: the
 * graph's nodes in order with their attributes, its initializers (weights) as tensors, its first
 * input and output names, and the widest convolution as the channel count the scratch rows need.
 */
object OnnxGraphReader {

    /** A protobuf message read field by field: (field number, wire type, value or bytes). */
    private class Message(private val b: ByteArray, private var at: Int, private val end: Int) {
        /**
         * State of the field read last by next(): start and length locate a length-delimited (wire
         * 2), 64-bit (wire 1) or 32-bit (wire 5) payload in b, and varint holds a wire-0 value.
         */
        var field = 0; var wire = 0; var varint = 0L; var start = 0; var length = 0

        fun next(): Boolean {
            if (at >= end) return false
            val key = readVarint()
            // The key packs the field number above 3 wire-type bits, so key 0x0A is field 1, wire
            // 2.
            field = (key ushr 3).toInt(); wire = (key and 7).toInt()
            when (wire) {
                0 -> varint = readVarint()
                1 -> { start = at; length = 8; at += 8 }
                // The payload is only stepped over here; sub(), string() or bytes() read it later
                // through start and length.
                2 -> { length = readVarint().toInt(); start = at; at += length }
                5 -> { start = at; length = 4; at += 4 }
                else -> throw IllegalArgumentException("Unsupported protobuf wire type $wire")
            }
            // Checked after stepping, so a payload that runs past this message's end is rejected.
            if (at > end) throw IllegalArgumentException("Truncated protobuf message")
            return true
        }

        private fun readVarint(): Long {
            var result = 0L; var shift = 0
            while (true) {
                // Base-128 with the low group first: bytes 0x96 0x01 give 0x16 + (1 shl 7) = 150.
                val v = b[at++].toInt()
                result = result or ((v and 0x7F).toLong() shl shift)
                if (v and 0x80 == 0) return result
                shift += 7
            }
        }

        fun sub() = Message(b, start, start + length)
        fun string() = String(b, start, length, Charsets.UTF_8)
        fun float() = ByteBuffer.wrap(b, start, 4).order(ByteOrder.LITTLE_ENDIAN).float
        fun bytes(): ByteBuffer = ByteBuffer.wrap(b, start, length).slice().order(ByteOrder.LITTLE_ENDIAN)
        /** A repeated integer field, packed or one value per entry. */
        fun longs(into: MutableList<Long>) { if (wire == 0) into.add(varint) else { val m = sub(); while (m.at < m.end) into.add(m.readVarint()) } }
        /**
         * A wire-5 entry is one float; otherwise the entry is a packed run of little-endian
         * floats, and trailing bytes short of four are ignored.
         */
        fun floats(into: MutableList<Float>) { if (wire == 5) into.add(float()) else { val buf = bytes(); while (buf.remaining() >= 4) into.add(buf.float) } }
    }

    @JvmStatic fun parseModel(bytes: ByteArray): LayerGraph {
        val model = Message(bytes, 0, bytes.size)
        // Field 7 of the model is its graph; only the first one found is read.
        while (model.next()) if (model.field == 7 && model.wire == 2) return graph(model.sub())
        throw IllegalArgumentException("No graph in the ONNX model")
    }

    private fun graph(g: Message): LayerGraph {
        val layers = ArrayList<LayerNode>()
        val initializers = HashMap<String, Tensor>()
        val inputs = ArrayList<String>(); val outputs = ArrayList<String>()
        // Any other graph field is stepped over by next() and not read.
        while (g.next()) when (g.field) {
            1 -> layers.add(node(g.sub()))
            5 -> { val (name, t) = tensor(g.sub()); initializers[name] = t }
            11 -> inputs.add(valueName(g.sub()))
            12 -> outputs.add(valueName(g.sub()))
        }
        // Inputs that also appear as initializers are weights, so the first input without one is
        // the data input.
        val input = inputs.firstOrNull { it !in initializers } ?: throw IllegalArgumentException("The ONNX graph has no input")
        // A Conv's weight is its second input; the larger of its first two dimensions, over all
        // Conv layers, is the channel count, and 1 when no Conv has a known weight. A 64 x 3 x 3 x
        // 3 weight gives 64.
        val channels = layers.filter { it.opType == "Conv" }.mapNotNull { initializers[it.inputs.getOrNull(1)] }.maxOfOrNull { maxOf(it.batch, it.channels) } ?: 1
        return LayerGraph(input, outputs.firstOrNull() ?: "", layers, initializers, channels)
    }

    private fun valueName(v: Message): String {
        // Field 1 is the value's name; its type information is not read.
        while (v.next()) if (v.field == 1) return v.string()
        return ""
    }

    private fun node(n: Message): LayerNode {
        val inputs = ArrayList<String>(); val outputs = ArrayList<String>()
        val longs = HashMap<String, LongArray>(); val ints = HashMap<String, Long>(); val floats = HashMap<String, Float>(); val strings = HashMap<String, String>()
        var op = ""; var constant: Tensor? = null
        while (n.next()) when (n.field) {
            1 -> inputs.add(n.string())
            2 -> outputs.add(n.string())
            4 -> op = n.string()
            5 -> {
                val a = n.sub()
                var name = ""; val list = ArrayList<Long>(); var i: Long? = null; var f: Float? = null; var s: String? = null
                while (a.next()) when (a.field) {
                    1 -> name = a.string()
                    2 -> f = a.float()
                    3 -> i = a.varint
                    4 -> s = a.string()
                    // Only the tensor of a tensor attribute is kept; when several appear, the last
                    // one read wins.
                    5 -> constant = tensor(a.sub()).second
                    8 -> a.longs(list)
                }
                // An empty list is not stored, so such an attribute is absent from longs.
                if (list.isNotEmpty()) longs[name] = list.toLongArray()
                i?.let { ints[name] = it }
                f?.let { floats[name] = it }
                s?.let { strings[name] = it }
            }
        }
        return LayerNode(op, inputs, outputs, longs, ints, floats, strings, constant)
    }

    /** A TensorProto as (name, NCHW tensor); 64-bit integer tensors become floats. */
    private fun tensor(t: Message): Pair<String, Tensor> {
        val dims = ArrayList<Long>(); val floats = ArrayList<Float>(); val longs = ArrayList<Long>()
        // Without a data type field, raw data is read as 32-bit floats.
        var name = ""; var type = 1; var raw: ByteBuffer? = null
        while (t.next()) when (t.field) {
            1 -> t.longs(dims)
            2 -> type = t.varint.toInt()
            4 -> t.floats(floats)
            7 -> t.longs(longs)
            8 -> name = t.string()
            9 -> raw = t.bytes()
        }
        // Raw data takes precedence over the typed lists. ONNX codes 7, 6, 11 and 10 are INT64,
        // INT32, DOUBLE and FLOAT16, and every other type is read as 4-byte floats.
        val data = when {
            raw != null && type == 7 -> FloatArray(raw!!.remaining() / 8) { raw!!.long.toFloat() }
            raw != null && type == 6 -> FloatArray(raw!!.remaining() / 4) { raw!!.int.toFloat() }
            raw != null && type == 11 -> FloatArray(raw!!.remaining() / 8) { raw!!.double.toFloat() }
            raw != null && type == 10 -> FloatArray(raw!!.remaining() / 2) { Half.toFloat(raw!!.short) }
            raw != null -> FloatArray(raw!!.remaining() / 4) { raw!!.float }
            floats.isNotEmpty() -> floats.toFloatArray()
            else -> FloatArray(longs.size) { longs[it].toFloat() }
        }
        val d = dims.map { it.toInt() }
        // Missing leading dimensions become 1 and only the last four are kept: [3] becomes
        // 1x3x1x1, [64, 3] becomes 1x1x64x3, and a scalar becomes 1x1x1x1.
        val shape = when (d.size) {
            0 -> listOf(1, 1, 1, 1)
            1 -> listOf(1, d[0], 1, 1)
            else -> List(4 - minOf(4, d.size)) { 1 } + d.takeLast(4)
        }
        return name to Tensor(shape[0], shape[1], shape[2], shape[3], data)
    }
}
