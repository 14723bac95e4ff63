package app.imaging;

/**
 * Wraps one image reference; nothing here checks it for null.
 */
public final class ImageBox {
    public final RawGlyph image;

    public ImageBox(RawGlyph image) {
        this.image = image;
    }
}
