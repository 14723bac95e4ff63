/*
 * Immutable value describing one table cell, with equals, hashCode and toString built from all ten
 * fields in declaration order. The short constructor supplies fixed paddings and a null merge
 * marker; the full one stores every argument as given. Each cell carries its own paddings,
 * separate from the table-wide defaults that DocxTable holds.
 */
package app.convert;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

/**
 * Table cell with paragraphs, explicit width, grid span, vertical-merge marker,
 * border set, padding and background color.
 */
public final class DocxTableCell {
    public final List paragraphs;
    public final int widthDxa;
    public final int gridSpan;
    public final String vMerge;
    public final BoxBorders borders;
    public final float padTopPt;
    public final float padBottomPt;
    public final float padLeftPt;
    public final float padRightPt;
    public final Integer bgColor;

    // Default padding, no vertical merge
    public DocxTableCell(List paragraphs, int widthDxa, int gridSpan, BoxBorders borders, Integer bgColor) {
        // Paddings are 3 pt top and bottom and 4 pt left and right, smaller than the 3.5 and 5 pt
        // that DocxTable's short constructor uses.
        this(paragraphs, widthDxa, gridSpan, null, borders, 3f, 3f, 4f, 4f, bgColor);
    }

    /**
     * No argument is null-checked. Paragraphs must be non-null since hashCode calls its hashCode,
     * while vMergeVal, borders and bgColor may be null.
     */
    public DocxTableCell(List paragraphs, int widthDxa, int gridSpan, String vMergeVal,
                         BoxBorders borders, float padTopPt, float padBottomPt,
                         float padLeftPt, float padRightPt, Integer bgColor) {
        this.paragraphs = paragraphs;
        this.widthDxa   = widthDxa;
        this.gridSpan   = gridSpan;
        this.vMerge     = vMergeVal;
        this.borders    = borders;
        this.padTopPt   = padTopPt;
        this.padBottomPt= padBottomPt;
        this.padLeftPt  = padLeftPt;
        this.padRightPt = padRightPt;
        this.bgColor    = bgColor;
    }

    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocxTableCell)) return false;

        DocxTableCell docxTableCell = (DocxTableCell) o;
        List paragraphs = docxTableCell.paragraphs;
        // Fields are checked in declaration order and the first mismatch returns false.
        // Intrinsics.areEqual counts two nulls as equal, so two cells without a merge marker or
        // color still match.
        if (!Intrinsics.areEqual(this.paragraphs, paragraphs)) return false;
        if (this.widthDxa != docxTableCell.widthDxa) return false;
        if (this.gridSpan != docxTableCell.gridSpan) return false;
        if (!Intrinsics.areEqual(this.vMerge, docxTableCell.vMerge)) return false;
        if (!Intrinsics.areEqual(this.borders, docxTableCell.borders)) return false;
        // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0, unlike a plain == test.
        if (Float.compare(this.padTopPt, docxTableCell.padTopPt) != 0) return false;
        if (Float.compare(this.padBottomPt, docxTableCell.padBottomPt) != 0) return false;
        if (Float.compare(this.padLeftPt, docxTableCell.padLeftPt) != 0) return false;
        if (Float.compare(this.padRightPt, docxTableCell.padRightPt) != 0) return false;
        return Intrinsics.areEqual(this.bgColor, docxTableCell.bgColor);
    }

    @Override public final int hashCode() {
        int hash = this.paragraphs.hashCode() * 31;
        int hash2 = HashUtil.hashInt(this.widthDxa, hash, 31);
        int hash3 = HashUtil.hashInt(this.gridSpan, hash2, 31);
        String str = this.vMerge;
        // A null vMerge or borders adds 0 before the running value is multiplied by 31, so nulls
        // in these fields never throw here.
        int hash4 = (hash3 + (str == null ? 0 : str.hashCode())) * 31;
        BoxBorders borderSet = this.borders;
        int hash5 = (hash4 + (borderSet == null ? 0 : borderSet.hashCode())) * 31;
        int hash6 = HashUtil.hashFloat(this.padTopPt, hash5, 31);
        int hash7 = HashUtil.hashFloat(this.padBottomPt, hash6, 31);
        int hash8 = HashUtil.hashFloat(this.padLeftPt, hash7, 31);
        int hash9 = HashUtil.hashFloat(this.padRightPt, hash8, 31);
        Integer color = this.bgColor;
        // bgColor is added last with no further multiply, and a null color contributes 0.
        return hash9 + (color != null ? color.hashCode() : 0);
    }

    @Override public final String toString() {
        return "DocxTableCell(paragraphs=" + this.paragraphs + ", widthDxa=" + this.widthDxa + ", gridSpan=" + this.gridSpan + ", vMerge=" + this.vMerge + ", borders=" + this.borders + ", padTopPt=" + this.padTopPt + ", padBottomPt=" + this.padBottomPt + ", padLeftPt=" + this.padLeftPt + ", padRightPt=" + this.padRightPt + ", bgColor=" + this.bgColor + ')';
    }
}
