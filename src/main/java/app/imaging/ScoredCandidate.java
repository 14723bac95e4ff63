/*
 * Immutable record of one scored character candidate: its character, glyph unit, the px and py
 * integers, a flag named hasLexColloc, and several score components. Instances are compared and
 * hashed by every field. withScores builds a modified copy, so changing a score means creating a
 * new object rather than editing one.
 */
package app.imaging;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

/*
 * 文字候補スコアの集計結果
 */
public final class ScoredCandidate {
    public final float combSc;
    public final float topoComb;
    public final float topoPen;
    public final float rawNcc;
    public final float nccRef;
    public final float nccOrig;
    public final char ch;
    public final GlyphUnit unit;
    public final int px;
    public final int py;
    public final boolean hasLexColloc;
    public final float diffBonus;

    /**
     * Shorter form for when there is no diffBonus; it delegates with diffBonus set to 0.
     */
    public ScoredCandidate(float combSc, float topoComb, float topoPen, float rawNcc, float nccRef, float nccOrig, char ch, GlyphUnit unit, int px, int py, boolean hasLexColloc) {
        this(combSc, topoComb, topoPen, rawNcc, nccRef, nccOrig, ch, unit, px, py, hasLexColloc, 0.0f);
    }

    public ScoredCandidate(float combSc, float topoComb, float topoPen, float rawNcc, float nccRef, float nccOrig, char ch, GlyphUnit unit, int px, int py, boolean hasLexColloc, float diffBonus) {
        this.combSc = combSc;
        this.topoComb = topoComb;
        this.topoPen = topoPen;
        this.rawNcc = rawNcc;
        this.nccRef = nccRef;
        this.nccOrig = nccOrig;
        this.ch = ch;
        this.unit = unit;
        this.px = px;
        this.py = py;
        this.hasLexColloc = hasLexColloc;
        this.diffBonus = diffBonus;
    }

    /**
     * Copies source with new combSc, topoComb and diffBonus, keeping the other nine fields; it
     * throws if source.unit is null.
     */
    public static ScoredCandidate withScores(ScoredCandidate source, float combSc, float topoComb, float diffBonus) {
        GlyphUnit unit = source.unit;
        Intrinsics.checkNotNullParameter(unit, "unit");
        return new ScoredCandidate(combSc, topoComb, source.topoPen, source.rawNcc, source.nccRef, source.nccOrig,
            source.ch, unit, source.px, source.py, source.hasLexColloc, diffBonus);
    }

    /**
     * Only ch, px, py and unit have getters; the other fields are read directly as public finals.
     */
    public final char getCh() {
        return this.ch;
    }

    public final int getPx() {
        return this.px;
    }

    public final int getPy() {
        return this.py;
    }

    public final GlyphUnit getUnit() {
        return this.unit;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScoredCandidate)) {
            return false;
        }
        ScoredCandidate other = (ScoredCandidate) obj;
        // Floats are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0, and
        // unit is compared with the null-safe Intrinsics.areEqual.
        if (Float.compare(this.combSc, other.combSc) != 0) {
            return false;
        }
        if (Float.compare(this.topoComb, other.topoComb) != 0) {
            return false;
        }
        if (Float.compare(this.topoPen, other.topoPen) != 0) {
            return false;
        }
        if (Float.compare(this.rawNcc, other.rawNcc) != 0) {
            return false;
        }
        if (Float.compare(this.nccRef, other.nccRef) != 0) {
            return false;
        }
        if (Float.compare(this.nccOrig, other.nccOrig) != 0) {
            return false;
        }
        if (this.ch != other.ch) {
            return false;
        }
        if (!Intrinsics.areEqual(this.unit, other.unit)) {
            return false;
        }
        if (this.px != other.px) {
            return false;
        }
        if (this.py != other.py) {
            return false;
        }
        if (this.hasLexColloc != other.hasLexColloc) {
            return false;
        }
        return Float.compare(this.diffBonus, other.diffBonus) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order as equals, with multiplier 31, and adds the hash of
        // diffBonus last; Float.hashCode agrees with Float.compare on NaN and signed zero.
        int hash = Float.hashCode(this.combSc) * 31;
        int hash2 = HashUtil.mixFloat(this.topoComb, hash, 31);
        int hash3 = HashUtil.mixFloat(this.topoPen, hash2, 31);
        int hash4 = HashUtil.mixFloat(this.rawNcc, hash3, 31);
        int hash5 = HashUtil.mixFloat(this.nccRef, hash4, 31);
        int hash6 = HashUtil.mixFloat(this.nccOrig, hash5, 31);
        int hashCode = (Character.hashCode(this.ch) + hash6) * 31;
        int hashCode2 = (this.unit.hashCode() + hashCode) * 31;
        int i = HashUtil.mixInt(this.px, hashCode2, 31);
        int i2 = HashUtil.mixInt(this.py, i, 31);
        return HashUtil.mixBoolean(i2, 31, this.hasLexColloc) + Float.hashCode(this.diffBonus);
    }

    @Override
    public final String toString() {
        // The text form is labelled ScoredCand, not the full class name.
        return "ScoredCand(combSc=" + this.combSc + ", topoComb=" + this.topoComb + ", topoPen=" + this.topoPen + ", rawNcc=" + this.rawNcc + ", nccRef=" + this.nccRef + ", nccOrig=" + this.nccOrig + ", ch=" + this.ch + ", unit=" + this.unit + ", px=" + this.px + ", py=" + this.py + ", hasLexColloc=" + this.hasLexColloc + ", diffBonus=" + this.diffBonus + ")";
    }
}
