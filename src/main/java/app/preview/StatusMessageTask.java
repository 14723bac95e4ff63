/*
 * Shows a progress banner on the UI thread, built from a string resource with the job name, page
 * number, pack count and copy count. It does this only while the activity's documentVersion still
 * equals the ticket captured when the task was created. It passes false and 0L to showBanner.
 */
package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

public final class StatusMessageTask implements Runnable {
    public final MainActivity $activity;
    /**
     * Document version at the time the progress was reported.
     */
    public final long $ticket;
    public final String $job;
    public final int $pageNo;
    public final int $packCount;
    public final int $copyCount;

    public StatusMessageTask(MainActivity mainActivity, long j, String str, int i, int i2, int i3) {
        this.$activity = mainActivity;
        this.$ticket = j;
        this.$job = str;
        this.$pageNo = i;
        this.$packCount = i2;
        this.$copyCount = i3;
    }

    @Override
    public final void run() {
        // skip messages that belong to an older document
        if (this.$activity.documentVersion != this.$ticket) {
            return;
        }
        MainActivity mainActivity = this.$activity;
        mainActivity.showBanner(mainActivity.getString(2131624211, new Object[]{this.$job, Integer.valueOf(this.$pageNo), Integer.valueOf(this.$packCount), Integer.valueOf(this.$copyCount)}), false, 0L);
    }
}
