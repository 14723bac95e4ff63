/*
 * Dialog cancel listener that cancels the coroutine Job it holds, so cancelling a dialog stops the
 * work launched behind it.
 */
package app.activation;

import android.content.DialogInterface;

import kotlinx.coroutines.Job;
import java.util.concurrent.CancellationException;

/**
 * Every mode passes the task to Job.cancel on cancel; the mode value does not change the behaviour.
 */
public final class CancelTaskListener implements DialogInterface.OnCancelListener {
    public final int mode;
    /**
     * Cancelling a Job that has already finished has no effect, so repeated cancels do nothing
     * further.
     */
    public final Job task;

    public CancelTaskListener(Job job, int mode) {
        this.mode = mode;
        this.task = job;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                // Passing null lets the Job use a default CancellationException as its
                // cancellation cause.
                this.task.cancel((CancellationException) null);
                return;
            case 1:
                this.task.cancel((CancellationException) null);
                return;
            default:
                this.task.cancel((CancellationException) null);
                return;
        }
    }
}
