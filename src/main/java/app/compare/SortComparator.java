package app.compare;

import app.imaging.CandStrip;
import java.io.File;
import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

/**
 * Comparator picked by kind. Kind 10 orders cache files oldest first (by lastModified), so the
 * front of a sorted list is what gets pruned. Kind 11 orders candidate strips by weight, heaviest
 * first.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 10:
                return ComparisonsKt.compareValues(((File) first).lastModified(), ((File) second).lastModified());
            default:
                return ComparisonsKt.compareValues(((CandStrip) second).weight, ((CandStrip) first).weight);
        }
    }
}
