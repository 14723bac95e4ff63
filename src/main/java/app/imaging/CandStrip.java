package app.imaging;

/**
 * A candidate strip from ({@code x0}, {@code y0}) to ({@code x1}, {@code y1}) with a weight.
 */
public final class CandStrip {
    public final int x0;
    public final int y0;
    public final int x1;
    public final int y1;
    public final float weight;

    public CandStrip(int x0, int y0, int x1, int y1, float weight) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.weight = weight;
    }

    /**
     * Weight-first overload that delegates in the canonical component order.
     */
    public CandStrip(float weight, int x0, int y0, int x1, int y1) {
        this(x0, y0, x1, y1, weight);
    }

    @Override
    public String toString() {
        return "CandStrip(x0=" + x0 + ", y0=" + y0 + ", x1=" + x1 + ", y1=" + y1 + ", weight=" + weight + ")";
    }
}
