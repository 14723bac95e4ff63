package app.preview;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

import ui.binding.ScreenViews;

public final class StatusTextRunnable implements Runnable {
    public final MainActivity $activity;
    public final long $requestId;
    public final int $current;
    public final int $total;

    public StatusTextRunnable(MainActivity activity, long requestId, int current, int total) {
        this.$activity = activity;
        this.$requestId = requestId;
        this.$current = current;
        this.$total = total;
    }

    @Override
    public final void run() {
        long requestId = this.$requestId;
        MainActivity mainActivity = this.$activity;
        // Drops updates from an earlier request once documentVersion has moved on, so a stale
        // count never overwrites newer status.
        if (mainActivity.documentVersion != requestId) {
            return;
        }
        String string = mainActivity.getString(R.string.status_flattening_pages, Integer.valueOf(this.$current), Integer.valueOf(this.$total));
        o1.h.e(string, "getString(...)");
        ScreenViews screenViews = mainActivity.binding;
        if (screenViews == null) {
            o1.h.i("binding");
            throw null;
        }
        // label8 always gets the text. label9 gets it only while activeJob is null or its a()
        // returns false.
        screenViews.label8.setText(string);
        w1.d0_2 job = mainActivity.activeJob;
        if (job == null || !job.a()) {
            ScreenViews screenViews2 = mainActivity.binding;
            if (screenViews2 != null) {
                screenViews2.label9.setText(string);
            } else {
                o1.h.i("binding");
                throw null;
            }
        }
    }
}
