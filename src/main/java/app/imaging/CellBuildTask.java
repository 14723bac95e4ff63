/*
 * A Callable that handles the one text box at index startIndex of items and stores its output in
 * the same slot of a shared results array. Mode 0 builds a cell image with
 * OcrReconstructor.buildBitmap and expects results to be a CellImage[]. Any other mode runs
 * owner.reconstructLines and expects a List[]. In both modes the optional gate callback runs
 * first, before any work.
 */
package app.imaging;

import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/*
 * セル候補生成タスク
 */
public final class CellBuildTask implements Callable {
    public final int mode;
    public final Function0 gate;
    public final Object[] results;
    public final int startIndex;
    public final OcrReconstructor owner;
    public final float[] floats;
    public final int cols;
    public final int rows;
    public final List items;

    public CellBuildTask(Function0 gate, Object[] results, int startIndex, OcrReconstructor owner, float[] floats, int cols, int rows, List items, int mode) {
        this.mode = mode;
        this.gate = gate;
        this.results = results;
        this.startIndex = startIndex;
        this.owner = owner;
        this.floats = floats;
        this.cols = cols;
        this.rows = rows;
        this.items = items;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                if (this.gate != null) {
                    this.gate.invoke();
                }
                List list = this.items;
                int startIndex = this.startIndex;
                TextBox box = (TextBox) list.get(startIndex);
                this.owner.getClass();
                CellImage image = OcrReconstructor.buildBitmap(this.floats, this.cols, this.rows, startIndex, box);
                CellImage[] images = (CellImage[]) this.results;
                int i = startIndex;
                // Each task writes only its own slot, so tasks with distinct start indices can
                // fill the same array without overlapping writes.
                images[i] = image;
                return Unit.INSTANCE;
            }
            default: {
                if (this.gate != null) {
                    this.gate.invoke();
                }
                List list = this.items;
                int startIndex = this.startIndex;
                TextBox box = (TextBox) list.get(startIndex);
                // floats, cols and rows are passed through unchanged; the box is the only per-task
                // input.
                List reconstructLines = this.owner.reconstructLines(this.floats, this.cols, this.rows, box);
                List[] lists = (List[]) this.results;
                lists[startIndex] = reconstructLines;
                return Unit.INSTANCE;
            }
        }
    }
}
