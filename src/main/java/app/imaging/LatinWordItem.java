/*
 * Holds an immutable value of a word, an alpha string, a float prob and an inParen flag, with
 * equality, hash and text over all four fields. The strings are compared null-safely in equals,
 * but hashCode dereferences word directly.
 */
package app.imaging;

import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

public final class LatinWordItem {
    public final String word;
    public final String alpha;
    public final float prob;
    public final boolean inParen;

    public LatinWordItem(String word, String alpha, float prob, boolean inParen) {
        this.word = word;
        this.alpha = alpha;
        this.prob = prob;
        this.inParen = inParen;
    }

    /**
     * Both strings are compared through Intrinsics.areEqual, which accepts nulls. Prob uses
     * Float.compare, so NaN equals NaN, and 0.0 differs from -0.0.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof LatinWordItem)) {
            return false;
        } else {
            if (!Intrinsics.areEqual(this.word, ((LatinWordItem) other).word)) {
                return false;
            } else if (!Intrinsics.areEqual(this.alpha, ((LatinWordItem) other).alpha)) {
                return false;
            } else if (Float.compare(this.prob, ((LatinWordItem) other).prob) != 0) {
                return false;
            } else {
                return this.inParen == ((LatinWordItem) other).inParen;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Word is dereferenced here, so hashCode needs a non-null word, while alpha goes through
        // HashUtil.combineObject.
        int wordHash = this.word.hashCode() * 31;
        int result = HashUtil.combineObject(this.alpha, wordHash, 31);
        result = HashUtil.combineFloat(this.prob, result, 31);
        return result + Boolean.hashCode(this.inParen);
    }

    @Override
    public final String toString() {
        return "LatinWordItem(word=" + this.word + ", alpha=" + this.alpha + ", prob=" + this.prob + ", inParen=" + this.inParen + ")";
    }
}
