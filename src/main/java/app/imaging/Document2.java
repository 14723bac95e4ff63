package app.imaging;

import java.util.List;

/**
 * What OcrReconstructor.buildDocument makes of one recognised text line: its index, the text as
 * rendered, the fitted style (LineStyleFit), the glyph runs placed on the page, and the line's
 * typography diagnostics. style is null when no font fitted; placements is then empty.
 */
public final class Document2 {
    public final int lineIndex;
    public final String text;
    public final PageBatch style;
    public final List placements;
    public final ImageFilter diagnostics;

    public Document2(int lineIndex, String text, PageBatch style, List placements, ImageFilter diagnostics) {
        this.lineIndex = lineIndex;
        this.text = text;
        this.style = style;
        this.placements = placements;
        this.diagnostics = diagnostics;
    }
}
