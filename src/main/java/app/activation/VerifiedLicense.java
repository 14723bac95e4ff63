/*
 * Immutable result of checking a license: a validity flag, a product tier, an expiry as an epoch
 * day, and an error text. equals, hashCode and toString all cover the four fields, so two results
 * are equal only when every field matches.
 */
package app.activation;

import kotlin.jvm.internal.Intrinsics;

public final class VerifiedLicense {

    public final boolean valid;
    public final ProductType tier;
    public final int expireEpochDay;
    public final String errorReason;

    public VerifiedLicense(boolean valid, ProductType tier, int expireEpochDay, String errorReason) {
        this.valid = valid;
        this.tier = tier;
        this.expireEpochDay = expireEpochDay;
        this.errorReason = errorReason;
    }

    // defaultsMask 中置位的参数使用默认值
    public VerifiedLicense(boolean valid, ProductType tier, int expireEpochDay, String errorReason, int defaultsMask) {
        // Bit 2 sets tier to null, bit 4 sets expireEpochDay to 0, and bit 8 sets errorReason to
        // the empty string, while valid is always taken as given. Example: mask 12 keeps tier but
        // gives expiry 0 and an empty reason.
        this(valid, (defaultsMask & 2) != 0 ? null : tier, (defaultsMask & 4) != 0 ? 0 : expireEpochDay, (defaultsMask & 8) != 0 ? "" : errorReason);
    }

    public final boolean isPermanent() {
        // Only the exact value 65535 returns true; any other value, including 0, returns false.
        return expireEpochDay == 65535;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VerifiedLicense)) return false;
        VerifiedLicense license = (VerifiedLicense) other;
        if (this.valid != license.valid) return false;
        if (this.tier != license.tier) return false;
        if (this.expireEpochDay != license.expireEpochDay) return false;
        // Intrinsics.areEqual treats two null reasons as equal and otherwise compares with equals.
        if (!Intrinsics.areEqual(errorReason, license.errorReason)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(valid);
        result = 31 * result + (tier == null ? 0 : tier.hashCode());
        result = 31 * result + expireEpochDay;
        result = 31 * result + errorReason.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "VerifiedLicense(valid=" + valid + ", tier=" + tier + ", expireEpochDay=" + expireEpochDay + ", errorReason=" + errorReason + ")";
    }
}
