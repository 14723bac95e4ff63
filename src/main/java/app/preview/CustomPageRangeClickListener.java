/*
 * Applies the custom page dialog. A non-empty typed range is parsed against the page count and, if
 * valid, replaces the checked page set. The resulting set then becomes either all pages or a
 * sorted list of selected pages on the activity. After that the summary is refreshed and the
 * preview returns to the first page.
 */
package app.preview;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import app.convert.PageSelection;
import app.convert.ParseResult;
import app.render.PageUtils;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

public final class CustomPageRangeClickListener implements DialogInterface.OnClickListener {
   public final EditText inputField;
   public final int maxPages;
   public final MainActivity activity;
   public final LinkedHashSet selection;

   public CustomPageRangeClickListener(EditText inputField, int maxPages, MainActivity activity, LinkedHashSet selection) {
      this.inputField = inputField;
      this.maxPages = maxPages;
      this.activity = activity;
      this.selection = selection;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      boolean started = MainActivity.crashReportingStarted;
      Editable text = inputField.getText();
      String raw;
      String input;
      if (text != null && (raw = text.toString()) != null) {
         input = StringsKt.trim(raw).toString();
      } else {
         input = null;
      }
      // Missing text counts as empty, so parsing is skipped and the checked pages are kept as they
      // are.
      if (input == null) {
         input = "";
      }
      int length = input.length();
      AbstractCollection selection = this.selection;
      int maxPages = this.maxPages;
      MainActivity activity = this.activity;
      // A typed range replaces the checked pages when it parses.
      if (length > 0) {
         ParseResult result = PageUtils.parsePageSelection(PageSelection.CUSTOM, maxPages, activity.currentPage, input, false);
         if (result.valid) {
            selection.clear();
            selection.addAll(result.pageIndices);
         } else {
            // An invalid range only shows a toast; the checked set is still applied below.
            Toast.makeText(activity, activity.getString(2131624190), 0).show();
         }
      }
      // With maxPages 5, a set {0,1,2,3,4} of size 5 counts as all pages.
      if (selection.size() >= maxPages) {
         activity.pageSelection = PageRange2.ALL_PAGES;
         activity.selectedPages.clear();
      } else {
         activity.pageSelection = PageRange2.CUSTOM_SELECTED;
         AbstractCollection selectedPages = activity.selectedPages;
         selectedPages.clear();
         // Sorted so the activity's list is ascending whatever order the pages were checked in, so
         // {3,0,2} gives [0,2,3].
         selectedPages.addAll(CollectionsKt.sorted(selection));
      }
      activity.updatePageSummary();
      activity.showPage(0);
   }
}
