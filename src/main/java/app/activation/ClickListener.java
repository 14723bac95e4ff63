/*
 * Dialog button listener that starts the update download. For every kind, a click passes the
 * stored activity, latest version, APK and web URLs and size value to the manager's
 * showDownloadProgress. The dialog and the clicked button index are ignored, so one instance can
 * sit on any button.
 */
package app.activation;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.List;

public final class ClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LicenseManager manager;
    public final Activity activity;
    public final String latestVersion;
    public final String apkUrl;
    public final String webUrl;
    public final long allSizeBytes;

    /**
     * The constructor only stores its arguments; the download itself starts on the first click.
     */
    public ClickListener(LicenseManager manager, Activity activity, String latestVersion, String apkUrl, String webUrl, long allSizeBytes, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.activity = activity;
        this.latestVersion = latestVersion;
        this.apkUrl = apkUrl;
        this.webUrl = webUrl;
        this.allSizeBytes = allSizeBytes;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both branches call showDownloadProgress with the same stored arguments, so kind does not
        // change what a click does.
        switch (this.kind) {
            case 0:
                this.manager.showDownloadProgress(this.activity, this.latestVersion, this.apkUrl, this.webUrl, this.allSizeBytes);
                break;
            default:
                LicenseManager manager = this.manager;
                Activity activity = this.activity;
                String latestVersion = this.latestVersion;
                String apkUrl = this.apkUrl;
                String webUrl = this.webUrl;
                long allSizeBytes = this.allSizeBytes;
                List urls = LicenseManager.serverUrls;
                manager.showDownloadProgress(activity, latestVersion, apkUrl, webUrl, allSizeBytes);
                break;
        }
    }
}
