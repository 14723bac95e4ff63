package app.imaging;

/** A run of text rendered once as an ink template, reused while scoring placements. */
public final class PackInfo {
    public final String text;
    public final ScoreGrid template;

    public PackInfo(String text, ScoreGrid template) {
        this.text = text;
        this.template = template;
    }
}
