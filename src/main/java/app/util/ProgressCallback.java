package app.util;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Page progress of a print through Android's print framework (kind 1, the only kind the screen
 * builds), called off the main thread with (0-based index, page total, 1-based page number): the
 * progress bar runs from 5 % (set when the job starts) to 95 % and the status label names the page
 * being rendered.
 */
public final class ProgressCallback implements Function3<Integer, Integer, Integer, Unit> {
    public final int kind;
    public final MainActivity activity;

    public ProgressCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Unit invoke(Integer index, Integer total, Integer pageNumber) {
        int done = index + 1;
        int count = Math.max(1, total);
        int page = pageNumber;
        activity.runOnUiThread(() -> {
            if (!activity.isActivityAlive()) {
                return;
            }
            activity.binding.progressBar.setProgress(5 + 90 * Math.min(done, count) / count);
            activity.binding.label9.setText(activity.getString(R.string.smart_optimize_page_prefix, page));
        });
        return Unit.INSTANCE;
    }
}
