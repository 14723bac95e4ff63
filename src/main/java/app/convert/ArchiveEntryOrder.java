/*
 * Builds a Comparator whose behaviour is fixed by the type passed at construction. It sorts File
 * objects by modification time or sorts archive entry path strings by the number in their name.
 * Each compare call pulls a number from both arguments separately and compares the two in
 * ascending order.
 */
package app.convert;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;
import java.io.File;
import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;

/**
 * Type 0 orders files newest first, type 1 orders worksheet entry paths by sheet number,
 * any other type orders slide entry paths by slide number. Entries without a number sort last.
 */
public final class ArchiveEntryOrder implements Comparator {
    /**
     * Chosen once at construction and never changed, so one instance always expects the same kind
     * of argument.
     */
    public final int type;

    public ArchiveEntryOrder(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object first, Object second) {
        int result;
        switch (this.type) {
            case 0:
                // The arguments are swapped so the larger lastModified value sorts first; the cast
                // throws ClassCastException if an element is not a File.
                result = ComparisonsKt.compareValues(((File) second).lastModified(), ((File) first).lastModified());
                break;
            case 1:
                String sheetPath = (String) first;
                Intrinsics.checkNotNull(sheetPath);
                // substringAfter falls back to the whole path when the prefix is missing, and
                // substringBefore falls back to that result, so "xl/worksheets/sheet12.xml" yields
                // "12" and then 12, while "xl/worksheets/sheet.xml" yields "" and then null.
                Integer sheetNumber = StringsKt.toIntOrNull(StringsKt.substringBefore(StringsKt.substringAfter(sheetPath, "xl/worksheets/sheet", sheetPath), ".xml", StringsKt.substringAfter(sheetPath, "xl/worksheets/sheet", sheetPath)));
                Integer sheetIndex = sheetNumber != null ? sheetNumber.intValue() : 999;
                String otherSheetPath = (String) second;
                Intrinsics.checkNotNull(otherSheetPath);
                Integer otherSheetNumber = StringsKt.toIntOrNull(StringsKt.substringBefore(StringsKt.substringAfter(otherSheetPath, "xl/worksheets/sheet", otherSheetPath), ".xml", StringsKt.substringAfter(otherSheetPath, "xl/worksheets/sheet", otherSheetPath)));
                result = ComparisonsKt.compareValues(sheetIndex, otherSheetNumber != null ? otherSheetNumber.intValue() : 999);
                break;
            default:
                String slidePath = (String) first;
                Intrinsics.checkNotNull(slidePath);
                Integer slideNumber = StringsKt.toIntOrNull(StringsKt.substringBefore(StringsKt.substringAfter(slidePath, "ppt/slides/slide", slidePath), ".xml", StringsKt.substringAfter(slidePath, "ppt/slides/slide", slidePath)));
                // Slides fall back to 9999 rather than 999, so a slide numbered 1000 still sorts
                // before an unnumbered one; a real number equal to the fallback ties with it.
                Integer slideIndex = slideNumber != null ? slideNumber.intValue() : 9999;
                String otherSlidePath = (String) second;
                Intrinsics.checkNotNull(otherSlidePath);
                Integer otherSlideNumber = StringsKt.toIntOrNull(StringsKt.substringBefore(StringsKt.substringAfter(otherSlidePath, "ppt/slides/slide", otherSlidePath), ".xml", StringsKt.substringAfter(otherSlidePath, "ppt/slides/slide", otherSlidePath)));
                result = ComparisonsKt.compareValues(slideIndex, otherSlideNumber != null ? otherSlideNumber.intValue() : 9999);
                break;
        }
        return result;
    }
}
