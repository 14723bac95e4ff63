/*
 * Immutable value record that pairs a text with a mean x position and a set of alternative
 * characters. equals, hashCode and toString cover all three fields.
 */
package app.imaging;

import java.util.HashSet;

public final class WordRun {
    public final String text;
    public final float meanX;
    public final HashSet altChars;

    public WordRun(String text, float meanX, HashSet altChars) {
        this.text = text;
        this.meanX = meanX;
        this.altChars = altChars;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WordRun)) {
            return false;
        }
        WordRun otherRun = (WordRun) other;
        if (!this.text.equals(otherRun.text)) {
            return false;
        }
        if (Float.compare(this.meanX, otherRun.meanX) != 0) {
            return false;
        }
        // Set equality ignores element order. altChars is held by reference, so changing the set
        // after a WordRun is used as a key changes its hash.
        return this.altChars.equals(otherRun.altChars);
    }

    @Override
    public final int hashCode() {
        // text and altChars are dereferenced directly, so both must be non-null.
        int textHash = this.text.hashCode();
        int floatHash = Float.hashCode(this.meanX);
        return this.altChars.hashCode() + (((textHash * 31) + floatHash) * 31);
    }

    @Override
    public final String toString() {
        return "WordRun(text=" + this.text + ", meanX=" + this.meanX + ", altChars=" + this.altChars + ")";
    }
}
