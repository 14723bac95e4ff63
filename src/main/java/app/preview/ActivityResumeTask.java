/*
 * Runnable that, only while the activity is still alive, copies the captured flag into
 * activity.isPro and then refreshes the quota display.
 */
package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

public final class ActivityResumeTask implements Runnable {
    public ActivityResumeTask(MainActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (activity.isActivityAlive()) {
            activity.isPro = this.enabled;
            activity.refreshQuotaUi();
        }
    }

    public final MainActivity activity;
    public final boolean enabled;
}
