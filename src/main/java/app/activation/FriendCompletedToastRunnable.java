/*
 * Runnable that shows a long toast built from bonusDays and totalInvited, but only when
 * LicenseManager.isActivityAlive returns true for the stored activity.
 */
package app.activation;

import android.app.Activity;
import android.widget.Toast;

public final class FriendCompletedToastRunnable implements Runnable {
    public final LicenseManager helper;
    public final Activity activity;
    public final int bonusDays;
    public final int totalInvited;

    public FriendCompletedToastRunnable(LicenseManager helper, Activity activity, int bonusDays, int totalInvited) {
        this.helper = helper;
        this.activity = activity;
        this.bonusDays = bonusDays;
        this.totalInvited = totalInvited;
    }

    @Override
    public final void run() {
        LicenseManager licenseManager = this.helper;
        // isActivityAlive is static, so this getClass() call only acts as a null check on helper.
        licenseManager.getClass();
        Activity activity = this.activity;
        if (LicenseManager.isActivityAlive(activity)) {
            // Duration 1 is Toast.LENGTH_LONG. Both counts are concatenated into the message as
            // decimal integers, for example bonusDays 7 and totalInvited 2 appear as "7" and "2".
            Toast.makeText(activity, "\uD83C\uDF89 \u60A8\u9080\u8BF7\u7684\u597D\u53CB\u5DF2\u5B8C\u6210\u771F\u673A\u6253\u5370\uFF01\u5DF2\u4E3A\u60A8\u81EA\u52A8\u7D2F\u52A0 +" + this.bonusDays + " \u5929\u5168\u80FD Pro \u4F1A\u5458\uFF08\u7D2F\u8BA1\u9080 " + this.totalInvited + " \u4EBA\uFF09", 1).show();
        }
    }
}
