/*
 * Runnable that shows a Material dialog only when LicenseManager.isActivityAlive accepts the
 * stored activity. The title includes maxUsers, and the message includes friendCount and userName.
 * Its single button has no listener, so tapping it just closes the dialog. Display goes through
 * showDialogSafely rather than calling show directly.
 */
package app.activation;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class MilestoneDialogRunnable implements Runnable {
    public final LicenseManager helper;
    public final Activity activity;
    public final int maxUsers;
    public final int friendCount;
    public final String userName;

    public MilestoneDialogRunnable(LicenseManager helper, Activity activity, int maxUsers, int friendCount, String userName) {
        this.helper = helper;
        this.activity = activity;
        this.maxUsers = maxUsers;
        this.friendCount = friendCount;
        this.userName = userName;
    }

    @Override
    public final void run() {
        LicenseManager licenseManager = this.helper;
        // getClass() only null-checks helper, because isActivityAlive is static.
        licenseManager.getClass();
        Activity activity = this.activity;
        if (LicenseManager.isActivityAlive(activity)) {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
            String str = "\uD83C\uDFC6 \u606D\u559C\u8FBE\u6210\u63A8\u5E7F\u8D2D\u5361\u91CC\u7A0B\u7891 (\u6EE1 " + this.maxUsers + " \u4EBA)\uFF01";
            alertDialogBuilder.setTitle(str);
            // userName is concatenated as-is, so a null value would appear as the text "null".
            alertDialogBuilder.setMessage("\u60A8\u9080\u8BF7\u7684\u597D\u53CB\u4E2D\u5DF2\u6709 " + this.friendCount + " \u4EBA\u5728\u95F2\u9C7C\u8D2D\u5361\u6FC0\u6D3B\uFF01\n\n\uD83C\uDF81 \u7CFB\u7EDF\u5DF2\u81EA\u52A8\u4E3A\u60A8\u672C\u673A\u5347\u7EA7\u89E3\u9501\uFF1A\n\u3010" + this.userName + "\u3011\uFF01");
            alertDialogBuilder.setPositiveButton("\u67E5\u770B\u6211\u7684\u4F1A\u5458", null);
            licenseManager.showDialogSafely(activity, alertDialogBuilder.create());
        }
    }
}
