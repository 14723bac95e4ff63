package app.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Attaching the listener in onShow replaces the button's default handling. The dialog then closes
 * only through DismissDialogTask after non-empty input; empty input leaves it open.
 */
public final class ConfirmButtonShowListener implements DialogInterface.OnShowListener {
    public final g.g_2 dialog;

    public final EditText input;

    public final Activity activity;

    public final BillingManager manager;

    public ConfirmButtonShowListener(g.g_2 dialog, EditText input, Activity activity, BillingManager manager) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        g.g_2 dialog = this.dialog;
        // Positive button; replaced so the dialog stays open on invalid input
        View button = dialog.c(-1);
        RedeemCodeClickListener clickListener = new RedeemCodeClickListener(this.input, this.activity, this.manager, dialog, 0);
        button.setOnClickListener(clickListener);
    }
}
