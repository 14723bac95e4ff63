/*
 * Holds one watermark detection result: a detected flag, a regime number, a coverage percentage, a
 * gray box count and the gray box list, with equality, hashing and text over all five fields.
 */
package app.imaging;

import app.util.HashUtil;
import java.util.List;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class WatermarkStats {
    public final float coveragePct;
    public final List grayBoxes;
    public final int grayBoxCount;
    public final int regime;
    public final boolean watermarkDetected;

    /**
     * Throws on a null grayBoxes list. grayBoxCount is not checked against the list size.
     */
    public WatermarkStats(boolean watermarkDetected, int regime, float coveragePct, int grayBoxCount, List grayBoxes) {
        Intrinsics.checkNotNullParameter(grayBoxes, "grayBoxes");
        this.watermarkDetected = watermarkDetected;
        this.regime = regime;
        this.coveragePct = coveragePct;
        this.grayBoxCount = grayBoxCount;
        this.grayBoxes = grayBoxes;
    }

    public final List getGrayBoxes() {
        return this.grayBoxes;
    }

    public final boolean getWatermarkDetected() {
        return this.watermarkDetected;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WatermarkStats)) {
            return false;
        }
        WatermarkStats watermarkStats = (WatermarkStats) other;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (this.watermarkDetected != watermarkStats.watermarkDetected || this.regime != watermarkStats.regime || Float.compare(this.coveragePct, watermarkStats.coveragePct) != 0 || this.grayBoxCount != watermarkStats.grayBoxCount || !Intrinsics.areEqual(this.grayBoxes, watermarkStats.grayBoxes)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same five fields that equals compares, so equal instances give the same hash
        // provided the combine helpers depend only on their arguments.
        return this.grayBoxes.hashCode() + HashUtil.combineInt(this.grayBoxCount, HashUtil.combineFloat(this.coveragePct, HashUtil.combineInt(this.regime, Boolean.hashCode(this.watermarkDetected) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "WatermarkStats(watermarkDetected=" + this.watermarkDetected + ", regime=" + this.regime + ", coveragePct=" + this.coveragePct + ", grayBoxCount=" + this.grayBoxCount + ", grayBoxes=" + this.grayBoxes + ")";
    }

    /**
     * Default result: not detected, all numbers zero, and Kotlin's shared empty list.
     */
    public WatermarkStats() {
        this(false, 0, 0.0f, 0, EmptyList.INSTANCE);
    }
}
