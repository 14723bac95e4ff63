package app.imaging;

/**
 * Derivatives of a row-major float plane at one sample, for the border columns and rows where the
 * 3x3 Sobel form cannot be used: a central difference over clamped neighbours, scaled by 0.5 so it
 * matches the Sobel sum of three differences times 0.125 on a locally straight edge.
 */
public final class PhotoEngine {
    private PhotoEngine() {
    }

    /** d/dx at (x, y): (p[x+1] - p[x-1]) / 2 with columns clamped to 0..width-1. */
    public static float derivativeX(int width, int height, int y, int x, float[] plane) {
        int row = y * width;
        return (plane[row + Math.min(width - 1, x + 1)] - plane[row + Math.max(0, x - 1)]) * 0.5f;
    }

    /** d/dy at (x, y): (p[y+1] - p[y-1]) / 2 with rows clamped to 0..height-1. */
    public static float derivativeY(int width, int height, int y, int x, float[] plane) {
        return (plane[Math.min(height - 1, y + 1) * width + x] - plane[Math.max(0, y - 1) * width + x]) * 0.5f;
    }
}
