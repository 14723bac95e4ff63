/*
 * A value object holding two page-index lists and a boolean flag, all passed in through the
 * constructor. equals, hashCode and toString each cover exactly these three fields. Two plans are
 * therefore equal only when both lists hold equal elements in the same order and the flags match.
 */
package app.preview;

import java.util.ArrayList;
import java.util.List;

public final class DuplexPlan {
    public final List evenPageIndicesReversed;
    public final boolean needsBlankSheetRemovedBeforeRefeed;
    public final ArrayList oddPageIndices;

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof DuplexPlan)) {
                return false;
            }
            DuplexPlan duplexPlan = (DuplexPlan) obj;
            // Lists compare element by element in order, so the same pages in a different sequence
            // make two plans unequal.
            if (!this.oddPageIndices.equals(duplexPlan.oddPageIndices) || !this.evenPageIndicesReversed.equals(duplexPlan.evenPageIndicesReversed) || this.needsBlankSheetRemovedBeforeRefeed != duplexPlan.needsBlankSheetRemovedBeforeRefeed) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // Uses the usual multiplier of 31: the odd-list hash is multiplied by 31, the even-list
        // hash is added, the sum is multiplied by 31 again, and the flag hash is added. Any
        // overflow simply wraps around.
        return Boolean.hashCode(this.needsBlankSheetRemovedBeforeRefeed) + ((this.evenPageIndicesReversed.hashCode() + (this.oddPageIndices.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "DuplexPlan(oddPageIndices=" + this.oddPageIndices + ", evenPageIndicesReversed=" + this.evenPageIndicesReversed + ", needsBlankSheetRemovedBeforeRefeed=" + this.needsBlankSheetRemovedBeforeRefeed + ")";
    }

    public DuplexPlan(ArrayList list, List list2, boolean z) {
        this.oddPageIndices = list;
        this.evenPageIndicesReversed = list2;
        this.needsBlankSheetRemovedBeforeRefeed = z;
    }
}
