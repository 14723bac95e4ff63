package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.printer.DiscoveredPrinter;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * Applies a printer picked from discovery to the dialog's labels, status view and action button.
 */
public final class PrinterSelectedCallback implements n1.l_2 {
   public final Dialog dialog;
   public final o1.p_2 labelA;
   public final o1.p_2 labelB;
   public final o1.p_2 labelC;
   public final o1.p_2 labelD;
   public final TextView statusView;
   public final o1.p_2 callback;
   public final MaterialButton actionButton;
   public final Context context;

   public PrinterSelectedCallback(
      Dialog dialog, o1.p_2 labelA, o1.p_2 labelB, o1.p_2 labelC, o1.p_2 labelD, TextView statusView, o1.p_2 callback, MaterialButton actionButton, Context context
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
   public final Object h(Object o) {
      DiscoveredPrinter selected = (DiscoveredPrinter) o;
      o1.h.f(selected, "selected");
      // Demo printers, and picks that arrive after the dialog has closed, are ignored.
      if (dialog.isShowing() && !selected.isDemo) {
         String ip = selected.ip;
         o1.h.f(ip, "ip");
         // Addresses of the system print service are not applied here.
         if (!v1.p_2.Y(v1.h.L0(ip).toString(), "system.print")) {
            o1.p_2 labelA = this.labelA;
            o1.p_2 labelB = this.labelB;
            o1.p_2 labelC = this.labelC;
            o1.p_2 labelD = this.labelD;
            TextView statusView = this.statusView;
            o1.p_2 callback = this.callback;
            MaterialButton actionButton = this.actionButton;
            List mediaSources = selected.supportedMediaSources;
            List outputBins = selected.supportedOutputBins;
            // Address, name, transport and IPP path come straight from the picked printer,
            // together with its supported media sources and output bins.
            PageUtils.applyPrinterSelection(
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
      return Z0.j_2.a;
   }
}
