/*
 * Immutable formatting record for one slide paragraph: its runs, a Layout.Alignment, default font
 * size and boldness, a spacer flag, line spacing, space before and after, an indent and a bullet
 * prefix, with value equality, hashing and a string form.
 */
package app.convert;

import android.text.Layout;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

public final class PptParagraph {

    /**
     * Declared as Object although the constructor takes a List; equals and hashCode go through the
     * list's own methods, so runs must match element by element and in order.
     */
    public final Object runs;
    public final Layout.Alignment alignment;
    public final float defaultFontSizePt;
    public final boolean defaultBold;
    public final boolean isEmptySpacer;
    public final float lineSpacingMultiplier;
    public final float spaceBeforePt;
    public final float spaceAfterPt;
    public final float indentPt;
    public final String bulletPrefix;

    public PptParagraph(List runs, Layout.Alignment alignment, float defaultFontSizePt, boolean defaultBold, boolean isEmptySpacer, float lineSpacingMultiplier, float spaceBeforePt, float spaceAfterPt, float indentPt, String bulletPrefix) {
        // A null alignment or bulletPrefix makes construction fail through Intrinsics.
        Intrinsics.checkNotNullParameter(alignment, "alignment");
        Intrinsics.checkNotNullParameter(bulletPrefix, "bulletPrefix");
        this.runs = runs;
        this.alignment = alignment;
        this.defaultFontSizePt = defaultFontSizePt;
        this.defaultBold = defaultBold;
        this.isEmptySpacer = isEmptySpacer;
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        this.spaceBeforePt = spaceBeforePt;
        this.spaceAfterPt = spaceAfterPt;
        this.indentPt = indentPt;
        this.bulletPrefix = bulletPrefix;
    }

    /**
     * Fields are checked in declaration order, and the first mismatch returns false.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PptParagraph)) {
            return false;
        }
        PptParagraph other = (PptParagraph) obj;
        if (!this.runs.equals(other.runs)) {
            return false;
        }
        // Layout.Alignment is an enum, so an identity comparison is enough.
        if (this.alignment != other.alignment) {
            return false;
        }
        // All five floats use Float.compare, so NaN equals NaN and 0.0f differs from -0.0f.
        if (Float.compare(this.defaultFontSizePt, other.defaultFontSizePt) != 0) {
            return false;
        }
        if (this.defaultBold != other.defaultBold) {
            return false;
        }
        if (this.isEmptySpacer != other.isEmptySpacer) {
            return false;
        }
        if (Float.compare(this.lineSpacingMultiplier, other.lineSpacingMultiplier) != 0) {
            return false;
        }
        if (Float.compare(this.spaceBeforePt, other.spaceBeforePt) != 0) {
            return false;
        }
        if (Float.compare(this.spaceAfterPt, other.spaceAfterPt) != 0) {
            return false;
        }
        if (Float.compare(this.indentPt, other.indentPt) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bulletPrefix, other.bulletPrefix)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Starts from the runs hash times 31 plus the alignment hash, folds the remaining fields
        // except bulletPrefix through HashUtil with multiplier 31 in declaration order, then adds
        // the bullet prefix's hash.
        return this.bulletPrefix.hashCode() + HashUtil.hashFloat(this.indentPt, HashUtil.hashFloat(this.spaceAfterPt, HashUtil.hashFloat(this.spaceBeforePt, HashUtil.hashFloat(this.lineSpacingMultiplier, HashUtil.hashBoolean(HashUtil.hashBoolean(HashUtil.hashFloat(this.defaultFontSizePt, (this.alignment.hashCode() + (this.runs.hashCode() * 31)) * 31, 31), 31, this.defaultBold), 31, this.isEmptySpacer), 31), 31), 31), 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("PptParagraph(runs=");
        sb.append(this.runs);
        sb.append(", alignment=");
        sb.append(this.alignment);
        sb.append(", defaultFontSizePt=");
        sb.append(this.defaultFontSizePt);
        sb.append(", defaultBold=");
        sb.append(this.defaultBold);
        sb.append(", isEmptySpacer=");
        sb.append(this.isEmptySpacer);
        sb.append(", lineSpacingMultiplier=");
        sb.append(this.lineSpacingMultiplier);
        sb.append(", spaceBeforePt=");
        sb.append(this.spaceBeforePt);
        sb.append(", spaceAfterPt=");
        sb.append(this.spaceAfterPt);
        sb.append(", indentPt=");
        sb.append(this.indentPt);
        sb.append(", bulletPrefix=");
        // HashUtil.appendAndBuild produces the returned string from the builder, the bullet prefix
        // and the closing parenthesis.
        return HashUtil.appendAndBuild(sb, this.bulletPrefix, ")");
    }

}
