/*
 * TextNode that wraps one DocxTable and delegates equality, hashing and its text form to that
 * table.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;

public final class TableElement extends TextNode {
    public final DocxTable table;

    public TableElement(DocxTable table) {
        this.table = table;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TableElement)) {
            return false;
        }
        TableElement other = (TableElement) obj;
        return Intrinsics.areEqual(this.table, other.table);
    }

    public final int hashCode() {
        // table must be non-null for hashCode.
        return this.table.hashCode();
    }

    public final String toString() {
        // The text form is labeled "Table" rather than the class name.
        return "Table(table=" + this.table + ")";
    }
}
