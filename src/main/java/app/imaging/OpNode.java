/*
 * Represents one operator in a computation graph. It holds a type name, input and output lists,
 * typed attribute maps, an optional Tensor and an optional constant array. It also holds run-time
 * state that other code fills in through the setters: index, data, the two scratch buffers and the
 * ready flag. The attribute getters fall back to a caller-supplied default when a key is missing.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class OpNode {
    public final ArrayList inputs;
    /**
     * -1 means no index has been assigned through setIndex yet.
     */
    public int index = -1;
    public final float[] constants;
    public float[] data;
    public final Map intsAttrs;
    public final Map<String, String> strAttrs;
    public final Map<String, Float> floatAttrs;
    public final Map<String, Long> intAttrs;
    public final Tensor tensor;
    public final ArrayList outputs;
    public final String opType;
    public boolean ready;
    public float[] scratch;
    public float[] scratch2;

    /**
     * The four attribute maps are null-checked, but inputs, outputs and tensor are not. All of
     * them are stored as given, without copying.
     */
    public OpNode(String opType, ArrayList inputs, ArrayList outputs, Map<String, Long> intAttrs, Map<String, Float> floatAttrs, Map<String, String> strAttrs, Map intsAttrs, Tensor tensor, float[] constants, int defaultsMask) {
        Intrinsics.checkNotNullParameter(opType, "opType");
        Intrinsics.checkNotNullParameter(intAttrs, "intAttrs");
        Intrinsics.checkNotNullParameter(floatAttrs, "floatAttrs");
        Intrinsics.checkNotNullParameter(strAttrs, "strAttrs");
        Intrinsics.checkNotNullParameter(intsAttrs, "intsAttrs");
        // Bit 512 of defaultsMask forces constants to null whatever was passed in; no other bit of
        // the mask is read.
        float[] resolvedConstants = (defaultsMask & 512) != 0 ? null : constants;
        this.opType = opType;
        this.inputs = inputs;
        this.outputs = outputs;
        this.intAttrs = intAttrs;
        this.floatAttrs = floatAttrs;
        this.strAttrs = strAttrs;
        this.intsAttrs = intsAttrs;
        this.tensor = tensor;
        // Run-time buffers and the ready flag start empty, and only the setters change them.
        this.data = null;
        this.constants = resolvedConstants;
        this.scratch = null;
        this.scratch2 = null;
        this.ready = false;
    }

    /**
     * Returns the default both when the key is absent and when it maps to null. getIntAttr and
     * getStrAttr follow the same rule.
     */
    public final float getFloatAttr(String key, float defaultValue) {
        Float value = this.floatAttrs.get(key);
        return value != null ? value.floatValue() : defaultValue;
    }

    public final float[] getConstants() {
        return this.constants;
    }

    public final int getIndex() {
        return this.index;
    }

    public final List getInputs() {
        return this.inputs;
    }

    public final long getIntAttr(String key, long defaultValue) {
        Long value = this.intAttrs.get(key);
        return value != null ? value.longValue() : defaultValue;
    }

    public final Map getIntsAttrs() {
        return this.intsAttrs;
    }

    public final String getOpType() {
        return this.opType;
    }

    public final List getOutputs() {
        return this.outputs;
    }

    public final float[] getData() {
        return this.data;
    }

    public final String getStrAttr(String key, String defaultValue) {
        String value = this.strAttrs.get(key);
        return value != null ? value : defaultValue;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setScratch(float[] scratch) {
        this.scratch = scratch;
    }

    public final void setData(float[] data) {
        this.data = data;
    }

    public final void setScratch2(float[] scratch2) {
        this.scratch2 = scratch2;
    }
}
