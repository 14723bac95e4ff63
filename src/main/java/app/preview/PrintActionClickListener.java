/*
 * Handles one of four dialog choices for a PDF item. Kind 0 sets the page parity to CURRENT,
 * builds a print request and prints it under the quota with a label describing the pages. Kinds 1
 * and 2 open the preview and duplex dialogs for the item, and any other kind opens the print
 * dialog.
 */
package app.preview;

import android.content.DialogInterface;

import app.convert.PageSelection;
import app.convert.ParseResult;
import app.convert.PdfMeta;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PrintActionClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final MainActivity activity;
   public final PdfMeta item;

   public PrintActionClickListener(MainActivity activity, PdfMeta item, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (kind) {
         case 0:
            {
               boolean started = MainActivity.crashReportingStarted;
               PageSelection current = PageSelection.CURRENT;
               MainActivity activity = this.activity;
               activity.setPageParity(current);
               ParseResult result = activity.buildPrintRequest();
               // An invalid request or an empty page list ends here, with nothing printed and no
               // message.
               if (result.valid) {
                  List pages = result.pageIndices;
                  if (!pages.isEmpty()) {
                     String label = activity.describeSelection(result, item.pageCount);
                     int copies = activity.copies;
                     // With 3 copies the label is reformatted with the label and 3 as arguments;
                     // with 1 copy the plain description is kept.
                     if (copies > 1) {
                        label = activity.getString(2131624372, label, Integer.valueOf(copies));
                     }
                     // Throws if the label is null, before printWithQuota is called.
                     Intrinsics.checkNotNull(label);
                     activity.printWithQuota(label, pages);
                  }
               }
               return;
            }
         case 1:
            {
               boolean started = MainActivity.crashReportingStarted;
               this.activity.showPreviewDialog(item);
               return;
            }
         case 2:
            {
               boolean started = MainActivity.crashReportingStarted;
               this.activity.showDuplexDialog(item);
               return;
            }
         default:
            {
               MainActivity activity = this.activity;
               activity.showPrintDialog(item);
               return;
            }
      }
   }
}
