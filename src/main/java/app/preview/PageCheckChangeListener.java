/*
 * Keeps a page set in step with one page's checkbox. Each change clears the typed range field and
 * adds or removes this listener's page number, unless the guard flag is set.
 */
package app.preview;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class PageCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
   /**
    * Read on every change, so any code holding the same holder can switch this listener off while
    * it sets checkboxes itself.
    */
   public final Ref.BooleanRef guard;
   public final EditText inputField;
   public final LinkedHashSet selection;
   public final int page;

   public PageCheckChangeListener(Ref.BooleanRef guard, EditText inputField, LinkedHashSet selection, int page) {
      this.guard = guard;
      this.inputField = inputField;
      this.selection = selection;
      this.page = page;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      boolean started = MainActivity.crashReportingStarted;
      Intrinsics.checkNotNullParameter(button, "<unused var>");
      // While guard.element is set, a check change touches neither the typed input nor the selection.
      if (!guard.element) {
         inputField.setText("");
         AbstractCollection selection = this.selection;
         int page = this.page;
         if (checked) {
            selection.add(page);
         } else {
            // selection is typed as a collection, so this removes the boxed page value, not the
            // element at position page.
            selection.remove(page);
         }
      }
   }
}
