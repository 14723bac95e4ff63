/*
 * Immutable outcome of a print run: success and demo-mode flags, pages printed, total compressed
 * bytes, a non-null summary message and a cancellation flag, with value equality over all six
 * fields. The five-argument constructor delegates to the six-argument one with isCancelled false.
 */
package app.printer;

import app.util.HashUtil;

import kotlin.jvm.internal.Intrinsics;

public final class PrintResult {
    public final boolean isCancelled;
    public final boolean isDemoMode;
    public final int pagesPrinted;
    public final boolean success;
    public final long totalCompressedBytes;
    public final String summaryMessage;

    /**
     * Results built here are never marked cancelled; reporting a cancellation needs the
     * six-argument constructor.
     */
    public PrintResult(boolean success, boolean isDemoMode, int pagesPrinted, long totalCompressedBytes, String summaryMessage) {
        this(success, isDemoMode, pagesPrinted, totalCompressedBytes, summaryMessage, false);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrintResult)) {
            return false;
        }
        PrintResult printResult = (PrintResult) other;
        // isCancelled takes part in equality, so a cancelled result and a non-cancelled one with
        // otherwise equal fields are not equal.
        return this.success == printResult.success && this.isDemoMode == printResult.isDemoMode && this.pagesPrinted == printResult.pagesPrinted && this.totalCompressedBytes == printResult.totalCompressedBytes && Intrinsics.areEqual(this.summaryMessage, printResult.summaryMessage) && this.isCancelled == printResult.isCancelled;
    }

    @Override
    public final int hashCode() {
        int result = HashUtil.addBooleanHash(Boolean.hashCode(this.success) * 31, 31, this.isDemoMode);
        result = HashUtil.addIntHash(this.pagesPrinted, result, 31);
        // totalCompressedBytes is a long, so Long.hashCode folds its high and low 32 bits together
        // before the value joins the running hash.
        result = (Long.hashCode(this.totalCompressedBytes) + result) * 31;
        result = HashUtil.addStringHash(this.summaryMessage, result, 31);
        return Boolean.hashCode(this.isCancelled) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PrintResult(success=");
        sb.append(this.success);
        sb.append(", isDemoMode=");
        sb.append(this.isDemoMode);
        sb.append(", pagesPrinted=");
        sb.append(this.pagesPrinted);
        sb.append(", totalCompressedBytes=");
        sb.append(this.totalCompressedBytes);
        sb.append(", summaryMessage=");
        sb.append(this.summaryMessage);
        sb.append(", isCancelled=");
        sb.append(this.isCancelled);
        sb.append(")");
        return sb.toString();
    }

    public PrintResult(boolean success, boolean isDemoMode, int pagesPrinted, long totalCompressedBytes, String summaryMessage, boolean isCancelled) {
        // A null summary message throws here before any field is assigned; the other fields accept
        // any value, including negative page or byte counts.
        Intrinsics.checkNotNullParameter(summaryMessage, "summaryMessage");
        this.success = success;
        this.isDemoMode = isDemoMode;
        this.pagesPrinted = pagesPrinted;
        this.totalCompressedBytes = totalCompressedBytes;
        this.summaryMessage = summaryMessage;
        this.isCancelled = isCancelled;
    }
}
