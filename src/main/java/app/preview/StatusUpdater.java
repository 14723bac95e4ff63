/*
 * Progress callback that takes (current, total) as boxed Integers and posts a StatusTextRunnable
 * with its requestId to the UI thread; a null argument fails when it is unboxed.
 */
package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StatusUpdater implements Function2 {
    public final MainActivity $activity;
    public final long $requestId;

    public StatusUpdater(MainActivity activity, long requestId) {
        this.$activity = activity;
        this.$requestId = requestId;
    }

    @Override
    public final Object invoke(Object currentValue, Object totalValue) {
        int current = (Integer) currentValue;
        int total = (Integer) totalValue;
        // runOnUiThread runs the update at once when already on the UI thread, and otherwise posts
        // it.
        this.$activity.runOnUiThread(new StatusTextRunnable(this.$activity, this.$requestId, current, total));
        return Unit.INSTANCE;
    }
}
