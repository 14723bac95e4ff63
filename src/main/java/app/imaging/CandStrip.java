package app.imaging;

/**
 * A candidate strip from ({@code x0}, {@code y0}) to ({@code x1}, {@code y1}) with a weight.
 */
public record CandStrip(int x0, int y0, int x1, int y1, float weight) {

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
