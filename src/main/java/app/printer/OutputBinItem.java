/*
 * Holds a MediaSizeMode option and its raw IPP keyword as an immutable value, with the same pair
 * also stored under alias fields. Equality, hashing and text use only the original pair.
 */
package app.printer;

import kotlin.jvm.internal.Intrinsics;

public final class OutputBinItem {
    public final MediaSizeMode option;
    public final String rawIppKeyword;
    // The screen's listeners read the same two values as mode/bin and binName/rawKey.
    public final MediaSizeMode mode;
    public final MediaSizeMode bin;
    public final String binName;
    public final String rawKey;

    /**
     * Only the keyword is null-checked, so the option may be null. Each alias field gets the same
     * reference as option or rawIppKeyword.
     */
    public OutputBinItem(MediaSizeMode mediaSizeMode, String str) {
        Intrinsics.checkNotNullParameter(str, "rawIppKeyword");
        this.option = mediaSizeMode;
        this.rawIppKeyword = str;
        this.mode = mediaSizeMode;
        this.bin = mediaSizeMode;
        this.binName = str;
        this.rawKey = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OutputBinItem)) {
            return false;
        }
        OutputBinItem outputBinItem = (OutputBinItem) obj;
        // Equality compares option by reference and rawIppKeyword by value. The alias fields
        // always hold these same values, so equals, hashCode and toString leave them out.
        if (this.option != outputBinItem.option) {
            return false;
        }
        return Intrinsics.areEqual(this.rawIppKeyword, outputBinItem.rawIppKeyword);
    }

    public final int hashCode() {
        // A null option hashes as zero.
        return this.rawIppKeyword.hashCode() + ((this.option == null ? 0 : this.option.hashCode()) * 31);
    }

    public final String toString() {
        return "OutputBinItem(option=" + this.option + ", rawIppKeyword=" + this.rawIppKeyword + ")";
    }
}
