/*
 * One worker in a tiled processing pass. Several tasks can share the same AtomicInteger and tile
 * list. Each task repeatedly claims the next tile index and passes that tile, with the layer graph
 * and the input and output buffers, to DocSuperResOnnxEngine.processTile. A shared AtomicBoolean
 * stops every worker. A worker sets it when the optional task callback throws
 * CancellationException or when its thread is interrupted, and each worker leaves the loop once
 * the flag is set or the tiles run out.
 */
package app.convert;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PageRenderTask implements Callable {
    public final LayerGraph layers;
    public final AtomicBoolean cancelled;
    public final Function0 task;
    public final AtomicInteger nextIndex;
    public final ArrayList<TileSpec> tiles;
    public final float[] input;
    public final int inputWidth;
    public final int inputHeight;
    public final float[] output;
    public final int outputWidth;
    public final int margin;

    public PageRenderTask(LayerGraph layerGraph, AtomicBoolean atomicBoolean,
                          Function0 task, AtomicInteger atomicInteger, ArrayList<TileSpec> tiles,
                          float[] input, int inputWidth, int inputHeight, float[] output, int outputWidth, int margin) {
        this.layers = layerGraph;
        this.cancelled = atomicBoolean;
        this.task = task;
        this.nextIndex = atomicInteger;
        this.tiles = tiles;
        this.input = input;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.output = output;
        this.outputWidth = outputWidth;
        this.margin = margin;
    }

    @Override
    public final Object call() {
        // Built once per call and reused for every tile this worker processes.
        ActivityHelper activityHelper = new ActivityHelper(this.layers.channels);
        // Workers pull tile indices from the shared counter until done or cancelled.
        while (true) {
            if (!this.cancelled.get()) {
                // task is run before each tile as a cancellation check, and null skips the check.
                // Exceptions other than CancellationException propagate out of call without
                // setting the flag.
                if (this.task != null) {
                    try {
                        this.task.invoke();
                    } catch (CancellationException e) {
                        this.cancelled.set(true);
                        break;
                    }
                }
                // isInterrupted leaves the interrupt status set. Setting the flag makes the other
                // workers stop at their next check.
                if (Thread.currentThread().isInterrupted()) {
                    this.cancelled.set(true);
                    break;
                }
                // getAndIncrement gives each tile to exactly one worker. Example: with 10 tiles
                // and 3 workers, indices 0–9 are processed, and each worker exits on the first
                // index it draws that is 10 or more.
                int tileIndex = this.nextIndex.getAndIncrement();
                if (tileIndex < this.tiles.size()) {
                    CachedSrEntry environment = DocSuperResOnnxEngine.sessionHolder;
                    DocSuperResOnnxEngine.processTile(this.layers, this.input, this.inputWidth, this.inputHeight,
                            this.output, this.outputWidth, this.tiles.get(tileIndex), this.margin, activityHelper);
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        // The result is written into output, so the return value carries nothing.
        return Unit.INSTANCE;
    }
}
