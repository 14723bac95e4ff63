/*
 * Click handler for the device-binding dialog, with two behaviours picked by which constructor was
 * used. Mode 0 closes the dialog and opens LicenseManager's invite dialog. Mode 1 shows a
 * cancelable progress dialog that names the formatted device code. It then launches RestoreTokens
 * on the manager's ioScope, and cancelling that progress dialog cancels the launched job.
 */
package app.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import app.common.Preconditions;

import kotlinx.coroutines.Job;
import androidx.appcompat.app.AlertDialog;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class BindDeviceClickListener implements View.OnClickListener {
    /**
     * Set only by the constructors: 1 from (manager, activity, dialog), 0 from (dialog, manager,
     * activity).
     */
    public final int mode;
    public final LicenseManager manager;
    public final Activity activity;
    public final AlertDialog dialog;

    public BindDeviceClickListener(LicenseManager manager, Activity activity, AlertDialog dialog) {
        this.mode = 1;
        this.manager = manager;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                this.dialog.dismiss();
                manager.showInviteDialog(activity);
                break;
            default:
                // Looks up memberships already bound to this device code
                DismissDialogTask task = new DismissDialogTask(this.dialog, 0);
                LicenseManager manager = this.manager;
                Activity activity = this.activity;
                // If the activity is not alive, nothing is shown or launched and the click does
                // nothing.
                if (LicenseManager.isActivityAlive(activity)) {
                    ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("正在根据本机设备码 (" + Preconditions.formatDeviceCode(manager.getDeviceCode()) + ") 检索已绑定的会员...");
                    progressDialog.setCancelable(true);
                    manager.showDialogSafely(activity, progressDialog);
                    RestoreTokens restoreTokens = new RestoreTokens(manager, progressDialog, task, activity, null);
                    Job job = BuildersKt.launch(manager.ioScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, restoreTokens);
                    // Attached after launch because the listener needs the Job; when the user
                    // cancels the progress dialog, CancelTaskListener cancels RestoreTokens.
                    progressDialog.setOnCancelListener(new CancelTaskListener(job, 1));
                }
                break;
        }
    }

    public BindDeviceClickListener(AlertDialog dialog, LicenseManager manager, Activity activity) {
        this.mode = 0;
        this.dialog = dialog;
        this.manager = manager;
        this.activity = activity;
    }
}
