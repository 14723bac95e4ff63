/*
 * Holds a ScaleMode option and its raw IPP keyword as an immutable value. Equality, hashing and
 * text use only that pair.
 */
package app.printer;

import kotlin.jvm.internal.Intrinsics;

public final class PaperSourceItem {
    public final ScaleMode option;
    public final String rawIppKeyword;
    // The screen's listeners read the same two values as source/trayName/rawKey.
    public final ScaleMode source;
    public final String trayName;
    public final String rawKey;

    /**
     * Only the keyword is null-checked. The alias fields get the same references as option and
     * rawIppKeyword.
     */
    public PaperSourceItem(ScaleMode scaleMode, String str) {
        Intrinsics.checkNotNullParameter(str, "rawIppKeyword");
        this.option = scaleMode;
        this.rawIppKeyword = str;
        this.source = scaleMode;
        this.trayName = str;
        this.rawKey = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PaperSourceItem)) {
            return false;
        }
        PaperSourceItem paperSourceItem = (PaperSourceItem) obj;
        // option is compared by reference, so two items match only when they hold the same
        // ScaleMode instance and equal keywords.
        if (this.option != paperSourceItem.option) {
            return false;
        }
        return Intrinsics.areEqual(this.rawIppKeyword, paperSourceItem.rawIppKeyword);
    }

    public final int hashCode() {
        // This calls option.hashCode() directly, so hashing requires a non-null option.
        return this.rawIppKeyword.hashCode() + (this.option.hashCode() * 31);
    }

    public final String toString() {
        return "PaperSourceItem(option=" + this.option + ", rawIppKeyword=" + this.rawIppKeyword + ")";
    }
}
