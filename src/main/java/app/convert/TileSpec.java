/*
 * Four-integer value type whose equals, hashCode and toString cover all four fields in declaration
 * order; two specs are equal exactly when all four ints match. No range checks are made, so
 * negative or zero sizes are stored as given.
 */
package app.convert;

import app.util.HashUtil;

/**
 * Tile layout spec: origin and size of a tile's core rectangle.
 */
public final class TileSpec {
    public final int coreX0;
    public final int coreY0;
    public final int coreW;
    public final int coreH;

    public TileSpec(int coreX0, int coreY0, int coreW, int coreH) {
        this.coreX0 = coreX0;
        this.coreY0 = coreY0;
        this.coreW  = coreW;
        this.coreH  = coreH;
    }

    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TileSpec)) return false;

        TileSpec tileSpec = (TileSpec) o;
        int coreX0 = tileSpec.coreX0;
        if (this.coreX0 != coreX0) return false;
        if (this.coreY0 != tileSpec.coreY0) return false;
        if (this.coreW != tileSpec.coreW) return false;
        return this.coreH == tileSpec.coreH;
    }

    @Override public final int hashCode() {
        int hash = Integer.hashCode(this.coreX0) * 31;
        int hash2 = HashUtil.hashInt(this.coreY0, hash, 31);
        int hash3 = HashUtil.hashInt(this.coreW, hash2, 31);
        // coreH is added last without a multiply, and Integer.hashCode of an int is the int
        // itself.
        return Integer.hashCode(this.coreH) + hash3;
    }

    @Override public final String toString() {
        StringBuilder g = new StringBuilder("TileSpec(coreX0=").append(this.coreX0).append(", coreY0=").append(this.coreY0)
                .append(", coreW=").append(this.coreW).append(", coreH=");
        return HashUtil.appendAndBuild(g, this.coreH, ")");
    }
}
