/*
 * Receives a decoded pairing code and, while the pairing dialog is still open, writes it into the
 * code field, shows a toast naming it and starts a connection with it through
 * PageUtils.connectWithCode. All views, the coroutine scope, the service and the two reference
 * holders are captured at construction. They are handed unchanged to that call, together with the
 * code and the name typed so far.
 */
package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class DecodedCodeCallback implements Function1 {
   public final Dialog dialog;
   public final EditText codeField;
   public final Context context;
   public final EditText nameField;
   /**
    * Passed on as the holder itself, so connectWithCode gets the same holder object, not a copy of
    * its element taken at construction.
    */
   public final Ref.ObjectRef onSuccess;
   public final TextView statusView;
   public final MaterialButton actionButton;
   public final CoroutineScope scope;
   public final ConnectCallback service;
   public final LinearLayout pickerLayout;
   public final LinearLayout btnLayout;
   public final float density;
   public final Ref.ObjectRef onDone;

   public DecodedCodeCallback(
         float density, CoroutineScope scope, ConnectCallback service, Dialog dialog, Context context, EditText codeField, EditText nameField, LinearLayout pickerLayout, LinearLayout btnLayout, TextView statusView, MaterialButton actionButton, Ref.ObjectRef onSuccess, Ref.ObjectRef onDone
   ) {
      this.dialog = dialog;
      this.codeField = codeField;
      this.context = context;
      this.nameField = nameField;
      this.onSuccess = onSuccess;
      this.statusView = statusView;
      this.actionButton = actionButton;
      this.scope = scope;
      this.service = service;
      this.pickerLayout = pickerLayout;
      this.btnLayout = btnLayout;
      this.density = density;
      this.onDone = onDone;
   }

   @Override
   public final Object invoke(Object o) {
      String decodedCode = (String) o;
      Intrinsics.checkNotNullParameter(decodedCode, "decodedCode");
      Dialog dialog = this.dialog;
      // A code that arrives after the dialog was dismissed is dropped, with no field update, no
      // toast and no connection.
      if (dialog.isShowing()) {
         EditText codeField = this.codeField;
         codeField.setText(decodedCode);
         Object[] args = {decodedCode};
         Context context = this.context;
         Toast.makeText(context, context.getString(2131624498, args), 0).show();
         EditText nameField = this.nameField;
         Editable text = nameField.getText();
         String name;
         if (text != null) {
            name = text.toString();
         } else {
            name = null;
         }
         // An absent name becomes an empty customName rather than null.
         String customName = name == null ? "" : name;
         Ref.ObjectRef onSuccess = this.onSuccess;
         TextView statusView = this.statusView;
         MaterialButton actionButton = this.actionButton;
         CoroutineScope scope = this.scope;
         ConnectCallback service = this.service;
         LinearLayout pickerLayout = this.pickerLayout;
         LinearLayout btnLayout = this.btnLayout;
         Ref.ObjectRef onDone = this.onDone;
         // Runs after the field is set, so the code field already shows the code being used.
         PageUtils.connectWithCode(context, onSuccess, statusView, actionButton, scope, dialog, service, pickerLayout, btnLayout, density, codeField, nameField, onDone, decodedCode, customName);
      }
      return Unit.INSTANCE;
   }
}
