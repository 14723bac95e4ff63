/*
 * Splits one text line into fields. With tabSeparated it splits on tabs only. Otherwise it parses
 * a comma-separated line with double-quote quoting and trims every field.
 */
package app.convert;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class CsvLineParser implements Function1 {
    public final boolean tabSeparated;
    public final DocumentConverter owner;

    public CsvLineParser(boolean tabSeparated, DocumentConverter owner) {
        this.tabSeparated = tabSeparated;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object value) {
        String line = (String) value;
        Intrinsics.checkNotNullParameter(line, "line");

        List fields;
        if (this.tabSeparated) {
            // Tab mode does no quote handling and keeps empty fields, since limit 0 means no
            // limit, so "a\t\tb" gives three fields.
            fields = StringsKt.split(line, new String[]{"\t"}, false, 0);
        } else {
            // Only a null check on owner; the parsing below reads no owner state.
            this.owner.getClass();
            ArrayList cells = new ArrayList();
            StringBuilder sb = new StringBuilder();
            boolean inQuotes = false;
            for (int i = 0; i < line.length(); i++) {
                char charAt = line.charAt(i);
                // Quote characters toggle quoting and are never kept, except a doubled quote
                // inside quotes. A quote mid-field also opens quoting, so a"b,c" yields the single
                // field ab,c.
                if (charAt == '\"') {
                    if (inQuotes) {
                        int next = i + 1;
                        if (next < line.length() && line.charAt(next) == '\"') {
                            // A doubled quote inside a quoted field is a literal quote.
                            sb.append('\"');
                            i = next;
                            continue;
                        }
                    }
                    inQuotes = !inQuotes;
                } else if (charAt == ',' && !inQuotes) {
                    String cell = sb.toString();
                    Intrinsics.checkNotNullExpressionValue(cell, "toString(...)");
                    cells.add(StringsKt.trim(cell).toString());
                    sb.setLength(0);
                } else {
                    sb.append(charAt);
                }
            }
            // The text after the last comma always becomes a cell, so an empty line gives one
            // empty field and "a," gives two.
            String lastCell = sb.toString();
            Intrinsics.checkNotNullExpressionValue(lastCell, "toString(...)");
            cells.add(StringsKt.trim(lastCell).toString());
            fields = cells;
        }
        return fields;
    }
}
