/*
 * Holds a single ScoreGrid reference, set once at construction.
 */
package app.imaging;

public final class RasterBox {
    public final ScoreGrid raster;

    public RasterBox(ScoreGrid raster) {
        this.raster = raster;
    }
}
