/*
 * Refills a page set with consecutive page indices starting at 0, clearing it first so earlier
 * entries never remain. How many pages are added depends on kind and limit.
 */
package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Kind 0 selects at most the first three pages, any other kind selects all pages up to the limit. */
public final class PageRangeFillAction implements Function0 {
   public final int kind;
   public final LinkedHashSet selection;
   public final int limit;

   public PageRangeFillAction(LinkedHashSet selection, int limit, int kind) {
      this.kind = kind;
      this.selection = selection;
      this.limit = limit;
   }

   @Override
   public final Object invoke() {
      // Starts at 0 for both kinds, so page 0 is the first entry added whenever any entry is
      // added.
      int page = 0;
      switch (kind) {
         case 0:
            {
               boolean started = MainActivity.crashReportingStarted;
               AbstractCollection selection = this.selection;
               selection.clear();
               // A limit of 2 adds pages 0 and 1; a limit of 10 adds pages 0, 1 and 2.
               int min = Math.min(3, limit);
               for (; page < min; page++) {
                  selection.add(page);
               }
               return Unit.INSTANCE;
            }
         default:
            {
               boolean started = MainActivity.crashReportingStarted;
               AbstractCollection selection = this.selection;
               selection.clear();
               // A limit of 0 or below adds nothing and leaves the set empty.
               for (; page < limit; page++) {
                  selection.add(page);
               }
               return Unit.INSTANCE;
            }
      }
   }
}
