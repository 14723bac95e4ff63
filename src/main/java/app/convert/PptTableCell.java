/*
 * Holds one table cell's paragraphs, column and row spans, horizontal and vertical merge flags and
 * an optional fill colour as an immutable value type with field-by-field equality, hashing and
 * text form.
 */
package app.convert;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PptTableCell {

    /**
     * Declared as Object but set only from the constructor's List; it must not be null, because
     * hashCode and equals call it directly.
     */
    public final Object paragraphs;
    public final int gridSpan;
    public final int rowSpan;
    public final boolean hMerge;
    public final boolean vMerge;
    public final Integer fillColor;

    public PptTableCell(List paragraphs, int gridSpan, int rowSpan, boolean hMerge, boolean vMerge, Integer fillColor) {
        this.paragraphs = paragraphs;
        // Spans and merge flags are stored as given, with no range or consistency check.
        this.gridSpan = gridSpan;
        this.rowSpan = rowSpan;
        this.hMerge = hMerge;
        this.vMerge = vMerge;
        this.fillColor = fillColor;
    }

    public String toString() {
        return "PptTableCell(paragraphs=" + this.paragraphs + ", gridSpan=" + this.gridSpan + ", rowSpan=" + this.rowSpan + ", hMerge=" + this.hMerge + ", vMerge=" + this.vMerge + ", fillColor=" + this.fillColor + ")";
    }

    public int hashCode() {
        // Paragraphs first, then gridSpan, rowSpan, hMerge and vMerge, each step multiplying by
        // 31; fillColor is added last, with a null colour counting as 0.
        int result = this.paragraphs.hashCode() * 31;
        result = (Integer.hashCode(this.gridSpan) + result) * 31;
        result = (Integer.hashCode(this.rowSpan) + result) * 31;
        result = (Boolean.hashCode(this.hMerge) + result) * 31;
        result = (Boolean.hashCode(this.vMerge) + result) * 31;
        return result + (this.fillColor != null ? this.fillColor.hashCode() : 0);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PptTableCell)) {
            return false;
        } else {
            PptTableCell other = (PptTableCell) obj;
            if (!this.paragraphs.equals(other.paragraphs)) {
                return false;
            } else if (this.gridSpan != other.gridSpan) {
                return false;
            } else if (this.rowSpan != other.rowSpan) {
                return false;
            } else if (this.hMerge != other.hMerge) {
                return false;
            } else if (this.vMerge != other.vMerge) {
                return false;
            } else if (!Intrinsics.areEqual(this.fillColor, other.fillColor)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
