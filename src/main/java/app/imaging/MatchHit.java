/*
 * Immutable value holding a match score, ncc, and the x, y position where it was found; equality
 * and hashing use all three.
 */
package app.imaging;

import app.util.HashUtil;

public final class MatchHit {
    public final float ncc;
    public final int x;
    public final int y;

    public MatchHit(float ncc, int x, int y) {
        this.ncc = ncc;
        this.x = x;
        this.y = y;
    }

    public final float getNcc() {
        return this.ncc;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof MatchHit)) {
                return false;
            }
            MatchHit matchHit = (MatchHit) other;
            // Float.compare makes NaN scores equal to each other and keeps 0.0 apart from -0.0.
            if (Float.compare(this.ncc, matchHit.ncc) != 0 || this.x != matchHit.x || this.y != matchHit.y) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Starts from the score's hash times 31, folds in x through HashUtil, then adds y's hash.
        return Integer.hashCode(this.y) + HashUtil.hashInt(this.x, Float.hashCode(this.ncc) * 31, 31);
    }

    public final String toString() {
        return HashUtil.appendTail(new StringBuilder("MatchHit(ncc=").append(this.ncc).append(", x=").append(this.x).append(", y="), this.y, ")");
    }
}
