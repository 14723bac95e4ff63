package app.convert;

import app.render.PageUtils;
import app.text.NumberParser;
import app.text.StringUtils;
import java.io.File;
import java.util.Comparator;

/**
 * Type 0 orders files newest first, type 1 orders worksheet entry paths by sheet number,
 * any other type orders slide entry paths by slide number. Entries without a number sort last.
 */
public final class ArchiveEntryOrder implements Comparator {
    public final int type;

    public ArchiveEntryOrder(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object first, Object second) {
        int result;
        switch (this.type) {
            case 0:
                // Arguments are swapped so a later lastModified sorts first, giving newest-first
                // order.
                result = PageUtils.compareValues(((File) second).lastModified(), ((File) first).lastModified());
                break;
            case 1:
                // The casts throw ClassCastException if this comparator gets Files for a path
                // type, or Strings for type 0.
                String sheetPath = (String) first;
                o1.h.c(sheetPath);
                Integer sheetNumber = NumberParser.parseIntOrNull(StringUtils.substringBefore(StringUtils.substringAfter(sheetPath, "xl/worksheets/sheet"), ".xml"));
                // A path with no parsable number gets 999 so it sorts after numbered sheets. For
                // example, "xl/worksheets/sheet12.xml" yields 12. A sheet numbered above 999 would
                // sort after unnumbered ones.
                Integer sheetIndex = sheetNumber != null ? sheetNumber.intValue() : 999;
                String otherSheetPath = (String) second;
                o1.h.c(otherSheetPath);
                Integer otherSheetNumber = NumberParser.parseIntOrNull(StringUtils.substringBefore(StringUtils.substringAfter(otherSheetPath, "xl/worksheets/sheet"), ".xml"));
                result = PageUtils.compareValues(sheetIndex, otherSheetNumber != null ? otherSheetNumber.intValue() : 999);
                break;
            default:
                String slidePath = (String) first;
                o1.h.c(slidePath);
                Integer slideNumber = NumberParser.parseIntOrNull(StringUtils.substringBefore(StringUtils.substringAfter(slidePath, "ppt/slides/slide"), ".xml"));
                // Slides use 9999 for unnumbered paths, so a slide numbered above 9999 sorts after
                // them.
                Integer slideIndex = slideNumber != null ? slideNumber.intValue() : 9999;
                String otherSlidePath = (String) second;
                o1.h.c(otherSlidePath);
                Integer otherSlideNumber = NumberParser.parseIntOrNull(StringUtils.substringBefore(StringUtils.substringAfter(otherSlidePath, "ppt/slides/slide"), ".xml"));
                result = PageUtils.compareValues(slideIndex, otherSlideNumber != null ? otherSlideNumber.intValue() : 9999);
                break;
        }
        return result;
    }
}
