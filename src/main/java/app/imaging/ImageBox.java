/*
 * Holds a single GlyphBitmap reference, set once at construction.
 */
package app.imaging;

public final class ImageBox {
    public final GlyphBitmap image;

    public ImageBox(GlyphBitmap image) {
        this.image = image;
    }
}
