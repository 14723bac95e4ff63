/*
 * Three resampling filters, each carrying a numeric scale of 1, 2 or 3.
 */
package app.convert;

public enum ResampleFilter {
    BILINEAR(1.0d),
    BICUBIC(2.0d),
    LANCZOS(3.0d);

    public final double scale;

    ResampleFilter(double scale) {
        this.scale = scale;
    }

}
