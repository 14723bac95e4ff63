/*
 * Holds an immutable value made of a protocol mode, a resolved model name, two capability flags
 * and an optional detected IPP path. All five fields take part in equals, hashCode and toString.
 */
package app.printer;

import app.util.HashUtil;

import kotlin.jvm.internal.Intrinsics;

public final class ResolvedPrinterProfile {
    public final String detectedIppPath;
    public final boolean hasDriverlessIpp;
    public final boolean isNonPclInkjet;
    public final PrintMode protocolMode;
    public final String resolvedModelName;

    /**
     * Only the model name is null-checked, and detectedIppPath may be null. hashCode calls
     * protocolMode.hashCode(), so a profile needs a non-null mode to be hashed.
     */
    public ResolvedPrinterProfile(PrintMode printMode, String str, boolean z, boolean z2, String str2) {
        Intrinsics.checkNotNullParameter(str, "resolvedModelName");
        this.protocolMode = printMode;
        this.resolvedModelName = str;
        this.isNonPclInkjet = z;
        this.hasDriverlessIpp = z2;
        this.detectedIppPath = str2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolvedPrinterProfile)) {
            return false;
        }
        ResolvedPrinterProfile resolvedPrinterProfile = (ResolvedPrinterProfile) obj;
        // protocolMode is compared by reference. The strings use the null-safe
        // Intrinsics.areEqual, so two null paths count as equal.
        if (this.protocolMode != resolvedPrinterProfile.protocolMode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.resolvedModelName, resolvedPrinterProfile.resolvedModelName)) {
            return false;
        }
        if (this.isNonPclInkjet == resolvedPrinterProfile.isNonPclInkjet && this.hasDriverlessIpp == resolvedPrinterProfile.hasDriverlessIpp) {
            return Intrinsics.areEqual(this.detectedIppPath, resolvedPrinterProfile.detectedIppPath);
        }
        return false;
    }

    public final int hashCode() {
        int hashCode = this.protocolMode.hashCode() * 31;
        // Folds the model name and then the two flags into the running hash with multiplier 31
        // through HashUtil. It then adds the path's hash, or 0 when the path is null, so every
        // field that equals compares is covered.
        int hashCode2 = HashUtil.mixBoolean(HashUtil.mixBoolean(HashUtil.mixString(this.resolvedModelName, hashCode, 31), 31, this.isNonPclInkjet), 31, this.hasDriverlessIpp);
        String str = this.detectedIppPath;
        return hashCode2 + (str != null ? str.hashCode() : 0);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ResolvedPrinterProfile(protocolMode=");
        sb.append(this.protocolMode);
        sb.append(", resolvedModelName=");
        sb.append(this.resolvedModelName);
        sb.append(", isNonPclInkjet=");
        sb.append(this.isNonPclInkjet);
        sb.append(", hasDriverlessIpp=");
        sb.append(this.hasDriverlessIpp);
        sb.append(", detectedIppPath=");
        return HashUtil.appendTail(sb, this.detectedIppPath, ")");
    }
}
