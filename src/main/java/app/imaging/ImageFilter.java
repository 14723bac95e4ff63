/*
 * Immutable value record of typography measurements for one text line spanning y0 to y1. It holds
 * preview text, font name and pixel size, bold level, two flags, two float scores, and the
 * resolved and decoded strings. equals, hashCode and toString each cover all twelve fields, and
 * floats are compared through Float.compare.
 */
package app.imaging;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class ImageFilter {
    public final float gradCos;
    public final boolean isHeadingOrStyled;
    public final float rawNcc;
    public final int boldLevel;
    public final String decodedPinyin;
    public final String font;
    public final int fontSizePx;
    public final String resolvedText;
    public final boolean skippedArtistic;
    public final String textPreview;
    public final int y0;
    public final int y1;

    /**
     * Shorthand constructor: it sets skippedArtistic to true, copies textPreview into resolvedText
     * and leaves decodedPinyin empty. Because resolvedText may not be null, a null textPreview
     * throws here, even though the full constructor accepts one.
     */
    public ImageFilter(int y0, int y1, String textPreview, String font, int fontSizePx, int boldLevel, boolean isHeadingOrStyled, float rawNcc, float gradCos) {
        this(y0, y1, textPreview, font, fontSizePx, boldLevel, isHeadingOrStyled, true, rawNcc, gradCos, textPreview, "");
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ImageFilter)) {
                return false;
            }
            ImageFilter imageFilter = (ImageFilter) obj;
            // Float.compare treats two NaN scores as equal and keeps 0.0 apart from -0.0, unlike
            // ==. Intrinsics.areEqual lets textPreview be null on either side.
            if (this.y0 != imageFilter.y0 || this.y1 != imageFilter.y1 || !Intrinsics.areEqual(this.textPreview, imageFilter.textPreview) || !Intrinsics.areEqual(this.font, imageFilter.font) || this.fontSizePx != imageFilter.fontSizePx || this.boldLevel != imageFilter.boldLevel || this.isHeadingOrStyled != imageFilter.isHeadingOrStyled || this.skippedArtistic != imageFilter.skippedArtistic || Float.compare(this.rawNcc, imageFilter.rawNcc) != 0 || Float.compare(this.gradCos, imageFilter.gradCos) != 0 || !Intrinsics.areEqual(this.resolvedText, imageFilter.resolvedText) || !Intrinsics.areEqual(this.decodedPinyin, imageFilter.decodedPinyin)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Folds in the same twelve fields equals compares, starting from y0's hash times 31 and
        // adding decodedPinyin's hash last. decodedPinyin is null-checked at construction, so its
        // hashCode call has a non-null receiver.
        return this.decodedPinyin.hashCode() + HashUtil.hashObj(this.resolvedText, HashUtil.hashFloat(this.gradCos, HashUtil.hashFloat(this.rawNcc, HashUtil.hashBool(HashUtil.hashBool(HashUtil.hashInt(this.boldLevel, HashUtil.hashInt(this.fontSizePx, HashUtil.hashObj(this.font, HashUtil.hashObj(this.textPreview, HashUtil.hashInt(this.y1, Integer.hashCode(this.y0) * 31, 31), 31), 31), 31), 31), 31, this.isHeadingOrStyled), 31, this.skippedArtistic), 31), 31), 31);
    }

    public final String toString() {
        // Prints under the label LineTypographyDiag rather than the class name.
        return HashUtil.appendTail(new StringBuilder("LineTypographyDiag(y0=").append(this.y0).append(", y1=").append(this.y1).append(", textPreview=").append(this.textPreview).append(", font=").append(this.font).append(", fontSizePx=").append(this.fontSizePx).append(", boldLevel=").append(this.boldLevel).append(", isHeadingOrStyled=").append(this.isHeadingOrStyled).append(", skippedArtistic=").append(this.skippedArtistic).append(", rawNcc=").append(this.rawNcc).append(", gradCos=").append(this.gradCos).append(", resolvedText=").append(this.resolvedText).append(", decodedPinyin="), this.decodedPinyin, ")");
    }

    /**
     * Rejects a null font, resolvedText or decodedPinyin; only textPreview may be null.
     */
    public ImageFilter(int y0, int y1, String textPreview, String font, int fontSizePx, int boldLevel, boolean isHeadingOrStyled, boolean skippedArtistic, float rawNcc, float gradCos, String resolvedText, String decodedPinyin) {
        Intrinsics.checkNotNullParameter(font, "font");
        Intrinsics.checkNotNullParameter(resolvedText, "resolvedText");
        Intrinsics.checkNotNullParameter(decodedPinyin, "decodedPinyin");
        this.y0 = y0;
        this.y1 = y1;
        this.textPreview = textPreview;
        this.font = font;
        this.fontSizePx = fontSizePx;
        this.boldLevel = boldLevel;
        this.isHeadingOrStyled = isHeadingOrStyled;
        this.skippedArtistic = skippedArtistic;
        this.rawNcc = rawNcc;
        this.gradCos = gradCos;
        this.resolvedText = resolvedText;
        this.decodedPinyin = decodedPinyin;
    }
}
