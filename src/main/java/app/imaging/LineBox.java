/*
 * Groups a required TextBox with a list of items and left, top and right coordinates, exposed only
 * through getters. The constructor rejects a null box, while items are kept as the given list
 * reference.
 */
package app.imaging;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class LineBox {
    public final TextBox box;
    public final List items;
    public final int left;
    public final int top;
    public final int right;

    public LineBox(TextBox box, List items, int left, int top, int right) {
        // Throws before any field is assigned when box is null. Items get no such check.
        Intrinsics.checkNotNullParameter(box, "box");
        this.box = box;
        this.items = items;
        this.left = left;
        this.top = top;
        this.right = right;
    }

    public final TextBox getBox() {
        return this.box;
    }

    public final int getRight() {
        return this.right;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    public final List getItems() {
        return this.items;
    }
}
