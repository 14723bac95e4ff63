/*
 * Immutable snapshot of print progress: the page being worked on, how many pages the job prints, a
 * non-null stage message, an overall percentage and whether the run is in demo mode, with value
 * equality over all five fields.
 */
package app.printer;

import app.util.HashUtil;

import kotlin.jvm.internal.Intrinsics;

public final class PrintProgress {
    public final int currentPageNumber;
    public final boolean isDemoMode;
    public final int overallPercent;
    public final String stageMessage;
    public final int totalPagesToPrint;

    /**
     * Values are stored exactly as passed; nothing keeps overallPercent within 0 to 100 or
     * currentPageNumber within totalPagesToPrint, so callers must supply consistent numbers.
     */
    public PrintProgress(int currentPageNumber, int totalPagesToPrint, String stageMessage, int overallPercent, boolean isDemoMode) {
        Intrinsics.checkNotNullParameter(stageMessage, "stageMessage");
        this.currentPageNumber = currentPageNumber;
        this.totalPagesToPrint = totalPagesToPrint;
        this.stageMessage = stageMessage;
        this.overallPercent = overallPercent;
        this.isDemoMode = isDemoMode;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrintProgress)) {
            return false;
        }
        PrintProgress printProgress = (PrintProgress) other;
        return this.currentPageNumber == printProgress.currentPageNumber && this.totalPagesToPrint == printProgress.totalPagesToPrint && Intrinsics.areEqual(this.stageMessage, printProgress.stageMessage) && this.overallPercent == printProgress.overallPercent && this.isDemoMode == printProgress.isDemoMode;
    }

    @Override
    public final int hashCode() {
        // Combines the five fields in constructor order with the multiplier 31, matching the
        // fields equals compares, so equal snapshots hash alike.
        int result = Integer.hashCode(this.currentPageNumber) * 31;
        result = HashUtil.addIntHash(this.totalPagesToPrint, result, 31);
        result = HashUtil.addStringHash(this.stageMessage, result, 31);
        result = HashUtil.addIntHash(this.overallPercent, result, 31);
        return Boolean.hashCode(this.isDemoMode) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PrintProgress(currentPageNumber=");
        sb.append(this.currentPageNumber);
        sb.append(", totalPagesToPrint=");
        sb.append(this.totalPagesToPrint);
        sb.append(", stageMessage=");
        sb.append(this.stageMessage);
        sb.append(", overallPercent=");
        sb.append(this.overallPercent);
        sb.append(", isDemoMode=");
        sb.append(this.isDemoMode);
        // Example output: PrintProgress(currentPageNumber=2, totalPagesToPrint=5,
        // stageMessage=Sending, overallPercent=40, isDemoMode=false).
        sb.append(")");
        return sb.toString();
    }
}
