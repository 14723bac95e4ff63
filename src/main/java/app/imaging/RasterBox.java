package app.imaging;

/**
 * Wraps one raster reference; nothing here checks it for null.
 */
public final class RasterBox {
    public final Raster raster;

    public RasterBox(Raster raster) {
        this.raster = raster;
    }
}
