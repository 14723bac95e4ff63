/*
 * Bundles a required ScoreGrid template with a cell width and height, an orientation flag and an
 * index map. The fields are final, but the indexMap array is stored as given and can still change.
 */
package app.imaging;

import kotlin.jvm.internal.Intrinsics;

public final class PlacementSpec {
    public final ScoreGrid template;
    public final int cellWidth;
    public final int cellHeight;
    public final boolean vertical;
    public final int[] indexMap;

    public PlacementSpec(ScoreGrid template, int cellWidth, int cellHeight, boolean vertical, int[] indexMap) {
        Intrinsics.checkNotNullParameter(template, "tmpl");
        this.template = template;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.vertical = vertical;
        this.indexMap = indexMap;
    }
}
