/*
 * Holds an image's size, four channel arrays, four margins, an optional BitmapRenderer and a
 * mutable ScanState. The constructor takes a bit mask in which set bits zero the margins or null
 * the palette; all other arguments are kept as passed.
 */
package app.convert;

import app.imaging.BitmapRenderer;

public final class ScanSettings {
    public final int width;
    public final int height;
    public final int[] redChannel;
    public final int[] greenChannel;
    public final int[] blueChannel;
    public final int[] alphaChannel;
    public final int leftMargin;
    public final int topMargin;
    public final int rightMargin;
    public final int bottomMargin;
    public BitmapRenderer palette;
    public ScanState state;

    public ScanSettings(int width, int height, int[] redChannel, int[] greenChannel, int[] blueChannel, int[] alphaChannel, int leftMargin, int topMargin, int rightMargin, int bottomMargin, BitmapRenderer palette, int defaults) {
        // Set bits in the mask replace the matching arguments with their defaults.
        if ((defaults & 64) != 0) {
            leftMargin = 0;
        }
        if ((defaults & 128) != 0) {
            topMargin = 0;
        }
        if ((defaults & 256) != 0) {
            rightMargin = 0;
        }
        if ((defaults & 512) != 0) {
            bottomMargin = 0;
        }
        if ((defaults & 2048) != 0) {
            palette = null;
        }
        this.width = width;
        this.height = height;
        this.redChannel = redChannel;
        this.greenChannel = greenChannel;
        this.blueChannel = blueChannel;
        this.alphaChannel = alphaChannel;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        // state always starts null. palette and state are the only fields that can change after
        // construction.
        this.state = null;
        this.palette = palette;
    }
}
