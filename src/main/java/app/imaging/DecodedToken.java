/*
 * Holds one decoded character with its probability, its horizontal span startX..endX, a relative
 * position relX and a list of alternative candidates. equals, hashCode and toString all cover the
 * same six fields, so two tokens that differ only in relX or in their candidate list are unequal.
 */
package app.imaging;

import app.util.HashUtil;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class DecodedToken {
    public final String character;
    public final float probability;
    public final int startX;
    public final int endX;
    public final float relX;
    /**
     * Stored and returned as the same list instance. Changing its contents later changes this
     * token's equals and hashCode results, which matters if the token is used as a map key or set
     * member.
     */
    public final ArrayList topCandidates;

    public DecodedToken(String character, float probability, int startX, int endX, float relX, ArrayList topCandidates) {
        // Only character is null-checked. topCandidates must also be non-null, because hashCode
        // and equals call methods on it.
        Intrinsics.checkNotNullParameter(character, "ch");
        this.character = character;
        this.probability = probability;
        this.startX = startX;
        this.endX = endX;
        this.relX = relX;
        this.topCandidates = topCandidates;
    }

    public final String getCharacter() {
        return this.character;
    }

    public final float getProbability() {
        return this.probability;
    }

    public final List getTopCandidates() {
        return this.topCandidates;
    }

    public final int getStartX() {
        return this.startX;
    }

    public final int getEndX() {
        return this.endX;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order (character, probability, startX, endX, relX) through HashUtil,
        // starting from character.hashCode() * 31, then adds topCandidates.hashCode().
        return this.topCandidates.hashCode() + HashUtil.combineFloat(this.relX, HashUtil.combineInt(this.endX, HashUtil.combineInt(this.startX, HashUtil.combineFloat(this.probability, this.character.hashCode() * 31, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        String character = this.character;
        float probability = this.probability;
        int startX = this.startX;
        int endX = this.endX;
        float relX = this.relX;
        ArrayList topCandidates = this.topCandidates;
        StringBuilder sb = new StringBuilder("DecodedToken(ch=");
        sb.append(character);
        sb.append(", prob=");
        sb.append(probability);
        sb.append(", x0=");
        sb.append(startX);
        sb.append(", x1=");
        sb.append(endX);
        sb.append(", xRel=");
        sb.append(relX);
        sb.append(", topCands=");
        sb.append(topCandidates);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DecodedToken)) {
            return false;
        }
        // Floats are compared with Float.compare, so NaN equals NaN, and 0.0f and -0.0f count as
        // different.
        return Intrinsics.areEqual(this.character, ((DecodedToken) other).character)
                && Float.compare(this.probability, ((DecodedToken) other).probability) == 0
                && this.startX == ((DecodedToken) other).startX
                && this.endX == ((DecodedToken) other).endX
                && Float.compare(this.relX, ((DecodedToken) other).relX) == 0
                && this.topCandidates.equals(((DecodedToken) other).topCandidates);
    }
}
