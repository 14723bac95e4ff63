/*
 * Records one font match: font name, pixel size, bold level, vertical origin, score, rawNcc,
 * gradCos and a hollow flag. The six-argument constructor fills boldLevel with 0 and
 * hollowArtistic with false. Equality and the hash cover all eight fields, with floats compared
 * through Float.compare. Score, gradCos and hollowArtistic have no getters and are read as public
 * fields. The text form is labelled LineStyleFit rather than with the class name.
 */
package app.imaging;

import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

public final class PageBatch {
    public final String font;
    public final int fontSizePx;
    public final int boldLevel;
    public final int originY;
    public final float score;
    public final float rawNcc;
    public final float gradCos;
    public final boolean hollowArtistic;

    /**
     * Delegates to the full constructor, so two fits made here with equal values are equal, and
     * both have boldLevel 0 and hollowArtistic false.
     */
    public PageBatch(String font, int fontSizePx, int originY, float score, float rawNcc, float gradCos) {

        this(font, fontSizePx, 0, originY, score, rawNcc, gradCos, false);
    }

    public PageBatch(String font, int fontSizePx, int boldLevel, int originY, float score, float rawNcc, float gradCos, boolean hollowArtistic) {
        super();
        // Rejects a null font, which lets hashCode and equals use the font without null handling.
        Intrinsics.checkNotNullParameter(font, "font");
        this.font = font;
        this.fontSizePx = fontSizePx;
        this.boldLevel = boldLevel;
        this.originY = originY;
        this.score = score;
        this.rawNcc = rawNcc;
        this.gradCos = gradCos;
        this.hollowArtistic = hollowArtistic;
    }

    public final int getBoldLevel() {
        return this.boldLevel;
    }

    public final String getFont() {
        return this.font;
    }

    public final int getFontSizePx() {
        return this.fontSizePx;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final float getRawNcc() {
        return this.rawNcc;
    }

    /**
     * Fields are compared in declaration order, and the first mismatch returns false.
     * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the hash.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PageBatch)) {
            return false;
        } else {
            if (!Intrinsics.areEqual(this.font, ((PageBatch) other).font)) {
                return false;
            } else if (this.fontSizePx != ((PageBatch) other).fontSizePx) {
                return false;
            } else if (this.boldLevel != ((PageBatch) other).boldLevel) {
                return false;
            } else if (this.originY != ((PageBatch) other).originY) {
                return false;
            } else if (Float.compare(this.score, ((PageBatch) other).score) != 0) {
                return false;
            } else if (Float.compare(this.rawNcc, ((PageBatch) other).rawNcc) != 0) {
                return false;
            } else if (Float.compare(this.gradCos, ((PageBatch) other).gradCos) != 0) {
                return false;
            } else {
                return this.hollowArtistic == ((PageBatch) other).hollowArtistic;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Font's own hash seeds the result. Each int and float is then folded in through HashUtil
        // with multiplier 31, and the boolean's hash is added last.
        int result = this.font.hashCode() * 31;
        result = HashUtil.combineInt(this.fontSizePx, result, 31);
        result = HashUtil.combineInt(this.boldLevel, result, 31);
        result = HashUtil.combineInt(this.originY, result, 31);
        result = HashUtil.combineFloat(this.score, result, 31);
        result = HashUtil.combineFloat(this.rawNcc, result, 31);
        result = HashUtil.combineFloat(this.gradCos, result, 31);
        return result + Boolean.hashCode(this.hollowArtistic);
    }

    @Override
    public final String toString() {
        // Prints hollowArtistic under the name isHollowArtistic, so this text does not match the
        // field names exactly.
        return "LineStyleFit(font=" + this.font + ", fontSizePx=" + this.fontSizePx + ", boldLevel=" + this.boldLevel + ", originY=" + this.originY + ", score=" + this.score + ", rawNcc=" + this.rawNcc + ", gradCos=" + this.gradCos + ", isHollowArtistic=" + this.hollowArtistic + ")";
    }
}
