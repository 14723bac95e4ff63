/*
 * Show listener that wires an AlertDialog's buttons once they exist. The positive button gets a
 * ConfirmClickListener carrying the download parameters, and when showCancel is true the neutral
 * button gets a CopyClickListener for the version. Setting a View listener on an AlertDialog
 * button replaces its automatic dismiss, so the new handlers decide for themselves whether the
 * dialog closes.
 */
package app.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final boolean showCancel;
    public final LicenseManager helper;
    public final Activity activity;
    public final String packageName;
    public final String version;
    public final String url;
    public final long sessionId;

    public DialogShowListener(long sessionId, LicenseManager helper, Activity activity, AlertDialog dialog,
            String packageName, String version, String url, boolean showCancel) {
        this.dialog = dialog;
        this.showCancel = showCancel;
        this.helper = helper;
        this.activity = activity;
        this.packageName = packageName;
        this.version = version;
        this.url = url;
        this.sessionId = sessionId;
    }

    @Override 
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // -1 is DialogInterface.BUTTON_POSITIVE. getButton only returns views after the dialog is
        // shown, which is why the wiring happens in onShow. A null result means the dialog has no
        // positive button.
        View positiveButton = dialog.getButton(-1);
        boolean showCancel = this.showCancel;
        Activity activity = this.activity;
        String version = this.version;
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new ConfirmClickListener(this.sessionId, this.helper, activity, dialog, this.packageName, this.version, this.url, showCancel));
        }
        if (showCancel) {
            // -3 is DialogInterface.BUTTON_NEUTRAL. It is wired to CopyClickListener in mode 3
            // with the version string.
            View button = dialog.getButton(-3);
            if (button != null) {
                button.setOnClickListener(new CopyClickListener(activity, version, 3));
            }
        }
    }
}
