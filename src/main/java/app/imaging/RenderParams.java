/*
 * Immutable holder for the settings of one rendering pass: output size, cell size, count,
 * threshold, weights, palette, run-length bounds and padding.
 */
package app.imaging;

import kotlin.jvm.internal.Intrinsics;

public final class RenderParams {
    public final int width;
    public final int height;
    public final int cellSize;
    public final int count;
    public final float threshold;
    public final float[] weights;
    public final Palette palette;
    public final int minRun;
    public final int maxRun;
    public final int padX;
    public final int padY;

    public RenderParams(int width, int height, int cellSize, int count, float threshold, float[] weights, Palette palette, int minRun, int maxRun, int padX, int padY) {
        // A null palette is rejected here. weights is stored as given, so the caller and this
        // object share that array.
        Intrinsics.checkNotNullParameter(palette, "pl");
        this.width = width;
        this.height = height;
        this.cellSize = cellSize;
        this.count = count;
        this.threshold = threshold;
        this.weights = weights;
        this.palette = palette;
        this.minRun = minRun;
        this.maxRun = maxRun;
        this.padX = padX;
        this.padY = padY;
    }
}
