/*
 * Receives the printer chosen during discovery and passes it to PageUtils.showGatewayState when
 * three conditions hold: the dialog is still open, the printer is not a demo entry and its address
 * is not the system print service. The printer's name, transport, IPP path, supported media
 * sources and supported output bins are passed along with it. The four label holders, the status
 * view, the callback holder and the button are captured at construction and passed on unchanged.
 */
package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.printer.DiscoveredPrinter;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class PrinterSelectedCallback implements Function1 {
   public final Dialog dialog;
   /**
    * These are stored as holders, so showGatewayState receives the holder objects themselves.
    */
   public final Ref.ObjectRef labelA;
   public final Ref.ObjectRef labelB;
   public final Ref.ObjectRef labelC;
   public final Ref.ObjectRef labelD;
   public final TextView statusView;
   public final Ref.ObjectRef callback;
   public final MaterialButton actionButton;
   public final Context context;

   public PrinterSelectedCallback(
      Dialog dialog, Ref.ObjectRef labelA, Ref.ObjectRef labelB, Ref.ObjectRef labelC, Ref.ObjectRef labelD, TextView statusView, Ref.ObjectRef callback, MaterialButton actionButton, Context context
   ) {
      this.dialog = dialog;
      this.labelA = labelA;
      this.labelB = labelB;
      this.labelC = labelC;
      this.labelD = labelD;
      this.statusView = statusView;
      this.callback = callback;
      this.actionButton = actionButton;
      this.context = context;
   }

   @Override
   public final Object invoke(Object o) {
      DiscoveredPrinter selected = (DiscoveredPrinter) o;
      Intrinsics.checkNotNullParameter(selected, "selected");
      // A selection that arrives after dismissal, or a demo printer, is ignored, and Unit is still
      // returned.
      if (dialog.isShowing() && !selected.isDemo) {
         String ip = selected.ip;
         Intrinsics.checkNotNullParameter(ip, "ip");
         // Addresses of the system print service are not applied here.
         if (!StringsKt.equals(StringsKt.trim(ip).toString(), "system.print", true)) {
            Ref.ObjectRef labelA = this.labelA;
            Ref.ObjectRef labelB = this.labelB;
            Ref.ObjectRef labelC = this.labelC;
            Ref.ObjectRef labelD = this.labelD;
            TextView statusView = this.statusView;
            Ref.ObjectRef callback = this.callback;
            MaterialButton actionButton = this.actionButton;
            List mediaSources = selected.supportedMediaSources;
            List outputBins = selected.supportedOutputBins;
            // The address is passed as stored and untrimmed; the trimmed form is used only for the
            // check above.
            PageUtils.showGatewayState(
               labelA,
               labelB,
               labelC,
               labelD,
               statusView,
               callback,
               actionButton,
               this.context,
               selected.ip,
               selected.name,
               selected.transport,
               selected.ippPath,
               mediaSources,
               outputBins
            );
         }
      }
      return Unit.INSTANCE;
   }
}
