/*
 * Wraps one call to OcrReconstructor.reconstructUnit as a Callable so an executor can run the line
 * units side by side, and the task returns whatever that call returns. Each task holds references
 * to the page-wide lists and arrays and picks its own line through index.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Reconstructs a single text line so that lines can be processed in parallel.
 */
public final class LineReconstructTask implements Callable {

    public final OcrReconstructor reconstructor;
    public final ArrayList units;
    public final int index;
    public final ArrayList boxes;
    public final float[] leftEdges;
    public final float[] rightEdges;
    public final BicubicSampler config;
    public final float[] baselines;
    public final int pageWidth;
    public final int pageHeight;
    public final TextBitmapRenderer style;
    public final boolean debugTrace;

    public LineReconstructTask(
            OcrReconstructor reconstructor,
            ArrayList units,
            int index,
            ArrayList boxes,
            float[] leftEdges,
            float[] rightEdges,
            BicubicSampler config,
            float[] baselines,
            int pageWidth,
            int pageHeight,
            TextBitmapRenderer style,
            boolean debugTrace
    ) {
        this.reconstructor = reconstructor;
        this.units = units;
        this.index = index;
        this.boxes = boxes;
        this.leftEdges = leftEdges;
        this.rightEdges = rightEdges;
        this.config = config;
        this.baselines = baselines;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.style = style;
        this.debugTrace = debugTrace;
    }

    @Override
    public final Object call() {
        // index must be valid for both units and baselines, which are read at the same position,
        // so the two must be indexed alike.
        int unitIdx = this.index;
        LineBox unit = (LineBox) this.units.get(unitIdx);
        float baseline = this.baselines[unitIdx];
        // Only the fields vary from task to task; the trailing null, 0, true and 16384 arguments
        // are the same for every task built here.
        return OcrReconstructor.reconstructUnit(
                this.reconstructor,
                unit,
                this.boxes,
                this.leftEdges,
                this.rightEdges,
                this.config,
                baseline,
                this.pageWidth,
                this.pageHeight,
                this.style,
                null,
                0.0f,
                this.debugTrace,
                null,
                true,
                null,
                16384
        );
    }
}
