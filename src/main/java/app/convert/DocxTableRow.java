/*
 * Value wrapper around one row's cell list. Equals, hashCode and toString all delegate to that
 * list, so two rows are equal exactly when their lists hold equal elements in the same order.
 */
package app.convert;

import java.util.ArrayList;

public final class DocxTableRow {
    public final ArrayList cells;

    /**
     * The list is kept by reference and must be non-null, as equals and hashCode call it directly;
     * later edits to it change the row's hash.
     */
    public DocxTableRow(ArrayList cells) {
        this.cells = cells;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DocxTableRow)) {
            return false;
        }
        return this.cells.equals(((DocxTableRow) obj).cells);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.cells.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        return "DocxTableRow(cells=" + this.cells + ")";
    }
}
