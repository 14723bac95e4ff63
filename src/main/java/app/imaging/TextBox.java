/*
 * Immutable record holding a box's corners, a score and two further float measures. All fields are
 * public and stored as given, with no checks on corner order or value range.
 */
package app.imaging;

public final class TextBox {
    public final int x0;
    public final int y0;
    public final int x1;
    public final int y1;
    public final float score;
    public final float wmOverlapRatio;
    public final float edgeSharpness;

    public TextBox(int x0, int y0, int x1, int y1, float score,
                      float wmOverlapRatio,
                      float edgeSharpness) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.score = score;
        this.wmOverlapRatio = wmOverlapRatio;
        this.edgeSharpness = edgeSharpness;
    }

    @Override
    public String toString() {
        // Lists each field by name in declaration order.
        return "TextBox(x0=" + x0 + ", y0=" + y0 + ", x1=" + x1 + ", y1=" + y1 + ", score=" + score
                + ", wmOverlapRatio=" + wmOverlapRatio + ", edgeSharpness=" + edgeSharpness + ")";
    }
}
