/*
 * Holds four theme font names and resolves theme font reference keys to one of them. resolveFont
 * returns null for a null, blank or unrecognized key. It sends majorAscii, majorHAnsi and
 * majorBidi to majorLatin, and the three matching minor keys to minorLatin. equals and hashCode
 * both tolerate null fields.
 */
package app.convert;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ThemeFonts {
    public final java.lang.String majorEastAsia;
    public final java.lang.String minorEastAsia;
    public final java.lang.String majorLatin;
    public final java.lang.String minorLatin;

    public ThemeFonts(java.lang.String majorEastAsia, java.lang.String minorEastAsia, java.lang.String majorLatin,
            java.lang.String minorLatin) {
        this.majorEastAsia = majorEastAsia;
        this.minorEastAsia = minorEastAsia;
        this.majorLatin = majorLatin;
        this.minorLatin = minorLatin;
    }

    /**
     * Resolve a font reference like "minorEastAsia" → actual font name.
     */
    public final java.lang.String resolveFont(java.lang.String ref) {
        // The null check must come first because a switch on a null String throws; whitespace-only
        // keys also return null here.
        if (ref == null || StringsKt.isBlank(ref)) {
            return null;
        }
        // Matching is exact and case sensitive, so MinorEastAsia, or a key with surrounding
        // spaces, falls to default and yields null. A matched key still yields null when its field
        // is null.
        switch (ref) {
            case "majorEastAsia":
                return majorEastAsia;
            case "majorAscii":
            case "majorHAnsi":
            case "majorBidi":
                return majorLatin;
            case "minorAscii":
            case "minorHAnsi":
            case "minorBidi":
                return minorLatin;
            case "minorEastAsia":
                return minorEastAsia;
            default:
                return null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ThemeFonts)) {
            return false;
        }
        ThemeFonts fonts = (ThemeFonts) other;
        // Intrinsics.areEqual is null-safe, so two instances with the same fields set to null
        // compare equal.
        if (!Intrinsics.areEqual(majorEastAsia, fonts.majorEastAsia)) {
            return false;
        }
        if (!Intrinsics.areEqual(minorEastAsia, fonts.minorEastAsia)) {
            return false;
        }
        if (!Intrinsics.areEqual(majorLatin, fonts.majorLatin)) {
            return false;
        }
        if (!Intrinsics.areEqual(minorLatin, fonts.minorLatin)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // majorEastAsia and minorLatin are hashed through direct hashCode calls, with a null
        // field hashing to 0, matching equals which accepts nulls.
        int hash = (majorEastAsia == null ? 0 : majorEastAsia.hashCode()) * 31;
        int hash1 = HashUtil.hashString(minorEastAsia, hash, 31);
        int hash2 = HashUtil.hashString(majorLatin, hash1, 31);
        return (minorLatin == null ? 0 : minorLatin.hashCode()) + hash2;
    }

    @Override
    public final String toString() {
        return HashUtil.appendAndFinish(new StringBuilder("ThemeFonts(majorEastAsia=").append(majorEastAsia)
                .append(", minorEastAsia=").append(minorEastAsia).append(", majorLatin=").append(majorLatin)
                .append(", minorLatin="), minorLatin, ")");
    }
}
