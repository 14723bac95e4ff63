/*
 * Click handler that first opens the system settings page for allowing installs from this app. In
 * the same click it shows a follow-up dialog whose positive button installs the stored APK through
 * InstallApkClickListener. Because the dialog is created right after the settings intent, it is
 * already open behind the settings screen when the user comes back.
 */
package app.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public final class InstallPromptClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String version;
    public final LicenseManager helper;
    public final File file;

    public InstallPromptClickListener(Activity activity, String version, LicenseManager licenseManager, File file) {
        this.activity = activity;
        this.version = version;
        this.helper = licenseManager;
        this.file = file;
    }

    @Override 
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        try {
            // The package: URI scopes the settings page to this app's package. If starting it
            // throws, for example when no activity handles the action, the error is dropped and
            // the follow-up dialog is still shown.
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri));
        } catch (Exception ignored) {
        }
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        String string = "📦 更新包已就绪 (v" + this.version + ')';
        alertDialogBuilder.setTitle(string);
        alertDialogBuilder.setMessage("如已开启允许安装开关，请点击下方『立即安装新版本』完成覆盖升级！");
        File file = this.file;
        LicenseManager licenseManager = this.helper;
        alertDialogBuilder.setPositiveButton("⚡ 立即安装新版本", new InstallApkClickListener(licenseManager, activity, file, 1));
        // A null listener means the negative button only closes the dialog. Display goes through
        // LicenseManager.showDialogSafely rather than calling show directly.
        alertDialogBuilder.setNegativeButton("稍后", null);
        licenseManager.showDialogSafely(activity, alertDialogBuilder.create());
    }
}
