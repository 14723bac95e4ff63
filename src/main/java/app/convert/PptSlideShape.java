/*
 * Holds one slide element's geometry in EMU, its text paragraphs, optional image bytes, preset or
 * custom geometry, fill and stroke colours, stroke width, dash, rotation, flips, arrowheads, an
 * optional table and a background flag, as an immutable value type. The constructor takes a
 * defaultsMask that swaps chosen arguments for defaults, so callers can pass placeholders for
 * fields they want left at an empty list, null, zero or false. hashCode and equals cover all
 * nineteen fields in the same order.
 */
package app.convert;

import java.util.Arrays;
import java.util.List;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

/**
 * Represents a shape element (text box, image, or shape) inside a PPTX slide.
 */
public final class PptSlideShape {

    public final long xEmu;
    public final long yEmu;
    public final long wEmu;
    public final long hEmu;
    public final List paragraphs;
    public final byte[] imageBytes;
    public final String presetGeom;
    public final List customPaths;
    public final Integer fillColor;
    public final Integer strokeColor;
    public final float strokeWidthPt;
    public final boolean isDashed;
    public final float rotationDeg;
    public final boolean flipH;
    public final boolean flipV;
    public final boolean headArrow;
    public final boolean tailArrow;
    public final PptTableModel table;
    public final boolean isBackground;

    /**
     * Each set bit of defaultsMask replaces the matching optional argument with its default value.
     */
    public PptSlideShape(
            long xEmu,
            long yEmu,
            long wEmu,
            long hEmu,
            List paragraphs,
            byte[] imageBytes,
            String presetGeom,
            List customPaths,
            Integer fillColor,
            Integer strokeColor,
            float strokeWidthPt,
            boolean isDashed,
            float rotationDeg,
            boolean flipH,
            boolean flipV,
            boolean headArrow,
            boolean tailArrow,
            PptTableModel table,
            boolean isBackground,
            int defaultsMask) {
        // Bits 0x1 to 0x8 are never read, so position and size are always taken as passed. Bit
        // 0x10 is the fifth argument, paragraphs, and each later argument doubles the bit, up to
        // 0x40000 for isBackground. Both list defaults share this one empty list.
        List emptyList = CollectionsKt.emptyList();
        // Example: mask 0x30 gives the empty list for paragraphs and null for imageBytes, whatever
        // was passed, and keeps every other argument.
        List paragraphs_ = (defaultsMask & 0x10) != 0 ? emptyList : paragraphs;
        List customPaths_ = (defaultsMask & 0x80) != 0 ? emptyList : customPaths;
        // The null checks run after defaults are applied, so a null paragraphs or customPaths is
        // accepted when its bit is set and throws otherwise.
        Intrinsics.checkNotNullParameter(paragraphs_, "paragraphs");
        Intrinsics.checkNotNullParameter(customPaths_, "customPaths");
        this.xEmu = xEmu;
        this.yEmu = yEmu;
        this.wEmu = wEmu;
        this.hEmu = hEmu;
        this.paragraphs = paragraphs_;
        // Nullable fields default to null, floats to 0.0f and flags to false.
        this.imageBytes = (defaultsMask & 0x20) != 0 ? null : imageBytes;
        this.presetGeom = (defaultsMask & 0x40) != 0 ? null : presetGeom;
        this.customPaths = customPaths_;
        this.fillColor = (defaultsMask & 0x100) != 0 ? null : fillColor;
        this.strokeColor = (defaultsMask & 0x200) != 0 ? null : strokeColor;
        this.strokeWidthPt = (defaultsMask & 0x400) != 0 ? 0.0f : strokeWidthPt;
        this.isDashed = (defaultsMask & 0x800) != 0 ? false : isDashed;
        this.rotationDeg = (defaultsMask & 0x1000) != 0 ? 0.0f : rotationDeg;
        this.flipH = (defaultsMask & 0x2000) != 0 ? false : flipH;
        this.flipV = (defaultsMask & 0x4000) != 0 ? false : flipV;
        this.headArrow = (defaultsMask & 0x8000) != 0 ? false : headArrow;
        this.tailArrow = (defaultsMask & 0x10000) != 0 ? false : tailArrow;
        this.table = (defaultsMask & 0x20000) != 0 ? null : table;
        this.isBackground = (defaultsMask & 0x40000) != 0 ? false : isBackground;
    }

