/*
 * Handles a dialog choice in one of four ways selected by kind. Kinds 0 and 1 look up the tapped
 * entry in items and pass its value and optional key to the activity as the paper source or the
 * output bin. Kinds 2 and above start a print of items with the activity's copies, resolution,
 * progress value and switch state, using long-edge duplex for kind 2 and short-edge duplex for the
 * rest. The meaning of items follows kind: paper source entries for 0, output bin entries for 1,
 * and the list handed to startPrint otherwise.
 */
package app.preview;

import android.content.DialogInterface;

import app.convert.PrintDpi;
import app.printer.DuplexMode;
import app.printer.MediaSizeMode;
import app.printer.OutputBinItem;
import app.printer.ScaleMode;
import app.printer.PaperSourceItem;
import ui.binding.ScreenViews;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Shared dialog listener: kind 0 picks a paper source, kind 1 an output bin,
 * kind 2 and above print with long-edge or short-edge duplex.
 */
public final class DuplexOptionClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final MainActivity activity;
   /**
    * Entries are cast in onClick, so their type must fit the kind given to the constructor.
    */
   public final List items;

   public DuplexOptionClickListener(MainActivity activity, List items, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.items = items;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      String noKey = null;
      switch (kind) {
         case 0:
            {
               boolean started = MainActivity.crashReportingStarted;
               // getOrNull yields null for a position outside the list, such as -1 or
               // items.size(), and then no source is selected.
               PaperSourceItem item = (PaperSourceItem) CollectionsKt.getOrNull(this.items, which);
               if (item != null) {
                  String rawKey = item.rawKey;
                  // The key passed on is either rawKey or null, as decided by the isBlank check on
                  // rawKey.
                  String key = !StringsKt.isBlank(rawKey) ? rawKey : noKey;
                  ScaleMode source = item.source;
                  this.activity.selectPaperSource(source, key);
               }
               // Dismissed in both selection kinds, whether or not an entry was found.
               dialog.dismiss();
               return;
            }
         case 1:
            {
               boolean started = MainActivity.crashReportingStarted;
               OutputBinItem item = (OutputBinItem) CollectionsKt.getOrNull(this.items, which);
               if (item != null) {
                  String rawKey = item.rawKey;
                  // A key of "   " is blank and is passed on as null.
                  String key = !StringsKt.isBlank(rawKey) ? rawKey : noKey;
                  MediaSizeMode bin = item.bin;
                  this.activity.selectOutputBin(bin, key);
               }
               dialog.dismiss();
               return;
            }
         case 2:
            {
               MainActivity activity = this.activity;
               int copies = activity.copies;
               PrintDpi dpi = activity.resolution;
               int mode = activity.progressPercent();
               ScreenViews binding = activity.binding;
               // Throws if the binding is not initialized, before any print starts.
               if (binding == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }
               boolean checked = binding.switch4.isChecked();
               DuplexMode duplex = DuplexMode.TWO_SIDED_LONG_EDGE;
               activity.startPrint(this.items, copies, dpi, mode, checked, false, duplex, null);
               return;
            }
         default:
            {
               MainActivity activity = this.activity;
               int copies = activity.copies;
               PrintDpi dpi = activity.resolution;
               int mode = activity.progressPercent();
               ScreenViews binding = activity.binding;
               if (binding == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("binding");
                  throw null;
               }
               boolean checked = binding.switch4.isChecked();
               // This duplex value is the only difference from kind 2.
               DuplexMode duplex = DuplexMode.TWO_SIDED_SHORT_EDGE;
               activity.startPrint(this.items, copies, dpi, mode, checked, false, duplex, null);
               return;
            }
      }
   }

   /**
    * Sets the same fields as the other constructor, taking items before the activity.
    */
   public DuplexOptionClickListener(List items, MainActivity activity, int kind) {
      this.kind = kind;
      this.items = items;
      this.activity = activity;
   }
}
