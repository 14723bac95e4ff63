/*
 * Wraps one call to OcrReconstructor.buildDocument as a Callable so it can run as a separate task.
 * call() first runs the optional releasable, then passes the captured arguments through in a fixed
 * order and stores the returned Document2 in results[resultIndex]. Tasks that share one results
 * array and use distinct indices each fill their own slot. The atomic counters, set, lists and
 * arrays are passed by reference, so every task given the same objects works on the same shared
 * state.
 */
package app.imaging;

import kotlin.jvm.functions.Function0;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.Unit;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class DocumentTask implements Callable {
    /**
     * Optional action run before the document is built; null skips it.
     */
    public final Function0 releasable;
    /**
     * Shared output array; this task writes only the slot at resultIndex, which must be inside its
     * bounds.
     */
    public final Document2[] results;
    public final int resultIndex;
    public final ArrayList cells;
    public final ArrayList regions;
    public final float[] scores;
    public final boolean[] flags;
    public final int rows;
    public final int cols;
    public final OcrReconstructor config;
    public final boolean useFlag;
    public final Integer limitLow;
    public final Integer limitHigh;
    public final boolean[] mask;
    public final float threshold;
    public final String label;
    public final ArrayList items;
    public final ObjectRef bufferA;
    public final ObjectRef bufferB;
    public final BicubicSampler options;
    public final TextBitmapRenderer callback;
    public final List indices;
    /**
     * Passed to buildDocument unchanged. Being AtomicLong, they can be updated by tasks running at
     * the same time.
     */
    public final AtomicLong totalA;
    public final String name;
    public final boolean[] done;
    public final AtomicLong counterB;
    public final AtomicLong counterC;
    public final Set seen;
    public final AtomicLong counterD;
    public final float[] weights;
    public final int[] offsets;

    /**
     * Stores every argument as given, without copies or null checks, so arrays, lists and holders
     * stay shared with the caller and with other tasks.
     */
    public DocumentTask(Function0 releasable, Document2[] results, int resultIndex, ArrayList cells, ArrayList regions, float[] scores, boolean[] flags, int rows, int cols, OcrReconstructor config, boolean useFlag, Integer limitLow, Integer limitHigh, boolean[] mask, float threshold, String label, ArrayList items, ObjectRef bufferA, ObjectRef bufferB, BicubicSampler options, TextBitmapRenderer callback, List indices, AtomicLong totalA, String name, boolean[] done, AtomicLong counterB, AtomicLong counterC, Set seen, AtomicLong counterD, float[] weights, int[] offsets) {
        this.releasable = releasable;
        this.results = results;
        this.resultIndex = resultIndex;
        this.cells = cells;
        this.regions = regions;
        this.scores = scores;
        this.flags = flags;
        this.rows = rows;
        this.cols = cols;
        this.config = config;
        this.useFlag = useFlag;
        this.limitLow = limitLow;
        this.limitHigh = limitHigh;
        this.mask = mask;
        this.threshold = threshold;
        this.label = label;
        this.items = items;
        this.bufferA = bufferA;
        this.bufferB = bufferB;
        this.options = options;
        this.callback = callback;
        this.indices = indices;
        this.totalA = totalA;
        this.name = name;
        this.done = done;
        this.counterB = counterB;
        this.counterC = counterC;
        this.seen = seen;
        this.counterD = counterD;
        this.weights = weights;
        this.offsets = offsets;
    }

    @Override
    public final Object call() {
        // releasable runs first, so whatever it does happens before the document is built. If it
        // throws, nothing is built and the slot is left unchanged.
        Function0 task = this.releasable;
        if (task != null) {
            task.invoke();
        }
        ArrayList cells = this.cells;
        ArrayList regions = this.regions;
        float[] scores = this.scores;
        boolean[] flags = this.flags;
        boolean[] mask = this.mask;
        ArrayList items = this.items;
        ObjectRef bufferA = this.bufferA;
        ObjectRef bufferB = this.bufferB;
        BicubicSampler options = this.options;
        List indices = this.indices;
        AtomicLong totalA = this.totalA;
        AtomicLong counterB = this.counterB;
        AtomicLong counterC = this.counterC;
        Set seen = this.seen;
        AtomicLong counterD = this.counterD;
        int rows = this.rows;
        int cols = this.cols;
        OcrReconstructor config = this.config;
        boolean useFlag = this.useFlag;
        Integer limitLow = this.limitLow;
        Integer limitHigh = this.limitHigh;
        float threshold = this.threshold;
        String label = this.label;
        TextBitmapRenderer callback = this.callback;
        String name = this.name;
        boolean[] done = this.done;
        float[] weights = this.weights;
        int[] offsets = this.offsets;
        int resultIndex = this.resultIndex;
        // The argument order must match buildDocument's parameter list, with resultIndex last;
        // reading the fields into locals first does not change it.
        Document2 document = OcrReconstructor.buildDocument(cells, regions, scores, flags, rows, cols, config, useFlag, limitLow, limitHigh, mask, threshold, label, items, bufferA, bufferB, options, callback, indices, totalA, name, done, counterB, counterC, seen, counterD, weights, offsets, resultIndex);
        Document2[] result = this.results;
        // If buildDocument throws, this store never happens and the exception reaches the caller
        // of call(). The returned Unit carries no data; the document is read from results.
        result[resultIndex] = document;
        return Unit.INSTANCE;
    }
}
