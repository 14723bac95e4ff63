/*
 * Immutable value for the filter settings applied to a page: a ScanFilterMode plus shadow,
 * halftone, threshold and micro-gap settings. equals compares all five fields one by one and
 * hashCode mixes the same five, so two instances built from the same settings compare equal and
 * hash alike.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

public final class EffectivePageFilterParams {
    public final ScanFilterMode scanFilterMode;
    public final boolean removePaperShadow;
    public final boolean enableHalftone;
    public final int threshold;
    public final boolean preserveMicroGaps;

    public EffectivePageFilterParams(ScanFilterMode scanFilterMode, boolean removePaperShadow, boolean enableHalftone, int threshold, boolean preserveMicroGaps) {
        Intrinsics.checkNotNullParameter(scanFilterMode, "scanFilterMode");
        this.scanFilterMode = scanFilterMode;
        this.removePaperShadow = removePaperShadow;
        this.enableHalftone = enableHalftone;
        this.threshold = threshold;
        this.preserveMicroGaps = preserveMicroGaps;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EffectivePageFilterParams)) return false;
        EffectivePageFilterParams that = (EffectivePageFilterParams) other;
        // Enum constants are compared by identity.
        if (this.scanFilterMode != that.scanFilterMode) return false;
        if (this.removePaperShadow != that.removePaperShadow) return false;
        if (this.enableHalftone != that.enableHalftone) return false;
        if (this.threshold != that.threshold) return false;
        return this.preserveMicroGaps == that.preserveMicroGaps;
    }

    public final int hashCode() {
        // Each of the five fields that equals compares feeds into the hash through HashUtil with
        // multiplier 31, which keeps equal objects hash-equal.
        int flagsHash = HashUtil.hashBoolean(HashUtil.hashBoolean(this.scanFilterMode.hashCode() * 31, 31, this.removePaperShadow), 31, this.enableHalftone);
        return Boolean.hashCode(this.preserveMicroGaps) + HashUtil.hashInt(this.threshold, flagsHash, 31);
    }

    public final String toString() {
        return "EffectivePageFilterParams(scanFilterMode=" + this.scanFilterMode + ", removePaperShadow=" + this.removePaperShadow + ", enableHalftone=" + this.enableHalftone + ", threshold=" + this.threshold + ", preserveMicroGaps=" + this.preserveMicroGaps + ")";
    }
}
