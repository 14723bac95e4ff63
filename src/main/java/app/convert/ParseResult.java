/*
 * Immutable result holding a validity flag, a list of page indices and a summary string, with
 * equals, hashCode and toString covering all three. Two results are equal when the flags match,
 * the lists hold equal elements in the same order and the summaries are equal strings.
 */
package app.convert;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

public final class ParseResult {
    public final String humanSummary;
    public final List pageIndices;
    public final boolean valid;

    /**
     * Only humanSummary is null-checked. pageIndices is kept by reference and must be non-null
     * because hashCode calls its hashCode, while equals copes with null.
     */
    public ParseResult(boolean valid, List pageIndices, String humanSummary) {
        Intrinsics.checkNotNullParameter(humanSummary, "humanSummary");
        this.valid = valid;
        this.pageIndices = pageIndices;
        this.humanSummary = humanSummary;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParseResult)) {
            return false;
        }
        ParseResult parseResult = (ParseResult) obj;
        boolean valid = this.valid;
        if (!(valid == parseResult.valid) || !Intrinsics.areEqual(this.pageIndices, parseResult.pageIndices)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.humanSummary, parseResult.humanSummary)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Built as ((valid hash times 31 plus list hash) times 31) plus summary hash, the same
        // fields and order that equals checks.
        return this.humanSummary.hashCode() + ((this.pageIndices.hashCode() + (Boolean.hashCode(this.valid) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("ParseResult(valid=");
        sb.append(this.valid);
        sb.append(", pageIndices=");
        sb.append(this.pageIndices);
        sb.append(", humanSummary=");
        return HashUtil.appendAndBuild(sb, this.humanSummary, ")");
    }
}
