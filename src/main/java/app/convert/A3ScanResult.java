/*
 * Immutable holder that pairs a PageLayout with a list of source page sizes and a scanned count,
 * and gives them value-based equals, hashCode and toString. The constructor keeps the references
 * it is given, so the list stays shared with its creator, and later changes to that list change
 * both equality and hash.
 */
package app.convert;

import java.util.ArrayList;
import java.util.Objects;

public final class A3ScanResult {
    public final PageLayout analysis;

    public final ArrayList sourcePageSizes;

    public final int exactPageSizeScannedCount;

    public A3ScanResult(PageLayout a3Analysis, ArrayList sourcePageSizes, int exactPageSizeScannedCount) {
        this.analysis = a3Analysis;
        this.sourcePageSizes = sourcePageSizes;
        this.exactPageSizeScannedCount = exactPageSizeScannedCount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof A3ScanResult)) {
            return false;
        }
        A3ScanResult result = (A3ScanResult) other;
        // analysis is dereferenced here and in hashCode, so it must be non-null. sourcePageSizes
        // is compared null-safely, but hashCode still needs it to be non-null.
        if (!this.analysis.equals(result.analysis)) {
            return false;
        }
        if (!Objects.equals(this.sourcePageSizes, result.sourcePageSizes)) {
            return false;
        }
        return this.exactPageSizeScannedCount == result.exactPageSizeScannedCount;
    }

    @Override
    public final int hashCode() {
        // Example: with an analysis hash of 1, a list hash of 2 and a count of 3, the result is
        // (1*31+2)*31+3 = 1026.
        return (((this.analysis.hashCode() * 31) + this.sourcePageSizes.hashCode()) * 31) + Integer.hashCode(this.exactPageSizeScannedCount);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("DocumentA3ScanResult(a3Analysis=").append(this.analysis).append(", sourcePageSizes=").append(this.sourcePageSizes).append(", exactPageSizeScannedCount=");
        return builder.append(this.exactPageSizeScannedCount).append(")").toString();
    }
}
