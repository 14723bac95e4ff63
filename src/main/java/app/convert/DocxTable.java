/*
 * Immutable value holder for a table: its rows, the grid column widths, a table-level border set
 * and four default cell paddings in points. Equals, hashCode and toString each cover all seven
 * fields, so two tables built from equal data compare equal. The lists are kept by reference, not
 * copied, so later edits a caller makes to them show through and change the hash.
 */
package app.convert;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

public final class DocxTable {
    public final float defaultCellPadBottomPt;
    public final float defaultCellPadLeftPt;
    public final float defaultCellPadRightPt;
    public final float defaultCellPadTopPt;
    /**
     * The short constructor names this argument in dxa and toString labels it gridColWidthsDxa,
     * while the field name itself carries no unit.
     */
    public final ArrayList gridColWidths;
    public final ArrayList rows;
    public final BoxBorders tableBorders;

    /**
     * Supplies default paddings of 3.5 pt top and bottom and 5.0 pt left and right. The full
     * constructor's order is top, bottom, left, right, so swapping arguments silently swaps sides.
     */
    public DocxTable(ArrayList rows, ArrayList gridColWidthsDxa, BoxBorders tableBorders) {
        this(rows, gridColWidthsDxa, tableBorders, 3.5f, 3.5f, 5.0f, 5.0f);
    }

    public DocxTable(ArrayList rows, ArrayList gridColWidths, BoxBorders tableBorders,
                     float defaultCellPadTopPt, float defaultCellPadBottomPt,
                     float defaultCellPadLeftPt, float defaultCellPadRightPt) {
        // Only tableBorders is null-checked. Rows and gridColWidths are stored as given and must
        // be non-null because hashCode calls hashCode on both, while equals copes with null
        // through Intrinsics.areEqual.
        Intrinsics.checkNotNullParameter(tableBorders, "tableBorders");
        this.rows = rows;
        this.gridColWidths = gridColWidths;
        this.tableBorders = tableBorders;
        this.defaultCellPadTopPt = defaultCellPadTopPt;
        this.defaultCellPadBottomPt = defaultCellPadBottomPt;
        this.defaultCellPadLeftPt = defaultCellPadLeftPt;
        this.defaultCellPadRightPt = defaultCellPadRightPt;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DocxTable)) {
            return false;
        }
        DocxTable docxTable = (DocxTable) obj;
        // Lists compare element by element through their own equals. Paddings use Float.compare,
        // so NaN matches NaN and 0.0 does not match -0.0, unlike ==.
        if (!Intrinsics.areEqual(this.rows, docxTable.rows) || !Intrinsics.areEqual(this.gridColWidths, docxTable.gridColWidths) || !Intrinsics.areEqual(this.tableBorders, docxTable.tableBorders) || Float.compare(this.defaultCellPadTopPt, docxTable.defaultCellPadTopPt) != 0 || Float.compare(this.defaultCellPadBottomPt, docxTable.defaultCellPadBottomPt) != 0 || Float.compare(this.defaultCellPadLeftPt, docxTable.defaultCellPadLeftPt) != 0 || Float.compare(this.defaultCellPadRightPt, docxTable.defaultCellPadRightPt) != 0) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Starts from rows times 31, adds gridColWidths and tableBorders, then folds in the top,
        // bottom and left paddings through HashUtil with 31 passed each time. The right padding is
        // added last without a further multiply.
        return Float.hashCode(this.defaultCellPadRightPt) + HashUtil.hashFloat(this.defaultCellPadLeftPt, HashUtil.hashFloat(this.defaultCellPadBottomPt, HashUtil.hashFloat(this.defaultCellPadTopPt, (this.tableBorders.hashCode() + ((this.gridColWidths.hashCode() + (this.rows.hashCode() * 31)) * 31)) * 31, 31), 31), 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        ArrayList rows = this.rows;
        ArrayList gridColWidths = this.gridColWidths;
        BoxBorders tableBorders = this.tableBorders;
        float padTop = this.defaultCellPadTopPt;
        float padBottom = this.defaultCellPadBottomPt;
        float padLeft = this.defaultCellPadLeftPt;
        float padRight = this.defaultCellPadRightPt;
        StringBuilder sb = new StringBuilder("DocxTable(rows=");
        sb.append(rows);
        sb.append(", gridColWidthsDxa=");
        sb.append(gridColWidths);
        sb.append(", tableBorders=");
        sb.append(tableBorders);
        sb.append(", defaultCellPadTopPt=");
        sb.append(padTop);
        sb.append(", defaultCellPadBottomPt=");
        sb.append(padBottom);
        sb.append(", defaultCellPadLeftPt=");
        sb.append(padLeft);
        sb.append(", defaultCellPadRightPt=");
        sb.append(padRight);
        sb.append(")");
        return sb.toString();
    }
}
