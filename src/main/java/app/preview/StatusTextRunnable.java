/*
 * Runnable that shows the "flattening pages" progress text for current out of total. It is dropped
 * when the activity's documentVersion no longer matches the requestId it was made for. It expects
 * to run on the UI thread, because it sets TextView text directly.
 */
package app.preview;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

import ui.binding.ScreenViews;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;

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
        // A stale request exits here, so progress from an earlier document never overwrites the
        // current status.
        if (mainActivity.documentVersion != requestId) {
            return;
        }
        // Formats the status_flattening_pages string with current and total, for example 3 and 10.
        String string = mainActivity.getString(R.string.status_flattening_pages, Integer.valueOf(this.$current), Integer.valueOf(this.$total));
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        ScreenViews screenViews = mainActivity.binding;
        // An unset binding throws an uninitialized-property exception instead of failing silently.
        if (screenViews == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // label8 always gets the text. label9 gets it only while activeJob is null or its isActive()
        // returns false.
        screenViews.label8.setText(string);
        Job job = mainActivity.loadJob;
        if (job == null || !job.isActive()) {
            ScreenViews screenViews2 = mainActivity.binding;
            // binding is read again here and checked for null a second time before label9 is
            // updated.
            if (screenViews2 != null) {
                screenViews2.label9.setText(string);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
    }
}