    public String toString() {
        return "PptSlideShape(xEmu=" + this.xEmu + ", yEmu=" + this.yEmu + ", wEmu=" + this.wEmu
                + ", hEmu=" + this.hEmu + ", paragraphs=" + this.paragraphs
                + ", imageBytes=" + Arrays.toString(this.imageBytes)
                + ", presetGeom=" + this.presetGeom + ", customPaths=" + this.customPaths
                + ", fillColor=" + this.fillColor + ", strokeColor=" + this.strokeColor
                + ", strokeWidthPt=" + this.strokeWidthPt + ", isDashed=" + this.isDashed
                + ", rotationDeg=" + this.rotationDeg + ", flipH=" + this.flipH + ", flipV=" + this.flipV
                + ", headArrow=" + this.headArrow + ", tailArrow=" + this.tailArrow
                + ", table=" + this.table + ", isBackground=" + this.isBackground + ")";
    }

    public int hashCode() {
        // Each field is added and then multiplied by 31, in declaration order; null references
        // count as 0, and imageBytes is hashed by content.
        int result = (Long.hashCode(this.xEmu) * 31 + Long.hashCode(this.yEmu)) * 31;
        result = (result + Long.hashCode(this.wEmu)) * 31;
        result = (result + Long.hashCode(this.hEmu)) * 31;
        result = (result + this.paragraphs.hashCode()) * 31;
        byte[] img = this.imageBytes;
        result = (result + (img == null ? 0 : Arrays.hashCode(img))) * 31;
        result = (result + (this.presetGeom != null ? this.presetGeom.hashCode() : 0)) * 31;
        result = (result + this.customPaths.hashCode()) * 31;
        result = (result + (this.fillColor != null ? this.fillColor.hashCode() : 0)) * 31;
        result = (result + (this.strokeColor != null ? this.strokeColor.hashCode() : 0)) * 31;
        // Floats pass through HashUtil.hashFloat with the running result and the 31 multiplier.
        result = HashUtil.hashFloat(this.strokeWidthPt, result, 31);
        result = (result + Boolean.hashCode(this.isDashed)) * 31;
        result = HashUtil.hashFloat(this.rotationDeg, result, 31);
        result = (result + Boolean.hashCode(this.flipH)) * 31;
        result = (result + Boolean.hashCode(this.flipV)) * 31;
        result = (result + Boolean.hashCode(this.headArrow)) * 31;
        result = (result + Boolean.hashCode(this.tailArrow)) * 31;
        result = (result + (this.table != null ? this.table.hashCode() : 0)) * 31;
        // isBackground is added last, with no further multiply.
        return result + Boolean.hashCode(this.isBackground);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PptSlideShape)) {
            return false;
        } else {
            PptSlideShape other = (PptSlideShape) obj;
            if (this.xEmu != other.xEmu) {
                return false;
            } else if (this.yEmu != other.yEmu) {
                return false;
            } else if (this.wEmu != other.wEmu) {
                return false;
            } else if (this.hEmu != other.hEmu) {
                return false;
            } else if (!Intrinsics.areEqual(this.paragraphs, other.paragraphs)) {
                return false;
            } else if (!Intrinsics.areEqual(this.imageBytes, other.imageBytes)) {
                return false;
            } else if (!Intrinsics.areEqual(this.presetGeom, other.presetGeom)) {
                return false;
            } else if (!Intrinsics.areEqual(this.customPaths, other.customPaths)) {
                return false;
            } else if (!Intrinsics.areEqual(this.fillColor, other.fillColor)) {
                return false;
            } else if (!Intrinsics.areEqual(this.strokeColor, other.strokeColor)) {
                return false;
            } else if (Float.compare(this.strokeWidthPt, other.strokeWidthPt) != 0) {
                return false;
            } else if (this.isDashed != other.isDashed) {
                return false;
            } else if (Float.compare(this.rotationDeg, other.rotationDeg) != 0) {
                return false;
            } else if (this.flipH != other.flipH) {
                return false;
            } else if (this.flipV != other.flipV) {
                return false;
            } else if (this.headArrow != other.headArrow) {
                return false;
            } else if (this.tailArrow != other.tailArrow) {
                return false;
            } else if (!Intrinsics.areEqual(this.table, other.table)) {
                return false;
            } else if (this.isBackground != other.isBackground) {
                return false;
            } else {
                return true;
            }
        }
    }
}
