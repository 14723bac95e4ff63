package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;

public final class StatusUpdater implements n1.p_2 {
    public final MainActivity $activity;
    public final long $requestId;

    public StatusUpdater(MainActivity activity, long requestId) {
        this.$activity = activity;
        this.$requestId = requestId;
    }

    /**
     * Both values arrive boxed, so a null would throw on unboxing. The text is applied on the UI
     * thread because views may only be touched there.
     */
    @Override
    public final Object f(Object currentValue, Object totalValue) {
        int current = (Integer) currentValue;
        int total = (Integer) totalValue;
        this.$activity.runOnUiThread(new StatusTextRunnable(this.$activity, this.$requestId, current, total));
        return Z0.j_2.a;
    }
}
