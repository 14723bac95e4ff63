package app.convert;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One operator of the super-resolution model graph: its ONNX op type, the names of the tensors it
 * reads and writes, and its attributes by kind (integer lists, single integers, floats, strings,
 * and the value of a Constant).
 */
public final class LayerNode {
    public final String opType;
    public final ArrayList<String> inputs;
    public final ArrayList<String> outputs;
    public final HashMap<String, long[]> longs;
    public final HashMap<String, Long> ints;
    public final HashMap<String, Float> floats;
    public final HashMap<String, String> strings;
    public final Tensor constant;

    public LayerNode(String opType, ArrayList<String> inputs, ArrayList<String> outputs, HashMap<String, long[]> longs, HashMap<String, Long> ints,
                     HashMap<String, Float> floats, HashMap<String, String> strings, Tensor constant) {
        this.opType = opType;
        this.inputs = inputs;
        this.outputs = outputs;
        this.longs = longs;
        this.ints = ints;
        this.floats = floats;
        this.strings = strings;
        this.constant = constant;
    }
}
