/*
 * Immutable set of six borders for a box: the four outer edges plus the horizontal and vertical
 * lines drawn between inner cells. The no-argument constructor fills every slot with a default
 * BorderSpec. copy builds a new instance in which selected slots come from an existing box and the
 * rest from its arguments. equals, hashCode and toString run over the six slots in declaration
 * order.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;

public final class BoxBorders {
    public final BorderSpec top;
    public final BorderSpec bottom;
    public final BorderSpec left;
    public final BorderSpec right;
    public final BorderSpec insideH;
    public final BorderSpec insideV;

    public BoxBorders(BorderSpec top, BorderSpec bottom, BorderSpec left, BorderSpec right, BorderSpec insideH, BorderSpec insideV) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.insideH = insideH;
        this.insideV = insideV;
    }

    public BoxBorders() {
        // Each slot gets its own BorderSpec instance, but all six compare equal because they hold
        // the same default values.
        this(new BorderSpec(7), new BorderSpec(7), new BorderSpec(7), new BorderSpec(7), new BorderSpec(7), new BorderSpec(7));
    }

    /**
     * Example: mask 3 (bits 1 and 2) keeps top and bottom from boxBorders and takes left, right,
     * insideH and insideV from the arguments. Mask 63 reproduces boxBorders, and mask 0 uses only
     * the arguments. boxBorders is dereferenced only for set bits, so with mask 0 it may be null.
     */
    public static BoxBorders copy(BoxBorders boxBorders, BorderSpec top, BorderSpec bottom, BorderSpec left, BorderSpec right, BorderSpec insideH, BorderSpec insideV, int mask) {
        // Each set bit in mask keeps the existing border instead of the given one.
        BorderSpec newTop = (mask & 1) != 0 ? boxBorders.top : top;
        BorderSpec newBottom = (mask & 2) != 0 ? boxBorders.bottom : bottom;
        BorderSpec newLeft = (mask & 4) != 0 ? boxBorders.left : left;
        BorderSpec newRight = (mask & 8) != 0 ? boxBorders.right : right;
        BorderSpec newInsideH = (mask & 16) != 0 ? boxBorders.insideH : insideH;
        BorderSpec newInsideV = (mask & 32) != 0 ? boxBorders.insideV : insideV;
        return new BoxBorders(newTop, newBottom, newLeft, newRight, newInsideH, newInsideV);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BoxBorders)) {
            return false;
        }
        BoxBorders other = (BoxBorders) obj;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals. The first slot
        // that differs ends the check.
        if (!Intrinsics.areEqual(this.top, other.top)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bottom, other.bottom)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.left, other.left)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.right, other.right)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.insideH, other.insideH)) {
            return false;
        }
        return Intrinsics.areEqual(this.insideV, other.insideV);
    }

    public final int hashCode() {
        // Every slot is dereferenced here, so hashCode needs all six borders non-null even though
        // equals tolerates nulls.
        int result = this.top.hashCode();
        // Standard 31-based polynomial over top, bottom, left, right, insideH and insideV, in that
        // order, matching the order equals checks.
        int result2 = ((((result * 31) + this.bottom.hashCode()) * 31) + this.left.hashCode()) * 31;
        int elementHash = result2;
        int elementHash2 = ((elementHash + this.right.hashCode()) * 31) + this.insideH.hashCode();
        return (elementHash2 * 31) + this.insideV.hashCode();
    }

    public final String toString() {
        return "BoxBorders(top=" + this.top + ", bottom=" + this.bottom + ", left=" + this.left + ", right=" + this.right + ", insideH=" + this.insideH + ", insideV=" + this.insideV + ")";
    }
}
