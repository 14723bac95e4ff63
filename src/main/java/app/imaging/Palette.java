package app.imaging;

/**
 * One typeface candidate for a text line: the catalog font label, pixel size and stroke (bold)
 * level, the line's text rendered that way as an ink template, and where on the page (x, y,
 * top-left) the template is to be compared with the line's ink.
 */
public final class Palette {
    public final String font;
    public final int sizePx;
    public final int boldLevel;
    public final ScoreGrid template;
    public final int x;
    public final int y;

    public Palette(String font, int sizePx, int boldLevel, ScoreGrid template, int x, int y) {
        this.font = font;
        this.sizePx = sizePx;
        this.boldLevel = boldLevel;
        this.template = template;
        this.x = x;
        this.y = y;
    }
}
