package app.imaging;

/**
 * One reading of a token as it would sit on the page: its rendered template and top-left position
 * (x, y) in page ink coordinates. A null template means the reading has no glyphs in the catalog.
 */
public final class SyllableInfo {
    public final String text;
    public final ScoreGrid template;
    public final int x;
    public final int y;

    public SyllableInfo(String text, ScoreGrid template, int x, int y) {
        this.text = text;
        this.template = template;
        this.x = x;
        this.y = y;
    }
}
