/*
 * Immutable value holding a box's position and size together with a float named medG, with
 * value-based equality, hashing and a readable text form.
 */
package app.imaging;

import app.util.HashUtil;

/*
 * グレーハイライトの文字列範囲
 */
public final class GrayHighlightBox {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final float medG;

    /**
     * medG comes first in the argument list, unlike the field order, so callers must not pass it
     * in the x position.
     */
    public GrayHighlightBox(float medG, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.medG = medG;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GrayHighlightBox)) {
            return false;
        }
        GrayHighlightBox other = (GrayHighlightBox) o;
        if (this.x != other.x) {
            return false;
        }
        if (this.y != other.y) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and treats 0.0 and -0.0 as different, unlike
        // ==.
        return Float.compare(this.medG, other.medG) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.x) * 31;
        int hash2 = HashUtil.mixInt(this.y, hash, 31);
        int hash3 = HashUtil.mixInt(this.width, hash2, 31);
        int hash4 = HashUtil.mixInt(this.height, hash3, 31);
        // Hashes the same five fields that equals compares, and Float.hashCode agrees with
        // Float.compare on NaN and signed zero.
        return Float.hashCode(this.medG) + hash4;
    }

    @Override
    public final String toString() {
        return "GrayHighlightBox(x=" + this.x + ", y=" + this.y + ", w=" + this.width + ", h=" +
            this.height + ", medG=" + this.medG + ")";
    }
}
