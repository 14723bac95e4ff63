/*
 * Acts on one saved printer row, with kind fixed by the constructor used. Kind 0 opens a dialog
 * with a single-line field prefilled with the printer's custom name and a title showing its
 * grouped pairing code; the dialog's positive button hands the field to
 * RenameGatewayClickListener. Kind 1 removes every saved gateway with the same normalized pairing
 * code and stores the rest. Both paths end with the list rebuilt through
 * PageUtils.populateSavedGateways using the same layouts, fields and callback holder: kind 1 does
 * this directly, and kind 0 does it through the rename listener when the dialog is confirmed.
 */
package app.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.calls.HomeGatewayRelay;
import app.calls.PairingCodec;
import app.calls.SavedRemoteGateway;
import app.render.PageUtils;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/** Kind 0 opens the rename dialog for a saved printer, kind 1 removes it from the saved list. */
public final class PrinterItemClickListener implements View.OnClickListener {
   public final int kind;
   public final Context context;
   public final SavedRemoteGateway printer;
   public final float density;
   public final LinearLayout dialogLayout;
   public final LinearLayout listLayout;
   public final EditText nameField;
   public final EditText codeField;
   /**
    * Passed through to the list rebuild, and to the rename listener in kind 0.
    */
   public final Ref.ObjectRef callback;

   public PrinterItemClickListener(Context context, SavedRemoteGateway printer, float density, LinearLayout dialogLayout, LinearLayout listLayout, EditText nameField, EditText codeField, Ref.ObjectRef callback) {
      kind = 0;
      this.context = context;
      this.printer = printer;
      this.density = density;
      this.dialogLayout = dialogLayout;
      this.listLayout = listLayout;
      this.nameField = nameField;
      this.codeField = codeField;
      this.callback = callback;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            {
               Context context;
               EditText input = new EditText(context = this.context);
               SavedRemoteGateway printer = this.printer;
               input.setText(printer.customName);
               input.setHint(context.getString(2131624477));
               input.setSingleLine(true);
               float density = this.density;
               // The int cast truncates, so at density 1.5 the padding is 24 pixels left and right
               // and 18 pixels top and bottom.
               int horizontal = (int) (16 * density);
               int vertical = (int) (12 * density);
               input.setPadding(horizontal, vertical, horizontal, vertical);
               AlertDialog.Builder builder = new AlertDialog.Builder(context);
               String title = context.getString(2131624457);
               int[][] codeTable = PairingCodec.codeTable;
               // The negative button has no listener, so cancelling only closes the dialog and
               // nothing is saved.
               builder.setTitle(title + " (" + PairingCodec.formatCodeGroups(printer.pairingCode) + ")").setView(input)
                     .setPositiveButton(context.getString(2131624015),
                     new RenameGatewayClickListener(input, context, printer, this.dialogLayout, this.listLayout, density, this.nameField, this.codeField, this.callback))
                     .setNegativeButton(context.getString(2131623993), null).show();
               return;
            }
         default:
            {
               HomeGatewayRelay relay = HomeGatewayRelay.INSTANCE;
               SavedRemoteGateway printer = this.printer;
               Context context = this.context;
               Intrinsics.checkNotNullParameter(context, "context");
               String pairingCode = printer.pairingCode;
               Intrinsics.checkNotNullParameter(pairingCode, "pairingCode");
               // Each stored code is compared with this normalized form by plain string equality.
               String normalized = PairingCodec.normalizeCode(pairingCode);
               Iterable gateways = HomeGatewayRelay.getSavedGateways(context);
               ArrayList remaining = new ArrayList<>();
               for (Object gateway : gateways) {
                  // Every matching entry is dropped, not only the first; with no match the list is
                  // saved with the same entries.
                  if (!Intrinsics.areEqual(((SavedRemoteGateway) gateway).pairingCode, normalized)) {
                     remaining.add(gateway);
                  }
               }
               HomeGatewayRelay.saveGateways(context, remaining);
               LinearLayout dialogLayout = this.dialogLayout;
               LinearLayout listLayout = this.listLayout;
               EditText nameField = this.nameField;
               EditText codeField = this.codeField;
               Ref.ObjectRef callback = this.callback;
               // Rebuilt after saving, so the rows shown reflect the stored list.
               PageUtils.populateSavedGateways(dialogLayout, context, listLayout, this.density, nameField, codeField, callback);
               return;
            }
      }
   }

   /**
    * Sets kind 1; it differs from the other constructor only in where density sits among the
    * parameters.
    */
   public PrinterItemClickListener(Context context, SavedRemoteGateway printer, LinearLayout dialogLayout, LinearLayout listLayout, float density, EditText nameField, EditText codeField, Ref.ObjectRef callback) {
      kind = 1;
      this.context = context;
      this.printer = printer;
      this.dialogLayout = dialogLayout;
      this.listLayout = listLayout;
      this.density = density;
      this.nameField = nameField;
      this.codeField = codeField;
      this.callback = callback;
   }
}
