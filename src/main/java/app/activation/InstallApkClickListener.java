/*
 * Dialog click handler that passes the stored activity and APK file to the static
 * LicenseManager.installApk. Mode 0 and every other mode run the same call;
 * InstallPromptClickListener creates it with mode 1.
 */
package app.activation;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;

public final class InstallApkClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final LicenseManager helper;
    public final Activity activity;
    public final File file;

    public InstallApkClickListener(LicenseManager licenseManager, Activity activity, File file, int mode) {
        this.mode = mode;
        this.helper = licenseManager;
        this.activity = activity;
        this.file = file;
    }

    @Override 
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // getClass() acts as a null check on helper before the static call.
                this.helper.getClass();
                LicenseManager.installApk(this.activity, this.file);
                return;
            default:
                this.helper.getClass();
                LicenseManager.installApk(this.activity, this.file);
                return;
        }
    }
}
