/*
 * Immutable page-setup and content model of a Word document. It holds page size and margins in
 * points, the document grid line pitch, column count and spacing, a punctuation-compression flag,
 * and lists of header paragraphs, footer paragraphs and body elements. The full constructor stores
 * every value as given. The short one fixes an A4-sized single-column page with no header or
 * footer, and picks each margin from its argument or a built-in default according to bits of a
 * mask. equals, hashCode and toString cover all thirteen fields in declaration order.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import app.util.HashUtil;

import java.util.List;

public final class DocxDocumentModel {
    /**
     * Points (1/72 inch). The short constructor sets 595.3 × 841.9.
     */
    public final float pageWidthPt;
    public final float pageHeightPt;
    public final float marginTopPt;
    public final float marginBottomPt;
    public final float marginLeftPt;
    public final float marginRightPt;
    /**
     * Spacing between document grid lines. The short constructor uses 18 pt.
     */
    public final float docGridLinePitchPt;
    public final int columnCount;
    /**
     * Gap between columns in points. The short constructor uses 21.25 pt with a single column.
     */
    public final float columnSpacePt;
    public final boolean compressPunctuation;
    /**
     * The list fields are stored by reference and are never null when built by the short
     * constructor, which passes empty lists for header and footer.
     */
    public final List headerParagraphs;
    public final List footerParagraphs;
    /**
     * Body content in document order.
     */
    public final List elements;

    public DocxDocumentModel(float pageWidthPt, float pageHeightPt, float marginTopPt, float marginBottomPt, float marginLeftPt, float marginRightPt, float docGridLinePitchPt, int columnCount, float columnSpacePt, boolean compressPunctuation, List headerParagraphs, List footerParagraphs, List elements) {
        this.pageWidthPt = pageWidthPt;
        this.pageHeightPt = pageHeightPt;
        this.marginTopPt = marginTopPt;
        this.marginBottomPt = marginBottomPt;
        this.marginLeftPt = marginLeftPt;
        this.marginRightPt = marginRightPt;
        this.docGridLinePitchPt = docGridLinePitchPt;
        this.columnCount = columnCount;
        this.columnSpacePt = columnSpacePt;
        this.compressPunctuation = compressPunctuation;
        this.headerParagraphs = headerParagraphs;
        this.footerParagraphs = footerParagraphs;
        this.elements = elements;
    }

    // A4 page with no header or footer; set bits in defaultsMask use the default margins.
    public DocxDocumentModel(float marginTopPt, float marginBottomPt, float marginLeftPt, float marginRightPt, List elements, int defaultsMask) {
        // Example: defaultsMask 12 (bits 4 and 8) uses 36 pt for top and bottom and the passed
        // left and right values. Mask 60 ignores all four margin arguments, giving 36/36/38/38.
        this(595.3f, 841.9f,
                (defaultsMask & 4) != 0 ? 36.0f : marginTopPt,
                (defaultsMask & 8) != 0 ? 36.0f : marginBottomPt,
                (defaultsMask & 16) != 0 ? 38.0f : marginLeftPt,
                (defaultsMask & 32) != 0 ? 38.0f : marginRightPt,
                18.0f, 1, 21.25f, true, CollectionsKt.emptyList(), CollectionsKt.emptyList(), elements);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DocxDocumentModel)) {
            return false;
        }
        DocxDocumentModel other = (DocxDocumentModel) obj;
        // Float.compare makes NaN equal to itself and keeps 0.0 and -0.0 distinct, consistent with
        // Float.hashCode.
        if (Float.compare(this.pageWidthPt, other.pageWidthPt) != 0) {
            return false;
        }
        if (Float.compare(this.pageHeightPt, other.pageHeightPt) != 0) {
            return false;
        }
        if (Float.compare(this.marginTopPt, other.marginTopPt) != 0) {
            return false;
        }
        if (Float.compare(this.marginBottomPt, other.marginBottomPt) != 0) {
            return false;
        }
        if (Float.compare(this.marginLeftPt, other.marginLeftPt) != 0) {
            return false;
        }
        if (Float.compare(this.marginRightPt, other.marginRightPt) != 0) {
            return false;
        }
        if (Float.compare(this.docGridLinePitchPt, other.docGridLinePitchPt) != 0) {
            return false;
        }
        if (this.columnCount != other.columnCount) {
            return false;
        }
        if (Float.compare(this.columnSpacePt, other.columnSpacePt) != 0) {
            return false;
        }
        if (this.compressPunctuation != other.compressPunctuation) {
            return false;
        }
        if (!Intrinsics.areEqual(this.headerParagraphs, other.headerParagraphs)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.footerParagraphs, other.footerParagraphs)) {
            return false;
        }
        return Intrinsics.areEqual(this.elements, other.elements);
    }

    public final int hashCode() {
        // Same 31-based fold as equals, starting from pageWidthPt.
        int result = Float.hashCode(this.pageWidthPt) * 31;
        int elementHash = HashUtil.addFloatHash(this.pageHeightPt, result, 31);
        elementHash = HashUtil.addFloatHash(this.marginTopPt, elementHash, 31);
        elementHash = HashUtil.addFloatHash(this.marginBottomPt, elementHash, 31);
        elementHash = HashUtil.addFloatHash(this.marginLeftPt, elementHash, 31);
        elementHash = HashUtil.addFloatHash(this.marginRightPt, elementHash, 31);
        elementHash = HashUtil.addFloatHash(this.docGridLinePitchPt, elementHash, 31);
        elementHash = HashUtil.addIntHash(this.columnCount, elementHash, 31);
        // addBooleanHash takes (hash, 31, flag) while addFloatHash takes (value, hash, 31).
        // Argument order differs between the helpers.
        elementHash = HashUtil.addBooleanHash(HashUtil.addFloatHash(this.columnSpacePt, elementHash, 31), 31, this.compressPunctuation);
        // The three lists are dereferenced and must be non-null.
        int elementHash2 = (this.headerParagraphs.hashCode() + elementHash) * 31;
        elementHash2 = (this.footerParagraphs.hashCode() + elementHash2) * 31;
        return this.elements.hashCode() + elementHash2;
    }

    public final String toString() {
        return "DocxDocumentModel(pageWidthPt=" + this.pageWidthPt + ", pageHeightPt=" + this.pageHeightPt + ", marginTopPt=" + this.marginTopPt + ", marginBottomPt=" + this.marginBottomPt + ", marginLeftPt=" + this.marginLeftPt + ", marginRightPt=" + this.marginRightPt + ", docGridLinePitchPt=" + this.docGridLinePitchPt + ", columnCount=" + this.columnCount + ", columnSpacePt=" + this.columnSpacePt + ", compressPunctuation=" + this.compressPunctuation + ", headerParagraphs=" + this.headerParagraphs + ", footerParagraphs=" + this.footerParagraphs + ", elements=" + this.elements + ")";
    }
}
