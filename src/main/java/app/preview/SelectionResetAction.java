package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;

/** Kind 0 resets the selection to the first page, any other kind empties it. */
public final class SelectionResetAction implements n1.a_2 {
   public final int kind;
   public final LinkedHashSet selection;

   public SelectionResetAction(LinkedHashSet selection, int kind) {
      this.kind = kind;
      this.selection = selection;
   }

   /**
    * Both kinds change the set in place, so every holder of this selection sees the result.
    */
   @Override
   public final Object b() {
      switch (kind) {
         case 0:
            {
               boolean started = MainActivity.crashReportingStarted;
               // Clearing first leaves page 0 as the only entry, whatever was selected before.
               AbstractCollection selection = this.selection;
               selection.clear();
               selection.add(0);
               return Z0.j_2.a;
            }
         default:
            {
               boolean started = MainActivity.crashReportingStarted;
               this.selection.clear();
               return Z0.j_2.a;
            }
      }
   }
}
