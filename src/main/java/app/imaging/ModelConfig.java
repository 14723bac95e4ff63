/*
 * Immutable holder for a model description: input and output lists, a name map, a layer list, two
 * flags and the name of the final softmax input. Lists and map are stored and returned as passed
 * in, not copied, so later changes by the caller show through.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class ModelConfig {

    public final ArrayList inputs;
    public final ArrayList outputs;
    public final HashMap nameMap;
    public final ArrayList layers;
    public final boolean biasFlag;
    public final boolean softmaxFlag;
    public final String finalSoftmaxInputName;

    public ModelConfig(ArrayList inputs, ArrayList outputs, HashMap nameMap, ArrayList layers, boolean biasFlag, boolean softmaxFlag, String finalSoftmaxInputName) {
        // Only finalSoftmaxInputName is null-checked; a null there throws before any field is set.
        Intrinsics.checkNotNullParameter(finalSoftmaxInputName, "finalSoftmaxInputName");
        this.inputs = inputs;
        this.outputs = outputs;
        this.nameMap = nameMap;
        this.layers = layers;
        this.biasFlag = biasFlag;
        this.softmaxFlag = softmaxFlag;
        this.finalSoftmaxInputName = finalSoftmaxInputName;
    }

    public final boolean getSoftmaxFlag() {
        return this.softmaxFlag;
    }
    public final boolean getBiasFlag() {
        return this.biasFlag;
    }
    public final Map getNameMap() {
        return this.nameMap;
    }
}
