/*
 * Runs one pixel pass over rows startRow up to endRow of a width-wide buffer, as either a Callable
 * or a Runnable, and kind selects the job. Kind 0 writes 1.0 into a float target wherever a mask
 * byte has bit 0 set. Kind 1 remaps gray bytes through DocumentEnhancer.gammaTable. Any other kind
 * turns ARGB pixels into gray bytes. Tasks over separate bands touch separate indexes, so they can
 * share the arrays.
 */
package app.imaging;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class PixelRowTask implements Callable, Runnable {
    public final int startRow;
    public final int endRow;
    public final int width;
    public final byte[] bytes;
    public final Object target;
    public final int kind;

    public PixelRowTask(int startRow, int endRow, int width, byte[] bytes, Object target, int kind) {
        this.kind = kind;
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.bytes = bytes;
        this.target = target;
    }

    /**
     * Always sets kind 2, the ARGB-to-gray job; here target holds the pixel source and bytes
     * receives the gray output.
     */
    public PixelRowTask(int startRow, int endRow, int width, int[] pixels, byte[] bytes) {
        this.kind = 2;
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.target = pixels;
        this.bytes = bytes;
    }

    /** The band as a Runnable, for the pipeline's Runnable task lists; runAllAndWait calls call(). */
    @Override
    public final void run() {
        call();
    }

    @Override
    public final Object call() {
        int startRow;
        int endRow;
        int offset;
        switch (this.kind) {
            case 0:
                startRow = this.startRow;
                endRow = this.endRow;
                int width = this.width;
                for (int y = startRow; y < endRow; y++) {
                    int yOffset = y * width;
                    for (int x = 0; x < width; x++) {
                        int pixelIdx2 = yOffset + x;
                        // Pixels without bit 0 keep whatever the target already holds.
                        if ((this.bytes[pixelIdx2] & 1) != 0) {
                            ((float[]) this.target)[pixelIdx2] = 1.0f;
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                // Walks the flat indexes from startRow * width up to endRow * width, which is the
                // same band the other kinds cover.
                startRow = this.startRow * this.width;
                endRow = this.endRow * this.width;
                for (int pixelIdx3 = startRow; pixelIdx3 < endRow; pixelIdx3++) {
                    // Masking with 0xFF reads the signed byte as 0 to 255; values of 250 and above
                    // become 255 without going through the table.
                    int gray = this.bytes[pixelIdx3] & 0xFF;
                    ((byte[]) this.target)[pixelIdx3] = (byte) (gray >= 250 ? 255 : DocumentEnhancer.gammaTable[gray]);
                }
                return Unit.INSTANCE;
            default:
                int r;
                int g;
                int b;
                int luma;
                int delta;
                float evidence;
                startRow = this.startRow;
                endRow = this.endRow;
                int rowWidth = this.width;
                for (int y2 = startRow; y2 < endRow; y2++) {
                    int yOffset2 = y2 * rowWidth;
                    for (int x2 = 0; x2 < rowWidth; x2++) {
                        offset = yOffset2 + x2;
                        int color = ((int[]) this.target)[offset];
                        r = (color >>> 16) & 0xFF;
                        g = (color >>> 8) & 0xFF;
                        b = color & 0xFF;
                        // Integer luma uses weights 77, 150 and 29, which sum to 256, followed by
                        // a shift of 8; the alpha byte is ignored.
                        luma = (((r * 77) + (g * 150)) + (b * 29)) >>> 8;
                        int bright = Math.max(r, Math.max(g, b));
                        int darkC = Math.min(r, Math.min(g, b));
                        int sat = bright - darkC;
                        // Saturated dark pixels are pulled toward their darkest channel.
                        if (sat >= 42 && luma < 175) {
                            // Worked case r 200, g 40, b 40: luma is 88 and sat is 160, and both
                            // ramps clamp to 1, so evidence is 0.72. Luma then becomes round(40 *
                            // 0.72 + 88 * 0.28) = 53.
                            float darkness = RangesKt.coerceIn(((float) (175 - luma)) / 65.0f, 0.0f, 1.0f);
                            delta = sat - 42;
                            evidence = RangesKt.coerceIn(((float) delta) / 58.0f, 0.0f, 1.0f) * darkness * 0.72f;
                            luma = MathKt.roundToInt((((float) darkC) * evidence) + ((1.0f - evidence) * ((float) luma)));
                        }
                        // The clamp keeps the value within 0 to 255 before the narrowing cast to
                        // byte.
                        this.bytes[offset] = (byte) RangesKt.coerceIn(luma, 0, 255);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
