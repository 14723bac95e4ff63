/*
 * Click handler that either redeems a pasted activation code or fills two inputs from a saved
 * remote gateway, chosen by mode. In mode 0 the trimmed input text goes to
 * LicenseManager.redeemInput, along with a task that can dismiss the redeem dialog. In other modes
 * the gateway's pairing code and custom name are copied into the two fields and passed to an
 * optional callback.
 */
package app.activation;

import app.calls.SavedRemoteGateway;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * In mode 0 the fields hold a redeem dialog. In other modes, activity holds a SavedRemoteGateway,
 * manager a second EditText, and dialog a Ref.ObjectRef whose element field is the callback.
 */
public final class RedeemCodeClickListener implements View.OnClickListener {
    public final int mode;
    public final EditText input;
    public final Object activity;
    public final Object manager;
    public final Object dialog;

    public RedeemCodeClickListener(EditText input, Object activity, Object manager, Object dialog, int mode) {
        this.mode = mode;
        this.input = input;
        this.activity = activity;
        this.manager = manager;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Editable text = this.input.getText();
                String raw;
                // Null text becomes empty and blanks are trimmed, so "  ABC " is sent as "ABC".
                String trim = (text == null || (raw = text.toString()) == null) ? null : StringsKt.trim((CharSequence) raw).toString();
                if (trim == null) {
                    trim = "";
                }
                // The dialog stays open on empty input, since only the toast is shown.
                if (trim.length() == 0) {
                    Toast.makeText((Activity) this.activity, "请先粘贴闲鱼卡密或激活码", 0).show();
                    break;
                } else {
                    // The dialog is not closed here; it is wrapped in a DismissDialogTask with
                    // mode 1 and passed to redeemInput.
                    DismissDialogTask dismissDialogTask = new DismissDialogTask((AlertDialog) this.dialog, 1);
                    ((LicenseManager) this.manager).redeemInput((Activity) this.activity, trim, dismissDialogTask);
                    break;
                }
            default:
                // Fills the inputs from a saved gateway and notifies the optional callback
                SavedRemoteGateway savedRemoteGateway = (SavedRemoteGateway) this.activity;
                this.input.setText(savedRemoteGateway.pairingCode);
                ((EditText) this.manager).setText(savedRemoteGateway.customName);
                Ref.ObjectRef objectRef = (Ref.ObjectRef) this.dialog;
                Function2 callback = (Function2) objectRef.element;
                // With no callback in the holder, only the two fields are filled.
                if (callback != null) {
                    callback.invoke(savedRemoteGateway.pairingCode, savedRemoteGateway.customName);
                    break;
                }
                break;
        }
    }
}
