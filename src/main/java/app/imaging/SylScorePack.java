/*
 * Immutable value record for one scored candidate: a syl string, its PackInfo, a position, a
 * combined score, a window size and width flag, a ratio and a best index. equals, hashCode and
 * toString cover all nine fields, so two instances with equal fields behave the same as map keys
 * or set members.
 */
package app.imaging;

import kotlin.jvm.internal.Intrinsics;

public final class SylScorePack {
    public final String syl;
    public final PackInfo pack;
    public final int pxA;
    public final int pyA;
    public final float combinedScore;
    public final int windowSize;
    public final boolean wideWin;
    public final float widthRatio;
    public final int bestIndex;

    public SylScorePack(String syl, PackInfo pack, int pxA, int pyA, float combinedScore, int windowSize, boolean wideWin, float widthRatio, int bestIndex) {
        // Only syl is checked for null here; pack may be null.
        Intrinsics.checkNotNullParameter(syl, "syl");
        this.syl = syl;
        this.pack = pack;
        this.pxA = pxA;
        this.pyA = pyA;
        this.combinedScore = combinedScore;
        this.windowSize = windowSize;
        this.wideWin = wideWin;
        this.widthRatio = widthRatio;
        this.bestIndex = bestIndex;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SylScorePack)) {
            return false;
        }
        SylScorePack otherPack = (SylScorePack) other;
        if (!Intrinsics.areEqual(this.syl, otherPack.syl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pack, otherPack.pack)) {
            return false;
        }
        if (this.pxA != otherPack.pxA) {
            return false;
        }
        if (this.pyA != otherPack.pyA) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. This
        // keeps equals consistent with Float.hashCode.
        if (Float.compare(this.combinedScore, otherPack.combinedScore) != 0) {
            return false;
        }
        if (this.windowSize != otherPack.windowSize) {
            return false;
        }
        if (this.wideWin != otherPack.wideWin) {
            return false;
        }
        if (Float.compare(this.widthRatio, otherPack.widthRatio) != 0) {
            return false;
        }
        return this.bestIndex == otherPack.bestIndex;
    }

    @Override
    public final int hashCode() {
        int sylHash = this.syl.hashCode();
        // pack.hashCode() is called directly, so hashing needs a non-null pack even though equals
        // accepts a null one.
        int packHash = this.pack.hashCode();
        int pxaHash = Integer.hashCode(this.pxA);
        int pyaHash = Integer.hashCode(this.pyA);
        int combSCHash = Float.hashCode(this.combinedScore);
        int winSZHash = Integer.hashCode(this.windowSize);
        int wideWHash = Boolean.hashCode(this.wideWin);
        int wratioHash = Float.hashCode(this.widthRatio);
        // A 31-multiplier chain over the fields in declaration order, with widthRatio and
        // bestIndex folded in last.
        int ti4 = (((((((((((sylHash * 31) + packHash) * 31) + pxaHash) * 31) + pyaHash) * 31) + combSCHash) * 31) + winSZHash) * 31) + wideWHash;
        return Integer.hashCode(this.bestIndex) + (((ti4 * 31) + wratioHash) * 31);
    }

    @Override
    public final String toString() {
        String str = this.syl;
        PackInfo packInfo = this.pack;
        int i = this.pxA;
        int i2 = this.pyA;
        float f = this.combinedScore;
        int i3 = this.windowSize;
        boolean z = this.wideWin;
        float f2 = this.widthRatio;
        int i4 = this.bestIndex;
        // The labels for combinedScore, windowSize, widthRatio and bestIndex are shorter names
        // (combSc, szWin, wRatio, bestTi), so search logged output by those labels.
        StringBuilder sb = new StringBuilder("SylScorePack(syl=");
        sb.append(str);
        sb.append(", pack=");
        sb.append(packInfo);
        sb.append(", pxA=");
        sb.append(i);
        sb.append(", pyA=");
        sb.append(i2);
        sb.append(", combSc=");
        sb.append(f);
        sb.append(", szWin=");
        sb.append(i3);
        sb.append(", wideWin=");
        sb.append(z);
        sb.append(", wRatio=");
        sb.append(f2);
        sb.append(", bestTi=");
        sb.append(i4);
        sb.append(")");
        return sb.toString();
    }
}
