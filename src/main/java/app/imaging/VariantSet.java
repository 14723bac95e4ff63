/*
 * Bundles, in final fields, a list of variants, an item list, two ScoreGrid references and six
 * integer layout values: row and column counts, stride, padding, and x and y offsets. The
 * constructor stores each argument as given and computes nothing.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.List;

public final class VariantSet {
    public final List variants;
    public final ArrayList items;
    public final ScoreGrid first;
    public final ScoreGrid second;
    public final int rowCount;
    public final int colCount;
    public final int stride;
    public final int padding;
    public final int offsetX;
    public final int offsetY;

    public VariantSet(List variants, ArrayList items, ScoreGrid first, ScoreGrid second, int rowCount, int colCount, int stride, int padding, int offsetX, int offsetY) {
        super();
        this.variants = variants;
        this.items = items;
        this.first = first;
        this.second = second;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.stride = stride;
        this.padding = padding;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
