/*
 * Handles a dialog button in one of two ways, fixed by the constructor used. The EditText
 * constructor sets kind 0, which parses the typed text and stores it as the activity's copy count.
 * The DuplexPlan constructor sets kind 1, which starts a one-sided print of the plan's odd page
 * indices with the activity's current print settings. The target field holds either the EditText
 * or the DuplexPlan, and onClick casts it by kind, so kind and target must always come from the
 * same constructor.
 */
package app.preview;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

import app.activation.DialogTask;
import app.convert.PrintDpi;
import ui.binding.ScreenViews;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Shared dialog listener: kind 0 applies the typed number of copies,
 * kind 1 prints the pages of a pending batch.
 */
public final class CopiesInputClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final Object target;
   public final MainActivity activity;

   public CopiesInputClickListener(EditText target, MainActivity activity) {
      kind = 0;
      this.target = target;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Stays null when the field has no text or the trimmed text is not an integer, such as "abc"
      // or "". In that case the copy count is left unchanged.
      Integer parsed = null;
      switch (kind) {
         case 0:
            {
               boolean started = MainActivity.crashReportingStarted;
               Editable text = ((EditText) this.target).getText();
               if (text != null) {
                  String raw = text.toString();
                  if (raw != null) {
                     String trimmed = StringsKt.trim(raw).toString();
                     if (trimmed != null) {
                        // " 150 " trims to "150" and parses to 150, which the clamp below turns
                        // into 99, while "0" becomes 1.
                        parsed = StringsKt.toIntOrNull(trimmed);
                     }
                  }
               }
               if (parsed != null) {
                  // The parsed number goes through coerceIn with the bounds 1 and 99 before it is stored
                  // as the copy count.
                  int copies = RangesKt.coerceIn(parsed.intValue(), 1, 99);
                  this.activity.setCopies(copies);
               }
               return;
            }
         default:
            {
               boolean started = MainActivity.crashReportingStarted;
               DuplexPlan batch = (DuplexPlan) this.target;
               ArrayList pages = batch.oddPageIndices;
               MainActivity activity = this.activity;
               int copies = activity.copies;
               PrintDpi dpi = activity.resolution;
               int mode = activity.progressPercent();
               ScreenViews binding = activity.binding;
               // The binding must be initialized before this dialog is answered; otherwise this
               // throws and no print starts.
               if (binding == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }
               MainActivity.startOneSidedPrint(activity, pages, copies, dpi, mode, binding.switch4.isChecked(), false, new DialogTask(activity, 2, batch));
               return;
            }
      }
   }

   public CopiesInputClickListener(MainActivity activity, DuplexPlan target) {
      kind = 1;
      this.activity = activity;
      this.target = target;
   }
}
