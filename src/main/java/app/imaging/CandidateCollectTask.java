/*
 * Builds render parameters for a slice of the palette list as a Callable. call() walks indices
 * from the field named to up to, but not including, the field named from. It passes each palette,
 * with the shared width, height, weights and mask, to OcrReconstructor.buildRenderParams and
 * returns the non-null results in index order.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/*
 * 文字候補収集タスク
 */
public final class CandidateCollectTask implements Callable {
    public final int from;
    public final int to;
    public final ArrayList items;
    public final int width;
    public final int height;
    public final float[] weights;
    public final boolean[] mask;

    public CandidateCollectTask(int from, int to, ArrayList items, int width, int height, float[] weights, boolean[] mask) {
        this.from = from;
        this.to = to;
        this.items = items;
        this.width = width;
        this.height = height;
        this.weights = weights;
        this.mask = mask;
    }

    @Override
    public final Object call() {
        // One buffer set is created per call and reused for every palette in the slice, so tasks
        // running concurrently each get their own.
        DilationBuffers buffers = new DilationBuffers();
        int from = this.from;
        int to = this.to;
        ArrayList<RenderParams> cands = new ArrayList<>(from - to);
        for (int i = to; i < from; i++) {
            RenderParams params = OcrReconstructor.buildRenderParams(
                this.width,
                this.height,
                this.weights,
                this.mask,
                (Palette) this.items.get(i),
                buffers
            );
            // Palettes for which no parameters are built (null) are dropped, so the result can be
            // shorter than the slice.
            if (params != null) {
                cands.add(params);
            }
        }
        return cands;
    }
}
