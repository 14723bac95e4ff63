package app.imaging;

import java.util.Arrays;

/**
 * Row-band image kernels of the JVM model runtime. Planes are row-major; multi-channel data is
 * planar (channel after channel), and the row bounds sY..eY count output rows over all channels
 * (channel * outputHeight + row).
 */
public final class ImageOps {
    /** Squared-distance stand-in for "no seed seen yet"; its square stays finite in float. */
    private static final float BIG = 1E12F;

    private ImageOps() {
    }

    /**
     * Area-average shrink of w x h planes to outputWidth x outputHeight: each output pixel is the
     * mean of the source pixels whose centres fall in its footprint (at least one pixel).
     */
    public static void downscaleRows(int w, int h, int channels, int outputWidth, int outputHeight, int sY, int eY,
            float[] source, float[] dest) {
        float sx = (float) w / outputWidth;
        float sy = (float) h / outputHeight;
        for (int r = sY; r < eY; r++) {
            int c = r / outputHeight;
            int y = r - c * outputHeight;
            int y0 = Math.min(h - 1, (int) (y * sy));
            int y1 = Math.max(y0 + 1, Math.min(h, (int) Math.ceil((y + 1) * sy)));
            int srcPlane = c * w * h;
            int dstRow = (c * outputHeight + y) * outputWidth;
            for (int x = 0; x < outputWidth; x++) {
                int x0 = Math.min(w - 1, (int) (x * sx));
                int x1 = Math.max(x0 + 1, Math.min(w, (int) Math.ceil((x + 1) * sx)));
                float sum = 0f;
                for (int yy = y0; yy < y1; yy++) {
                    int row = srcPlane + yy * w;
                    for (int xx = x0; xx < x1; xx++) {
                        sum += source[row + xx];
                    }
                }
                dest[dstRow + x] = sum / ((y1 - y0) * (x1 - x0));
            }
        }
    }

    /** Bilinear resize of w x h planes (pixel centres aligned, edges clamped). */
    public static void upscaleRows(int w, int h, int channels, int outputWidth, int outputHeight, int sY, int eY,
            float[] source, float[] dest) {
        float sx = (float) w / outputWidth;
        float sy = (float) h / outputHeight;
        for (int r = sY; r < eY; r++) {
            int c = r / outputHeight;
            int y = r - c * outputHeight;
            float fy = Math.max(0f, Math.min(h - 1, (y + 0.5f) * sy - 0.5f));
            int y0 = (int) fy;
            int y1 = Math.min(h - 1, y0 + 1);
            float wy = fy - y0;
            int row0 = c * w * h + y0 * w;
            int row1 = c * w * h + y1 * w;
            int dstRow = (c * outputHeight + y) * outputWidth;
            for (int x = 0; x < outputWidth; x++) {
                float fx = Math.max(0f, Math.min(w - 1, (x + 0.5f) * sx - 0.5f));
                int x0 = (int) fx;
                int x1 = Math.min(w - 1, x0 + 1);
                float wx = fx - x0;
                float top = source[row0 + x0] * (1f - wx) + source[row0 + x1] * wx;
                float bottom = source[row1 + x0] * (1f - wx) + source[row1 + x1] * wx;
                dest[dstRow + x] = top * (1f - wy) + bottom * wy;
            }
        }
    }

    /**
     * Seeds a squared distance transform: cells with a value of at least 0.5 are seeds (0), the
     * others start at "infinity".
     */
    public static void mapRowBand(int w, int h, int sY, int eY, float[] out, float[] source) {
        for (int i = sY * w, end = eY * w; i < end; i++) {
            out[i] = source[i] >= 0.5f ? 0f : BIG;
        }
    }

    /**
     * Horizontal pass of a squared distance transform on seeded rows: each cell becomes the squared
     * distance along its row to the nearest seed (0 cell), or stays at "infinity" when the row has none.
     */
    public static void scanRowBand(int w, int h, int sY, int eY, float[] out, float[] source) {
        float[] run = new float[w];
        for (int y = sY; y < eY; y++) {
            int base = y * w;
            float d = BIG;
            for (int x = 0; x < w; x++) {
                d = source[base + x] == 0f ? 0f : (d >= BIG ? BIG : d + 1f);
                run[x] = d;
            }
            d = BIG;
            for (int x = w - 1; x >= 0; x--) {
                d = source[base + x] == 0f ? 0f : (d >= BIG ? BIG : d + 1f);
                float m = Math.min(run[x], d);
                out[base + x] = m >= BIG ? BIG : m * m;
            }
        }
        Arrays.fill(run, 0f);
    }
}
