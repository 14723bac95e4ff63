/*
 * Holds one style id, a map from ids to DocxStyleDef, and document-level defaults (base size, font
 * names, alignment, hyphenation flag) that are only stored and returned by getters; the merge
 * itself never reads them. resolve starts resolveChain at depth 0. That method first recurses to
 * the top of the basedOn chain and merges on the way back down, so each level's non-null values
 * override every level above it.
 */
package app.convert;

import android.text.Layout;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Resolves a paragraph style's basedOn chain into a DocxStyleDef
 * (own values take precedence, inherited fill gaps).
 * Defends against circular basedOn via depth limit.
 */
public final class StyleResolver {
    /**
     * Starting id for resolve; a null, blank or unknown id makes resolve return null.
     */
    public final String   styleId;
    public final Layout.Alignment defaultAlignment;
    public final float baseSize;
    public final String baseFontName;
    public final String baseFontFamily;
    public final boolean autoHyphenate;
    /**
     * Raw map; each lookup casts its value to DocxStyleDef, so any other value type throws
     * ClassCastException.
     */
    public final Map      stylesById;

    public StyleResolver(float baseSize, String baseFontName, String baseFontFamily,
                         Layout.Alignment docDefaultAlign, boolean autoHyphenate,
                         Map styles, String styleId) {
        // Only the alignment and the map are null-checked; the font names and styleId may be null.
        Intrinsics.checkNotNullParameter(docDefaultAlign, "docDefaultAlign");
        Intrinsics.checkNotNullParameter(styles, "stylesById");
        this.baseSize = baseSize;
        this.baseFontName = baseFontName;
        this.baseFontFamily = baseFontFamily;
        this.defaultAlignment = docDefaultAlign;
        this.autoHyphenate = autoHyphenate;
        this.stylesById = styles;
        this.styleId = styleId;
    }

    public final Layout.Alignment getDefaultAlignment() {
        return this.defaultAlignment;
    }

    public final String getBaseFontFamily() {
        return this.baseFontFamily;
    }

    public final String getBaseFontName() {
        return this.baseFontName;
    }

    public final float getBaseSize() {
        return this.baseSize;
    }

    public final boolean isAutoHyphenate() {
        return this.autoHyphenate;
    }

    public final DocxStyleDef resolve() {
        return resolveChain(this.styleId, 0);
    }

    public final DocxStyleDef resolveChain(String styleId, int depth) {
        // The requested style sits at depth 0 and any lookup past depth 8 returns null, so at most
        // nine styles take part in one merge. A loop such as A based on B based on A therefore
        // ends after nine steps instead of recursing forever. A null or blank basedOn ends the
        // chain normally.
        if (styleId == null || StringsKt.isBlank(styleId) || depth > 8) return null;
        DocxStyleDef def = (DocxStyleDef) this.stylesById.get(styleId);
        if (def == null) return null;
        DocxStyleDef parent = resolveChain(def.basedOn, depth + 1);
        // Without a usable parent, the stored definition object is returned itself, not a copy; a
        // new DocxStyleDef is built only when a merge happens.
        if (parent == null) return def;

        // Every property below takes the child's value when non-null and the already merged
        // parent's otherwise. Example: child fontSizePt null, parent 12, grandparent 10 gives 12,
        // while child null, parent null, grandparent 10 gives 10.
        Layout.Alignment alignment = def.alignment;
        if (alignment == null) {
            alignment = parent.alignment;
        }
        Boolean justify = def.justify;
        if (justify == null) {
            justify = parent.justify;
        }
        Float spaceBeforePt = def.spaceBeforePt;
        if (spaceBeforePt == null) {
            spaceBeforePt = parent.spaceBeforePt;
        }
        Float spaceAfterPt = def.spaceAfterPt;
        if (spaceAfterPt == null) {
            spaceAfterPt = parent.spaceAfterPt;
        }
        Float lineSpacingMultiplier = def.lineSpacingMultiplier;
        if (lineSpacingMultiplier == null) {
            lineSpacingMultiplier = parent.lineSpacingMultiplier;
        }
        Float exactLineHeightPt = def.exactLineHeightPt;
        if (exactLineHeightPt == null) {
            exactLineHeightPt = parent.exactLineHeightPt;
        }
        Float firstLineIndentPt = def.firstLineIndentPt;
        if (firstLineIndentPt == null) {
            firstLineIndentPt = parent.firstLineIndentPt;
        }
        Float firstLineIndentChars = def.firstLineIndentChars;
        if (firstLineIndentChars == null) {
            firstLineIndentChars = parent.firstLineIndentChars;
        }
        Float hangingIndentPt = def.hangingIndentPt;
        if (hangingIndentPt == null) {
            hangingIndentPt = parent.hangingIndentPt;
        }
        Float hangingIndentChars = def.hangingIndentChars;
        Float hangingIndentChars2 = hangingIndentChars == null ? parent.hangingIndentChars : hangingIndentChars;
        Float leftIndentPt = def.leftIndentPt;
        if (leftIndentPt == null) {
            leftIndentPt = parent.leftIndentPt;
        }
        Float rightIndentPt = def.rightIndentPt;
        if (rightIndentPt == null) {
            rightIndentPt = parent.rightIndentPt;
        }
        Boolean snapToGrid = def.snapToGrid;
        if (snapToGrid == null) {
            snapToGrid = parent.snapToGrid;
        }
        Float fontSizePt = def.fontSizePt;
        if (fontSizePt == null) {
            fontSizePt = parent.fontSizePt;
        }
        Boolean isBold = def.isBold;
        if (isBold == null) {
            isBold = parent.isBold;
        }
        Boolean isItalic = def.isItalic;
        if (isItalic == null) {
            isItalic = parent.isItalic;
        }
        Boolean isUnderline = def.isUnderline;
        if (isUnderline == null) {
            isUnderline = parent.isUnderline;
        }
        Boolean isStrike = def.isStrike;
        if (isStrike == null) {
            isStrike = parent.isStrike;
        }
        Integer color = def.color;
        if (color == null) {
            color = parent.color;
        }
        String fontHint = def.fontHint;
        if (fontHint == null) {
            fontHint = parent.fontHint;
        }
        String asciiFontHint = def.asciiFontHint;
        if (asciiFontHint == null) {
            asciiFontHint = parent.asciiFontHint;
        }
        Integer numId = def.numId;
        if (numId == null) {
            numId = parent.numId;
        }
        Integer numIlvl = def.numIlvl;
        if (numIlvl == null) {
            numIlvl = parent.numIlvl;
        }
        // styleId, type, isDefault and basedOn always come from the child and are never inherited,
        // so the merged result still names its own parent.
        return new DocxStyleDef(def.styleId, def.type, def.isDefault, def.basedOn, alignment, justify, spaceBeforePt, spaceAfterPt, lineSpacingMultiplier, exactLineHeightPt, firstLineIndentPt, firstLineIndentChars, hangingIndentPt, hangingIndentChars2, leftIndentPt, rightIndentPt, snapToGrid, fontSizePt, isBold, isItalic, isUnderline, isStrike, color, fontHint, asciiFontHint, numId, numIlvl);
    }
}
