package app.imaging;

/**
 * One text box cut out of the page for recognition: 48 rows of srcWidth normalised gray values
 * (-1 ink .. 1 paper), to be padded to width columns in a batch. index is the box's position in
 * the page's box list; cropX/cropY/cropW/cropH is the page rectangle that was scaled to 48 rows,
 * pad the margin added around the box.
 */
public final class CellImage {
    public final int width;
    public final int srcWidth;
    public final float[] pixels;
    public final int index;
    public final TextBox box;
    public final int cropX;
    public final int cropY;
    public final int cropW;
    public final int cropH;
    public final int pad;

    public CellImage(int width, int srcWidth, float[] pixels, int index, TextBox box, int cropX, int cropY, int cropW, int cropH, int pad) {
        this.width = width;
        this.srcWidth = srcWidth;
        this.pixels = pixels;
        this.index = index;
        this.box = box;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropW = cropW;
        this.cropH = cropH;
        this.pad = pad;
    }
}
