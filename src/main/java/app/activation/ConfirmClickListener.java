/*
 * Positive-button handler that DialogShowListener installs once the dialog is shown. It forwards
 * the saved package name, version, url and session id to LicenseManager.showDownloadProgress, and
 * closes the dialog first unless alreadyConfirmed is set.
 */
package app.activation;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class ConfirmClickListener implements View.OnClickListener {
    /**
     * Receives DialogShowListener's showCancel flag, so when the neutral copy button is present
     * the dialog stays open after this click.
     */
    public final boolean alreadyConfirmed;
    public final LicenseManager helper;
    public final AlertDialog dialog;
    public final Activity activity;
    public final String packageName;
    public final String version;
    public final String url;
    public final long sessionId;

    public ConfirmClickListener(long sessionId, LicenseManager helper, Activity activity, AlertDialog dialog,
            String packageName, String version, String url, boolean alreadyConfirmed) {
        this.alreadyConfirmed = alreadyConfirmed;
        this.helper = helper;
        this.dialog = dialog;
        this.activity = activity;
        this.packageName = packageName;
        this.version = version;
        this.url = url;
        this.sessionId = sessionId;
    }

    @Override 
    public final void onClick(View v) {
        boolean confirmed = this.alreadyConfirmed;
        LicenseManager licenseManager = this.helper;
        // The dismiss goes through LicenseManager.dismissSafely rather than the dialog itself. The
        // download progress is started in both cases.
        if (!confirmed) {
            licenseManager.dismissSafely(this.dialog);
        }
        licenseManager.showDownloadProgress(this.activity, this.packageName, this.version, this.url, this.sessionId);
    }
}
