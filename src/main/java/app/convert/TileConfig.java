/*
 * Immutable bundle of tiling parameters: tile width and height, two background arrays, pass count,
 * strength, weights, padding, stride, kernel size and a scratch buffer. Arrays are stored by
 * reference, so every holder of this config shares the same buffers, scratch included. No value is
 * checked or derived on construction.
 */
package app.convert;

public final class TileConfig {
    public TileConfig(int tileWidth, int tileHeight, float[] smallBg, float[] bigBg, int passes, float strength, float[] weights, int padding, int stride, int kernelSize, float[] scratch) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.smallBg = smallBg;
        this.bigBg = bigBg;
        this.passes = passes;
        this.strength = strength;
        this.weights = weights;
        this.padding = padding;
        this.stride = stride;
        this.kernelSize = kernelSize;
        this.scratch = scratch;
    }

    public final int tileWidth;

    public final int tileHeight;

    public final float[] smallBg;

    public final float[] bigBg;

    public final int passes;

    public final float strength;

    public final float[] weights;

    public final int padding;

    public final int stride;

    public final int kernelSize;

    public final float[] scratch;

}
