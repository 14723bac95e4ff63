/*
 * Applies a rename typed into the dialog field. It loads the saved gateways and finds the first
 * one whose pairing code equals the normalized code of the printer being renamed. It replaces that
 * entry at the same position with a copy carrying the new custom name, then saves the list and
 * rebuilds the saved-printer rows. The rows are rebuilt even when no entry matched and nothing was
 * saved.
 */
package app.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.calls.HomeGatewayRelay;
import app.calls.PairingCodec;
import app.calls.SavedRemoteGateway;
import app.render.PageUtils;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class RenameGatewayClickListener implements DialogInterface.OnClickListener {
   public final EditText nameInput;
   public final Context context;
   public final SavedRemoteGateway printer;
   public final LinearLayout dialogLayout;
   public final LinearLayout listLayout;
   public final float density;
   public final EditText nameField;
   public final EditText codeField;
   public final Ref.ObjectRef callback;

   public RenameGatewayClickListener(EditText nameInput, Context context, SavedRemoteGateway printer, LinearLayout dialogLayout, LinearLayout listLayout, float density, EditText nameField, EditText codeField,
         Ref.ObjectRef callback) {
      this.nameInput = nameInput;
      this.context = context;
      this.printer = printer;
      this.dialogLayout = dialogLayout;
      this.listLayout = listLayout;
      this.density = density;
      this.nameField = nameField;
      this.codeField = codeField;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Editable text = this.nameInput.getText();
      String raw;
      String input;
      if (text != null && (raw = text.toString()) != null) {
         input = StringsKt.trim(raw).toString();
      } else {
         input = null;
      }
      // An absent text counts as empty, which the blank check below turns into the printer's own
      // name.
      if (input == null) {
         input = "";
      }
      HomeGatewayRelay relay = HomeGatewayRelay.INSTANCE;
      SavedRemoteGateway printer = this.printer;
      Context context = this.context;
      Intrinsics.checkNotNullParameter(context, "context");
      String pairingCode = printer.pairingCode;
      Intrinsics.checkNotNullParameter(pairingCode, "pairingCode");
      String normalized = PairingCodec.normalizeCode(pairingCode);
      // Copied into a new ArrayList so the entry can be replaced in place before saving.
      ArrayList gateways = new ArrayList<>(HomeGatewayRelay.getSavedGateways(context));
      Iterator iterator = gateways.iterator();
      // Counts the entries before the match. With codes [A, B, C] and B matching, it ends at 1;
      // with no match it is set to -1.
      int index = 0;
      while (true) {
         if (!iterator.hasNext()) {
            index = -1;
            break;
         }
         if (Intrinsics.areEqual(((SavedRemoteGateway) iterator.next()).pairingCode, normalized)) {
            break;
         }
         index++;
      }
      if (index >= 0) {
         SavedRemoteGateway existing = (SavedRemoteGateway) gateways.get(index);
         // An input of "  Desk 2 " becomes "Desk 2", while "   " becomes empty and falls back
         // below.
         String trimmed = StringsKt.trim(input).toString();
         // A blank name falls back to the printer's own name.
         String customName = StringsKt.isBlank(trimmed) ? existing.printerName : trimmed;
         String code = existing.pairingCode;
         Intrinsics.checkNotNullParameter(code, "pairingCode");
         Intrinsics.checkNotNullParameter(customName, "customName");
         String printerName = existing.printerName;
         Intrinsics.checkNotNullParameter(printerName, "printerName");
         // Only customName changes; the code, printer name, IPP path and duplex flag are copied
         // from the stored entry, and using the same index keeps the list order.
         gateways.set(index, new SavedRemoteGateway(code, customName, printerName, existing.ippPath, existing.supportsDuplex));
         HomeGatewayRelay.saveGateways(context, gateways);
      }
      LinearLayout dialogLayout = this.dialogLayout;
      LinearLayout listLayout = this.listLayout;
      EditText nameField = this.nameField;
      EditText codeField = this.codeField;
      Ref.ObjectRef callback = this.callback;
      // Runs on both paths, so the rows match what is stored.
      PageUtils.populateSavedGateways(dialogLayout, context, listLayout, density, nameField, codeField, callback);
   }
}
