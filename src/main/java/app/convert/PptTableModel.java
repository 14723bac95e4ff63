/*
 * Groups a table's column widths, row heights and rows, all held by reference, into a value type
 * whose equality, hash and text form cover the three lists in that order.
 */
package app.convert;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a table element inside a PPTX slide.
 */
public final class PptTableModel {

    /**
     * Typed as Object but set only from a List; none of the three fields may be null, since
     * hashCode and equals call them directly.
     */
    public final Object colWidthsEmu;
    public final ArrayList rowHeightsEmu;
    public final ArrayList rows;

    public PptTableModel(List colWidthsEmu, ArrayList rowHeightsEmu, ArrayList rows) {
        this.colWidthsEmu = colWidthsEmu;
        this.rowHeightsEmu = rowHeightsEmu;
        this.rows = rows;
    }

    public String toString() {
        return "PptTableModel(colWidthsEmu=" + this.colWidthsEmu + ", rowHeightsEmu=" + this.rowHeightsEmu + ", rows=" + this.rows + ")";
    }

    public int hashCode() {
        // (colWidths hash * 31 + rowHeights hash) * 31 + rows hash; three empty lists give (31 +
        // 1) * 31 + 1 = 993.
        return this.rows.hashCode() + ((this.rowHeightsEmu.hashCode() + (this.colWidthsEmu.hashCode() * 31)) * 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PptTableModel)) {
            return false;
        } else {
            PptTableModel other = (PptTableModel) obj;
            if (!this.colWidthsEmu.equals(other.colWidthsEmu)) {
                return false;
            } else if (!this.rowHeightsEmu.equals(other.rowHeightsEmu)) {
                return false;
            } else if (!this.rows.equals(other.rows)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
