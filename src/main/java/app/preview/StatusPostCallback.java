/*
 * Adapts a four-argument progress callback into a UI update. It casts the untyped arguments and
 * posts a StatusMessageTask through runOnUiThread, tagged with the captured document ticket.
 */
package app.preview;

import com.zallevex.brotherprint.ui.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class StatusPostCallback implements Function4<Integer, Object, Object, Object, Object> {
    public final MainActivity $activity;
    public final long $ticket;

    public StatusPostCallback(MainActivity mainActivity, long j) {
        this.$activity = mainActivity;
        this.$ticket = j;
    }

    @Override
    public final Object invoke(Integer page, Object packs, Object job, Object copies) {
        int pageNo = page;
        // A null or non-Integer argument fails here when it is cast or unboxed.
        int packCount = (Integer) packs;
        String jobName = (String) job;
        int copyCount = (Integer) copies;
        MainActivity mainActivity = this.$activity;
        // The argument order changes here: the task takes the job name first, then the page, pack
        // count and copy count.
        mainActivity.runOnUiThread(new StatusMessageTask(mainActivity, this.$ticket, jobName, pageNo, packCount, copyCount));
        return Unit.INSTANCE;
    }
}
