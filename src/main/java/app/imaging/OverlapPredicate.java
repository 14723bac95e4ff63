/*
 * A Kotlin Function1 that tests a FileSignatures rectangle against the fixed area given by x, y,
 * width and height, returning a boxed Boolean.
 */
package app.imaging;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class OverlapPredicate implements Function1 {
    public final int x;
    public final int width;
    public final int y;
    public final int height;

    public OverlapPredicate(int x, int width, int y, int height) {
        this.x = x;
        this.width = width;
        this.y = y;
        this.height = height;
    }

    // True when the rectangle overlaps this area shrunk by 6 pixels on every side.
    @Override
    public final Object invoke(Object o) {
        // A different type throws ClassCastException and null fails the null check. The
        // comparisons are strict, so with x 100 and width 50 overlap needs left below 144 and left
        // + width above 106.
        FileSignatures shadedRect = (FileSignatures) o;
        Intrinsics.checkNotNullParameter(shadedRect, "ex");
        boolean overlaps = shadedRect.left < this.x + this.width - 6 && shadedRect.left + shadedRect.width > this.x + 6 && shadedRect.top < this.y + this.height - 6 && shadedRect.top + shadedRect.height > this.y + 6;
        return overlaps;
    }
}
