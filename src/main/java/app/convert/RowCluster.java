/*
 * A mutable record of a vertical span yStart to yEnd, a horizontal span minX to maxX and a float
 * totalInk, with value equality over all five fields.
 */
package app.convert;

import app.util.HashUtil;

public final class RowCluster {
    public int yStart;
    public int yEnd;
    public int minX;
    public int maxX;
    public float totalInk;

    @java.lang.Override()
    public final boolean equals(java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RowCluster)) {
            return false;
        }
        RowCluster cluster = (RowCluster) other;
        if (yStart != cluster.yStart) {
            return false;
        }
        if (yEnd != cluster.yEnd) {
            return false;
        }
        if (minX != cluster.minX) {
            return false;
        }
        if (maxX != cluster.maxX) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // Float.hashCode.
        return Float.compare(totalInk, cluster.totalInk) == 0;
    }

    @java.lang.Override()
    public final int hashCode() {
        // The fields are public and mutable, so changing one after the object is used as a hash
        // set entry or map key breaks lookups.
        int hash = Integer.hashCode(yStart) * 31;
        int hash1 = HashUtil.hashInt(yEnd, hash, 31);
        int hash2 = HashUtil.hashInt(minX, hash1, 31);
        int hash3 = HashUtil.hashInt(maxX, hash2, 31);
        return Float.hashCode(totalInk) + hash3;
    }

    @java.lang.Override()
    public final java.lang.String toString() {
        return "RowCluster(yStart=" + yStart + ", yEnd=" + yEnd + ", minX=" + minX + ", maxX=" + maxX
                + ", totalInk=" + totalInk + ")";
    }
}
