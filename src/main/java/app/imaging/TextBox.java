package app.imaging;

public record TextBox(int x0, int y0, int x1, int y1, float score,
                      float wmOverlapRatio,
                      float edgeSharpness) {

    /**
     * Uses parentheses rather than the default record brackets, and lists all seven components.
     */
    @Override
    public String toString() {
        return "TextBox(x0=" + x0 + ", y0=" + y0 + ", x1=" + x1 + ", y1=" + y1 + ", score=" + score
                + ", wmOverlapRatio=" + wmOverlapRatio + ", edgeSharpness=" + edgeSharpness + ")";
    }
}
