/*
 * Holds one page's encoded output under cacheKey: the filter mode, pixel size, diagnosis and scale
 * it was made with, plus colour image bytes and mask bytes. The constructor keeps both arrays by
 * reference without copying.
 */
package app.imaging;

import app.convert.ScanFilterMode;

import org.jetbrains.annotations.NotNull;

public final class EncodedPage {
    public final @NotNull String cacheKey;

    public final @NotNull ScanFilterMode mode;

    public final int width;

    public final int height;

    public final @NotNull PageDiagnosis diagnosis;

    public final float scale;

    public final byte imageData[];

    public final byte maskData[];

    public EncodedPage(@NotNull String cacheKey, @NotNull ScanFilterMode mode, int width, int height, @NotNull PageDiagnosis diagnosis, float scale, byte colorBytes[], byte maskBytes[]) {
        this.cacheKey = cacheKey;
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.diagnosis = diagnosis;
        this.scale = scale;
        this.imageData = colorBytes;
        this.maskData = maskBytes;
    }
}
