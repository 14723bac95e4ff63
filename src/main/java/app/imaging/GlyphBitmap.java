package app.imaging;

/**
 * One string rendered by TextBitmapRenderer: an 8-bit alpha crop (stride bytes per row, width x
 * height), the crop's offset from the pen origin (left, top, padding included) and the pen advance.
 */
public final class GlyphBitmap {
    public final byte[] alpha;
    public final int stride;
    public final int width;
    public final int height;
    public final int left;
    public final int top;
    public final float advance;

    public GlyphBitmap(byte[] alpha, int stride, int width, int height, int left, int top, float advance) {
        this.alpha = alpha;
        this.stride = stride;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.advance = advance;
    }
}
