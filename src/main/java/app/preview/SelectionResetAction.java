/*
 * Resets a page set, clearing it first so no earlier page remains. The kind given at construction
 * decides whether page 0 is then put back.
 */
package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Kind 0 resets the selection to the first page, any other kind empties it. */
public final class SelectionResetAction implements Function0 {
   public final int kind;
   public final LinkedHashSet selection;

   public SelectionResetAction(LinkedHashSet selection, int kind) {
      this.kind = kind;
      this.selection = selection;
   }

   @Override
   public final Object invoke() {
      switch (kind) {
         case 0:
            {
               boolean started = MainActivity.crashReportingStarted;
               AbstractCollection selection = this.selection;
               selection.clear();
               // Afterwards the set holds exactly one entry, page 0, whatever it held before.
               selection.add(0);
               return Unit.INSTANCE;
            }
         default:
            {
               boolean started = MainActivity.crashReportingStarted;
               // Leaves an empty set for any kind other than 0.
               this.selection.clear();
               return Unit.INSTANCE;
            }
      }
   }
}
