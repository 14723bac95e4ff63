/*
 * Show listener for the redeem dialog that replaces the positive button's click handler with a
 * mode-0 RedeemCodeClickListener. The entered code is then checked and redeemed through
 * LicenseManager instead of the button's default close-on-click.
 */
package app.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;

public final class ConfirmButtonShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public final EditText input;

    public final Activity activity;

    public final LicenseManager manager;

    public ConfirmButtonShowListener(AlertDialog dialog, EditText input, Activity activity, LicenseManager manager) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Done in onShow because an AlertDialog's buttons are only available after the dialog has
        // been shown.
        AlertDialog dialog = this.dialog;
        // Positive button; replaced so the dialog stays open on invalid input
        View button = dialog.getButton(-1);
        RedeemCodeClickListener clickListener = new RedeemCodeClickListener(this.input, this.activity, this.manager, dialog, 0);
        button.setOnClickListener(clickListener);
    }
}
