/*
 * Runs one of two jobs, chosen by the constructor. The constructor taking a gate sets mode 0: it
 * packs a list of 48-row cell images into one float batch and runs the native recogniser on it
 * once. It then stores per-cell line lists into results at each cell's index, falling back to
 * per-cell reconstructLines when the native output is unusable. The other constructor sets mode 1,
 * which hands a row range to BicubicSampler.renderRows.
 */
package app.imaging;

import kotlin.collections.ArraysKt;
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi;

import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/*
 * ネイティブ文字起こしと行レンダリングタスク
 */
public final class NativeRenderTask implements Callable {
    public final int mode;
    public final int offset;
    public final int count;
    public final Object handle;
    public final Object items;
    public final float[] values;
    public final Object results;
    public final Object context;

    /**
     * Mode 1 stores the sampler in handle, the byte array in context and the boolean array in
     * items; call casts them back, so each field's type depends on the mode.
     */
    public NativeRenderTask(int offset, int count, BicubicSampler handle, byte[] context, float[] values, float[] results, boolean[] items) {
        this.mode = 1;
        this.offset = offset;
        this.count = count;
        this.handle = handle;
        this.items = items;
        this.values = values;
        this.results = results;
        this.context = context;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                Function0 gate = (Function0) this.handle;
                if (gate != null) {
                    gate.invoke();
                }
                List list = (List) this.items;
                int cellCount = list.size();
                // The batch width comes from the first cell, so the list must not be empty, and
                // every cell is laid out at that width and at a fixed height of 48.
                int width = ((CellImage) list.get(0)).width;
                int height = 48;
                int singleSize = width * height;
                // Each cell takes three planes of width*48 floats; rows of a cell narrower than
                // width keep the new array's zeros in their tail.
                int singleFeatures = singleSize * (1 + 2);
                float[] batch = new float[cellCount * singleFeatures];
                for (int i = 0; i < cellCount; i++) {
                    CellImage cell = (CellImage) list.get(i);
                    int offset = i * singleFeatures;
                    int srcWidth = cell.srcWidth;
                    for (int y = 0; y < height; y++) {
                        int srcOffset = y * srcWidth;
                        int dstOffset = y * width;
                        float[] pixels = cell.pixels;
                        int copyCount = srcWidth;
                        // 同じ画素を3チャンネル分複製する
                        System.arraycopy(pixels, srcOffset, batch, offset + dstOffset, copyCount);
                        System.arraycopy(pixels, srcOffset, batch, offset + singleSize + dstOffset, copyCount);
                        System.arraycopy(pixels, srcOffset, batch, offset + ((1 + 1) * singleSize) + dstOffset, copyCount);
                    }
                }
                float[] texts = HawkeyeNativeAi.INSTANCE.recognizeBatch(batch, cellCount, width);
                int i = 0;
                // Output counts as usable only if it is non-null, holds at least 10 floats per
                // cell and divides evenly among the cells; otherwise every cell is rebuilt one by
                // one.
                if (texts == null || texts.length < cellCount * 10 || texts.length % cellCount != 0) {
                    for (int j = 0; j < cellCount; j++) {
                        // Results are indexed by cell.index, not by list position, and offset and
                        // count are passed as the column and row counts.
                        CellImage cell = (CellImage) list.get(j);
                        ((List[]) this.results)[cell.index] = ((OcrReconstructor) this.context).reconstructLines(this.values, this.offset, this.count, cell.box);
                    }
                    return Unit.INSTANCE;
                }
                // Example: 4 cells and 200 floats give a stride of 50, so cell 2 gets floats 100
                // to 149.
                int cellStride = texts.length / cellCount;
                while (i < cellCount) {
                    CellImage cell = (CellImage) list.get(i);
                    List reconstructBatch = ((OcrReconstructor) this.context).reconstructBatch(
                        this.values,
                        this.offset,
                        cell.box,
                        cell.cropX,
                        cell.cropY,
                        cell.cropW,
                        cell.cropH,
                        cell.pad,
                        cell.srcWidth,
                        width,
                        ArraysKt.copyOfRange(texts, i * cellStride, (i + 1) * cellStride)
                    );
                    ((List[]) this.results)[cell.index] = reconstructBatch;
                    i += 1;
                }
                return Unit.INSTANCE;
            }
            default: {
                BicubicSampler sampler = (BicubicSampler) this.handle;
                boolean[] source = (boolean[]) this.items;
                float[] weights = this.values;
                float[] output = (float[]) this.results;
                byte[] bytes = (byte[]) this.context;
                BicubicSampler.renderRows(this.offset, this.count, sampler, bytes, weights, output, source);
                return Unit.INSTANCE;
            }
        }
    }

    public NativeRenderTask(Function0 gate, List items, List[] results, OcrReconstructor context, float[] values, int offset, int count) {
        this.mode = 0;
        this.handle = gate;
        this.items = items;
        this.results = results;
        this.context = context;
        this.values = values;
        this.offset = offset;
        this.count = count;
    }
}
